package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.LocalSeqNumber;

import java.io.ByteArrayOutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * <p>
 * Class for generating Kerberos tokens. There are two modes:
 * </p>
 * <ul>
 * <li>1.direct mode: a GSS token wrapping an AP-REQ is created.</li>
 * <li>2.standard mode: a plain AP-REQ is created.</li>
 * </ul>
 * <p>
 * In both modes the credentials are taken from a subject, which may be
 * obtained through a JAAS login, or from the credential cache.
 * </p>
 */
public class KerberosTokenGenerator {
  static private final String leadingString;

  private static final int TOKEN_VERSION = 1;

  private static final int NO_KEY_TYPE = 0;

  private static final int AP_REQ_KEY_USAGE = 11;

  private static final int AUTHENTICATOR_KEY_USAGE = 11;

  private static final int TOKEN_TYPE_AP_REQ = 2;

  private static final byte tokenId[] = {1, 0};

  private static final String[] STRINGS;

  static {
    leadingString = decode("");
    String[] encoded = {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", ""
    };
    String[] strings = new String[57];
    for (int index = 0; index < strings.length; index++) {
      strings[index] = decode(encoded[index]);
    }
    STRINGS = strings;
  }

  /**
   * Reverses the XOR mask applied to the string constants.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int mask;
      switch (index % 5) {
        case 0:
          mask = 119;
          break;
        case 1:
          mask = 1;
          break;
        case 2:
          mask = 120;
          break;
        case 3:
          mask = 119;
          break;
        default:
          mask = 40;
          break;
      }
      chars[index] = (char) (chars[index] ^ mask);
    }
    return new String(chars).intern();
  }

  private boolean directMode;

  private EncryptionKey sessionKey = null;

  private EncryptionKey subKey = null;

  private byte[] gssToken;

  private byte[] apReqBytes;

  private Debug debug = new Debug();

  private String principal;
  
  private String realm;
  
  private String serviceName;
  
private Integer mode;
  
  private Subject subject;
  
  private boolean useSubjectCredsOnly;
  
  private String password;
  
  private String loginConfigName;
  
  /**
   * Initializes parameters required to create Kerberos tokens.
   * @param params parameters passed from a SOAP session or the actual fill for the tokens. Exactly which ones are needed depend on
   * the actual mode of execution.
   */
  public void init(Map params) throws Exception {
	try {
		principal = (String) params.get(STRINGS[25]);
	    realm = (String) params.get(STRINGS[24]);
	    serviceName = (String) params.get(STRINGS[27]);
		mode = (Integer) params.get(STRINGS[31]);
		if (mode != null) {
			if (mode.intValue() == 1) {
				directMode = true;
			}
		}
	    subject = (Subject) params.get(STRINGS[26]);
	    if ((principal != null) && (serviceName != null) && (realm != null)) {
		  password = (String) params.get(STRINGS[29]);	
		  loginConfigName = (String) params.get(STRINGS[23]);	
	    }
	    else {
		  throw new IllegalStateException(STRINGS[30]);
	    }
	}
	catch (Exception e) {
	  throw new IllegalStateException(STRINGS[28],e);
	}
  }

  /**
   * Executes the retrieval of the information required to create tokens.
   * @param returnMap Parameters that want to be obtained or that want to be checked to see if they are set. Required input
   * parameters are overwritten with the data retrieved.
   */
  public void invoke(Map returnMap) throws Exception {
//	 Principal for which the ticket/key information will be extracted
	String fullPrincipalName = realm + "" + principal;
	if ((subject == null) && (loginConfigName != null)&&(password!=null)) {
		debug.out(5, STRINGS[32]+ fullPrincipalName);
		try {
			LoginContext loginContext = new LoginContext(loginConfigName,
				new PasswordCallbackHandler(this, fullPrincipalName,password.toCharArray()));
			loginContext.login();
			subject = loginContext.getSubject();
			setUseSubjectCredsOnly(true);
		} catch (Exception e) {
			e.printStackTrace();
			debug.out(5,STRINGS[33]+ fullPrincipalName);
			setUseSubjectCredsOnly(false);
		}
	}
	else {
		if (subject != null) {
			debug.out(5,STRINGS[34]);
			setUseSubjectCredsOnly(true);
		}
	}
	if (directMode) {
	  generateGssToken(principal, realm, serviceName);
	}
	else {
	  generateApRequest(principal, realm, serviceName);
	}
	fillMap(returnMap);
  }
  
