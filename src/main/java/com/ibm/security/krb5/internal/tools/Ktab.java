/*
 * Command-line tool for maintaining a Kerberos key table. It turns flags into a mode letter plus
 * path, principal and password fields. It then resolves which key table to use and lists, adds,
 * deletes or merges entries. main sets the order of calls: parseArgs fills the shared fields, main
 * loads or creates keyTab, and only then does one action method use keyTab and write it back with
 * save. User-facing text comes from a PropertyResource message bundle, keyed by entries of the
 * static strings table built when the class loads.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.krb5.internal.ktab.KeyTab;
import com.ibm.security.krb5.internal.ktab.KeyTabEntry;
import com.ibm.security.util.Password;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class Ktab {

    /**
     * Key table the chosen action works on; main assigns it before dispatch, and the action
     * methods use it without a null check.
     */
    KeyTab keyTab;
    /**
     * Action selector: 'l' list, 'a' add, 'd' delete, 'm' merge. If parseArgs sets none, for
     * example when only -k is given, the default char value makes main print usage after loading.
     */
    char mode;
    /**
     * Path of the key table whose entries are copied; read only in merge mode.
     */
    String sourceFile;
    /**
     * Target key table path; null makes main fall back to KeyTab.getInstance().
     */
    String keyTabFile;
    String principal;
    /**
     * Password given on the command line for add mode; null makes addPrincipal prompt for it.
     */
    String password;

    /**
     * Drives the run: parse arguments, check files, obtain keyTab, then call exactly one action.
     * Setup failures print a message and exit with status 1; missing files and usage requests exit
     * with status 0.
     */
    public static void main(String[] args) {
        Ktab ktab = new Ktab();
        // A single argument equal, ignoring case, to strings[12] prints usage and exits before any
        // file is touched.
        if (args.length == 1 && args[0].equalsIgnoreCase(strings[12])) {
            ktab.printUsage();
            System.exit(0);
        } else if (args == null || args.length == 0) {
            // Running with no arguments defaults to listing the key table.
            ktab.mode = 'l';
        } else {
            ktab.parseArgs(args);
        }
        PropertyResource messages = PropertyResource.getGeneralInstance();

        try {
            // Merge mode checks both the source and the target before anything is loaded, so a
            // missing file stops the run with a message.
            if (ktab.mode == 'm' && !(new File(ktab.sourceFile)).exists()) {
                System.out.println(messages.getFormattedString(strings[15], new
                         String[]{ktab.sourceFile}));
                System.exit(0);
            }
            if (ktab.mode == 'm' && !(new File(ktab.keyTabFile)).exists()) {
                System.out.println(messages.getFormattedString(strings[14], new
                         String[]{ktab.keyTabFile}));
                System.exit(0);
            }
            // With no explicit path, the default key table is used. Only add mode may create one
            // when none exists; every other mode stops.
            if (ktab.keyTabFile == null) {
                ktab.keyTab = KeyTab.getInstance();
                if (ktab.keyTab == null) {
                    if (ktab.mode == 'a') {
                        ktab.keyTab = KeyTab.create();
                    } else {
                        System.out.println(messages.getString
                            (strings[17]));
                        System.exit(0);
                    }
                }
            } else {
                // With an explicit path, non-add modes require the file to exist. Add mode loads
                // it if possible and creates a new table at that path when loadKeyTabFile returns
                // null.
                if (!(ktab.mode == 'a') && !(new File(ktab.keyTabFile)).exists()) {
                    System.out.println(messages.getFormattedString(strings[16], new
                                        String[]{ktab.keyTabFile}));
                    System.exit(0);
                }
                ktab.keyTab = KeyTab.loadKeyTabFile(new File(ktab.keyTabFile));
                if (ktab.keyTab == null) {
                	ktab.keyTab = KeyTab.create(ktab.keyTabFile);
                }
            }
        } catch (RealmException re) {
                System.out.println(messages.getFormattedString(strings[13], new
                            String[]{re.toString()}));
                System.exit(1);
        } catch (IOException ioe) {
               System.out.println(messages.getFormattedString(strings[11], new
                           String[]{ioe.toString()}));
               System.exit(1);
        }

        // Each case returns, so the usage fallback below runs only for an unrecognised or unset
        // mode.
        switch (ktab.mode) {
         case 'l':
            ktab.listEntries();
            return;
        case 'a':
            ktab.addPrincipal();
            return;
        case 'm':
            ktab.copyEntries();
            return;
        case 'd':
            ktab.deleteEntry();
            return;
         }
         ktab.printUsage();
         System.exit(0);
    }

    /**
     * Walks args with j as the shared cursor. Options that take values advance j themselves, so
     * the loop's j++ steps past those values. A later mode flag overwrites an earlier one.
     */
    void parseArgs(String args[]) {
        int i = 0;
        Character c;
        PropertyResource messages = PropertyResource.getGeneralInstance();
        for (int j = 0; j < args.length; j++) {

            // Only two-character tokens are treated as options, with the second character as the
            // letter; any other token is skipped by the loop.
            if (args[j].length() == 2 && args[j].startsWith(""))
                c = new Character(args[j].charAt(1));
            else
                c = null;

            if (c != null) {
                    
                switch (c) {
                 case 'd':
                 case 'D':
                    mode = 'd';
                    // i and j both now point at the principal, so the next loop step moves beyond
                    // it.
                    i = ++j;
                    if (i >= args.length || args[i].startsWith("")) {
                        System.out.println(messages.getString(strings[33]));
                        printUsage();
                        System.exit(0);
                        break;
                    }
                    principal = args[i];
                    break;

                 case 'a':
                 case 'A':
                     mode = 'a';
                     i = ++j;
     
                     if (i >= args.length || args[i].startsWith("")) {
                         System.out.println(messages.getString(strings[32]));
                         printUsage();
                         System.exit(0);
                     } else {
                         principal = args[i];
                     }
                     // The password is optional. If no usable next token exists, password stays
                     // null; otherwise j also advances over the password.
                     if (i + 1 >= args.length || args[i+1].startsWith("")) {
                        password = null;
                     } else {
                        password = args[i + 1];
                        j = ++i;
                     }
                     break;

                 case 'l':
                 case 'L':
                    mode = 'l';
                    break;

                 case 'k':
                 case 'K':
                    i = ++j;
                    if (i >= args.length || args[i].startsWith("")) {
                        System.out.println(messages.getString(strings[34]));
                        printUsage();
                        System.exit(0);
                    } else {
                        // A five-character leading prefix that matches strings[25], ignoring case,
                        // is stripped from the path. For example, a seven-character argument
                        // starting with that prefix stores only its last two characters.
                        if (args[i].length() >= 5 && args[i].substring(0, 5).equalsIgnoreCase(strings[25])) {
                            keyTabFile = args[i].substring(5);
                        } else {
                            keyTabFile = args[i];
                        }
                    }
                    break;

                // Merge mode consumes two values in order: the source path, then the target path.
                // Each has its own optional prefix stripped, and each is echoed to stdout.
                case 'm':
                case 'M':
                    mode = 'm';
                    i = ++j;
                    if (i >= args.length || args[i].startsWith("")) {
                        System.out.println(messages.getString(strings[28]));
                        printUsage();
                        System.exit(0);
                    } else {

                        if (args[i].length() >= 5 && args[i].substring(0, 5).equalsIgnoreCase(strings[27])) {
                            sourceFile = args[i].substring(5);
                        } else {
                            sourceFile = args[i];
                        }
                        System.out.println(strings[26] + sourceFile);
                        i = ++j;
                        if (i >= args.length || args[i].startsWith("")) {
                            System.out.println(messages.getString(strings[31]));
                            printUsage();
                            System.exit(0);
                        } else {

                            if (args[i].length() >= 5 && args[i].substring(0, 5).equalsIgnoreCase(strings[30])) {
                                keyTabFile = args[i].substring(5);
                            } else {
                                keyTabFile = args[i];
                            }
                            System.out.println(strings[29] + keyTabFile);
                        }
                   }
                   break;

                 // Any other option letter prints usage and ends the process.
                 default:
                      printUsage();
                      System.exit(0);
                 }
             }
        }
    }

    /**
     * Resolves the principal name, obtains a password, then adds the entry to keyTab and persists
     * it. Each failure exits with status 1 after a message.
     */
    void addPrincipal() {
        PrincipalName cName = null;
        PropertyResource messages = PropertyResource.getGeneralInstance();
        try {
            cName = new PrincipalName(principal);
            try {
                // A principal without a realm takes the default realm from Config. A failure there
                // is rethrown so the outer handler reports it the same way as an unparsable name.
                if (cName.getRealm() == null)
                   cName.setRealm(Config.getInstance().getDefaultRealm());
            } catch (KrbException ke) {
               throw(ke);
            }
        } catch (KrbException krbE) {
            System.out.println(messages.getFormattedString(strings[39], new String[]{principal}));
            System.exit(1);
        }
        // Prompts only when no password came from the command line; a null result from
        // readPassword leaves an empty password.
        if (password == null) {
            try {
                System.out.println(messages.getFormattedString(strings[40], new String[]{cName.toString()}));
                System.out.flush();
                char pwCharArray[] = Password.readPassword(System.in);
                password = "";
                if (pwCharArray != null)
                    password = new String(pwCharArray);
            } catch (IOException ioe) {
                System.out.println(messages.getString(strings[36]));
                System.exit(1);
            }
        }
        try {
            // save follows addEntry so the change is written out. A KrbCryptoException or
            // IOException from either call prints a stack trace and exits.
            keyTab.addEntry(cName, password);
            keyTab.save();
            System.out.println(messages.getString(strings[35]));
        } catch (KrbCryptoException kce) {
            kce.printStackTrace();
            System.out.println(messages.getFormattedString(strings[41], new
                       String[]{principal}));
            System.exit(1);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            System.out.println(messages.getFormattedString(strings[38], new
                               String[]{principal}));
            System.exit(1);
        }

        // Reached only when both addEntry and save succeeded.
        System.out.println(messages.getFormattedString(strings[37], new String[]{principal}));
    }

    /**
     * Prints a header with the entry count and table name, then one line per entry with its key
     * version and service name. A null or empty entry array prints a single "empty" message
     * instead.
     */
    void listEntries() {

        PropertyResource messages = PropertyResource.getGeneralInstance();
        KeyTabEntry[] entries = keyTab.getEntries();
        if (entries != null && entries.length > 0)
        {
              System.out.println(messages.getFormattedString(strings[44], new Object[]{new Integer(entries.length), keyTab.tabName()}));
              for (int i = 0; i < entries.length; i++) {
                  int kver;
                  // The version comes from the entry's key object when one is present, otherwise
                  // from the entry's own stored version.
                  if (entries[i].getKey() != null)
                      kver = entries[i].getKey().getKeyVersionNumber();
                  else
                      kver = entries[i].getKeyVersion();
                  String clientName = entries[i].getService().toString();
                  System.out.println(messages.getFormattedString(strings[42], new Object[]{new Integer(kver), clientName}));
                 
            }
        }
        else System.out.println(messages.getFormattedString(strings[43], new String[]{keyTab.tabName()}));
    }

    /**
     * Resolves the principal as addPrincipal does, asks for confirmation on stdin, then removes
     * the entry and saves the table.
     */
    void deleteEntry() {
        PrincipalName cName = null;
        PropertyResource messages = PropertyResource.getGeneralInstance();
        try {
            cName = new PrincipalName(this.principal);
            try {
                if (cName.getRealm() == null)
                    cName.setRealm(Config.getInstance().getDefaultRealm());
            } catch (KrbException ke) {
                throw(ke);
            }
            BufferedReader stdin = new BufferedReader( new InputStreamReader( System.in ));
            System.out.println(messages.getFormattedString(strings[19], new String[]{cName.toString(),
                     keyTab.tabName(), strings[20]}));
            System.out.flush();
            String response = stdin.readLine();
            // An empty reply, or one equal to strings[21] ignoring case, proceeds. Any other
            // reply, including null at end of input, exits with status 0 and changes nothing.
            if ("".equalsIgnoreCase(response))
               {}
            else if (strings[21].equalsIgnoreCase(response))
                    {}
                 else System.exit(0);
           } catch (KrbException ke) {
                System.out.println(messages.getFormattedString(strings[23], new
                           String[]{ke.toString()}));
                System.exit(1);
           } catch (IOException ioe) {
                System.out.println(messages.getFormattedString(strings[18], new
                            String[]{ioe.toString()}));
                System.exit(1);
           }
           // Runs only after confirmation, because every other path above has already exited.
           keyTab.deleteEntry(cName);
           try {
               keyTab.save();
           } catch (IOException ioe) {
               System.out.println(messages.getFormattedString(strings[24], new
                              String[]{ioe.toString()}));
               System.exit(1);
           }
           System.out.println(messages.getString(strings[22]));
    }

    /**
     * Loads the source entries and the target table, adds each source entry to the target, then
     * saves the target once. An IOException prints a stack trace and exits with status 1 before
     * the success messages.
     */
    void copyEntries() {
        PropertyResource messages = PropertyResource.getGeneralInstance();
        try {
            KeyTabEntry[] sourceEntries = KeyTab.loadKeyTabFile(new File(sourceFile)).getEntries();
            KeyTab mergedTab = KeyTab.loadKeyTabFile(new File(keyTabFile));
            for (KeyTabEntry nextEntry : sourceEntries) {
                 mergedTab.addEntry(nextEntry);
            }
            mergedTab.save();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            System.out.println(messages.getFormattedString(strings[1], new
                       String[]{ioe.toString()}));
            System.exit(1);
        }
        System.out.println(messages.getFormattedString(strings[2], new
                       String[]{sourceFile, keyTabFile}));
        System.out.println(messages.getString(strings[0]));
    }

    /**
     * Prints one formatted usage message filled with the program name from strings[3] and six
     * option texts from the table.
     */
    void printUsage() {
        PropertyResource messages = PropertyResource.getGeneralInstance();
        String name = strings[3];
        System.out.println(messages.getFormattedString(strings[4], new String[]{name,
                 strings[5], strings[7], strings[8], strings[9], strings[6], strings[10]}));
    }

    /**
     * Message keys and literal texts indexed by position throughout the class; assigned once in
     * the static initializer.
     */
    private final static String[] strings;
    static {
        // Each entry is restored at class load by XORing every character with one of five fixed
        // characters, chosen by position mod 5. For example, position 7 gives 7 % 5 = 2, so that
        // character is XORed with '<'.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", ""
        };
        // Sized 45 to match the number of entries in encoded, so every index used above exists.
        String[] decoded = new String[45];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            // the character at position 0 is decoded before the length is checked
            do {
                // The key cycles with period five: positions 0, 5, 10 use '%', positions 1, 6, 11
                // use '2', and so on.
                switch (position % 5) {
                    case 0  :
                        chars[position] ^= '%';
                        break;
                    case 1  :
                        chars[position] ^= '2';
                        break;
                    case 2  :
                        chars[position] ^= '<';
                        break;
                    case 3  :
                        chars[position] ^= 'C';
                        break;
                    case 4  :
                        chars[position] ^= 'x';
                        break;
                }
                position++;
            } while (position < chars.length);
            // Interned so equal texts share one instance.
            decoded[index] = new String(chars).intern();
        }
        // Published only after every entry is built, so no method sees a partly filled table.
        strings = decoded;
    }
}
