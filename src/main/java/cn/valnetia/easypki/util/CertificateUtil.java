/*
 * Reads X.509 certificates to produce fingerprints, subject and authority key identifiers,
 * identity codes stored in extensions, and a check of a certificate's signature against its
 * issuer; it also splits a DN string into a map. Key identifiers come from
 * getSubjectOrAuthorityKeyIdentifier, which picks a parse layout by the length of the extension
 * bytes. getSubjectKeyIdentifier falls back on any failure to getKeyIdentifier. That method hashes
 * with SHA-1 the public key bit string that getSubjectPublicKeyInfo builds. SM2 keys have that
 * info rebuilt from their point, and other keys have their standard encoding parsed. All methods
 * are static and share no state.
 */
package cn.valnetia.easypki.util;

import cn.valnetia.easypki.provider.asymmetric.sm2.SM2BCPublicKey;
import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;
import cn.valnetia.easypki.security.EPMessageDigest;
import cn.valnetia.easypki.security.RSASignature;
import cn.valnetia.easypki.security.SM2Signature;
import cn.valnetia.easypki.security.ec.ECDomainParametersHelper;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECPoint;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.math.ec.ECPoint;

public class CertificateUtil {

    /**
     * 传入摘要算法标识和证书对象，返回证书指纹
     * @param hashAlgorithmIdentifier 摘要算法标识
     * @param x509Certificate 证书对象
     * @return
     * @throws NoSuchAlgorithmException
     * @throws CertificateEncodingException
     */
    public static byte[] getFingerprint(String hashAlgorithmIdentifier,X509Certificate x509Certificate)
            throws NoSuchAlgorithmException, CertificateEncodingException {
        // The null check comes first, so a null certificate gives IllegalArgumentException before
        // the digest lookup or getEncoded runs.
        if(x509Certificate == null){
            throw new IllegalArgumentException("x509Certificate must not be null.");
        }
        EPMessageDigest digest = EPMessageDigest.getInstance(hashAlgorithmIdentifier);
        // The hash covers the full DER encoding, signature included, so the same certificate gives
        // a different fingerprint for each algorithm identifier passed.
        digest.update(x509Certificate.getEncoded());
        return digest.digest();
    }

    /**
     * 传入BASE64EN编码的证书字符串，获取授权密钥标识
     * @param cert 证书字符串
     * @return
     * @throws IOException
     * @throws CertificateException
     */
    public static byte[] getAuthorityKeyIdentifier(String cert) throws IOException,CertificateException {
        X509Certificate x509Certificate = CertificateConverter.fromBase64(cert);
        return getAuthorityKeyIdentifier(x509Certificate);
    }

    /**
     * 传入证书对象，获取授权密钥标识
     * @param cert 证书对象
     * @return
     * @throws IOException 操作异常
     */
    public static byte[] getAuthorityKeyIdentifier(X509Certificate cert) throws IOException {
        return getSubjectOrAuthorityKeyIdentifier(cert,"2.5.29.35");
    }

    /**
     * 传入BASE64EN编码的证书字符串，获取主体密钥标识
     * @param cert 证书字符串
     * @return
     * @throws IOException
     * @throws CertificateException
     */
    public static byte[] getSubjectKeyIdentifier(String cert) throws IOException,CertificateException {
        X509Certificate x509Certificate = CertificateConverter.fromBase64(cert);
        return getSubjectKeyIdentifier(x509Certificate);
    }

    /**
     * 传入证书，获取主体密钥标识
     * @param cert 证书对象
     * @return
     * @throws IOException
     */
    public static byte[] getSubjectKeyIdentifier(X509Certificate cert) throws IOException {
        byte[] keyID;
        try {
            keyID = getSubjectOrAuthorityKeyIdentifier(cert, "2.5.29.14");
        }catch (Exception e){
            // Any exception lands here, including an absent extension (a null value whose length
            // is then read) or an unexpected layout, and the id is then computed as the SHA-1 of
            // the certificate's public key bit string.
            keyID = getKeyIdentifier(cert.getPublicKey());
        }
        return keyID;
    }

