/*
 * Builds PKCS#10 certification requests. Each method assembles a CertificationRequestInfo from the
 * subject, the public key and an optional extension-request attribute, signs its DER encoding, and
 * wraps info, algorithm identifier and signature bit string into a CertificationRequest. RSA keys
 * keep their own SubjectPublicKeyInfo. Every other key is treated as an EC point, re-encoded
 * through SM2BCPublicKey under the SM2 public-key identifier, and labelled SM3withSM2. Depending
 * on the overload, signing is done by SM2Signature, a JCA Signature, or a caller's ContentSigner,
 * and failures surface as SecurityException.
 */
package cn.valnetia.easypki.pkcs10;

import cn.valnetia.easypki.provider.asymmetric.sm2.SM2BCPublicKey;
import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;
import cn.valnetia.easypki.security.SM2Signature;

import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * PKCS10证书请求构建类
 */
public class PKCS10CertificateRequestBuilder {

    private static final Logger LOGGER = Logger.getLogger(PKCS10CertificateRequestBuilder.class.getName());

    /**
     * 构造证书请求包
     *
     * @param x500Name  证书主题
     * @param publicKey SM2 公钥
     * @return 证书请求包
     */
    public static CertificationRequestInfo buildCertificationRequestInfo(X500Name x500Name, BCECPublicKey publicKey) {
        // The key is rebuilt from its point Q so that the encoding placed in SubjectPublicKeyInfo
        // is the one SM2BCPublicKey produces, under the SM2 algorithm identifier.
        SM2BCPublicKey sm2BCPublicKey = new SM2BCPublicKey(publicKey.getQ());
        SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo(EPAlgorithmIdentifier.SM2_PUBLIC_KEY_ALGORITHM, sm2BCPublicKey.getEncoded());
        // A null attribute set means this request carries no extension-request attribute.
        return new CertificationRequestInfo(x500Name, subjectPublicKeyInfo, null);
    }

    /**
     * 构造PKCS10证书请求
     *
     * @param x500Name   证书主题
     * @param publicKey  SM2公钥
     * @param privateKey SM2私钥
     * @return PKCS10证书请求
     */
    public static PKCS10CertificationRequest buildPKCS10CertificationRequest(X500Name x500Name, BCECPublicKey publicKey, ECPrivateKey privateKey) {
        CertificationRequestInfo info = buildCertificationRequestInfo(x500Name, publicKey);
        // The info built here is signed with SM2 and then wrapped in Bouncy Castle's
        // PKCS10CertificationRequest holder.
        return new PKCS10CertificationRequest(buildCertificationRequest(info, publicKey, privateKey));
    }

    /**
     * 构造证书请求
     *
     * @param info       证书请求包
     * @param publicKey  SM2公钥
     * @param privateKey SM2私钥
     * @return 证书请求
     */
    public static CertificationRequest buildCertificationRequest(CertificationRequestInfo info, ECPublicKey publicKey, ECPrivateKey privateKey) {
        try {
            // The public key is re-encoded the same way as in buildCertificationRequestInfo and
            // given to initSign alongside the private key.
            SM2BCPublicKey sm2BCPublicKey = new SM2BCPublicKey(publicKey.getQ());

            SM2Signature signature = new SM2Signature();
            signature.initSign(privateKey, sm2BCPublicKey);
            // The signature is computed over the DER encoding of info, which is the same byte
            // sequence the resulting request embeds.
            signature.update(info.getEncoded());

            return new CertificationRequest(info, EPAlgorithmIdentifier.SM3_WITH_SM2_ENCRYPTION_ALGORITHM, new DERBitString(signature.sign()));
        } catch (Exception e) {
            // The full stack trace goes only to the log; the thrown exception carries the original
            // message text.
            LOGGER.warning("failed to build certification request. " + ExceptionUtils.getStackTrace(e));
            throw new SecurityException("failed to build certification request. " + e.getMessage());
        }
    }

    /**
     * Passes no extensions, and the PrivateKey overload decides between RSA and SM2 from the
     * public key's algorithm name.
     */
    public static CertificationRequest buildCertificationRequest(final X500Name subject, final PublicKey publicKey, final PrivateKey signingKey) {
        return buildCertificationRequest(subject, null, publicKey, signingKey);
    }

