package cn.valnetia.easypki.x509;

import cn.valnetia.easypki.provider.asymmetric.sm2.SM2BCPublicKey;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * SM2公钥证书, 公钥为 {@link SM2BCPublicKey}
 */
public class SM2X509Certificate extends X509CertificateObject {

    private final SM2BCPublicKey publicKey;
    private final Extensions extensions;

    /**
     * Everything but the public key is handed on to Bouncy Castle's certificate object.
     *
     * @param certificate 证书结构
     * @throws CertificateParsingException 证书或其公钥无法解析
     */
    public SM2X509Certificate(Certificate certificate) throws CertificateParsingException {
        super(certificate);
        this.extensions = certificate.getTBSCertificate().getExtensions();
        try {
            this.publicKey = new SM2BCPublicKey(certificate.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
        } catch (RuntimeException e) {
            throw new CertificateParsingException("invalid sm2 public key: " + e.getMessage(), e);
        }
    }

    /**
     * 解析DER编码的SM2证书
     *
     * @param encoded DER编码的证书
     * @return SM2证书
     * @throws CertificateParsingException 解析失败
     */
    public static SM2X509Certificate decode(byte[] encoded) throws CertificateParsingException {
        try {
            return new SM2X509Certificate(Certificate.getInstance(encoded));
        } catch (IllegalArgumentException e) {
            throw new CertificateParsingException("failed to parse certificate: " + e.getMessage(), e);
        }
    }

    @Override
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * Unlike the platform's certificates, this returns the whole DER-encoded Extension, SEQUENCE {
     * extnID, critical, extnValue }, which is the form CertificateUtil reads an SM2 certificate's
     * extensions in (getIdentityCode, and the key identifiers of 31 and 33 bytes).
     *
     * @param oid 扩展OID
     * @return 扩展编码, 无此扩展时为null
     */
    @Override
    public byte[] getExtensionValue(String oid) {
        Extension extension = extensions == null ? null : extensions.getExtension(new ASN1ObjectIdentifier(oid));
        try {
            return extension == null ? null : extension.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException("cannot encode extension " + oid, e);
        }
    }
}