  private void fillMap(Map fillMap) {
    if (isDirectMode()){
      Integer dMode = new Integer(1);
      fillMap.put(STRINGS[5], dMode);
      fillMap.put(STRINGS[7], (new String(dMode.getClass().getName())));
    }
    else{
      Integer sMode = new Integer(0);
      fillMap.put(STRINGS[2], sMode);
      fillMap.put(STRINGS[16], (new String(sMode.getClass().getName())));
    }
    if (sessionKey!=null){
      byte[] skey = sessionKey.getBytes();
      fillMap.put(STRINGS[10], skey);
      fillMap.put(STRINGS[0], (new String(skey.getClass().getName())));
    }
    if (subKey!=null){
      byte[] subkey = subKey.getBytes();
      fillMap.put(STRINGS[12], subkey);
      fillMap.put(STRINGS[3], (new String(subkey.getClass().getName())));
    }
    if (apReqBytes!=null){
      fillMap.put(STRINGS[15], apReqBytes);
      fillMap.put(STRINGS[8], (new String(apReqBytes.getClass().getName())));
    }
    if (gssToken!=null){
      fillMap.put(STRINGS[9], gssToken);
      fillMap.put(STRINGS[17], (new String(gssToken.getClass().getName())));
    }
    if (sessionKey!=null){
      Integer sKeyInt = new Integer(getSessionKeyType());
      fillMap.put(STRINGS[1], sKeyInt);
      fillMap.put(STRINGS[11], (new String(sKeyInt.getClass().getName())));
    }
    if (subKey!=null){
      Integer subKeyInt = new Integer(getSubKeyType());
      fillMap.put(STRINGS[13], subKeyInt);
      fillMap.put(STRINGS[4], (new String(subKeyInt.getClass().getName())));
    }
    if (subject!=null){
    	fillMap.put(STRINGS[14],subject);
    	fillMap.put(STRINGS[6],(new String(subject.getClass().getName())));
    }
  }

