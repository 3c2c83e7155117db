/*
 * Checks that EncryptionPrivateKeyUtils seals an SM2 encryption private key under a signature
 * public key and opens it again with the signature private key. Both an SM2EnvelopedKey structure
 * and an SKF key blob are tested. Each test compares the recovered scalar d with the one generated
 * in the constructor, and one test shows that a wrong signature key is refused.
 */
package cn.valnetia.easypki.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.valnetia.easypki.TestPki;
import cn.valnetia.easypki.asn1.sm2.application.SM2EnvelopedKey;
import cn.valnetia.easypki.crypto.CipherException;
import cn.valnetia.easypki.security.SM2BCKeyPair;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class EncryptionPrivateKeyUtilsTest {

    /**
     * The signature pair seals and opens the envelope; the encryption pair is the key being
     * carried.
     */
    private final SM2BCKeyPair sig;
    private final SM2BCKeyPair enc;
    private final BigInteger d;

    EncryptionPrivateKeyUtilsTest() throws Exception {
        sig = TestPki.sm2KeyPair();
        enc = TestPki.sm2KeyPair();
        d = enc.getBCECPrivateKey().getD();
    }

    /**
     * Null selects the overload without a mode; any other string is passed through as the mode.
     */
    private SM2EnvelopedKey packet(String mode) throws Exception {
        return mode == null
                ? EncryptionPrivateKeyUtils.packetSM2EnvelopedKey(sig.getBCECPublicKey(), enc.getBCECPublicKey(), enc.getBCECPrivateKey())
                : EncryptionPrivateKeyUtils.packetSM2EnvelopedKey(sig.getBCECPublicKey(), enc.getBCECPublicKey(), enc.getBCECPrivateKey(), mode);
    }

    /**
     * Encoding to DER and parsing back makes opening work on decoded bytes rather than on the
     * in-memory structure.
     */
    private static SM2EnvelopedKey reread(SM2EnvelopedKey key) throws Exception {
        return SM2EnvelopedKey.getInstance(key.toASN1Primitive().getEncoded());
    }

    @Test
    void envelopedKeyOpensAfterDerRoundTrip() throws Exception {
        assertEquals(d, EncryptionPrivateKeyUtils.openSM2EnvelopedKey(reread(packet(null)), sig.getBCECPrivateKey()).getD());
        assertEquals(d, EncryptionPrivateKeyUtils.openSM2EnvelopedKey(reread(packet("CBC")), sig.getBCECPrivateKey(), "CBC").getD());
    }

    @Test
    void unpaddedEnvelopedKeyOpensWithoutNamingTheMode() throws Exception {
        // An ECB/NoPadding envelope opens through the overload that takes no mode.
        assertEquals(d, EncryptionPrivateKeyUtils.openSM2EnvelopedKey(packet("ECB/NoPadding"), sig.getBCECPrivateKey()).getD());
    }

    @Test
    void envelopedKeyRefusesAnotherSignatureKey() throws Exception {
        SM2EnvelopedKey key = packet(null);
        SM2BCKeyPair other = TestPki.sm2KeyPair();
        // A private key other than the one matching sig's public key gives CipherException rather
        // than a wrong scalar.
        assertThrows(CipherException.class, () -> EncryptionPrivateKeyUtils.openSM2EnvelopedKey(key, other.getBCECPrivateKey()));
    }

    @Test
    void skfBlobsOpenToSameKey() throws Exception {
        byte[] packed = EncryptionPrivateKeyUtils.packetEnvelopedSM2KeyBlob(sig.getBCECPublicKey(), enc.getBCECPublicKey(), enc.getBCECPrivateKey());
        assertEquals(d, EncryptionPrivateKeyUtils.openSKFEnvelopedSM2KeyBlob(packed, sig.getBCECPrivateKey()).getD());

        // the default envelope holds 48 padded bytes, of which the blob keeps 32
        byte[] converted = EncryptionPrivateKeyUtils.convertSM2EnvelopedKeyToSKFEncryptedPrivateKey(packet(null));
        // The converted envelope opens through the same SKF reader as a blob packed directly.
        assertEquals(d, EncryptionPrivateKeyUtils.openSKFEnvelopedSM2KeyBlob(converted, sig.getBCECPrivateKey()).getD());
    }

    @Test
    void cbcSkfBlobOpensInCbc() throws Exception {
        // CBC must be named on both the packing side and the opening side.
        byte[] packed = EncryptionPrivateKeyUtils.packetEnvelopedSM2KeyBlob(sig.getBCECPublicKey(), enc.getBCECPublicKey(), enc.getBCECPrivateKey(), "CBC");
        assertEquals(d, EncryptionPrivateKeyUtils.openSKFEnvelopedSM2KeyBlob(packed, sig.getBCECPrivateKey(), "CBC").getD());
    }
}
