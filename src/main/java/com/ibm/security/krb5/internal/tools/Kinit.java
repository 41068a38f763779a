/*
 * Obtains an initial ticket-granting ticket from the KDC through an AS exchange and writes it to a
 * file credentials cache. All of the work happens in the constructor, which main wraps. The
 * constructor parses the options and picks either a password or the keys found in a keytab. It
 * builds a KrbAsReq and hands it to sendAsRequest, which sends the request and reads the reply.
 * When the KDC answers with error 24 or 25, the constructor rebuilds the request from the etype,
 * salt and parameters in the KDC error and sends it again. The credentials are then saved,
 * restrictFile limits the cache file to its owner, and a system property is set to the cache name.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbAsRep;
import com.ibm.security.krb5.KrbAsReq;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ccache.CachedCredentials;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;
import com.ibm.security.krb5.internal.ktab.KeyTab;
import com.ibm.security.util.Password;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Kinit - This command provides functionality given by the kinit Unix
 * command. It obtains a ticket granting ticket from the KDC, using either a
 * password or the keys of a key tab file, and stores it in the credentials
 * cache.
 */
public class Kinit {

    /**
     * Parsed command-line options, read throughout the constructor and cleared when it finishes.
     */
    private KinitOptions settings;
    /**
     * Table filled once by the static block; the constructor and sendAsRequest index it for debug
     * texts, exception and resource message keys, the service name prefix and a system property
     * name.
     */
    private static final String[] strings;

    static {
        // The table has 31 slots, and this class uses indexes up to 30, so a smaller table would
        // throw ArrayIndexOutOfBoundsException on first use.
        String[] decoded = new String[31];
        for (int idx = 0; idx < decoded.length; idx++) {
            String encoded = "";
            char[] buf = encoded.toCharArray();
            // each character is XOR-ed with a rotating five-value key
            for (int i = 0; i < buf.length; i++) {
                char key;
                // @formatter:off
                switch (i % 5) {
                case 0:  key = 13; break;
                case 1: key = 120; break;
                case 2: key = 126; break;
                case 3: key = 63; break;
                default: key = 119; break;
                }
                // @formatter:on
                buf[i] = (char) (buf[i] ^ key);
            }
            // Each entry is interned, so equal texts share one instance.
            decoded[idx] = new String(buf).intern();
        }
        strings = decoded;
    }

    /**
     * Main program which can be invoked from the command line. It will get the
     * principal name and service name from the command line and will then try
     * to login to the KDC by sending out the initial request and getting
     * response from KDC.
     */
    public static void main(String[] arg) {
        // Any exception, including KrbException, is printed to standard error and ends the process
        // with status 1; a normal run returns without an explicit exit.
        try {
            new Kinit(arg);
        } catch (Exception e) {
            System.err.println(e.toString());
            System.out.flush();
            System.exit(1);
        }
    }

