/*
 * Checks that RSAPrivateKeyContentSigner signatures verify with the JDK's Signature, both for the
 * default algorithm and for one named explicitly, and that a signer can be used more than once.
 */
package cn.valnetia.easypki.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.valnetia.easypki.TestPki;

import java.security.KeyPair;
import java.security.Signature;

import org.junit.jupiter.api.Test;

class RSAPrivateKeyContentSignerTest {

    /**
     * One 2048-bit pair is shared by the class, so the key is generated once.
     */
    private static final KeyPair PAIR = TestPki.rsaKeyPair();

    @Test
    void signatureVerifiesWithTheJdk() throws Exception {
        // the one-argument form signs with SHA256withRSA and says so
        RSAPrivateKeyContentSigner plain = new RSAPrivateKeyContentSigner(PAIR.getPrivate());
        assertEquals("1.2.840.113549.1.1.11", plain.getAlgorithmIdentifier().getAlgorithm().getId());
        assertTrue(signs(plain, "SHA256withRSA", new byte[] {1, 2, 3}));

        RSAPrivateKeyContentSigner sha1 = new RSAPrivateKeyContentSigner(PAIR.getPrivate(), "SHA1withRSA");
        // The explicit SHA1withRSA signer must report 1.2.840.113549.1.1.5.
        assertEquals("1.2.840.113549.1.1.5", sha1.getAlgorithmIdentifier().getAlgorithm().getId());
        assertTrue(signs(sha1, "SHA1withRSA", new byte[] {1, 2, 3}));
        // a signer used once signs only the bytes written since
        assertTrue(signs(sha1, "SHA1withRSA", new byte[] {4, 5}));
    }

    /**
     * Writes data through the signer's stream, signs, and verifies with the JDK over exactly those
     * bytes, so a signer that still held earlier bytes would fail here.
     */
    private static boolean signs(RSAPrivateKeyContentSigner signer, String algorithm, byte[] data) throws Exception {
        signer.getOutputStream().write(data);
        byte[] signature = signer.getSignature();
        Signature jdk = Signature.getInstance(algorithm);
        jdk.initVerify(PAIR.getPublic());
        jdk.update(data);
        return jdk.verify(signature);
    }
}