    public static SubjectPublicKeyInfo getSubjectPublicKeyInfo(PublicKey publicKey) throws InvalidKeyException {
        SubjectPublicKeyInfo publicKeyInfo;
        try {
            // An SM2 key is recognised by either its algorithm name or its OID string, since
            // getAlgorithm may report either.
            if (EPAlgorithmIdentifier.SM2.equals(publicKey.getAlgorithm()) || EPAlgorithmIdentifier.SM2_ALGORITHM_OID.equals(publicKey.getAlgorithm())) {
                ECPoint Q;
                if(publicKey instanceof SM2BCPublicKey){
                    SM2BCPublicKey sm2BCPublicKey = (SM2BCPublicKey) publicKey;
                    Q = sm2BCPublicKey.getQ();
                }else if(publicKey instanceof BCECPublicKey){
                    BCECPublicKey ecPublicKey = (BCECPublicKey) publicKey;
                    Q = ecPublicKey.getQ();
                }else{
                    throw new InvalidKeyException("unsupported sm2 public key: " + publicKey.getClass().getName());
                }

                // Only the point's coordinates are used; any curve parameters carried by the key
                // object are ignored.
                publicKeyInfo = buildSM2SubjectPublicKeyInfo(Q);
            } else {
                // Non-SM2 keys are expected to return a DER SubjectPublicKeyInfo from getEncoded,
                // which is parsed as is.
                try (ASN1InputStream asn1InputStream = new ASN1InputStream(publicKey.getEncoded())) {
                    publicKeyInfo = SubjectPublicKeyInfo.getInstance(asn1InputStream.readObject());
                }
            }
        } catch (Exception e) {
            // Every failure, including the unsupported SM2 key class above, is reported as
            // InvalidKeyException.
            throw new InvalidKeyException("fail to get subject public key info,cause:" + e.getMessage());
        }
        return publicKeyInfo;

    }

    private static SubjectPublicKeyInfo buildSM2SubjectPublicKeyInfo(ECPoint Q) {
        BigInteger x = Q.getXCoord().toBigInteger();
        BigInteger y = Q.getYCoord().toBigInteger();
        // The point is re-created on the curve from ECDomainParametersHelper, so its encoding uses
        // that curve's field size whichever key class Q came from.
        ECPoint ecPoint = ECDomainParametersHelper.getECCurve().createPoint(x, y);
        // False selects the uncompressed form: a 0x04 byte followed by X and Y, each padded to the
        // field length.
        ASN1OctetString encodedPoint = (ASN1OctetString) new X9ECPoint(ecPoint, false).toASN1Primitive();
        // The bit string holds the raw point octets under the fixed SM2 algorithm identifier.
        return new SubjectPublicKeyInfo(EPAlgorithmIdentifier.SM2_PUBLIC_KEY_ALGORITHM, encodedPoint.getOctets());
    }

    /**
     * Calculates the keyIdentifier for a PublicKey based on the sha-1 hash of its bit string.
     *
     * @param publicKeyInfo the subject public key information.
     * @return a keyIdentifier.
     * @throws IOException in case of invalid {@code subjectPublicKeyInfo}.
     */
    public static byte[] getKeyIdentifier(SubjectPublicKeyInfo publicKeyInfo)
            throws IOException {
        byte[] keyIdentifier;
        try {
            // Only the bit string contents are hashed, without the algorithm identifier or the tag
            // and length bytes, as in RFC 5280 key identifier method (1); a null or malformed
            // input becomes IOException.
            keyIdentifier = sha1Digest(publicKeyInfo.getPublicKeyData().getBytes());
        } catch (Exception e) {
            throw new IOException("failed to get subject key identifier", e);
        }
        return keyIdentifier;
    }

    /**
     * Calculates the keyIdentifier for a PublicKey based on the sha-1 hash of its bit string.
     *
     * @param publicKey the public key of the entity to be certified.
     * @return a keyIdentifier.
     * @throws IOException in case of invalid {@code publicKey}.
     */
    public static byte[] getKeyIdentifier(PublicKey publicKey)
            throws IOException {
        byte[] keyIdentifier;
        try {
            // Same hash, but for SM2 keys the bytes are the rebuilt uncompressed point, so two SM2
            // key classes holding the same point give the same id.
            SubjectPublicKeyInfo subjectPublicKeyInfo = getSubjectPublicKeyInfo(publicKey);
            keyIdentifier = sha1Digest(subjectPublicKeyInfo.getPublicKeyData().getBytes());
        } catch (Exception e) {
            throw new IOException("failed to get subject key identifier", e);
        }
        return keyIdentifier;
    }

