/*
 * Checks that ECKeyGenerator builds the same SM2 private key from each input form and throws for
 * the rejected input. It also checks that RSAPrivateKeyGenerator accepts PKCS#8 and PKCS#1
 * encodings, raw or in Base64, and always returns PKCS#8.
 */
package cn.valnetia.easypki.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.valnetia.easypki.TestPki;
import cn.valnetia.easypki.asn1.sm2.application.SM2PrivateKey;
import cn.valnetia.easypki.security.SM2BCKeyPair;
import cn.valnetia.easypki.security.SM2BCKeyPairGenerator;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.util.Base64;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.Test;

class KeyGeneratorTest {

    @Test
    void ecKeyFormsGiveTheSameKeyAndRefuseZero() throws Exception {
        SM2BCKeyPair pair = TestPki.sm2KeyPair();
        BigInteger d = pair.getBCECPrivateKey().getD();
        BCECPrivateKey byUserD = ECKeyGenerator.generateByUserD(new SM2PrivateKey(d));
        // checkKeyPair against the generated public key shows that the rebuilt private key still
        // matches it, not only that d was copied.
        assertTrue(SM2BCKeyPairGenerator.checkKeyPair(pair.getBCECPublicKey(), byUserD));
        // asUnsignedByteArray pads d to exactly 32 bytes, so the fixed-length byte form is tested
        // as well.
        assertEquals(d, ECKeyGenerator.generateByUserD(BigIntegers.asUnsignedByteArray(32, d)).getD());
        // a set top bit without a sign byte is still read as positive
        assertEquals(BigInteger.valueOf(128), ECKeyGenerator.generateByUserD(new byte[] {(byte) 0x80}).getD());
        // getEncoded of a Bouncy Castle private key gives PKCS#8, so generate must parse that
        // structure to recover d.
        assertEquals(d, ECKeyGenerator.generate(pair.getBCECPrivateKey().getEncoded()).getD());
        assertEquals(d, ECKeyGenerator.generate(d).getD());
        assertEquals(d, ECKeyGenerator.generate(new SM2PrivateKey(d)).getD());
        // Both the number form and the 32-byte form of the rejected value must throw
        // InvalidKeyException.
        assertThrows(InvalidKeyException.class, () -> ECKeyGenerator.generate(BigInteger.ZERO));
        assertThrows(InvalidKeyException.class, () -> ECKeyGenerator.generateByUserD(new byte[32]));
    }

    @Test
    void rsaPrivateKeyFromPkcs1AndPkcs8() throws Exception {
        KeyPair pair = TestPki.rsaKeyPair();
        byte[] pkcs8 = pair.getPrivate().getEncoded();
        // The PKCS#1 form is taken from inside the PKCS#8 one: parsePrivateKey yields the inner
        // RSA private key structure.
        byte[] pkcs1 = PrivateKeyInfo.getInstance(pkcs8).parsePrivateKey().toASN1Primitive().getEncoded();
        for (byte[] encoded : new byte[][] {pkcs8, pkcs1}) {
            // Every input form must encode back to the original PKCS#8 bytes, so the result is the
            // same key whichever encoding came in.
            assertArrayEquals(pkcs8, RSAPrivateKeyGenerator.buildPrivateKey(encoded).getEncoded());
            String base64 = Base64.getEncoder().encodeToString(encoded);
            assertArrayEquals(pkcs8, RSAPrivateKeyGenerator.buildPrivateKey(base64).getEncoded());
        }
        // Three arbitrary bytes are neither structure and must throw InvalidKeyException.
        assertThrows(InvalidKeyException.class, () -> RSAPrivateKeyGenerator.buildPrivateKey(new byte[] {1, 2, 3}));
    }
}
