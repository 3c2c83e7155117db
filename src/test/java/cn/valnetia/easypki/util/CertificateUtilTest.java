/*
 * Exercises CertificateUtil on SM2 and RSA certificates made by TestPki. It covers fingerprints,
 * subject and authority key identifiers read from extensions or derived from the key, subject
 * public key info, an identity code extension, DN parsing and chain validation. Most tests run the
 * same checks over both key types in a loop, so a path that works for only one key type is caught.
 * Subject and authority identifiers are given distinct first bytes, so a swap of the two values
 * fails.
 */
package cn.valnetia.easypki.util;

import static org.junit.jupiter.api.Assertions.*;

import cn.valnetia.easypki.TestPki;
import cn.valnetia.easypki.security.SM2BCKeyPair;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CertificateUtilTest {

    /**
     * Extension identifier under which the identity code is stored; the tests pass it as a dotted
     * string.
     */
    private static final String IDENTITY_OID = "1.2.156.10260.4.1.1";

    @Test
    void fingerprintIsTheDigestOfTheEncoding() throws Exception {
        X509Certificate cert = TestPki.sm2Certificate("CN=fp", TestPki.sm2KeyPair());
        // The hash is named by its dotted identifier, here SHA-256, and is applied to the whole
        // DER encoding of the certificate.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()),
                CertificateUtil.getFingerprint("2.16.840.1.101.3.4.2.1", cert));
    }

    @Test
    void keyIdentifiersAreReadFromTheExtensions() throws Exception {
        // 20-byte identifiers whose first bytes, 1 and 2, tell subject from authority.
        byte[] subjectId = new byte[20];
        byte[] authorityId = new byte[20];
        subjectId[0] = 1;
        authorityId[0] = 2;
        // Each extension value is the DER of the identifier structure, wrapped in an octet string.
        Extension ski = new Extension(Extension.subjectKeyIdentifier, false, new DEROctetString(new SubjectKeyIdentifier(subjectId)));
        Extension aki = new Extension(Extension.authorityKeyIdentifier, false, new DEROctetString(new AuthorityKeyIdentifier(authorityId)));
        KeyPair rsa = TestPki.rsaKeyPair();
        X509Certificate sm2Cert = TestPki.sm2Certificate("CN=sm2", TestPki.sm2KeyPair(), ski, aki);
        X509Certificate rsaCert = TestPki.rsaCertificate("CN=rsa", rsa.getPublic(), "CN=rsa", rsa.getPrivate(), ski, aki);
        for (X509Certificate cert : new X509Certificate[] {sm2Cert, rsaCert}) {
            String base64 = CertificateConverter.toBase64String(cert);
            assertArrayEquals(subjectId, CertificateUtil.getSubjectKeyIdentifier(cert));
            // The base64 overloads must read the same values as the certificate overloads.
            assertArrayEquals(subjectId, CertificateUtil.getSubjectKeyIdentifier(base64));
            assertArrayEquals(authorityId, CertificateUtil.getAuthorityKeyIdentifier(cert));
            assertArrayEquals(authorityId, CertificateUtil.getAuthorityKeyIdentifier(base64));
        }
    }

    @Test
    void keyIdentifiersOfOtherLengthsAreReadFromTheExtensions() throws Exception {
        // Lengths 8 and 32 show that the readers take the identifier at its encoded length rather
        // than at a fixed 20 bytes.
        byte[] subjectId = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] authorityId = new byte[32];
        authorityId[0] = 2;
        Extension ski = new Extension(Extension.subjectKeyIdentifier, false, new DEROctetString(new SubjectKeyIdentifier(subjectId)));
        Extension aki = new Extension(Extension.authorityKeyIdentifier, false, new DEROctetString(new AuthorityKeyIdentifier(authorityId)));
        KeyPair rsa = TestPki.rsaKeyPair();
        for (X509Certificate cert : new X509Certificate[] {TestPki.sm2Certificate("CN=sm2", TestPki.sm2KeyPair(), ski, aki),
                TestPki.rsaCertificate("CN=rsa", rsa.getPublic(), "CN=rsa", rsa.getPrivate(), ski, aki)}) {
            assertArrayEquals(subjectId, CertificateUtil.getSubjectKeyIdentifier(cert));
            assertArrayEquals(authorityId, CertificateUtil.getAuthorityKeyIdentifier(cert));
        }
    }

    @Test
    void keyIdentifierAndPublicKeyInfoFollowTheKey() throws Exception {
        SM2BCKeyPair sm2 = TestPki.sm2KeyPair();
        KeyPair rsa = TestPki.rsaKeyPair();
        X509Certificate sm2Cert = TestPki.sm2Certificate("CN=sm2", sm2);
        X509Certificate rsaCert = TestPki.rsaCertificate("CN=rsa", rsa.getPublic(), "CN=rsa", rsa.getPrivate());
        // the SM2 key from the certificate (SM2BCPublicKey) and the generator's BCECPublicKey give the same info
        for (PublicKey key : new PublicKey[] {sm2.getBCECPublicKey(), sm2Cert.getPublicKey()}) {
            // Both key classes must produce the certificate's own SubjectPublicKeyInfo, compared
            // structurally.
            assertEquals(Certificate.getInstance(sm2Cert.getEncoded()).getSubjectPublicKeyInfo(), CertificateUtil.getSubjectPublicKeyInfo(key));
        }
        // For RSA, the expected info is simply the key's X.509 encoding parsed back.
        assertEquals(SubjectPublicKeyInfo.getInstance(rsa.getPublic().getEncoded()), CertificateUtil.getSubjectPublicKeyInfo(rsa.getPublic()));
        // without the extension the subject key identifier is the SHA-1 of the key's bit string
        for (X509Certificate cert : new X509Certificate[] {sm2Cert, rsaCert}) {
            SubjectPublicKeyInfo info = Certificate.getInstance(cert.getEncoded()).getSubjectPublicKeyInfo();
            // getBytes yields the bit string content without its tag, length or unused-bits octet,
            // and that content is the SHA-1 input.
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(info.getPublicKeyData().getBytes());
            assertArrayEquals(sha1, CertificateUtil.getKeyIdentifier(cert.getPublicKey()));
            // getKeyIdentifier accepts either a public key or its SubjectPublicKeyInfo and gives
            // the same 20-byte hash for both.
            assertArrayEquals(sha1, CertificateUtil.getKeyIdentifier(info));
            assertArrayEquals(sha1, CertificateUtil.getSubjectKeyIdentifier(cert));
        }
    }

    @Test
    void identityCodeIsReadAsUtf8OrPrintableString() throws Exception {
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(IDENTITY_OID);
        // Three encodings of the value: a UTF8String, a PrintableString, and a PrintableString
        // inside an explicit [0] tag, which the reader must unwrap.
        ASN1Encodable[] values = {new DERUTF8String("身份123"), new DERPrintableString("ID456"),
                new DERTaggedObject(true, 0, new DERPrintableString("ID789"))};
        String[] codes = {"身份123", "ID456", "ID789"};
        KeyPair rsa = TestPki.rsaKeyPair();
        for (int i = 0; i < values.length; i++) {
            Extension extension = new Extension(oid, false, new DEROctetString(values[i]));
            X509Certificate cert = TestPki.sm2Certificate("CN=id", TestPki.sm2KeyPair(), extension);
            // An SM2 certificate carrying the identity extension, read through the SM2 path.
            assertEquals(codes[i], CertificateUtil.getIdentityCode(cert, IDENTITY_OID));
            // a platform certificate gives the extension value alone
            X509Certificate rsaCert = TestPki.rsaCertificate("CN=id", rsa.getPublic(), "CN=id", rsa.getPrivate(), extension);
            assertEquals(codes[i], CertificateUtil.getIdentityCode(rsaCert, IDENTITY_OID));
        }
        X509Certificate without = TestPki.sm2Certificate("CN=id", TestPki.sm2KeyPair());
        // A certificate without the extension gives NullPointerException, and this assertion pins
        // that behaviour.
        assertThrows(NullPointerException.class, () -> CertificateUtil.getIdentityCode(without, IDENTITY_OID));
    }

    @Test
    void mapFromDnKeepsAnEscapedComma() {
        // In the Java literal the comma after Zhang is preceded by a backslash, so it stays inside
        // the CN value; the map holds the unescaped form and exactly three entries.
        Map<String, String> map = CertificateUtil.getMapFromDN("CN=Zhang\\, San, O=Org, C=CN");
        assertEquals("Zhang, San", map.get("CN"));
        assertEquals("Org", map.get("O"));
        assertEquals("CN", map.get("C"));
        assertEquals(3, map.size());
    }

    @Test
    void chainIsValidOnlyAgainstTheIssuerKey() throws Exception {
        SM2BCKeyPair sm2Issuer = TestPki.sm2KeyPair();
        SM2BCKeyPair sm2Entity = TestPki.sm2KeyPair();
        X509Certificate sm2Root = TestPki.sm2Certificate("CN=root", sm2Issuer);
        X509Certificate sm2Cert = TestPki.sm2Certificate("CN=entity", sm2Entity.getBCECPublicKey(), "CN=root", sm2Issuer.getBCECPrivateKey());
        assertTrue(CertificateUtil.validateCertificateChain(sm2Cert, sm2Root));
        // The decoy root has the same name, CN=root, but holds the entity's key, so only the
        // signature check can reject it, and it does so by returning false.
        assertFalse(CertificateUtil.validateCertificateChain(sm2Cert, TestPki.sm2Certificate("CN=root", sm2Entity)));

        KeyPair rsaIssuer = TestPki.rsaKeyPair();
        KeyPair rsaEntity = TestPki.rsaKeyPair();
        X509Certificate rsaRoot = TestPki.rsaCertificate("CN=root", rsaIssuer.getPublic(), "CN=root", rsaIssuer.getPrivate());
        X509Certificate rsaCert = TestPki.rsaCertificate("CN=entity", rsaEntity.getPublic(), "CN=root", rsaIssuer.getPrivate());
        assertTrue(CertificateUtil.validateCertificateChain(rsaCert, rsaRoot));
        assertFalse(CertificateUtil.validateCertificateChain(rsaCert,
                TestPki.rsaCertificate("CN=root", rsaEntity.getPublic(), "CN=root", rsaEntity.getPrivate())));

        X500Name root = new X500Name("CN=root");
        // Certificate signed with SHA384withRSA by the real root key, built with Bouncy Castle's
        // builder and parsed through CertificateConverter.
        X509Certificate sha384 = CertificateConverter.fromBinary(new JcaX509v3CertificateBuilder(root, BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86_400_000L), new X500Name("CN=entity"), rsaEntity.getPublic())
                .build(new JcaContentSignerBuilder("SHA384withRSA").build(rsaIssuer.getPrivate())).getEncoded());
        // This signature algorithm raises CertificateException rather than returning false,
        // although the issuer key is the right one.
        assertThrows(CertificateException.class, () -> CertificateUtil.validateCertificateChain(sha384, rsaRoot));
    }
}
