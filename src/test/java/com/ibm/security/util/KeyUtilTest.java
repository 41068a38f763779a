package com.ibm.security.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHPublicKeySpec;

import org.junit.jupiter.api.Test;

class KeyUtilTest {

    @Test
    void validateRefusesDhValuesOutOfRangeAndPointsOffTheCurve() throws Exception {
        DHPublicKey dh = (DHPublicKey) KeyPairGenerator.getInstance("DH").generateKeyPair().getPublic();
        BigInteger p = dh.getParams().getP();
        assertDoesNotThrow(() -> KeyUtil.validate(dh));
        for (BigInteger y : new BigInteger[] { BigInteger.ONE, p.subtract(BigInteger.ONE) }) {
            DHPublicKeySpec spec = new DHPublicKeySpec(y, p, dh.getParams().getG());
            assertThrows(InvalidKeyException.class, () -> KeyUtil.validate(KeyFactory.getInstance("DH").generatePublic(spec)));
        }

        ECPublicKey ec = (ECPublicKey) KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic();
        assertDoesNotThrow(() -> KeyUtil.validate(ec));
        ECPoint off = new ECPoint(ec.getW().getAffineX(), ec.getW().getAffineY().add(BigInteger.ONE));
        ECPublicKeySpec spec = new ECPublicKeySpec(off, ec.getParams());
        assertThrows(InvalidKeyException.class, () -> KeyUtil.validate(KeyFactory.getInstance("EC").generatePublic(spec)));
    }
}
