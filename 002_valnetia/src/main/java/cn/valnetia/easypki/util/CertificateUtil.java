/*
 * Static helpers for X.509 certificates: fingerprinting, reading authority and subject key
 * identifiers and identity-code extensions, building SubjectPublicKeyInfo for SM2 or other keys,
 * checking one certificate's signature against its issuer, and splitting a DN string into a map.
 * Subject key identifiers come from the extension when it parses, otherwise from a SHA-1 hash of
 * the public key bits via getSubjectPublicKeyInfo, buildSM2SubjectPublicKeyInfo and sha1Digest.
 * The Base64 overloads decode through CertificateConverter and then delegate to the
 * X509Certificate versions. No state is kept between calls.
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
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECPoint;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.math.ec.ECPoint;

/**
 * 证书工具类
 */
public class CertificateUtil {



    /**
     * 根据证书编码和指定摘要算法获取摘要值
     *
     * @param hashAlgorithmIdentifier 摘要算法
     * @param x509Certificate         证书信息
     * @return 摘要信息
     */
    public static byte[] getFingerprint(String hashAlgorithmIdentifier, X509Certificate x509Certificate) throws NoSuchAlgorithmException, CertificateEncodingException {
        byte[] hash = null;
        if (null == x509Certificate) {
            throw new IllegalArgumentException("x509Certificate must not be null.");
        }
        // The digest runs over the full DER encoding of the certificate, so the result changes if
        // any byte differs, signature included.
        EPMessageDigest digest = EPMessageDigest.getInstance(hashAlgorithmIdentifier);
        digest.update(x509Certificate.getEncoded());
        return digest.digest();
    }


    /**
     * 获取上级证书指纹 从扩展中获取
     *
     * @param cert BASE64编码的证书
     * @return 上级证书指纹
     */
    public static byte[] getAuthorityKeyIdentifier(String cert) throws IOException, CertificateException {
        X509Certificate x509Certificate = CertificateConverter.fromBase64(cert);
        return getAuthorityKeyIdentifier(x509Certificate);
    }


    /**
     * 获取上级证书指纹 从扩展中获取
     *
     * @param cert 证书
     * @return 上级证书指纹
     */
    public static byte[] getAuthorityKeyIdentifier(X509Certificate cert) throws IOException {
        return  getSubjectOrAuthorityKeyIdentifier(cert,"2.5.29.35");
    }

    /**
     * 获取证书主体密钥标识
     *
     * @param cert Base64编码的证书
     * @return 主体密钥标识
     */
    public static byte[] getSubjectKeyIdentifier(String cert) throws IOException, CertificateException {
        X509Certificate x509Certificate=CertificateConverter.fromBase64(cert);
        return getSubjectKeyIdentifier(x509Certificate);
    }


    /**
     * 从证书中获取subjectKeyIdentifier，扩展读取失败时根据公钥计算
     *
     * @param cert 证书
     * @return subjectKeyIdentifier
     * @throws java.io.IOException 计算失败抛出该异常
     */
    public static byte[] getSubjectKeyIdentifier(X509Certificate cert) throws IOException {
        byte[] keyID=null;
        try{
            keyID=getSubjectOrAuthorityKeyIdentifier(cert,"2.5.29.14");
        }catch (Exception e){
           keyID=getKeyIdentifier(cert.getPublicKey());
        }

       return keyID;
    }

    /**
     * 获取公钥信息
     *
     * @param publicKey 公钥
     * @return 公钥信息
     * @throws java.security.InvalidKeyException 获取失败抛出该异常
     */
    public static SubjectPublicKeyInfo getSubjectPublicKeyInfo(PublicKey publicKey) throws InvalidKeyException {
        SubjectPublicKeyInfo publicKeyInfo=null;
        try{
            // SM2 keys are matched by either algorithm name, and their point is re-encoded by
            // buildSM2SubjectPublicKeyInfo rather than taken from getEncoded; every other key's
            // own X.509 encoding is parsed as is.
            if("SM2".equals(publicKey.getAlgorithm())||"1.2.156.10197.1.301".equals(publicKey.getAlgorithm())){
                ECPoint Q=null;
                if (publicKey instanceof SM2BCPublicKey) {
                    Q = ((SM2BCPublicKey)publicKey).getQ();
                }else if(publicKey instanceof BCECPublicKey){
                    BCECPublicKey ecPublicKey=(BCECPublicKey)publicKey;
                    Q = ecPublicKey.getQ();
                }else{
                    throw new InvalidKeyException("unsupported sm2 public key: " + publicKey.getClass().getName());
                }
                publicKeyInfo=buildSM2SubjectPublicKeyInfo(Q);
            }else{
                ASN1InputStream asn1InputStream = new ASN1InputStream(publicKey.getEncoded());
                publicKeyInfo = SubjectPublicKeyInfo.getInstance((ASN1Sequence) asn1InputStream.readObject());
            }
            return publicKeyInfo;
        }catch (Exception e){
            // Every failure, including bad casts and parse errors, becomes an InvalidKeyException
            // that carries only the original message, not the cause.
            throw new InvalidKeyException("fail to get subject public key info,cause:"+e.getMessage());
        }
    }