    private static byte[] sha1Digest(byte[] data) {
        Digest digest = new SHA1Digest();
        // SHA-1 yields 20 bytes, the id size that the fixed length cases in
        // getSubjectOrAuthorityKeyIdentifier expect.
        byte[] hash = new byte[digest.getDigestSize()];
        digest.update(data, 0, data.length);
        digest.doFinal(hash, 0);
        return hash;
    }


    /**
     * 传入证书和OID值，查询对应OID值，如果有特殊OID请在代码里面自行更改
     * @param cert 证书对象
     * @param oid OID值，例如：1.2.156.10260.4.1.1
     * @return
     * @throws IOException 当未找到OID，则抛出空指针异常
     */
    public static String getIdentityCode(X509Certificate cert, String oid) throws IOException {
        byte[] extensionValue = cert.getExtensionValue(oid);
        if (extensionValue == null) {
            // Thrown before the try block, so a missing extension escapes as NullPointerException
            // rather than the declared IOException.
            throw new NullPointerException("\u672a\u67e5\u8be2\u5230\u8bc1\u4e66\u6269\u5c55\uff1a" + oid);
        }
        try {
            // The extension value is an OCTET STRING holding the identity code. An
            // SM2X509Certificate gives the whole Extension, a SEQUENCE whose second element it is.
            ASN1Primitive extension = ASN1Primitive.fromByteArray(extensionValue);
            DEROctetString octetString = (DEROctetString) (extension instanceof DEROctetString ? extension : ((DLSequence) extension).getObjectAt(1));
            String code;
            // Only these two OIDs are parsed; any other one throws, and that exception is wrapped
            // below.
            if ("1.2.156.10260.4.1.1".equals(oid) || "1.2.156.10260.4.1.3".equals(oid)) {
                byte[] value = octetString.getOctets();
                // Despite the class used, the parsed value can be any primitive; three shapes are
                // accepted: a tagged PrintableString, a bare UTF8String or a bare PrintableString.
                ASN1Primitive asn1Primitive = ASN1Sequence.fromByteArray(value);
                if (asn1Primitive instanceof DLTaggedObject) {
                    DLTaggedObject taggedObject = (DLTaggedObject) ASN1Primitive.fromByteArray(octetString.getOctets());
                    // A tagged value whose base is not a PrintableString fails this cast and
                    // surfaces as IOException.
                    DERPrintableString printableString = (DERPrintableString) taggedObject.getBaseObject();
                    code = printableString.getString();

                } else if (asn1Primitive instanceof DERUTF8String) {
                    DERUTF8String derutf8String = (DERUTF8String) asn1Primitive;
                    code = derutf8String.getString();
                } else if (asn1Primitive instanceof DERPrintableString) {
                    DERPrintableString printableString = (DERPrintableString) asn1Primitive;
                    code = printableString.getString();
                } else {
                    throw new Exception("\u672a\u77e5\u7684id\u503c\u7c7b\u578b\uff1a" + asn1Primitive.getClass());
                }
            } else {
                throw new Exception("\u4e0d\u652f\u6301\u7684\u8eab\u4efd\u6807\u8bc6OID\uff1a" + oid);
            }
            return code;
        } catch (Exception e) {
            // Every failure inside the try, including a ClassCastException from an unexpected
            // layout, is wrapped with its cause kept.
            throw new IOException("\u89e3\u6790OID\uff1a" + oid + "\u5f02\u5e38\uff0c\u9519\u8bef\uff1a" + e.getMessage(), e);
        }
    }

