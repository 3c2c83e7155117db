/*
 * Checks SM2Q7Signature, which makes and verifies SM2 PKCS#7 signatures either in a Q7 mode or in
 * the plain PKCS#7 data type. Each signing form is run in both modes and in attached and detached
 * form. The content-type OID written into the message is checked, and so is verification by a
 * fresh instance. The signer certificate and the content must come back from the verified message.
 * Changed content, a foreign key, a detached verify with no content and an RSA certificate must
 * all be rejected.
 */
package cn.valnetia.easypki.pkcs7;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.valnetia.easypki.TestPki;
import cn.valnetia.easypki.operator.BCSM2PrivateKeyContentSigner;
import cn.valnetia.easypki.security.SM2BCKeyPair;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;

class SM2Q7SignatureTest {

    private static final byte[] CONTENT = "sm2 q7 content".getBytes(StandardCharsets.UTF_8);

    private final SM2BCKeyPair keyPair = TestPki.sm2KeyPair();
    /**
     * This initializer uses keyPair, so it must stay below that field.
     */
    private final X509Certificate cert = TestPki.sm2Certificate("CN=sm2 signer", keyPair);

    /**
     * Java lets field initializers throw checked exceptions only if every constructor declares
     * them, which is why this constructor declares throws Exception.
     */
    SM2Q7SignatureTest() throws Exception {
    }

    /**
     * The key, the certificate and the content are set in this order before any sign call.
     */
    private SM2Q7Signature signer(boolean q7) {
        SM2Q7Signature s = new SM2Q7Signature(q7);
        s.initSign(keyPair.getBCECPrivateKey());
        s.addSigner(cert);
        s.update(CONTENT);
        return s;
    }

    private static byte[] sm3(byte[] data) {
        SM3Digest d = new SM3Digest();
        d.update(data, 0, data.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    private void assertVerifies(byte[] p7, boolean q7, boolean attach) throws Exception {
        // The mode picks the encapsulated content type: the GM OID in Q7 mode, and the PKCS#7 data
        // OID otherwise.
        String type = new CMSSignedData(p7).getSignedContentTypeOID();
        assertEquals(q7 ? "1.2.156.10197.6.1.4.2.1" : "1.2.840.113549.1.7.1", type);
        SM2Q7Signature v = new SM2Q7Signature(q7);
        if (!attach) {
            v.update(CONTENT);
        }
        assertTrue(v.verify(Base64.toBase64String(p7), attach));
        assertEquals(cert, v.getSignerCert());
        assertArrayEquals(CONTENT, v.getPrimaryContent());
    }

    @Test
    void everySigningFormVerifiesInQ7AndPlainMode() throws Exception {
        for (boolean q7 : new boolean[] {true, false}) {
            assertVerifies(signer(q7).sign(true), q7, true);
            assertVerifies(signer(q7).sign(false), q7, false);
            // A new content signer is built in each pass, so both modes start from the same signer
            // state.
            BCSM2PrivateKeyContentSigner cs = new BCSM2PrivateKeyContentSigner(keyPair.getBCECPrivateKey());
            assertVerifies(signer(q7).pkcs7Sign(cs, true).getEncoded(), q7, true);
            assertVerifies(signer(q7).pkcs7Sign(cs, false).getEncoded(), q7, false);
            // The digest is plain SM3 of the content, and the message made from it is verified as
            // detached.
            assertVerifies(signer(q7).pkcs7DigestSign(sm3(CONTENT), cs).getEncoded(), q7, false);
        }
        // the no-argument constructor and sign() are Q7 mode, attached
        SM2Q7Signature byDefault = new SM2Q7Signature();
        byDefault.initSign(keyPair.getBCECPrivateKey());
        byDefault.addSigner(cert);
        byDefault.update(CONTENT);
        assertVerifies(byDefault.sign(), true, true);
    }

    @Test
    void changedContentOrForeignKeyDoesNotVerify() throws Exception {
        // The detached Q7 signature is used twice below: once with wrong content and once with no
        // content.
        String p7 = Base64.toBase64String(signer(true).sign(false));
        SM2Q7Signature v = new SM2Q7Signature();
        v.update("other content".getBytes(StandardCharsets.UTF_8));
        assertFalse(v.verify(p7, false));

        // the right content and certificate, but signed by another key
        SM2Q7Signature forged = signer(true);
        // The second initSign replaces the key but keeps the certificate and content added by
        // signer(true), so the certificate no longer matches the key that signs.
        forged.initSign(TestPki.sm2KeyPair().getBCECPrivateKey());
        // Unlike the RSA signer, this rejection must come as false and not as an exception.
        assertFalse(new SM2Q7Signature().verify(Base64.toBase64String(forged.sign(true)), true));

        // A detached verify with nothing passed to update must throw rather than return false.
        assertThrows(SignatureException.class, () -> new SM2Q7Signature().verify(p7, false));
    }

    @Test
    void addSignerRefusesRsaCertificate() throws Exception {
        KeyPair rsa = TestPki.rsaKeyPair();
        X509Certificate rsaCert = TestPki.rsaCertificate("CN=rsa", rsa.getPublic(), "CN=rsa", rsa.getPrivate());
        // An SM2 signer refuses an RSA certificate with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new SM2Q7Signature().addSigner(rsaCert));
    }
}
