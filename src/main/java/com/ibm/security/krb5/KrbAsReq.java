/*
 * Builds a single AS-REQ in the constructor and keeps it: the public constructors only decide the
 * pre-authentication key, null when preauth is false, and hand everything to the private one. A
 * send form then stores the KDC's raw answer in reply, and a getReply form parses it, throws the
 * KDC's error if that is what came back, decrypts the rest with the chosen key and checks its
 * nonce against the request's. Every JDK KrbException is rethrown as this package's KrbException
 * with the same return code.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KRBError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sun.security.krb5.Config;
import sun.security.krb5.KdcComm;
import sun.security.krb5.internal.ASRep;
import sun.security.krb5.internal.ASReq;
import sun.security.krb5.internal.EncASRepPart;
import sun.security.krb5.internal.KDCReqBody;
import sun.security.krb5.internal.KerberosTime;
import sun.security.krb5.internal.Krb5;
import sun.security.krb5.internal.NetClient;
import sun.security.krb5.internal.PAData;
import sun.security.krb5.internal.PAEncTSEnc;
import sun.security.krb5.internal.Ticket;
import sun.security.krb5.internal.crypto.EType;
import sun.security.krb5.internal.crypto.KeyUsage;
import sun.security.krb5.internal.crypto.Nonce;

/**
 * An initial (AS) request for a ticket, made of the JDK's Kerberos messages: send(...) takes
 * it to a KDC of the realm, getReply(...) decrypts the KDC's answer or throws its error.
 * With preauth set, the request carries the time stamp encrypted in the client's key.
 */
public class KrbAsReq {

    /**
     * Milliseconds NetClient waits on a KDC in send(realm, kdc, useTCP): 30000 is 30 seconds.
     */
    private static final int KDC_TIMEOUT = 30000;

    /**
     * Kept for getReply(StringBuffer), which makes the key from the password for this principal.
     */
    private final PrincipalName client;
    private final ASReq request;
    /**
     * Null until a send stores the KDC's raw answer, so getReply must come after send.
     */
    private byte[] reply;

    public KrbAsReq(EncryptionKey key, KDCOptions options, PrincipalName cname,
        PrincipalName sname, KerberosTime from, KerberosTime till, KerberosTime rtime,
        int[] eTypes, HostAddresses addresses, Ticket[] additionalTickets, boolean preauth,
        PAData[] extraPAs) throws KrbException, IOException {
        // Without preauth the key is dropped and the request goes out with no encrypted time
        // stamp; a KDC that requires pre-authentication then answers with an error.
        this(preauth ? key : null, options, cname, sname, from, till, rtime, eTypes,
            addresses, additionalTickets, extraPAs);
    }

    public KrbAsReq(StringBuffer password, KDCOptions options, PrincipalName cname,
        PrincipalName sname, KerberosTime from, KerberosTime till, KerberosTime rtime,
        int[] eTypes, HostAddresses addresses, Ticket[] additionalTickets, boolean preauth,
        PAData[] extraPAs) throws KrbException, IOException {
        // The key is made with the first requested or default encryption type and no salt or
        // parameters; since the branch runs only with preauth set, password may be null otherwise.
        this(preauth ? passwordKey(password.toString(), cname, defaultETypes(eTypes)[0], null, null)
            : null, options, cname, sname, from, till, rtime, eTypes, addresses,
            additionalTickets, extraPAs);
    }

    /**
     * A request whose key is made from password with the encryption type, salt and
     * parameters a KDC asked for.
     */
    public KrbAsReq(String password, boolean preauth, int eType, String salt, byte[] s2kparams,
        KDCOptions options, PrincipalName cname, PrincipalName sname, KerberosTime from,
        KerberosTime till, KerberosTime rtime, int[] eTypes, HostAddresses addresses,
        PAData[] extraPAs) throws KrbException, IOException {
        // Unlike the first two forms this one never sends additional tickets; eType picks only the
        // pre-authentication key and need not be in eTypes.
        this(preauth ? passwordKey(password, cname, eType, salt, s2kparams) : null, options,
            cname, sname, from, till, rtime, eTypes, addresses, null, extraPAs);
    }

