/*
 * Round-trips data through RSAPadding's PKCS#1 v1.5, OAEP and checked raw modes with a 128-byte
 * modulus, and expects BadPaddingException once a block is altered or too long.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.spec.MGF1ParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.junit.jupiter.api.Test;

class RSAPaddingTest {

    private static final int K = 128;
    private static final byte[] DATA = {1, 2, 3, 4, 5};

    @Test
    void pkcs1BlockTypesRoundTripAndRejectBrokenBlocks() throws Exception {
        for (int type : new int[] {1, 2}) {
            RSAPadding padding = RSAPadding.getInstance(type, K, null);
            // Eleven bytes go to the leading zero, the block type, at least eight padding bytes
            // and the zero separator, so 128 - 11 = 117 bytes remain for data.
            assertEquals(K - 11, padding.getMaxDataSize());
            byte[] block = padding.pad(DATA, 0, DATA.length);
            assertEquals(type, block[1]);
            assertArrayEquals(DATA, padding.unpad(block));
            // 3 - type turns block type 1 into 2 and 2 into 1, so the block now claims the other
            // type.
            block[1] = (byte) (3 - type);
            assertThrows(BadPaddingException.class, () -> padding.unpad(block));
        }
        RSAPadding signature = RSAPadding.getInstance(RSAPadding.PAD_BLOCKTYPE_1, K, null);
        byte[] block = signature.pad(DATA, 0, DATA.length);
        // Byte 5 sits in the type 1 padding string, which must be all 0xFF bytes.
        block[5] = 0x7f;
        assertThrows(BadPaddingException.class, () -> signature.unpad(block));
    }

    @Test
    void oaepRoundTripsAndDetectsTampering() throws Exception {
        OAEPParameterSpec spec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
                PSource.PSpecified.DEFAULT);
        RSAPadding padding = RSAPadding.getInstance(RSAPadding.PAD_OAEP, K, null, spec);
        // OAEP spends one leading byte, one separator and two SHA-256 hashes of 32 bytes each, so
        // 128 - 2 - 64 leaves 62 data bytes.
        assertEquals(K - 2 - 2 * 32, padding.getMaxDataSize());
        byte[] block = padding.pad(DATA, 0, DATA.length);
        assertArrayEquals(DATA, padding.unpad(block));
        // One flipped bit in the last byte changes the masked data block, so the OAEP check must
        // fail.
        block[K - 1] ^= 1;
        assertThrows(BadPaddingException.class, () -> padding.unpad(block));
    }

    @Test
    void checkedRawPadsToTheModulusLengthAndUnpadsToTheNumber() throws Exception {
        RSAPadding padding = RSAPadding.getInstance(RSAPadding.PAD_RAW_CHECKED, K, null);
        byte[] block = padding.pad(DATA, 0, DATA.length);
        assertEquals(K, block.length);
        assertArrayEquals(DATA, padding.unpad(block));
        assertThrows(BadPaddingException.class, () -> padding.pad(new byte[K + 1], 0, K + 1));
    }
}