    /**
     * 传入证书和OID值，查询对应OID值
     * @param cert 证书对象
     * @param oid OID值，例如：2.5.29.35
     * @return
     * @throws IOException 如果没有找到对应的OID值，返回空指针异常
     */
    public static byte[] getSubjectOrAuthorityKeyIdentifier(X509Certificate cert, String oid) throws IOException {
        byte[] keyIdentifier;
        // For an absent extension getExtensionValue returns null and the switch below throws
        // NullPointerException; getSubjectKeyIdentifier depends on catching that.
        byte[] extensionValue = cert.getExtensionValue(oid);
        DEROctetString keyIdOctets;
        DLSequence dlSequence;
        // 按扩展值的编码长度选择对应的解析结构
        switch (extensionValue.length) {
            // 31 bytes matches a whole Extension SEQUENCE with no critical flag: 5 bytes for the
            // OID, then an OCTET STRING holding an OCTET STRING of a 20-byte id (2+2+20=24),
            // giving 29 bytes of content plus a 2-byte header.
            case 31:
                dlSequence = (DLSequence) ASN1Primitive.fromByteArray(extensionValue);
                keyIdOctets = (DEROctetString) dlSequence.getObjectAt(1);
                keyIdOctets = (DEROctetString) DEROctetString.fromByteArray(keyIdOctets.getOctets());
                keyIdentifier = keyIdOctets.getOctets();
                break;
            // 33 bytes is the same Extension shape around SEQUENCE { [0] id }: 5 + (2+2+2+20) = 31
            // content bytes plus a 2-byte header; only the [0] key id is present.
            case 33:
                dlSequence = (DLSequence) ASN1Primitive.fromByteArray(extensionValue);
                keyIdOctets = (DEROctetString) dlSequence.getObjectAt(1);
                dlSequence = (DLSequence) ASN1Primitive.fromByteArray(keyIdOctets.getOctets());
                // taggedObject is declared here but shares the switch block's scope, so the
                // default case reuses the variable.
                ASN1TaggedObject taggedObject = (ASN1TaggedObject) dlSequence.getObjectAt(0);
                keyIdOctets = (DEROctetString) taggedObject.getBaseObject();
                keyIdentifier = keyIdOctets.getOctets();
                break;
            // 24 bytes is the usual getExtensionValue form of a subject key id: a 2-byte OCTET
            // STRING header, then an inner 04 14 header and 20 id bytes.
            case 24:
                ASN1OctetString oct = (ASN1OctetString) ASN1Primitive.fromByteArray(extensionValue);
                keyIdOctets = (DEROctetString) DEROctetString.fromByteArray(oct.getOctets());
                keyIdentifier = keyIdOctets.getOctets();
                break;
            // 26 bytes: an OCTET STRING (2) wrapping a SEQUENCE (2) with a [0] (2) and 20 id
            // bytes; an authority key id that also carries an issuer and serial has another length
            // and goes to the default case.
            case 26:
                ASN1OctetString outerOctets = (ASN1OctetString) ASN1Primitive.fromByteArray(extensionValue);
                dlSequence = (DLSequence) ASN1Primitive.fromByteArray(outerOctets.getOctets());
                ASN1TaggedObject taggedObjects = (ASN1TaggedObject) dlSequence.getObjectAt(0);
                keyIdOctets = (DEROctetString) taggedObjects.getBaseObject();
                keyIdentifier = keyIdOctets.getOctets();
                break;
            // Other lengths, such as key ids that are not 20 bytes, try the bare SEQUENCE form
            // first. If a cast fails, they fall back to the extension's OCTET STRING (the last
            // element of the whole Extension from an SM2X509Certificate), which wraps either a
            // SEQUENCE { [0] key id } or an OCTET STRING key id.
            default:
                try {
                    //兼容两种无法确定的格式
                    dlSequence = (DLSequence) ASN1Primitive.fromByteArray(extensionValue);
                    // Only element 0 is read, so the [0] key identifier must come first in the
                    // sequence.
                    taggedObject = (ASN1TaggedObject) dlSequence.getObjectAt(0);

                    keyIdOctets = (DEROctetString) taggedObject.getBaseObject();
                } catch (ClassCastException ex) {
                    ASN1Primitive value = ASN1Primitive.fromByteArray(extensionValue);
                    // Taking the last element skips the OID and any critical flag, whichever of
                    // them the Extension contains.
                    ASN1OctetString extnValue = (ASN1OctetString) (value instanceof ASN1Sequence
                            ? ((ASN1Sequence) value).getObjectAt(((ASN1Sequence) value).size() - 1) : value);
                    ASN1Primitive inner = ASN1Primitive.fromByteArray(extnValue.getOctets());
                    if (inner instanceof DEROctetString) {
                        keyIdOctets = (DEROctetString) inner;
                    } else {
                        dlSequence = (DLSequence) inner;
                        taggedObject = (ASN1TaggedObject) dlSequence.getObjectAt(0);

                        keyIdOctets = (DEROctetString) taggedObject.getBaseObject();
                    }
                }
                keyIdentifier = keyIdOctets.getOctets();
                break;
        }
        return keyIdentifier;
    }