    /**
     * 构建SM2公钥信息
     * @param Q 公钥点
     * @return SM2公钥信息
     */
    private static SubjectPublicKeyInfo buildSM2SubjectPublicKeyInfo(ECPoint Q){
        BigInteger x =Q.getXCoord().toBigInteger();
        BigInteger y = Q.getYCoord().toBigInteger();
        // Rebuilds the point from its affine coordinates on the curve from
        // ECDomainParametersHelper, so a key of either supported class is encoded on the same
        // curve object.
        ECPoint ecPoint = ECDomainParametersHelper.getECCurve().createPoint(x, y);
        // false selects the uncompressed form; for a 256-bit curve the key bytes are 65 long, 0x04
        // followed by a 32-byte X and a 32-byte Y.
        ASN1OctetString p = (ASN1OctetString) new X9ECPoint(ecPoint, false).toASN1Primitive();
        return new SubjectPublicKeyInfo(EPAlgorithmIdentifier.SM2_PUBLIC_KEY_ALGORITHM, p.getOctets());
    }
    /**
     * 获取公钥标识
     * @param publicKeyInfo 公钥信息
     * @return 公钥标识
     */
    public static byte[] getKeyIdentifier(SubjectPublicKeyInfo publicKeyInfo) throws IOException {
        byte[] keyIdentifier=null;
        try{
            // Hashes only the contents of the subjectPublicKey BIT STRING, not the whole
            // SubjectPublicKeyInfo, giving a 20-byte SHA-1 value; the DEROctetString wrap returns
            // the same bytes from getOctets.
            DEROctetString octKeyIdentifier = new DEROctetString(sha1Digest(publicKeyInfo.getPublicKeyData().getBytes()));
            keyIdentifier=octKeyIdentifier.getOctets();
        }catch (Exception e){
            throw new IOException("failed to get subject key identifier",e);
        }
        return keyIdentifier;
    }

    /**
     * 获取公钥标识 根据RFC5280规范生成
     * @param publicKey 公钥
     * @return 公钥标识
     */
    public static byte[] getKeyIdentifier(PublicKey publicKey) throws IOException {
        byte[] keyIdentifier=null;
        SubjectPublicKeyInfo publicKeyInfo=null;
        try{
            publicKeyInfo=getSubjectPublicKeyInfo(publicKey);
            // Same hash as the SubjectPublicKeyInfo overload, after building that structure; an
            // InvalidKeyException from getSubjectPublicKeyInfo surfaces here as the cause of an
            // IOException.
            DEROctetString octKeyIdentifier = new DEROctetString(sha1Digest(publicKeyInfo.getPublicKeyData().getBytes()));
            keyIdentifier=octKeyIdentifier.getOctets();
        }catch (Exception e){
            throw new IOException("failed to get subject key identifier",e);
        }
        return keyIdentifier;
    }

    /**
     * sha1摘要函数
     * @param data 待摘要的数据
     * @return 摘要信息
     */
    private static byte[] sha1Digest(byte[] data){
        Digest digest=new SHA1Digest();
        // The output buffer is sized from the digest, 20 bytes for SHA-1; doFinal fills it and
        // resets the digest.
        byte[] value=new byte[digest.getDigestSize()];
        digest.update(data,0,data.length);
        digest.doFinal(value,0);
        return value;
    }

