/*
 * Checks RSAP7Signature, which signs with RSA into a PKCS#7 message and verifies that message
 * again. Each signing path is tried in attached and detached mode: plain sign, pkcs7Sign, an
 * external content signer, and signing a precomputed digest. Verifiers are built without a
 * certificate, so the signer certificate and the content must come from the message itself. A
 * detached verifier is fed the content before verify is called. Altered content, a key that does
 * not match the certificate, a message with no signer and a non-RSA certificate must all be
 * rejected.
 */
package cn.valnetia.easypki.pkcs7;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.valnetia.easypki.TestPki;
import cn.valnetia.easypki.operator.RSAPrivateKeyContentSigner;
import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;

class RSAP7SignatureTest {

    private static final byte[] CONTENT = "pkcs7 content".getBytes(StandardCharsets.UTF_8);

    /**
     * The certificate is self-signed by the same key pair, so it is both the signer certificate
     * and its own issuer.
     */
    private final KeyPair keyPair = TestPki.rsaKeyPair();
    private final X509Certificate cert;

    RSAP7SignatureTest() throws Exception {
        cert = TestPki.rsaCertificate("CN=rsa signer", keyPair.getPublic(), "CN=rsa signer", keyPair.getPrivate());
    }

    /**
     * With sha256 false the no-argument initSign chooses the algorithm; with true it is set to
     * SHA256withRSA.
     */
    private RSAP7Signature signer(boolean sha256) throws Exception {
        RSAP7Signature s = new RSAP7Signature(cert);
        if (sha256) {
            s.initSign(keyPair.getPrivate(), "SHA256withRSA");
        } else {
            s.initSign(keyPair.getPrivate());
        }
        s.update(CONTENT);
        return s;
    }

    private static String b64(byte[] der) {
        return Base64.toBase64String(der);
    }

    /**
     * The verifier is built without a certificate, so verify must find the signer in the message.
     * Detached messages carry no content, so the content is supplied through update first;
     * getPrimaryContent must return it in both modes.
     */
    private void assertVerifies(String p7, boolean attach) throws Exception {
        RSAP7Signature v = new RSAP7Signature();
        if (!attach) {
            v.update(CONTENT);
        }
        assertTrue(v.verify(p7, attach));
        assertEquals(cert, v.getSignerCert());
        assertArrayEquals(CONTENT, v.getPrimaryContent());
    }

    @Test
    void everySigningFormVerifiesInItsMode() throws Exception {
        // a caller's JVM need not have Bouncy Castle registered
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
        try {
            // Only this one sign and verify runs with Bouncy Castle removed.
            assertVerifies(b64(signer(false).sign(true)), true);
        } finally {
            // The provider is restored in finally so that the remaining calls and later tests have
            // it again.
            Security.addProvider(new BouncyCastleProvider());
        }
        assertVerifies(b64(signer(true).sign(false)), false);
        // pkcs7Sign with no argument must give an attached message, since the content is checked
        // inside it.
        assertVerifies(b64(signer(false).pkcs7Sign().getEncoded()), true);
        assertVerifies(b64(signer(true).pkcs7Sign(true).getEncoded()), true);
        assertVerifies(b64(signer(true).pkcs7Sign(false).getEncoded()), false);
        // one content signer serves every signature in turn
        RSAPrivateKeyContentSigner contentSigner = new RSAPrivateKeyContentSigner(keyPair.getPrivate(), "SHA256withRSA");
        // The same content signer is passed to two signatures one after the other, and each must
        // still verify.
        assertVerifies(b64(signer(true).pkcs7Sign(contentSigner, true).getEncoded()), true);
        assertVerifies(b64(signer(true).pkcs7Sign(contentSigner, false).getEncoded()), false);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(CONTENT);
        // The digest is computed here with SHA-256 to match the algorithm identifier passed in.
        // The content is not given to the signature, so the result is verified as detached.
        assertVerifies(b64(signer(true).pkcs7DigestSign(EPAlgorithmIdentifier.SHA256_HASH_ALGORITHM, digest, contentSigner)
                .getEncoded()), false);
    }

    @Test
    void sha512SignatureVerifies() throws Exception {
        RSAP7Signature s = new RSAP7Signature(cert);
        s.initSign(keyPair.getPrivate(), "SHA512withRSA");
        s.update(CONTENT);
        assertVerifies(b64(s.sign(true)), true);
    }

    @Test
    void pkcs7SignSignsWithTheInitialisedAlgorithm() throws Exception {
        // This checks the signer info with Bouncy Castle's own verifier rather than the library's,
        // so the algorithm chosen at initSign must be what is recorded in the message.
        SignerInformation signerInfo = signer(true).pkcs7Sign().getSignerInfos().getSigners().iterator().next();
        assertTrue(signerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(cert)));
    }

    @Test
    void changedContentOrForeignKeyDoesNotVerify() throws Exception {
        // The signature is made detached, so the verifier's content alone decides the digest.
        // Feeding different content must give false, not an exception.
        String p7 = b64(signer(true).sign(false));
        RSAP7Signature v = new RSAP7Signature();
        v.update("other content".getBytes(StandardCharsets.UTF_8));
        assertFalse(v.verify(p7, false));

        // the right content and certificate, but signed by another key
        RSAP7Signature forged = new RSAP7Signature(cert);
        // This key does not belong to the certificate, so the signature cannot verify under the
        // certificate's public key.
        forged.initSign(TestPki.rsaKeyPair().getPrivate());
        forged.update(CONTENT);
        String forgedP7 = b64(forged.pkcs7Sign().getEncoded());
        // Throwing a SignatureException and returning false both count as rejecting the forged
        // message.
        boolean accepted;
        try {
            accepted = new RSAP7Signature().verify(forgedP7, true);
        } catch (SignatureException e) {
            accepted = false;
        }
        assertFalse(accepted);

        // detached verification needs the content first
        assertThrows(SignatureException.class, () -> new RSAP7Signature().verify(p7, false));

        // signed data with no signer at all
        String unsigned = b64(new CMSSignedDataGenerator().generate(new CMSProcessableByteArray(CONTENT), true).getEncoded());
        assertFalse(new RSAP7Signature().verify(unsigned, true));
    }

    @Test
    void addSignerRefusesNonRsaCertificate() throws Exception {
        X509Certificate sm2Cert = TestPki.sm2Certificate("CN=sm2", TestPki.sm2KeyPair());
        // An RSA signer must refuse an SM2 certificate, and it does so with a
        // CertificateException.
        assertThrows(CertificateException.class, () -> new RSAP7Signature().addSigner(sm2Cert));
    }
}