    /**
     * 验证证书链
     * @param entityCertificate 实体证书
     * @param issuerCertificate 颁发者证书
     * @return 是否成功
     * @throws CertificateException 验证证书链失败或证书签名算法不支持
     */
    public static boolean validateCertificateChain(X509Certificate entityCertificate, X509Certificate issuerCertificate) throws CertificateException {
        if (entityCertificate == null) {
            throw new NullPointerException("entityCertificate is null");
        }
        if (issuerCertificate == null) {
            throw new NullPointerException("issuerCertificate is null");
        }
        // The verifier is chosen from the entity certificate's signature OID, not from the
        // issuer's key type.
        String sigAlgOID = entityCertificate.getSigAlgOID();
        boolean result;
        if (EPAlgorithmIdentifier.SM3_WITH_SM2_ENCRYPTION_ALGORITHM_OID.equals(sigAlgOID)) {
            try {
                SM2Signature verifier = new SM2Signature();
                verifier.initVerify(issuerCertificate);
                verifier.update(entityCertificate.getTBSCertificate());
                // The issuer's public key checks the signature over the TBS bytes; a mismatch
                // returns false, and only errors throw. Validity dates, names and extensions are
                // not examined.
                result = verifier.verify(entityCertificate.getSignature());
            } catch (Exception e) {
                throw new CertificateException("\u9a8c\u8bc1\u8bc1\u4e66\u94fe\u5931\u8d25\uff0c\u9519\u8bef\u539f\u56e0:" + e.getMessage());
            }
        } else if (EPAlgorithmIdentifier.SHA1_WITH_RSA_ENCRYPTION_ALGORITHM_OID.equals(sigAlgOID) || EPAlgorithmIdentifier.SHA256_WITH_RSA_ENCRYPTION_ALGORITHM_OID.equals(sigAlgOID)) {
            try {
                // The signature algorithm name is passed so the RSA verifier uses the
                // certificate's own digest, SHA-1 or SHA-256.
                RSASignature verifier = new RSASignature(entityCertificate.getSigAlgName());
                verifier.initVerify(issuerCertificate);
                verifier.update(entityCertificate.getTBSCertificate());

                result = verifier.verify(entityCertificate.getSignature());
            } catch (Exception e) {
                throw new CertificateException("\u9a8c\u8bc1\u8bc1\u4e66\u94fe\u5931\u8d25\uff0c\u9519\u8bef\u539f\u56e0:" + e.getMessage());
            }
        } else {
            // Any signature OID other than the three above is rejected rather than returning
            // false.
            throw new CertificateException("\u8bc1\u4e66\u7b7e\u540d\u7b97\u6cd5\u4e0d\u652f\u6301:" + entityCertificate.getSigAlgOID());
        }
        return result;
    }

    /**
     * Splits a DN on unescaped commas into attribute-value pairs, trimming both sides; a null dn
     * throws NullPointerException.
     */
    public static Map<String,String> getMapFromDN(String dn){
        // 先替换转义的逗号，避免拆分时被截断
        String escapedCommaPlaceholder = "__@@##@@__";
        String escapedComma = "\\,";
        String comma = ",";
        // Example: "CN=a\,b, O=x" becomes "CN=a__@@##@@__b, O=x", splits into "CN=a__@@##@@__b"
        // and " O=x", and maps to CN → "a,b" and O → "x".
        String tempDN = dn.replace(escapedComma, escapedCommaPlaceholder);
        String[] kvs = tempDN.split(comma);
        Map<String, String> map = new HashMap<String,String>();
        for (String kv : kvs) {
            // The split is on every "=", so keyValue[1] holds only the text up to the next "=",
            // and a part with no "=" throws ArrayIndexOutOfBoundsException.
            String[] keyValue  = kv.split("=");
            // HashMap keeps the last value for a repeated attribute such as two OU entries and
            // does not keep the DN's order.
            map.put(keyValue[0].trim(), keyValue[1].replace(escapedCommaPlaceholder,comma).trim());
        }
        return map;
    }
}