    /**
     * 获取扩展中保存的身份标识信息
     * @param cert 证书
     * @param oid 扩展OID，支持1.2.156.10260.4.1.1和1.2.156.10260.4.1.3
     * @return 扩展中保存的数据
     */
    public static String getIdentityCode(X509Certificate cert,String oid) throws IOException {
        // getExtensionValue returns null when the certificate lacks the OID, and that case is
        // reported by a NullPointerException rather than the IOException used for parse errors.
        byte[] oidValue = cert.getExtensionValue(oid);
        if (null ==oidValue){
            throw new NullPointerException("\u672a\u67e5\u8be2\u5230\u8bc1\u4e66\u6269\u5c55\uff1a"+oid);
        }
        String code=null;
        try {
            // The raw value is an OCTET STRING, or a sequence whose second element it is (the whole
            // Extension, as an SM2X509Certificate gives it). That string's contents hold the identifier.
            ASN1Primitive extension = ASN1Primitive.fromByteArray(oidValue);
            DEROctetString octetString= (DEROctetString) (extension instanceof DEROctetString ? extension : ((DLSequence) extension).getObjectAt(1));
            // Only these two OIDs are decoded; any other OID reaches the final throw and is
            // wrapped as an IOException.
            if("1.2.156.10260.4.1.1".equals(oid)||"1.2.156.10260.4.1.3".equals(oid)){
              byte[] value=octetString.getOctets();
              ASN1Primitive asn1Primitive=  ASN1Sequence.fromByteArray(value);
              DERPrintableString printableString=null;
              // The inner value may be a tagged object holding a PrintableString, or a bare
              // UTF8String or PrintableString; any other type is rejected.
              if(asn1Primitive instanceof DLTaggedObject){
                  DLTaggedObject taggedObject= (DLTaggedObject) ASN1Primitive.fromByteArray(octetString.getOctets());
                   printableString= (DERPrintableString) taggedObject.getObject();
                   code=printableString.getString();
              }else if(asn1Primitive instanceof DERUTF8String){
                  DERUTF8String derutf8String=(DERUTF8String)asn1Primitive;
                  code=derutf8String.getString();
              }else if(asn1Primitive instanceof DERPrintableString){
                  printableString=(DERPrintableString) asn1Primitive;
                  code=printableString.getString();
              }else{
                  throw new Exception("\u672a\u77e5\u7684id\u503c\u7c7b\u578b\uff1a"+asn1Primitive.getClass().toString());
              }
            }else{
                throw new Exception("\u4e0d\u652f\u6301\u7684\u8eab\u4efd\u6807\u8bc6OID\uff1a"+oid);
            }
        } catch (Exception e) {
            throw new IOException("\u89e3\u6790OID\uff1a"+oid+"\u5f02\u5e38\uff0c\u9519\u8bef\uff1a"+e.getMessage(),e);
        }
        return code;
    }

    /**
     * 获取上级证书或者主证书指纹
     * @param cert 证书
     * @param oid 扩展OID
     * @return 密钥标识
     */
    public static byte[] getSubjectOrAuthorityKeyIdentifier(X509Certificate cert,String oid) throws IOException {
        // akiValue is null when the extension is absent, so the length switch below throws a
        // NullPointerException; getSubjectKeyIdentifier relies on catching exceptions from this
        // method.
        byte[] akiValue = cert.getExtensionValue(oid);
        DEROctetString keyId;
        // 按扩展值长度区分不同的编码结构
        switch (akiValue.length){
            // Example for a 20-byte key ID: the outer OCTET STRING header (2) plus the inner OCTET
            // STRING header (2) plus 20 gives 24, the form where the value is just the identifier
            // as an OCTET STRING.
            case 24:
                ASN1OctetString oct=(ASN1OctetString) ASN1Primitive.fromByteArray(akiValue);
                keyId=(DEROctetString)DEROctetString.fromByteArray(oct.getOctets());
                break;
            // With a 20-byte ID: OCTET STRING (2) plus SEQUENCE (2) plus the [0] tag (2) plus 20
            // gives 26, an authority key identifier SEQUENCE holding only the keyIdentifier.
            case 26:
                ASN1OctetString temValue=(ASN1OctetString)ASN1Primitive.fromByteArray(akiValue);
                DLSequence dlSequence=(DLSequence)ASN1Primitive.fromByteArray(temValue.getOctets());
                DERTaggedObject taggedObject=(DERTaggedObject)dlSequence.getObjectAt(0);
                keyId=(DEROctetString)taggedObject.getObject();
                break;
            // 31 and 33 are the 24 and 26 forms inside a whole Extension SEQUENCE, which adds a
            // SEQUENCE header (2) and the 5-byte encoded extension OID, with the OCTET STRING as
            // element 1.
            case 31:
                dlSequence=(DLSequence)ASN1Primitive.fromByteArray(akiValue);
                DEROctetString derTag= (DEROctetString) dlSequence.getObjectAt(1);
                keyId=(DEROctetString)DEROctetString.fromByteArray(derTag.getOctets());
                break;
            case 33:
                dlSequence=(DLSequence)ASN1Primitive.fromByteArray(akiValue);
                derTag= (DEROctetString) dlSequence.getObjectAt(1);
                dlSequence=(DLSequence)ASN1Primitive.fromByteArray(derTag.getOctets());
                taggedObject=(DERTaggedObject)dlSequence.getObjectAt(0);
                keyId=(DEROctetString)taggedObject.getObject();
                break;
            default:
                // Other lengths try a bare SEQUENCE{[0] id} first, then the extension's OCTET STRING
                // (the last element of a whole Extension), which wraps that sequence or an OCTET
                // STRING id.
                try {
                    dlSequence=(DLSequence)ASN1Primitive.fromByteArray(akiValue);
                    taggedObject=(DERTaggedObject)dlSequence.getObjectAt(0);
                    keyId=(DEROctetString)taggedObject.getObject();
                }catch (ClassCastException e){
                    ASN1Primitive value=ASN1Primitive.fromByteArray(akiValue);
                    // Taking the last element skips the OID and any critical flag when the whole
                    // Extension is given.
                    ASN1OctetString tempValue=(ASN1OctetString)(value instanceof ASN1Sequence
                            ? ((ASN1Sequence)value).getObjectAt(((ASN1Sequence)value).size()-1) : value);
                    ASN1Primitive inner=ASN1Primitive.fromByteArray(tempValue.getOctets());
                    if(inner instanceof DEROctetString){
                        keyId=(DEROctetString)inner;
                    }else{
                        dlSequence=(DLSequence)inner;
                        taggedObject=(DERTaggedObject)dlSequence.getObjectAt(0);
                        keyId=(DEROctetString)taggedObject.getObject();
                    }
                }
                break;
        }
        // Only the identifier bytes are returned, without any DER header.
        return keyId.getOctets();
    }