    /**
     * The signer's output stream must be empty on entry, because the signer signs everything in
     * that stream, not just the request info written below.
     */
    public static CertificationRequest buildCertificationRequest(final X500Name subject, final List<Extension> extensionRequest, final PublicKey publicKey, final ContentSigner contentSigner) {
        final ASN1Set attributes = buildExtension(extensionRequest);
        try {
            CertificationRequest csr;
            // The match is case-insensitive, so "rsa" also takes this branch; any other name falls
            // to SM2.
            if ("RSA".equalsIgnoreCase(publicKey.getAlgorithm())) {
                final SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
                final CertificationRequestInfo requestInfo = new CertificationRequestInfo(subject, publicKeyInfo, attributes);
                final OutputStream outputStream = contentSigner.getOutputStream();
                // Order matters: the encoding must be written before getSignature, since the
                // signer signs what its stream holds at that moment.
                outputStream.write(requestInfo.getEncoded());
                final byte[] signature = contentSigner.getSignature();
                // In the RSA branch the identifier comes from the signer, so it names whatever
                // algorithm that signer used.
                csr = new CertificationRequest(requestInfo, contentSigner.getAlgorithmIdentifier(), new DERBitString(signature));
            } else {
                SM2BCPublicKey sm2PublicKey;
                // An SM2BCPublicKey is used as is. Any other key must be a BCECPublicKey,
                // otherwise the cast throws and the failure is rethrown as SecurityException.
                if (publicKey instanceof SM2BCPublicKey) {
                    sm2PublicKey = (SM2BCPublicKey) publicKey;
                } else {
                    sm2PublicKey = new SM2BCPublicKey(((BCECPublicKey) publicKey).getQ());
                }
                final SubjectPublicKeyInfo publicKeyInfo = new SubjectPublicKeyInfo(EPAlgorithmIdentifier.SM2_PUBLIC_KEY_ALGORITHM, sm2PublicKey.getEncoded());
                final CertificationRequestInfo requestInfo = new CertificationRequestInfo(subject, publicKeyInfo, attributes);
                final OutputStream outputStream = contentSigner.getOutputStream();
                outputStream.write(requestInfo.getEncoded());
                final byte[] signature = contentSigner.getSignature();
                // The SM2 branch always labels the request SM3withSM2, whatever identifier the
                // signer itself reports.
                csr = new CertificationRequest(requestInfo, EPAlgorithmIdentifier.SM3_WITH_SM2_ENCRYPTION_ALGORITHM, new DERBitString(signature));
            }
            return csr;
        } catch (Exception e) {
            throw new SecurityException("failed to build certification request. " + e.getMessage());
        }
    }

    /**
     * Returns null for a null or empty list, so the request info gets no attributes. Otherwise it
     * builds one pkcs-9 extensionRequest attribute whose value set holds a single Extensions made
     * from all list entries in order. For example, two extensions give one attribute containing
     * one Extensions with two entries.
     */
    private static ASN1Set buildExtension(final List<Extension> extensionRequest) {
        ASN1Set attributes = null;
        if (extensionRequest != null && !extensionRequest.isEmpty()) {
            final Extension[] extensions = new Extension[extensionRequest.size()];
            extensionRequest.toArray(extensions);
            final Attribute extensionRequestAttribute = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(new Extensions(extensions)));
            final ASN1EncodableVector vec = new ASN1EncodableVector();
            vec.add(extensionRequestAttribute);
            attributes = new DERSet(vec);
        }
        return attributes;
    }

    public static CertificationRequest buildCertificationRequest(final X500Name subject, final List<Extension> extensionRequest, final PublicKey publicKey, final PrivateKey signingKey) {
        final ASN1Set attributes = buildExtension(extensionRequest);
        try {
            CertificationRequest csr;
            // This check is exact-case, so only "RSA" selects the RSA branch.
            if ("RSA".equals(publicKey.getAlgorithm())) {
                final SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
                final CertificationRequestInfo requestInfo = new CertificationRequestInfo(subject, publicKeyInfo, attributes);
                // The digest here is fixed, and the request is labelled with the matching
                // SHA1-with-RSA identifier. signingKey must be an RSA private key for initSign to
                // succeed.
                final Signature signer = Signature.getInstance("SHA1WITHRSA");
                signer.initSign(signingKey);
                signer.update(requestInfo.getEncoded());
                final byte[] signature = signer.sign();
                csr = new CertificationRequest(requestInfo, EPAlgorithmIdentifier.SHA1_WITH_RSA_ENCRYPTION_ALGORITHM, new DERBitString(signature));
            } else {
                SM2BCPublicKey sm2PublicKey;
                // Any non-RSA public key must be a BCECPublicKey; other types fail the cast and
                // end up as SecurityException.
                sm2PublicKey = new SM2BCPublicKey(((BCECPublicKey) publicKey).getQ());
                final SubjectPublicKeyInfo publicKeyInfo = new SubjectPublicKeyInfo(EPAlgorithmIdentifier.SM2_PUBLIC_KEY_ALGORITHM, sm2PublicKey.getEncoded());
                final CertificationRequestInfo requestInfo = new CertificationRequestInfo(subject, publicKeyInfo, attributes);

                final SM2Signature sign = new SM2Signature();
                // signingKey must implement Bouncy Castle's ECPrivateKey interface, and it is
                // paired with the same re-encoded public key used in the request info.
                sign.initSign((ECPrivateKey) signingKey, sm2PublicKey);
                sign.update(requestInfo.getEncoded());
                final byte[] signature = sign.sign();

                csr = new CertificationRequest(requestInfo, EPAlgorithmIdentifier.SM3_WITH_SM2_ENCRYPTION_ALGORITHM, new DERBitString(signature));
            }
            return csr;
        } catch (Exception e) {
            throw new SecurityException("failed to build certification request. " + e.getMessage());
        }
    }

    public static PKCS10CertificationRequest buildPKCS10CertificationRequest(final X500Name subject, final PublicKey publicKey, final PrivateKey signingKey) {
        // Builds the request without extensions via the PrivateKey overload and wraps it in Bouncy
        // Castle's PKCS10CertificationRequest.
        return new PKCS10CertificationRequest(buildCertificationRequest(subject, publicKey, signingKey));
    }
}