    /**
     * Constructs an Kinit object.
     *
     * @param args the command line options
     * @throws IOException If cannot get the name of the user and can not
     *                     connect to the KDC.
     * @throws RealmException if cannot create a realm.
     * @throws KrbException if error occurs.
     */
    public Kinit(String[] args) throws IOException, RealmException,
        KrbException {
        Config cfg = null;
        try {
            // The configuration is loaded before the options are parsed, so a configuration
            // failure surfaces as a KrbException; cfg later supplies the default realm.
            cfg = Config.getInstance();
        } catch (Exception e) {
            throw new KrbException(e.toString(), true);
        }
        // Process the input arguments
        if (args == null || args.length == 0) {
            // With no arguments the no-argument KinitOptions constructor supplies the settings;
            // otherwise args are parsed.
            settings = new KinitOptions();

        } else {
            settings = new KinitOptions(args);
        }

        // Make sure we have a client name

        String clientName = null;
        // client stays null when the options name no principal; both login paths below reject that
        // case.
        PrincipalName client = settings.getPrincipal();
        if (client != null) {
            clientName = client.toString();
        }

        // A null password means the user is prompted; the original settings.password is checked
        // again at the end to decide whether to print the completion messages.
        String password = settings.password;

        EncryptionKey pakey[] = null;

        // Is it to login from a keytab file or password?
        boolean useKeytabFile = settings.useKeytabFile();

        // What are the etypes to check in the keytab?
        int ktabkeyetype[] = null;

        // The debug tag embeds the current thread name between two table texts.
        Krb5Debug debug = new Krb5Debug(strings[6] + Thread.currentThread().getName() + strings[22]);
        if (!useKeytabFile) {
            // Password
            if (clientName == null) {
                // Password login cannot proceed without a principal.
                throw new KrbException(strings[13], null);
            } else {
                if (password == null) {
                    // prompt user to get a password
                    PropertyResource res = PropertyResource.getGeneralInstance();
                    // strings[14] is the resource key of the prompt, with the client name
                    // substituted into it.
                    String pwPrompt = res.getFormattedString(strings[14], new String[] { clientName });
                    System.out.println(pwPrompt);
                    System.out.flush();
                    char[] pwCharArray = Password.readPassword(System.in);
                    // If readPassword returns null, an empty password is used instead, so password
                    // is never null by the time the StringBuffer constructions below run.
                    password = "";
                    if (pwCharArray != null)
                        password = new String(pwCharArray);
                }
            }
        } else {
            debug.out(Krb5Debug.TOOL, strings[16]);
            if (clientName == null) {
                throw new KrbException(strings[9], null);
            }

            // Now extract the key
            File keytabFile = null;
            // Without a keytab name in the options, the default keytab is loaded and its name is
            // kept only for error messages, while keytabFile stays null for getServiceCreds.
            String keytabName = settings.keytabFileName();
            if (keytabName != null) {
                debug.out(Krb5Debug.TOOL, strings[3] + keytabName);
                keytabFile = new File(keytabName);
            } else {
                KeyTab.getInstance();
                keytabName = KeyTab.tabName();
            }

            // Now try to get the credentials
            Credentials srvcreds = null;
            try {
                // An IOException is printed and swallowed; srvcreds then stays null and the check
                // below throws a KrbException that names the principal and the keytab.
                srvcreds = Credentials.getServiceCreds(clientName, keytabFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (srvcreds == null) {
                if (clientName == null) {
                    throw new KrbException(strings[21], new String[] { keytabName });
                } else {
                    throw new KrbException(strings[10], new String[] { clientName, keytabName });
                }
            }

            // Service name must have been extracted
            if (clientName == null) {
                client = srvcreds.getClient();
                if (client != null) {
                    clientName = client.toString();
                }
            }

            // Check if keys exist
            pakey = srvcreds.getServiceKeys();
            // A keytab that holds no keys for the principal is rejected before any request is
            // built.
            if (pakey == null || pakey.length == 0) {
                if (clientName == null) {
                    throw new KrbException(strings[2], null);
                } else {
                    throw new KrbException(strings[23], new String[] { clientName });
                }
            }

            debug.out(Krb5Debug.TOOL, strings[12] +
                pakey.length);

            // set desired etypes
            Vector<Integer> vetypes = new Vector<>(pakey.length);
            Integer iType = null;
            // Collects the distinct etypes in key order; keys with etypes 18, 17, 18 give the list
            // [18, 17].
            for (int i = 0; i < pakey.length; i++) {
                iType = new Integer(pakey[i].getEType());
                if (vetypes.indexOf(iType) == -1)
                    vetypes.add(iType);
            }

            // The distinct etypes are copied into an int array, which the keytab request below
            // lists as its etypes.
            ktabkeyetype = new int[vetypes.size()];
            Integer[] etypes = vetypes.toArray(new Integer[0]);
            for (int i = 0; i < ktabkeyetype.length; i++) {
                ktabkeyetype[i] = etypes[i].intValue();
            }

            debug.out(Krb5Debug.TOOL, strings[11] +
                ktabkeyetype.length);
        }

        // At this time, "clientName" should not be null.

        KDCOptions options = new KDCOptions();
        // Each option bit changes only when its flag is 1 or -1; otherwise the KDCOptions default
        // stays.
        setKdcOption(KDCOptions.FORWARDABLE, settings.forwardable, options);
        setKdcOption(KDCOptions.PROXIABLE, settings.proxiable, options);
        setKdcOption(KDCOptions.RENEWABLE, settings.renewable, options);

        // A realm given in the options takes precedence over the configured default realm.
        String realm = settings.getKDCRealm();
        if (realm == null) {
            realm = cfg.getDefaultRealm();
        }
        debug.out(Krb5Debug.TOOL, strings[19] + realm);

        // The service principal is strings[0] followed by the realm, and its realm is also set
        // explicitly.
        PrincipalName service =
            new PrincipalName(strings[0] + realm);
        service.setRealm(realm);

        debug.out(Krb5Debug.TOOL, strings[15]);

        KrbAsReq as_req = null;
        HostAddresses rAddrs = null;
        // Local host addresses go into the request only when the address option is on; otherwise
        // rAddrs stays null.
        if (settings.getAddressOption())
            rAddrs = HostAddresses.getLocalAddresses();
        try {
            if (useKeytabFile) {
                // The first keytab request is built with the first key, pakey[0], and every
                // distinct etype from the keytab.
                as_req = new KrbAsReq(pakey[0],
                    options,
                    client,
                    service,
                    null,
                    null,
                    null,
                    ktabkeyetype,
                    rAddrs,
                    null,
                    false,
                    null);
            } else {
                as_req = new KrbAsReq(new StringBuffer(password),
                    options,
                    client,
                    service,
                    null,
                    null,
                    null,
                    null,
                    rAddrs,
                    null,
                    false,
                    null);
            }
        } catch (KrbException e) {
            // A KrbException passes through unchanged; any other failure is wrapped in a new
            // KrbException.
            throw e;
        } catch (Exception e) {
            throw new KrbException(e.toString(), true);
        }

        KrbAsRep as_rep = null;
        if (!useKeytabFile) {
            try {
                // The password path makes at most two attempts: the first request, and one rebuilt
                // request if the KDC reports error 24 or 25. A failure of the second attempt
                // propagates.
                as_rep = sendAsRequest(as_req,
                    false,
                    realm,
                    password,
                    null);
            } catch (KrbException e) {
                /*
                 * retry as_req iff the KDC reports a failed (24) or
                 * required (25) pre-authentication.
                 */
                if (e.returnCode() == 24 ||
                    e.returnCode() == 25) {
                    debug.out(Krb5Debug.TOOL, strings[8]);
                    KRBError krberr = e.retrieveKrbError();

                    // The etype, salt and s2kparams come from the KDC's error reply and are passed
                    // into the rebuilt request.
                    int etype = krberr.getEType();
                    String salt = krberr.getSalt();
                    byte[] s2kparams = krberr.getParams();

                    KrbAsReq newAsReq = new KrbAsReq(password,
                        true,
                        etype,
                        salt,
                        s2kparams,
                        options,
                        client,
                        service,
                        null,
                        null,
                        null,
                        null,
                        rAddrs,
                        null);
                    as_rep = sendAsRequest(newAsReq,
                        false,
                        realm,
                        password,
                        null);
                } else {
                    // Any other KDC error code is printed and rethrown unchanged.
                    e.printStackTrace();
                    throw e;
                }
            } catch (Exception e) {
                // Non-Kerberos failures are printed and wrapped in a KrbException.
                e.printStackTrace();
                throw new KrbException(e.toString(), true);
            }
        } else {
            /*
             * Loop through the keys obtained from the keytab.
             */
            KrbException savedAsException = null;
            debug.out(Krb5Debug.TOOL, strings[20]);
            // Tries each keytab key in turn until one yields a reply. Other KDC errors are saved,
            // and the loop moves on to the next key with the same request. On error 24 or 25 the
            // request is rebuilt from all keys and the KDC's etype. That rebuilt request replaces
            // as_req for any later pass.
            for (int i = 0; i < pakey.length; i++) {
                debug.out(Krb5Debug.TOOL, strings[1] + EncryptedData.encTypeToString(pakey[i].getEType()));

                try {
                    as_rep = sendAsRequest(as_req,
                        useKeytabFile,
                        realm,
                        null,
                        pakey[i]);
                    // The first key that produces a reply ends the loop.
                    break;
                } catch (KrbException e) {
                    /*
                     * retry as_req iff the KDC reports a failed (24) or
                     * required (25) pre-authentication.
                     */
                    if (e.returnCode() == 24 ||
                        e.returnCode() == 25) {

                        debug.out(Krb5Debug.TOOL, strings[4]);
                        KRBError krberr = e.retrieveKrbError();

                        int etype = krberr.getEType();
                        String salt = krberr.getSalt();
                        byte[] s2kparams = krberr.getParams();

                        // The rebuilt request takes the whole key array, while findKey below picks
                        // the single key whose etype matches the one the KDC named.
                        as_req = new KrbAsReq(pakey,
                            true,
                            etype,
                            salt,
                            s2kparams,
                            options,
                            client,
                            service,
                            null,
                            null,
                            null,
                            null,
                            rAddrs,
                            null);

                        // Look the etype which KDC returns
                        EncryptionKey key =
                            EncryptionKey.findKey(etype,
                                pakey);
                        // If no key matches, the error is saved and the loop goes on. If one
                        // matches, the request is resent with it, and any exception from that send
                        // leaves the constructor directly.
                        if (key != null) {
                            as_rep = sendAsRequest(
                                as_req,
                                useKeytabFile,
                                realm,
                                null,
                                key);
                            break;
                        } else {
                            // continue using next etype.
                            savedAsException = e;
                            continue;
                        }

                    } else {
                        // continue instead of stopping.
                        savedAsException = e;
                    }
                }

            }
            // When every key failed, the last saved KrbException is printed and thrown.
            if (as_rep == null && savedAsException != null) {
                savedAsException.printStackTrace();
                throw savedAsException;
            }
        }

        // Save the credentials into a ticket cache
        debug.out(Krb5Debug.TOOL, strings[17]);

        // The AS reply is converted into cached credentials before the cache is opened.
        CachedCredentials creds = as_rep.setCredentials();
        File dest = new File(settings.cachename);
        // An existing cache is looked up by the canonical path; if none is found, a new one is
        // created under cachename exactly as given.
        FileCredentialsCache ccache =
            FileCredentialsCache.acquireInstance(client, dest.getCanonicalPath());
        if (ccache == null) {
            ccache = FileCredentialsCache.create(client,
                settings.cachename);
        }
        try {
            // The new credentials go into the cache before save, and the file permissions are
            // narrowed only after save has run.
            ccache.update(creds);
            ccache.save();

            if (dest != null) {
                debug.out(Krb5Debug.TOOL, strings[5]);
                restrictFile(dest);
            }

        } catch (Exception e) {
            throw e;
        }
        // The completion messages are printed only when the options supplied no password, as with
        // a prompted password or a keytab login.
        if (settings.password == null) {
            PropertyResource res = PropertyResource.getGeneralInstance();
            System.out.println(res.getString(strings[24]));
            System.out.println(res.getFormattedString(strings[7], new String[] { settings.cachename }));
        }

        debug.out(Krb5Debug.TOOL, strings[18]);

        // override this property here
        System.setProperty(strings[25], settings.cachename);

        // release the options once kinit has finished
        settings = null;
    }

    /**
     * Sends the request to the realm and reads the reply, using key for keytab logins or password
     * otherwise. If the KDC returns error 52, the request is sent once more and the reply is read
     * again. That second send reuses the string returned by the first send and passes true. Any
     * other error, or any error from the second attempt, is thrown to the caller.
     */
    private static KrbAsRep sendAsRequest(KrbAsReq as_req,
        boolean isKeytab,
        String realm,
        String password,
        EncryptionKey key)
        throws IOException, RealmException, KrbException {
        Krb5Debug debug = new Krb5Debug(strings[29] + Thread.currentThread().getName() + strings[30]);
        // Error 52 is the only code that triggers a resend here.
        final int KRB_ERR_RESPONSE_TOO_BIG = 52;

        debug.out(Krb5Debug.TOOL, strings[26] + realm);
        String defKdc = as_req.send(realm);
        debug.out(Krb5Debug.TOOL, strings[28]);
        KrbAsRep as_rep = null;

        try {
            if (isKeytab)
                as_rep = as_req.getReply(key, null);
            else {
                as_rep = as_req.getReply(new StringBuffer(password));
            }
        } catch (KrbException e) {
            if (e.returnCode() == KRB_ERR_RESPONSE_TOO_BIG) {
                debug.out(Krb5Debug.TOOL, strings[27]);
                as_req.send(realm, defKdc, true);
                if (isKeytab)
                    as_rep = as_req.getReply(key, null);
                else {
                    as_rep =
                        as_req.getReply(new StringBuffer(password));
                }
            } else {
                throw e;
            }
        }

        return as_rep;
    }

    /**
     * Maps a three-state option flag onto one KDC option bit: 1 sets the bit, -1 clears it, and
     * any other value, such as 0, leaves options untouched.
     */
    private static void setKdcOption(int opBit, int flag,
        KDCOptions options) {

        switch (flag) {
        case 1:
            options.set(opBit, true);
            break;
        case -1:
            options.set(opBit, false);
            break;
        default:
            break;
        }

    }

    /**
     * Clears read, write and execute for everyone, then grants read and write back to the owner
     * only. The order matters, because granting first would be undone by the clearing calls. The
     * boolean results of the set calls are not checked; only thrown exceptions such as
     * SecurityException become a KrbException.
     */
    private static void restrictFile(File f) throws KrbException {
        try {
            // Passing false for ownerOnly applies the change to all users, not just the owner.
            f.setReadable(false, false);
            f.setWritable(false, false);
            f.setExecutable(false, false);
            // permit the owner to read and write the file.
            f.setReadable(true, true);
            f.setWritable(true, true);
        } catch (Exception e) {
            throw new KrbException(e.toString(), true);
        }
    }
}