    /**
     * A request with the key of keys that has the encryption type a KDC asked for (keys are
     * made already, so salt and s2kparams are not needed).
     */
    public KrbAsReq(EncryptionKey[] keys, boolean preauth, int eType, String salt,
        byte[] s2kparams, KDCOptions options, PrincipalName cname, PrincipalName sname,
        KerberosTime from, KerberosTime till, KerberosTime rtime, int[] eTypes,
        HostAddresses addresses, PAData[] extraPAs) throws KrbException, IOException {
        // If keys holds no key of eType, findKey gives null and the request goes without a time
        // stamp, just as if preauth were false; salt and s2kparams are ignored.
        this(preauth ? EncryptionKey.findKey(eType, keys) : null, options, cname, sname, from,
            till, rtime, eTypes, addresses, null, extraPAs);
    }

    private KrbAsReq(sun.security.krb5.EncryptionKey paKey, KDCOptions options,
        PrincipalName cname, PrincipalName sname, KerberosTime from, KerberosTime till,
        KerberosTime rtime, int[] eTypes, HostAddresses addresses, Ticket[] additionalTickets,
        PAData[] extraPAs) throws KrbException, IOException {
        client = cname;
        try {
            List<PAData> pas = new ArrayList<>();
            if (paKey != null) {
                // PAEncTSEnc with no arguments stamps the current time, encrypted with the
                // client's key under the key usage for encrypted time stamps.
                sun.security.krb5.EncryptedData stamp = new sun.security.krb5.EncryptedData(
                    paKey, new PAEncTSEnc().asn1Encode(), KeyUsage.KU_PA_ENC_TS);
                // The encrypted time stamp always comes first, ahead of any extra
                // pre-authentication data.
                pas.add(new PAData(Krb5.PA_ENC_TIMESTAMP, stamp.asn1Encode()));
            }
            if (extraPAs != null) {
                pas.addAll(Arrays.asList(extraPAs));
            }
            // a till of 0 asks the KDC for the longest life it gives
            KDCReqBody body = new KDCReqBody(options, cname.jdkName(), sname.jdkName(), from,
                till == null ? new KerberosTime(0) : till, rtime, Nonce.value(),
                defaultETypes(eTypes), addresses, null, additionalTickets);
            // With no pre-authentication data the padata field is null rather than an empty array;
            // the body's random nonce stays in request.reqBody, where decrypt compares it with the
            // answer's.
            request = new ASReq(pas.isEmpty() ? null : pas.toArray(new PAData[0]), body);
        } catch (sun.security.krb5.KrbException e) {
            // Only JDK KrbExceptions are translated; an IOException from encoding passes through
            // unchanged.
            throw new KrbException(e.returnCode(), e.getMessage(), true);
        }
    }

