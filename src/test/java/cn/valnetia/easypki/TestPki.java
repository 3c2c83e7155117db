/*
 * Test helper that makes SM2 and 2048-bit RSA key pairs and X.509 v3 certificates from them. The
 * public sm2Certificate and rsaCertificate methods differ only in the ContentSigner they pass to
 * the private certificate method. That method builds each certificate, signs it and parses the
 * result again. Every certificate takes its serial number from one shared counter.
 */
package cn.valnetia.easypki;

import cn.valnetia.easypki.operator.BCSM2PrivateKeyContentSigner;
import cn.valnetia.easypki.security.RSAKeyPairGenerator;
import cn.valnetia.easypki.security.SM2BCKeyPair;
import cn.valnetia.easypki.security.SM2BCKeyPairGenerator;
import cn.valnetia.easypki.util.CertificateConverter;
import cn.valnetia.easypki.util.CertificateUtil;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keys and certificates the tests make for themselves: SM2 ones signed through the project's
 * BCSM2PrivateKeyContentSigner, RSA ones with SHA256withRSA.
 */
public final class TestPki {

    /**
     * The counter starts at the current time in milliseconds and is incremented before each use,
     * so serial numbers never repeat within a run. AtomicLong keeps that true when tests build
     * certificates on several threads.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    /**
     * No instances are made; only the static methods are used.
     */
    private TestPki() {
    }

    public static SM2BCKeyPair sm2KeyPair() throws Exception {
        return SM2BCKeyPairGenerator.generateKeyPair();
    }

    public static KeyPair rsaKeyPair() {
        return RSAKeyPairGenerator.generateRSAKeyPair(2048);
    }

    /** A self-signed SM2 certificate. */
    public static X509Certificate sm2Certificate(String dn, SM2BCKeyPair keyPair, Extension... extensions) throws Exception {
        // Self-signed: dn is both subject and issuer, and the pair's own private key signs.
        return sm2Certificate(dn, keyPair.getBCECPublicKey(), dn, keyPair.getBCECPrivateKey(), extensions);
    }

    /** An SM2 certificate for subjectKey, issued under issuerDn and signed with issuerKey. */
    public static X509Certificate sm2Certificate(String dn, PublicKey subjectKey, String issuerDn, ECPrivateKey issuerKey,
            Extension... extensions) throws Exception {
        // BCSM2PrivateKeyContentSigner takes the issuer's Bouncy Castle ECPrivateKey directly.
        return certificate(dn, subjectKey, issuerDn, new BCSM2PrivateKeyContentSigner(issuerKey), extensions);
    }

    /** An RSA certificate signed with SHA256withRSA by issuerKey. */
    public static X509Certificate rsaCertificate(String dn, PublicKey subjectKey, String issuerDn, PrivateKey issuerKey,
            Extension... extensions) throws Exception {
        return certificate(dn, subjectKey, issuerDn, new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey), extensions);
    }

    private static X509Certificate certificate(String dn, PublicKey subjectKey, String issuerDn, ContentSigner signer,
            Extension... extensions) throws Exception {
        // The SubjectPublicKeyInfo comes from CertificateUtil for SM2 and RSA keys alike.
        SubjectPublicKeyInfo publicKeyInfo = CertificateUtil.getSubjectPublicKeyInfo(subjectKey);
        // A single reading of now sets the validity: it starts 60,000 ms (one minute) earlier,
        // which absorbs small clock differences between making and checking the certificate, and
        // ends 86,400,000 ms (one day) later.
        Date now = new Date();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name(issuerDn),
                BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(now.getTime() - 60_000L),
                new Date(now.getTime() + 86_400_000L), new X500Name(dn), publicKeyInfo);
        // Extensions are added in the order the caller gives them.
        for (Extension extension : extensions) {
            builder.addExtension(extension);
        }
        // The signed certificate is encoded and parsed again by CertificateConverter.fromBinary,
        // so tests get the X509Certificate that the project's own parser produces from those
        // bytes.
        return CertificateConverter.fromBinary(builder.build(signer).getEncoded());
    }
}
