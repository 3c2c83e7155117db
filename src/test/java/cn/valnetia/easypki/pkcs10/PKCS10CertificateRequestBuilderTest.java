/*
 * Checks each overload of PKCS10CertificateRequestBuilder. Every request must carry SUBJECT, name
 * the expected signature algorithm and verify with the subject's public key. Overloads given
 * extensions must hold the requested basicConstraints; the others must have no attributes at all.
 * SM2 requests are signed SM3withSM2, and RSA ones SHA1withRSA unless a ContentSigner picks
 * SHA-256.
 */
package cn.valnetia.easypki.pkcs10;

import static org.junit.jupiter.api.Assertions.*;

import cn.valnetia.easypki.TestPki;
import cn.valnetia.easypki.operator.BCSM2PrivateKeyContentSigner;
import cn.valnetia.easypki.operator.RSAPrivateKeyContentSigner;
import cn.valnetia.easypki.security.SM2BCKeyPair;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

class PKCS10CertificateRequestBuilderTest {

    private static final X500Name SUBJECT = new X500Name("CN=request,O=Org,C=CN");

    // basicConstraints, not a CA: an empty SEQUENCE
    private static final Extension EXTENSION = new Extension(Extension.basicConstraints, true, new byte[] {0x30, 0x00});

    /**
     * The overloads that take extensions take a list, here holding one extension.
     */
    private static final List<Extension> EXTENSIONS = Collections.singletonList(EXTENSION);

    @Test
    void sm2RequestsOfEveryOverloadVerify() throws Exception {
        SM2BCKeyPair keys = TestPki.sm2KeyPair();
        PublicKey publicKey = keys.getBCECPublicKey();
        PrivateKey privateKey = keys.getBCECPrivateKey();
        // Four ways to get an SM2 request without extensions: from a CertificationRequestInfo,
        // from Bouncy Castle key types, from the JCA interfaces, and from
        // buildCertificationRequest wrapped by hand.
        PKCS10CertificationRequest[] plain = {
                new PKCS10CertificationRequest(PKCS10CertificateRequestBuilder.buildCertificationRequest(
                        PKCS10CertificateRequestBuilder.buildCertificationRequestInfo(SUBJECT, keys.getBCECPublicKey()),
                        keys.getBCECPublicKey(), keys.getBCECPrivateKey())),
                PKCS10CertificateRequestBuilder.buildPKCS10CertificationRequest(SUBJECT, keys.getBCECPublicKey(), keys.getBCECPrivateKey()),
                PKCS10CertificateRequestBuilder.buildPKCS10CertificationRequest(SUBJECT, publicKey, privateKey),
                new PKCS10CertificationRequest(PKCS10CertificateRequestBuilder.buildCertificationRequest(SUBJECT, publicKey, privateKey))};
        for (PKCS10CertificationRequest request : plain) {
            // Each one is checked against the same public key and the SM3withSM2 OID.
            assertValid(request, "1.2.156.10197.1.501", publicKey, false);
        }
        // an SM2BCPublicKey, as a certificate gives it, takes the ContentSigner overload too
        PublicKey certificateKey = TestPki.sm2Certificate("CN=sm2", keys).getPublicKey();
        // The request built from certificateKey is still verified with publicKey, since the
        // certificate was made for the same pair.
        for (PublicKey key : new PublicKey[] {publicKey, certificateKey}) {
            assertValid(new PKCS10CertificationRequest(PKCS10CertificateRequestBuilder.buildCertificationRequest(SUBJECT, EXTENSIONS,
                    key, new BCSM2PrivateKeyContentSigner(keys.getBCECPrivateKey()))), "1.2.156.10197.1.501", publicKey, true);
        }
        // The private-key overload with extensions must also sign SM3withSM2, as the ContentSigner
        // form does.
        assertValid(new PKCS10CertificationRequest(PKCS10CertificateRequestBuilder.buildCertificationRequest(SUBJECT, EXTENSIONS,
                publicKey, privateKey)), "1.2.156.10197.1.501", publicKey, true);
    }

    @Test
    void rsaRequestsVerifyForTheirAlgorithm() throws Exception {
        KeyPair keys = TestPki.rsaKeyPair();
        // Given only RSA keys, the builder signs with SHA1withRSA (1.2.840.113549.1.1.5), with or
        // without extensions.
        assertValid(PKCS10CertificateRequestBuilder.buildPKCS10CertificationRequest(SUBJECT, keys.getPublic(), keys.getPrivate()),
                "1.2.840.113549.1.1.5", keys.getPublic(), false);
        assertValid(new PKCS10CertificationRequest(PKCS10CertificateRequestBuilder.buildCertificationRequest(SUBJECT, EXTENSIONS,
                keys.getPublic(), keys.getPrivate())), "1.2.840.113549.1.1.5", keys.getPublic(), true);
        // With a ContentSigner, the signer's algorithm decides. Both a JCA SHA256withRSA signer
        // and the one-argument RSAPrivateKeyContentSigner give 1.2.840.113549.1.1.11.
        assertValid(new PKCS10CertificationRequest(PKCS10CertificateRequestBuilder.buildCertificationRequest(SUBJECT, EXTENSIONS,
                keys.getPublic(), new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()))),
                "1.2.840.113549.1.1.11", keys.getPublic(), true);
        assertValid(new PKCS10CertificationRequest(PKCS10CertificateRequestBuilder.buildCertificationRequest(SUBJECT, EXTENSIONS,
                keys.getPublic(), new RSAPrivateKeyContentSigner(keys.getPrivate()))), "1.2.840.113549.1.1.11", keys.getPublic(), true);
    }

    private static void assertValid(PKCS10CertificationRequest request, String algorithm, PublicKey key, boolean extensions)
            throws Exception {
        assertEquals(SUBJECT, request.getSubject());
        assertEquals(algorithm, request.getSignatureAlgorithm().getAlgorithm().getId());
        // Passing a Bouncy Castle provider instance means none has to be registered with Security
        // to verify SM3withSM2 or RSA.
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider()).build(key)));
        if (extensions) {
            // getRequestedExtensions reads the extensionRequest attribute, and its
            // basicConstraints must equal the critical extension that was sent.
            assertEquals(EXTENSION, request.getRequestedExtensions().getExtension(Extension.basicConstraints));
        } else {
            // Without extensions the request must have no attributes, not even an empty extension
            // request.
            assertEquals(0, request.getAttributes().length);
        }
    }
}
