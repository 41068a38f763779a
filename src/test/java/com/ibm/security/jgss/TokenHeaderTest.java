/*
 * Checks TokenHeader, the GSS-API initial-token wrapper: it encodes a mechanism OID and an inner
 * token under tag 0x60 and parses such tokens back, including one made by the JDK's own Kerberos
 * GSS, while rejecting tokens with another tag or cut short.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

import sun.security.krb5.EncryptedData;
import sun.security.krb5.PrincipalName;
import sun.security.krb5.internal.Ticket;

class TokenHeaderTest {

    /**
     * The Kerberos v5 GSS-API mechanism OID.
     */
    private static final String KRB5 = "1.2.840.113554.1.2.2";

    @Test
    void wrapsATokenAndParsesItBack() throws Exception {
        Oid mech = new Oid(KRB5);
        // 5 bytes keep the outer length in the DER short form; 300 bytes push it past 127 and so
        // into the long form.
        for (int size : new int[] {5, 300}) {
            byte[] inner = new byte[size];
            Arrays.fill(inner, (byte) 7);
            byte[] token = new TokenHeader(mech, inner).asn1Encode();
            // 0x60 is the constructed [APPLICATION 0] tag that starts every GSS-API initial
            // context token.
            assertEquals(0x60, token[0]);
            TokenHeader parsed = new TokenHeader(token, true);
            assertEquals(mech, parsed.getMechanism());
            assertEquals(size, parsed.getMechTokenLen());
            assertArrayEquals(inner, parsed.getMechToken());
        }
    }

    @Test
    void parsesTheInitialTokenOfTheJdksGss() throws Exception {
        // the JDK's Kerberos GSS makes its first token from tickets it finds in the Subject
        KerberosPrincipal alice = new KerberosPrincipal("alice@TEST");
        Subject subject = new Subject();
        subject.getPrincipals().add(alice);
        subject.getPrivateCredentials().add(ticket(alice, "krbtgt/TEST@TEST"));
        subject.getPrivateCredentials().add(ticket(alice, "host/svc@TEST"));
        Oid krb5 = new Oid(KRB5);
        byte[] token = Subject.doAs(subject, (PrivilegedExceptionAction<byte[]>) () -> {
            GSSManager manager = GSSManager.getInstance();
            GSSContext context = manager.createContext(
                manager.createName("host/svc@TEST", GSSName.NT_USER_NAME), krb5, null,
                GSSContext.DEFAULT_LIFETIME);
            // An empty input token asks initSecContext for the first token of the exchange.
            return context.initSecContext(new byte[0], 0, 0);
        });
        TokenHeader header = new TokenHeader(token, true);
        assertEquals(krb5, header.getMechanism());
        // Rewrapping the parsed inner token must rebuild the JDK's token byte for byte, so both
        // sides agree on the length encoding.
        assertArrayEquals(token, new TokenHeader(krb5, header.getMechToken()).asn1Encode());
    }

    @Test
    void refusesATokenWithoutTheHeaderOrCutShort() throws Exception {
        byte[] token = new TokenHeader(new Oid(KRB5), new byte[20]).asn1Encode();
        byte[] noTag = token.clone();
        // 0x30 is the SEQUENCE tag, so the header tag check must fail.
        noTag[0] = 0x30;
        assertEquals(GSSException.DEFECTIVE_TOKEN,
            assertThrows(GSSException.class, () -> new TokenHeader(noTag, true)).getMajor());
        // Dropping the last byte leaves fewer bytes than the encoded length announces.
        byte[] cut = Arrays.copyOf(token, token.length - 1);
        assertEquals(GSSException.DEFECTIVE_TOKEN,
            assertThrows(GSSException.class, () -> new TokenHeader(cut, true)).getMajor());
    }

    /**
     * Builds a Kerberos ticket for the Subject's credentials: the encrypted part is filler that
     * only the service could decrypt, all flags are false, and the ticket is valid from now for
     * one hour (3,600,000 ms).
     */
    private static KerberosTicket ticket(KerberosPrincipal client, String server) throws Exception {
        byte[] encoded = new Ticket(new PrincipalName(server),
            new EncryptedData(18, 1, new byte[48])).asn1Encode();
        Date now = new Date();
        return new KerberosTicket(encoded, client, new KerberosPrincipal(server), new byte[32],
            18, new boolean[32], now, now, new Date(now.getTime() + 3600_000), null, null);
    }
}
