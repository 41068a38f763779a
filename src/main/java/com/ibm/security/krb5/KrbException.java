/*
 * Represents a Kerberos failure as an integer return code, a message resolved through localized
 * property bundles, an optional KRBError reply and a class-name label. A static table, filled once
 * when the class loads, supplies the default label that each public constructor stores and the two
 * format keys that toString uses. The protected constructors chain to a public one and then
 * replace the label when a non-null name is given. getMessage and toString both build the text
 * from the label, the code and the message, so callers see the same string either way.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

public class KrbException extends Exception {
   private static final long serialVersionUID = 2128533996461728859L;
   /**
    * Stays 0 unless a constructor taking a Kerberos error sets it.
    */
   private int returnCode;
   /**
    * Can stay null, for example when the key is null; toString then uses the two-argument format.
    */
   private String message;
   /**
    * Only the constructor that takes a KRBError sets this; every other path leaves it null.
    */
   private KRBError krbError = null;
   private String className;
   /**
    * Holds eight entries: slots 0 to 4 and 7 are the labels set by the public constructors, and
    * slots 5 and 6 are the format keys used by toString.
    */
   private static final String[] decodedStrings;

   // Decodes the XOR-encoded string table
   static {
      String[] strings = new String[8];
      String[] target = strings;
      // The order of filling is driven by next: it starts at -1, so the default case fills slot 0
      // first. Cases 0 to 5 then fill slots 1 to 6, and case 6 fills slot 7 and publishes the
      // array.
      int slot = 0;
      String encoded = "";
      int next = -1;

      decodeLoop:
      while(true) {
         int current = next;
         char[] chars = encoded.toCharArray();
         int index = 0;
         int length = chars.length;
         char[] work = chars;
         int checking;
         if (length <= 1) {
            checking = 0;
         } else {
            checking = 1;
         }

         while(true) {
            if (checking != 0) {
               if (length <= index) {
                  String value = (new String(chars)).intern();
                  switch(current) {
                  case 0:
                     target[slot] = value;
                     target = strings;
                     slot = 2;
                     next = 1;
                     encoded = "";
                     continue decodeLoop;
                  case 1:
                     target[slot] = value;
                     target = strings;
                     slot = 3;
                     next = 2;
                     encoded = "";
                     continue decodeLoop;
                  case 2:
                     target[slot] = value;
                     target = strings;
                     slot = 4;
                     next = 3;
                     encoded = "";
                     continue decodeLoop;
                  case 3:
                     target[slot] = value;
                     target = strings;
                     slot = 5;
                     next = 4;
                     encoded = "";
                     continue decodeLoop;
                  case 4:
                     target[slot] = value;
                     target = strings;
                     slot = 6;
                     next = 5;
                     encoded = "";
                     continue decodeLoop;
                  case 5:
                     target[slot] = value;
                     target = strings;
                     slot = 7;
                     next = 6;
                     encoded = "";
                     continue decodeLoop;
                  case 6:
                     target[slot] = value;
                     target = strings;
                     decodedStrings = target;
                     break decodeLoop;
                  default:
                     target[slot] = value;
                     target = strings;
                     slot = 1;
                     next = 0;
                     encoded = "";
                     continue decodeLoop;
                  }
               }

               checking = 0;
            } else {
               char[] cursor = work;
               int position = index;
               while(true) {
                  char ch = cursor[position];
                  int key;
                  // Each character is XORed with one of five keys chosen by its position. For
                  // example, index 7 gives 7 % 5 = 2, so key 26 is used, and index 10 wraps back
                  // to key 6.
                  switch(index % 5) {
                  case 0:
                     key = 6;
                     break;
                  case 1:
                     key = 95;
                     break;
                  case 2:
                     key = 26;
                     break;
                  case 3:
                     key = 108;
                     break;
                  default:
                     key = 117;
                  }

                  cursor[position] = (char)(ch ^ key);
                  ++index;
                  if (length != 0) {
                     // One character is processed per pass. Control then returns to the outer
                     // check, which interns the string once index reaches the length.
                     break;
                  }

                  cursor = work;
                  position = length;
               }

               checking = 1;
            }
         }
      }
   }

   /**
    * Each protected constructor first lets the chained constructor set its default label. It
    * overrides that label only when a name is supplied, so passing null keeps the table entry.
    */
   protected KrbException(String className, int kerberosError) {
      this(kerberosError);
      if (className != null) {
         this.className = className;
      }

   }

   protected KrbException(String className, String key, Object[] args) {
      this(key, args);
      if (className != null) {
         this.className = className;
      }

   }

   protected KrbException(String className, int kerberosError, String key, Object[] args) {
      this(kerberosError, key, args);
      if (className != null) {
         this.className = className;
      }

   }

   protected KrbException(String className, String message, boolean isRawString) {
      this(message, isRawString);
      if (className != null) {
         this.className = className;
      }

   }

   /**
    * Looks up the key in the exception bundle, formatting it with args when they are present. If
    * the key is null, the message stays null.
    */
   public KrbException(String key, Object[] args) {
      super();
      this.className = decodedStrings[4];
      if (key != null) {
         PropertyResource bundle = PropertyResource.getExceptionInstance();
         if (args != null) {
            this.message = bundle.getFormattedString(key, args);
         } else {
            this.message = bundle.getString(key);
         }
      }

   }

   public KrbException(int kerberosError) {
      super();
      this.className = decodedStrings[0];
      this.returnCode = kerberosError;
      this.message = errorMessage(kerberosError);
   }

   public KrbException(int kerberosError, KRBError krbError) {
      super();
      this.className = decodedStrings[1];
      this.returnCode = kerberosError;
      this.message = errorMessage(kerberosError);
      this.krbError = krbError;
   }

   /**
    * Reuses the key-based constructor, so the label comes from slot 4 and not from a code-specific
    * slot.
    */
   public KrbException(int kerberosError, String key, Object[] args) {
      this(key, args);
      this.returnCode = kerberosError;
   }

   public KrbException(int kerberosError, String message, boolean isRawString) {
      super();
      this.className = decodedStrings[3];
      if (isRawString) {
         this.message = message;
      } else {
         PropertyResource bundle = PropertyResource.getExceptionInstance();
         this.message = bundle.getString(message);
      }

      this.returnCode = kerberosError;
   }

   public KrbException(String message, boolean isRawString) {
      super();
      this.className = decodedStrings[2];
      if (isRawString) {
         this.message = message;
      } else {
         PropertyResource bundle = PropertyResource.getExceptionInstance();
         this.message = bundle.getString(message);
      }

   }

   public KrbException(String key, Object[] args, I18NResource localizeResource) {
      super();
      this.className = decodedStrings[7];
      if (key != null && localizeResource != null) {
         if (args != null) {
            this.message = localizeResource.getFormattedString(key, args);
         } else {
            this.message = localizeResource.getString(key);
         }
      }

   }

   /**
    * Inherits the slot 7 label from the resource-based constructor. The return code is set
    * afterwards because that constructor leaves it at 0.
    */
   public KrbException(int kerberosError, String key, Object[] args, I18NResource localizeResource) {
      this(key, args, localizeResource);
      this.returnCode = kerberosError;
   }

   /**
    * The message comes from errorMessage and may be null. In that case StringBuffer.append writes
    * the text "null" before the space and the additional information.
    */
   protected KrbException(String className, int kerberosError, String additionalInformation) {
      this(kerberosError);
      if (className != null) {
         this.className = className;
      }

      StringBuffer sbuf = new StringBuffer();
      sbuf.append(this.message);
      sbuf.append(" ");
      sbuf.append(additionalInformation);
      this.message = sbuf.toString();
      this.returnCode = kerberosError;
   }

   public int returnCode() {
      return this.returnCode;
   }

   public KRBError retrieveKrbError() {
      return this.krbError;
   }

   /**
    * Recomputes the text from the code alone, so it can differ from getMessage when the message
    * came from a key or a raw string.
    */
   public String returnCodeMessage() {
      return errorMessage(this.returnCode);
   }

   /**
    * Maps the code to a bundle key through Krb5 and returns null when no key exists, rather than
    * throwing.
    */
   public static String errorMessage(int kerberosCode) {
      PropertyResource bundle = PropertyResource.getExceptionInstance();
      String key = Krb5.getErrorMessageKey(kerberosCode);
      return key != null ? bundle.getString(key) : null;
   }

   @Override
   public String toString() {
      PropertyResource bundle = PropertyResource.getGeneralInstance();
      // Uses the general bundle, not the exception bundle. The format key in slot 5 receives the
      // label, the boxed code and the message, while slot 6 receives only the label and the code.
      return this.message != null ? bundle.getFormattedString(decodedStrings[5], new Object[]{this.className, new Integer(this.returnCode), this.message}) : bundle.getFormattedString(decodedStrings[6], new Object[]{this.className, new Integer(this.returnCode)});
   }

   @Override
   public String getMessage() {
      // Throwable's own detail message is never set, because every constructor calls super with no
      // argument. Overriding here is what makes the built text visible to callers.
      return this.toString();
   }
}