    /**
     * 验证证书链
     *
     * @param entityCertificate 终端证书
     * @param issuerCertificate 颁发者证书
     * @return true:验证通过，false:验证不通过
     * @throws java.security.cert.CertificateException
     */
    public static boolean validateCertificateChain(java.security.cert.X509Certificate entityCertificate, java.security.cert.X509Certificate issuerCertificate) throws CertificateException {
        boolean result = false;
        if (null == entityCertificate) {
            throw new NullPointerException("entityCertificate is null");
        }
        if (null == issuerCertificate) {
            throw new NullPointerException("issuerCertificate is null");
        }
        // The algorithm comes from the entity certificate: 1.2.156.10197.1.501 is verified with
        // SM2Signature, and the well-known SHA1withRSA and SHA256withRSA OIDs are verified with
        // RSASignature under the certificate's own algorithm name.
        String sigAlgOID = entityCertificate.getSigAlgOID();
        if ("1.2.156.10197.1.501".equals(sigAlgOID)) {
            try {
                SM2Signature verifier = new SM2Signature();
                // Only the signature over the TBS bytes is checked against the issuer; validity
                // dates, names and extensions are not examined. A mismatch returns false, while
                // any exception becomes a CertificateException carrying its message.
                verifier.initVerify(issuerCertificate);
                verifier.update(entityCertificate.getTBSCertificate());
                result = verifier.verify(entityCertificate.getSignature());
            } catch (Exception e) {
                throw new CertificateException("\u9a8c\u8bc1\u8bc1\u4e66\u94fe\u5931\u8d25\uff0c\u9519\u8bef\u539f\u56e0:" + e.getMessage());
            }
        } else if ("1.2.840.113549.1.1.5".equals(sigAlgOID) || "1.2.840.113549.1.1.11".equals(sigAlgOID)) {
            try {
                RSASignature verifier = new RSASignature(entityCertificate.getSigAlgName());
                verifier.initVerify(issuerCertificate);
                verifier.update(entityCertificate.getTBSCertificate());
                result = verifier.verify(entityCertificate.getSignature());
            } catch (Exception e) {
                throw new CertificateException("\u9a8c\u8bc1\u8bc1\u4e66\u94fe\u5931\u8d25\uff0c\u9519\u8bef\u539f\u56e0:" + e.getMessage());
            }
        } else {
            throw new CertificateException("\u8bc1\u4e66\u7b7e\u540d\u7b97\u6cd5\u4e0d\u652f\u6301:" + entityCertificate.getSigAlgOID());
        }

        return result;
    }

    /**
     * 通过DN字符串构建Map对象
     *
     * @param dn DN字符串
     * @return DN字符串组成的Map对象
     */
    public static Map<String, String> getMapFromDN(String dn) {
        // The marker string replaces escaped commas before splitting and is turned back into a
        // plain comma afterwards, so the backslash is dropped. For example, "CN=a\,b, O=x" gives
        // CN mapped to "a,b" and O mapped to "x".
        String sym = "__@@##@@__";
        String icn = "\\,";
        String comma = ",";
        String tempDN = dn.replace(icn, sym);
        String[] kvs = tempDN.split(",");
        Map<String, String> map = new HashMap<String, String>();
        for (String kv : kvs) {
            // Splits on every '=', so a value containing '=' keeps only the part before it, an
            // element without '=' throws ArrayIndexOutOfBoundsException, and a repeated key keeps
            // its last value.
            String[] s = kv.split("=");
            map.put(s[0].trim(), s[1].replace(sym, comma).trim());
        }
        return map;
    }


}