    /**
     * Sends the request to the KDCs of realm (krb5.conf), over UDP or TCP as the JDK's
     * KdcComm chooses, and keeps the answer.
     *
     * @return the realm's first KDC
     */
    public String send(String realm) throws IOException, KrbException {
        try {
            // KdcComm picks the realm's KDCs from the configuration and returns the bytes of the
            // answer; its IOException propagates as is.
            reply = new KdcComm(realm).send(request.asn1Encode());
            // The returned name is the first entry of the configured list split on single spaces,
            // not necessarily the KDC that answered: for "kdcA kdcB" it is "kdcA".
            return Config.getInstance().getKDCList(realm).split(" ")[0];
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e.returnCode(), e.getMessage(), true);
        }
    }

    /**
     * Sends the request to kdc ("host" or "host:port", port 88 by default), a KDC of realm,
     * over TCP if useTCP is set, else UDP, and keeps the answer.
     */
    public void send(String realm, String kdc, boolean useTCP) throws IOException, KrbException {
        // Splits at the last colon: "kdc1:750" gives host "kdc1" and port 750, "kdc1" gives port
        // 88; a port that is not a number throws NumberFormatException.
        int colon = kdc.lastIndexOf(':');
        String host = colon < 0 ? kdc : kdc.substring(0, colon);
        int port = colon < 0 ? 88 : Integer.parseInt(kdc.substring(colon + 1));
        // The client is closed by try-with-resources even if sending or receiving fails.
        try (NetClient net = NetClient.getInstance(useTCP ? "TCP" : "UDP", host, port,
            KDC_TIMEOUT)) {
            net.send(request.asn1Encode());
            // A single receive is taken as the whole answer; reply is set only if it returns
            // without throwing.
            reply = net.receive();
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e.returnCode(), e.getMessage(), true);
        }
    }

    /**
     * @param key the client's key
     * @param keys if not null, the client's keys, the one of the answer's encryption type
     *             being used if there is one
     * @return the answer, decrypted with the key
     */
    public KrbAsRep getReply(EncryptionKey key, EncryptionKey[] keys)
        throws KrbException, IOException {
        // A KDC error is thrown here, before any key is used.
        ASRep rep = parseReply();
        // The answer's encryption type picks the key: with keys of types 1 and 2 and an answer of
        // type 2, the type-2 key is used; with no match, key is the fallback whatever its type.
        EncryptionKey match = keys == null ? null : EncryptionKey.findKey(rep.encPart.getEType(), keys);
        return decrypt(rep, match != null ? match : key);
    }

    /**
     * @return the answer, decrypted with the key made from password with the encryption type
     *         and salt the KDC gave
     */
    public KrbAsRep getReply(StringBuffer password) throws KrbException, IOException {
        ASRep rep = parseReply();
        // The key is made for the type the KDC chose, which may differ from the first requested
        // one.
        int eType = rep.encPart.getEType();
        try {
            // Salt and parameters come from the answer's pre-authentication data; with none, null
            // salt and parameters go to passwordKey.
            PAData.SaltAndParams snp = PAData.getSaltAndParams(eType, rep.pAData);
            return decrypt(rep, passwordKey(password.toString(), client, eType,
                snp == null ? null : snp.salt, snp == null ? null : snp.params));
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e.returnCode(), e.getMessage(), true);
        }
    }

    private ASRep parseReply() throws KrbException, IOException {
        try {
            // The low five bits of the first byte hold the ASN.1 application tag: a KRB-ERROR
            // starts with 0x7e, and 0x7e & 0x1f = 30, Krb5.KRB_ERROR; any other tag is parsed as
            // an AS-REP.
            if ((reply[0] & 0x1f) == Krb5.KRB_ERROR) {
                sun.security.krb5.internal.KRBError error =
                    new sun.security.krb5.internal.KRBError(reply);
                // The KDC's error code becomes the return code, and the error is wrapped in this
                // package's KRBError, which reads its hinted encryption type, salt and parameters.
                throw new KrbException(error.getErrorCode(), new KRBError(error));
            }
            // Malformed bytes surface as a translated KrbException or an IOException.
            return new ASRep(reply);
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e.returnCode(), e.getMessage(), true);
        }
    }

    private KrbAsRep decrypt(ASRep rep, sun.security.krb5.EncryptionKey key)
        throws KrbException, IOException {
        try {
            // The AS-REP key usage must match the one the KDC encrypted with; a wrong key or type
            // fails here as a translated KrbException.
            byte[] plain = rep.encPart.decrypt(key, KeyUsage.KU_ENC_AS_REP_PART);
            // reset cuts the decrypted bytes down to the ASN.1 encoding of the part before
            // EncASRepPart parses it.
            rep.encKDCRepPart = new EncASRepPart(rep.encPart.reset(plain));
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e.returnCode(), e.getMessage(), true);
        }
        // A nonce other than the one sent means the answer is not for this request; it is rejected
        // with KRB_AP_ERR_MODIFIED and no KrbAsRep is made.
        if (rep.encKDCRepPart.nonce != request.reqBody.getNonce()) {
            throw new KrbException(Krb5.KRB_AP_ERR_MODIFIED);
        }
        return new KrbAsRep(rep);
    }

    /**
     * Turns a password into a key for cname and eType; null salt or s2kparams are passed on to the
     * JDK unchanged, and each call copies the password into a new char array.
     */
    private static sun.security.krb5.EncryptionKey passwordKey(String password,
        PrincipalName cname, int eType, String salt, byte[] s2kparams) throws KrbException {
        try {
            return sun.security.krb5.EncryptionKey.acquireSecretKey(cname.jdkName(),
                password.toCharArray(), eType, new PAData.SaltAndParams(salt, s2kparams));
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e.returnCode(), e.getMessage(), true);
        }
    }

    private static int[] defaultETypes(int[] eTypes) throws KrbException {
        try {
            // A null eTypes means the types configured as default_tkt_enctypes; a given array is
            // used as is.
            return eTypes != null ? eTypes : EType.getDefaults("default_tkt_enctypes");
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e.returnCode(), e.getMessage(), true);
        }
    }
}
