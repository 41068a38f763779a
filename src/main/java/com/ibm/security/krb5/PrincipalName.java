/*
 * Keeps the name string and realm alongside a JDK principal; every realm change rebuilds the JDK
 * name as a KRB_NT_PRINCIPAL from the original string, so the two stay in step. The string
 * constructor parses the realm after "@" and builds the JDK name at once; the other wraps a ready
 * JDK name and takes its string and realm from it.
 */
package com.ibm.security.krb5;

/**
 * A Kerberos principal name whose realm may be set after it is made. The JDK's
 * sun.security.krb5.PrincipalName parses it and stands for it in the JDK's Kerberos classes.
 */
public class PrincipalName {

    private final String name;
    private String realm;
    private sun.security.krb5.PrincipalName jdkName;

    /**
     * @param name a principal name, with or without "@realm"; without, the realm stays unset
     *             (getRealm() is null) and the default realm stands in for it
     */
    public PrincipalName(String name) throws KrbException {
        this.name = name;
        try {
            // For a name without "@" this gives null, which setRealm then passes on to the JDK
            // constructor.
            realm = sun.security.krb5.Realm.parseRealmAtSeparator(name);
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e.returnCode(), e.getMessage(), true);
        }
        setRealm(realm);
    }

    public PrincipalName(sun.security.krb5.PrincipalName jdkName) {
        name = jdkName.getNameString();
        realm = jdkName.getRealmAsString();
        this.jdkName = jdkName;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) throws KrbException {
        try {
            // The JDK name is built before realm is assigned, so a realm the JDK rejects leaves
            // both fields unchanged.
            jdkName = new sun.security.krb5.PrincipalName(name,
                sun.security.krb5.PrincipalName.KRB_NT_PRINCIPAL, realm);
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e.returnCode(), e.getMessage(), true);
        }
        this.realm = realm;
    }

    /**
     * @return the JDK's principal name for this one
     */
    public sun.security.krb5.PrincipalName jdkName() {
        return jdkName;
    }

    @Override
    public String toString() {
        // With an unset realm the bare name is printed; otherwise the JDK's rendering.
        return realm == null ? name : jdkName.toString();
    }
}
