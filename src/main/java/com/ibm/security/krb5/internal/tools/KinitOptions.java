/*
 * Parses Kinit's arguments in one left-to-right pass into public fields and private settings read
 * through getters; the no-argument constructor keeps every default and takes the user's name as
 * principal. The first word that is not a flag is the principal, the second the password, and a
 * third word or an unknown flag throws IllegalArgumentException. The principal is parsed only
 * after every argument has been read.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import sun.security.krb5.internal.ccache.FileCredentialsCache;

/**
 * The command line of Kinit:
 * <pre>
 * Kinit [-f|-F] [-p|-P] [-r] [-a] [-c cache] [-k [-t keytab]] [principal [password]]
 * </pre>
 * -f/-F ask for a (not) forwardable ticket, -p/-P (not) proxiable, -r renewable; -a binds it
 * to this host's addresses; -c names the credentials cache (default: KRB5CCNAME, else
 * /tmp/krb5cc_uid); -k logs in with the keys of the key tab -t names (default: the default
 * key tab). The principal defaults to the user's name.
 */
public class KinitOptions {

    public String password;
    /**
     * Taken from the JDK's default cache name when the object is made; -c overrides it.
     */
    public String cachename = FileCredentialsCache.getDefaultCacheName();
    /** 1 to set the option, -1 to clear it, 0 to leave it to the KDC */
    public int forwardable;
    public int proxiable;
    public int renewable;

    private PrincipalName principal;
    private boolean useKeytab;
    private String keytabName;
    private boolean addresses;

    /**
     * Leaves forwardable, proxiable and renewable at 0 and the key tab and address options off.
     */
    public KinitOptions() throws KrbException {
        principal = new PrincipalName(System.getProperty("user.name"));
    }

    public KinitOptions(String[] args) throws KrbException {
        String name = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
            case "-f": forwardable = 1; break;
            case "-F": forwardable = -1; break;
            case "-p": proxiable = 1; break;
            case "-P": proxiable = -1; break;
            case "-r": renewable = 1; break;
            case "-a": addresses = true; break;
            case "-k": useKeytab = true; break;
            // ++i moves past the value, so "-c /tmp/cc" consumes two arguments; a trailing "-c"
            // throws from value.
            case "-c": cachename = value(args, ++i); break;
            case "-t": keytabName = value(args, ++i); break;
            default:
                // A word after the password is rejected, as is any word starting with "-" that no
                // case matched, so a password beginning with "-" cannot be given here.
                if (args[i].startsWith("-") || password != null) {
                    throw new IllegalArgumentException("unknown or extra argument: " + args[i]);
                }
                if (name == null) {
                    name = args[i];
                } else {
                    password = args[i];
                }
            }
        }
        // Parsed after all flags are read, so "-f alice" and "alice -f" give the same result; a
        // name without "@" leaves the realm unset.
        principal = new PrincipalName(name != null ? name : System.getProperty("user.name"));
    }

    private static String value(String[] args, int i) {
        if (i >= args.length) {
            // args[i - 1] is the flag itself, since i was already advanced past it.
            throw new IllegalArgumentException("missing value for " + args[i - 1]);
        }
        return args[i];
    }

    public PrincipalName getPrincipal() {
        return principal;
    }

    public boolean useKeytabFile() {
        return useKeytab;
    }

    public String keytabFileName() {
        return keytabName;
    }

    /**
     * @return the realm the principal names, or null
     */
    public String getKDCRealm() {
        // Null when the principal was given without "@realm", the same value
        // PrincipalName.getRealm returns.
        return principal.getRealm();
    }

    public boolean getAddressOption() {
        return addresses;
    }
}
