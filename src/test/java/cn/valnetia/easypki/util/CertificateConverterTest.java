/*
 * Round-trips SM2 and RSA certificates through CertificateConverter's PEM, base64 and binary
 * forms. Each parse must give back the same DER bytes, and SM2 certificates must come back as
 * SM2X509Certificate. A second test shows that a P-256 certificate and base64 text without PEM
 * header lines are refused.
 */
package cn.valnetia.easypki.util;

import static org.junit.jupiter.api.Assertions.*;

import cn.valnetia.easypki.TestPki;
import cn.valnetia.easypki.provider.asymmetric.sm2.SM2BCPublicKey;
import cn.valnetia.easypki.security.SM2BCKeyPair;
import cn.valnetia.easypki.x509.SM2X509Certificate;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CertificateConverterTest {

    @Test
    void everyFormGivesBackTheSameCertificate() throws Exception {
        SM2BCKeyPair sm2 = TestPki.sm2KeyPair();
        KeyPair rsa = TestPki.rsaKeyPair();
        X509Certificate sm2Cert = TestPki.sm2Certificate("CN=sm2", sm2);
        X509Certificate rsaCert = TestPki.rsaCertificate("CN=rsa", rsa.getPublic(), "CN=rsa", rsa.getPrivate());
        for (X509Certificate cert : new X509Certificate[] {sm2Cert, rsaCert}) {
            String pem = CertificateConverter.toPEMFormat(cert);
            String base64 = CertificateConverter.toBase64String(cert);
            // PEM built from the certificate and PEM built from its base64 text must match
            // exactly.
            assertEquals(pem, CertificateConverter.toPEMFormat(base64));
            // Splitting on a newline alone also requires that no line ends in a carriage return;
            // otherwise the header and footer comparisons fail.
            String[] lines = pem.split("\n");
            assertEquals("-----BEGIN CERTIFICATE-----", lines[0]);
            assertEquals("-----END CERTIFICATE-----", lines[lines.length - 1]);
            // The last body line, at lines.length - 2, is skipped because it holds the remainder:
            // for 900 base64 characters that is 14 lines of 64 and one line of 4.
            for (int i = 1; i < lines.length - 2; i++) {
                assertEquals(64, lines[i].length());
            }
            X509Certificate[] parsed = {CertificateConverter.fromPEM(pem), CertificateConverter.fromBase64(base64),
                    CertificateConverter.fromBase64(base64.getBytes(StandardCharsets.US_ASCII)),
                    CertificateConverter.fromBinary(cert.getEncoded())};
            for (X509Certificate p : parsed) {
                assertArrayEquals(cert.getEncoded(), p.getEncoded());
                // Only the SM2 certificate parses to SM2X509Certificate; the RSA one parses to
                // another type.
                assertEquals(cert == sm2Cert, p instanceof SM2X509Certificate);
            }
        }
        // The parsed SM2 key is an SM2BCPublicKey whose point equals the generator's point in
        // normalized form.
        SM2BCPublicKey key = (SM2BCPublicKey) CertificateConverter.fromPEM(CertificateConverter.toPEMFormat(sm2Cert)).getPublicKey();
        assertEquals(sm2.getBCECPublicKey().getQ().normalize(), key.getQ());
    }

    @Test
    void refusesOtherCurvesAndTextWithoutPemHeader() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair ec = generator.generateKeyPair();
        X500Name name = new X500Name("CN=p256");
        // A secp256r1 certificate valid for one day (86,400,000 ms) and signed with
        // SHA256withECDSA.
        byte[] p256 = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86_400_000L),
                name, ec.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(ec.getPrivate())).getEncoded();
        // fromBinary refuses this non-SM2 EC certificate with CertificateException.
        assertThrows(CertificateException.class, () -> CertificateConverter.fromBinary(p256));

        String base64 = CertificateConverter.toBase64String(TestPki.sm2Certificate("CN=sm2", TestPki.sm2KeyPair()));
        // fromPEM rejects text without BEGIN and END lines, although fromBase64 reads the same
        // string.
        assertThrows(IllegalArgumentException.class, () -> CertificateConverter.fromPEM(base64));
    }
}
