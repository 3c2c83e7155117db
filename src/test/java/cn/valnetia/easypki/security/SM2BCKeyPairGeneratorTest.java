/*
 * Checks that SM2BCKeyPairGenerator.checkKeyPair accepts a matching key pair, whether the public
 * key is a Bouncy Castle key or a bare encoded point. A foreign public key and a null public key
 * must both give false. A raw cipher key pair must have Q equal to d times the generator.
 */
package cn.valnetia.easypki.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.valnetia.easypki.provider.asymmetric.sm2.SM2BCPublicKey;
import cn.valnetia.easypki.security.ec.ECDomainParametersHelper;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.junit.jupiter.api.Test;

class SM2BCKeyPairGeneratorTest {

    @Test
    void generatedPairPassesTheCheckAndAForeignOrMissingKeyFails() throws Exception {
        SM2BCKeyPair pair = SM2BCKeyPairGenerator.generateKeyPair();
        SM2BCKeyPair other = SM2BCKeyPairGenerator.generateKeyPair();
        assertTrue(SM2BCKeyPairGenerator.checkKeyPair(pair.getBCECPublicKey(), pair.getBCECPrivateKey()));
        // the same public key as a bare 65-byte point
        byte[] point = pair.getBCECPublicKey().getQ().getEncoded(false);
        // The uncompressed encoding is one prefix byte and two 32-byte coordinates, and
        // SM2BCPublicKey must rebuild a key from it that the check accepts.
        assertTrue(SM2BCKeyPairGenerator.checkKeyPair(new SM2BCPublicKey(point), pair.getBCECPrivateKey()));
        assertFalse(SM2BCKeyPairGenerator.checkKeyPair(other.getBCECPublicKey(), pair.getBCECPrivateKey()));
        // A null public key must give false rather than throw.
        assertFalse(SM2BCKeyPairGenerator.checkKeyPair(null, pair.getBCECPrivateKey()));

        AsymmetricCipherKeyPair raw = SM2BCKeyPairGenerator.generateAsymmetricCipherKeyPair();
        BigInteger d = ((ECPrivateKeyParameters) raw.getPrivate()).getD();
        // Both points are normalised before comparison, so the check is on affine coordinates and
        // not on one projective form.
        assertEquals(ECDomainParametersHelper.getECPointG().multiply(d).normalize(),
                ((ECPublicKeyParameters) raw.getPublic()).getQ().normalize());
    }
}