  private void generateGssToken(
      String principal, String realm, String serviceName) throws Exception {
    KerberosTicket ticket = null;
    Credentials cred = null;
    debug.out(5,
        STRINGS[52]);
    debug.out(5,
        STRINGS[53] + principal);
    debug.out(5,
        STRINGS[54] + realm);
    debug.out(5,
        STRINGS[50] + serviceName);

    try {
      // Step 1: Get credentials for a specififc realm and a specific principal
      if (isUseSubjectCredsOnly()) {
        try {
          ticket = (KerberosTicket) AccessController
              .doPrivileged(new TicketPrivilegedAction(this, realm + "" + principal));
        } catch (PrivilegedActionException privException) {
          throw ((GSSException) privException.getException());
        }
      } else {
        // acquire user credentials
        try {
          if (realm == null) {
            debug.out(5,
                STRINGS[49]);
            // try to use default credential cache
            cred = Credentials.acquireDefaultCreds();
          } else {
            // Try to use credential cache for user/service
            String fullPrincipal = realm + "" + principal;
            debug.out(5,
                STRINGS[48] + fullPrincipal);

            cred = Credentials.acquireCreds(fullPrincipal, null);
            if (cred == null) {
              // no credential cache exists
              // TGT or service ticket must be acquired
            } else if (!cred.getClient().toString().equals(fullPrincipal)) {
              // credential cache client/service not match
              // TGT or service ticket must be acquired
              debug.out(5,
                  STRINGS[56] + cred.getClient().toString());
              cred = null;
            } 
          } 
        } catch (Exception re) {
          I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[46],
              new String[] {re.toString()});
        }
      }

      if (ticket != null && cred == null) {
        // convert Subject's KerberosTicket objects to a credential
        cred = new Credentials(ticket.getEncoded(), ticket.getClient()
          .getName(), ticket.getServer().getName(), ticket.getSessionKey()
          .getEncoded(), ticket.getSessionKeyType(), ticket.getFlags(), ticket
          .getAuthTime(), ticket.getStartTime(), ticket.getEndTime(), ticket
          .getRenewTill(), ticket.getClientAddresses());
      }
      // Now that we have the client credentials,
      // we proceed to acquire a service ticket for
      // target server
      cred = Credentials.acquireServiceCreds(serviceName+""+principal, cred);
      sessionKey = cred.getSessionKey();

      APOptions apOption = new APOptions();
      apOption.set(2, false);
      apOption.set(1, false);

        // create AP_REQ data
      debug.out(5,STRINGS[55]+(new HexDumpEncoder().encodeBuffer(apOption.asn1Encode())));

      LocalSeqNumber sn = new LocalSeqNumber();
      int init_seq_number = sn.current();
      if (init_seq_number == 0) {
        init_seq_number = (int) (Math.random() * (1 << 14));
      }

      init_seq_number = Math.abs(init_seq_number);

      try {
        sn.init(init_seq_number);
        if (subKey==null) {
          subKey = generateSubKey(sessionKey);

        }

      } catch (PrivilegedActionException exc) {
        throw exc;
      }

        Checksum cks = null;

        KerberosTime kerbTime = new KerberosTime(true);

        //    create Authenticator
        Authenticator auth = new Authenticator(
                      cred.getClient().getRealm(),
                      cred.getClient(),
                      cks,
                      kerbTime.getMicroSeconds(),
                      kerbTime,
                      subKey,
                      new Integer(sn.step()),
                      null);

        // encrypt and store Authenticator in AP_REQ data

        EncryptedData encAuth = null;
        if (EncryptedData.isDesEncType(sessionKey.getEType())) {
          encAuth = new EncryptedData(
                  sessionKey,
                  auth.asn1Encode(),
                  AUTHENTICATOR_KEY_USAGE);
        } else {
          encAuth = new EncryptedData(
                    sessionKey,
                    auth.asn1Encode(), AUTHENTICATOR_KEY_USAGE);
        }
        // done storing authenticator

        // build the AP-REQ from the options, the service ticket and the encrypted authenticator
      APReq apReq = new APReq(
              apOption,
              cred.getTicket(),
              encAuth);
        ByteArrayOutputStream innerToken = new ByteArrayOutputStream();

        byte[] apReqByteArray = apReq.asn1Encode();
        innerToken.write(tokenId, 0, tokenId.length);
        innerToken.write(apReqByteArray, 0, apReqByteArray.length);

            ByteArrayOutputStream apReqBytesScratch = new ByteArrayOutputStream();
            byte[] apRequestTokenBytes = innerToken.toByteArray();
            Oid krb5oid = new Oid(STRINGS[47]);
            TokenHeader token = new TokenHeader(krb5oid, apRequestTokenBytes);
            token.asn1Encode(apReqBytesScratch);
            gssToken = apReqBytesScratch.toByteArray();
            debug.out(5,STRINGS[51]+(new HexDumpEncoder().encodeBuffer(gssToken)));

  
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }
  

  
  private void generateApRequest(
      String principal, String realm, String serviceName) throws Exception {
    KerberosTicket ticket = null;
    Credentials cred = null;
    debug.out(5,
        STRINGS[39]);
    debug.out(5,
        STRINGS[45] + principal);
    debug.out(5,
        STRINGS[38] + realm);
    debug.out(5,
        STRINGS[41] + serviceName);

    try {
      // Step 1: Get credentials for a specififc realm and a specific principal
      if (isUseSubjectCredsOnly()) {
        try {
          ticket = (KerberosTicket) AccessController
              .doPrivileged(new TicketPrivilegedAction(this, realm + "" + principal));
        } catch (PrivilegedActionException privException) {
          throw ((GSSException) privException.getException());
        }
      } else {
        // acquire user credentials
        try {
          if (realm == null) {
            debug.out(5,
                STRINGS[44]);
            // try to use default credential cache
            cred = Credentials.acquireDefaultCreds();
          } else {
            // Try to use credential cache for user/service
            String fullPrincipal = realm + "" + principal;
            debug.out(5,
                STRINGS[36] + fullPrincipal);

            cred = Credentials.acquireCreds(fullPrincipal, null);
            if (cred == null) {
              // no credential cache exists
              // TGT or service ticket must be acquired
            } else if (!cred.getClient().toString().equals(fullPrincipal)) {
              // credential cache client/service not match
              // TGT or service ticket must be acquired
              debug.out(5,
                  STRINGS[43] + cred.getClient().toString());
              cred = null;
            } 
          } 
        } catch (Exception re) {
          I18NException.throwGSSException(GSSException.FAILURE, 0, STRINGS[35],
              new String[] {re.toString()});
        }
      }

      if (ticket != null && cred == null) {
        // convert Subject's KerberosTicket objects to a credential
        cred = new Credentials(ticket.getEncoded(), ticket.getClient()
          .getName(), ticket.getServer().getName(), ticket.getSessionKey()
          .getEncoded(), ticket.getSessionKeyType(), ticket.getFlags(), ticket
          .getAuthTime(), ticket.getStartTime(), ticket.getEndTime(), ticket
          .getRenewTill(), ticket.getClientAddresses());
      }
      // Now that we have the client credentials,
      // we proceed to acquire a service ticket for
      // target server
      cred = Credentials.acquireServiceCreds(serviceName+""+principal, cred);
      sessionKey = cred.getSessionKey();

      APOptions apOption = new APOptions();
      apOption.set(2, false);
      apOption.set(1, false);

        // create AP_REQ data
      debug.out(5,STRINGS[37]+(new HexDumpEncoder().encodeBuffer(apOption.asn1Encode())));

      LocalSeqNumber sn = new LocalSeqNumber();
      int init_seq_number = sn.current();
      if (init_seq_number == 0) {
        init_seq_number = (int) (Math.random() * (1 << 14));
      }

      init_seq_number = Math.abs(init_seq_number);

      try {
        sn.init(init_seq_number);
        if (subKey==null) {
          subKey = generateSubKey(sessionKey);

        }

      } catch (PrivilegedActionException exc) {
        throw exc;
      }

        Checksum cks = null;

        KerberosTime kerbTime = new KerberosTime(true);

        //    create Authenticator
        Authenticator auth = new Authenticator(
                      cred.getClient().getRealm(),
                      cred.getClient(),
                      cks,
                      kerbTime.getMicroSeconds(),
                      kerbTime,
                      subKey,
                      new Integer(sn.step()),
                      null);

        // encrypt and store Authenticator in AP_REQ data

        EncryptedData encAuth = null;
        if (EncryptedData.isDesEncType(sessionKey.getEType())) {
          encAuth = new EncryptedData(
                  sessionKey,
                  auth.asn1Encode(),
                  AUTHENTICATOR_KEY_USAGE);
        } else {
          encAuth = new EncryptedData(
                    sessionKey,
                    auth.asn1Encode(), AUTHENTICATOR_KEY_USAGE);
        }
        // done storing authenticator

        // build the AP-REQ from the options, the service ticket and the encrypted authenticator
      APReq apReq = new APReq(
              apOption,
              cred.getTicket(),
              encAuth);
        apReqBytes = apReq.asn1Encode();
        debug.out(5,STRINGS[40]+(new HexDumpEncoder().encodeBuffer(apReq.asn1Encode())));
        // the plain authenticator carries the sub key, so it is not dumped
        debug.out(5,STRINGS[42]);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  static byte[] intToBytes(int i, int numBytes)
  {
    if (numBytes > 4 || numBytes < 0)
    {
         numBytes = 4;
    }

    if (numBytes == 0)
    {
         return null;
    }

    byte[] intBytes = new byte[numBytes];

    for (int j=0; j< numBytes; j++)
    {
         intBytes[j] = (byte) (i & 0xFF);
         i >>>= 8;
    }
    return intBytes;
  }

  static byte[] intToBytes(int i)
  {
    return intToBytes(i, 4);
  }

  public void setUseSubjectCredsOnly(boolean b) {
    useSubjectCredsOnly = b;
    
  }

  private boolean isUseSubjectCredsOnly() {
    return useSubjectCredsOnly;
  }

  private EncryptionKey generateSubKey(EncryptionKey sessionKey)
      throws Exception {
    int eType = sessionKey.getEType();
    KeyGenerator keyGenerator = null;

    String jceAlgo = null;
    if (EncryptedData.isRc4HMacEncType(eType)){
      jceAlgo = STRINGS[22];
    }else if (eType == 16){
      jceAlgo = STRINGS[18];
    }else if (eType == 17){
      jceAlgo = STRINGS[19];
    }
    	else if (eType==18){
   	    jceAlgo = STRINGS[21];
   	}
    else {
      jceAlgo = STRINGS[20];
    }
    keyGenerator = KeyGenerator.getInstance(jceAlgo);
    try{
        if (eType==18){
       	     keyGenerator.init(256, new SecureRandom());
        }else {
     	     SecureRandom randomGen = new SecureRandom();
     	     byte tmpbuf[] = randomGen.generateSeed(16);
     	     randomGen.setSeed(tmpbuf);
     	     keyGenerator.init(128, randomGen);
        }
    } catch (Exception exc) {
          throw exc;
    }
    SecretKey secretKey = keyGenerator.generateKey();

    return new EncryptionKey(secretKey.getEncoded(), eType, sessionKey.getKeyVersionNumber());
    
  }

  private boolean isDirectMode() {
    return directMode;
  }
  
  private int getSessionKeyType() {
	  if (sessionKey!=null){
	      return sessionKey.getEType();
	  }else{
		  return NO_KEY_TYPE;
	  }
  }
  private int getSubKeyType() {
	  if (subKey!=null){
	      return subKey.getEType();
	  }else{
		  return NO_KEY_TYPE;
	  }
	  
  }

  // accessors for the login callback handler and the ticket lookup action
  static Subject getSubject(KerberosTokenGenerator generator) {
    return generator.subject;
  }

  static boolean isUseSubjectCredsOnly(KerberosTokenGenerator generator) {
    return generator.useSubjectCredsOnly;
  }

  static Subject setSubject(KerberosTokenGenerator generator, Subject subject) {
    generator.subject = subject;
    return subject;
  }

  static Debug getDebug(KerberosTokenGenerator generator) {
    return generator.debug;
  }
}
