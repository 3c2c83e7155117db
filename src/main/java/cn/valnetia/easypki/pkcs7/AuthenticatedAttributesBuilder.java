package cn.valnetia.easypki.pkcs7;

import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;
import cn.valnetia.easypki.security.EPMessageDigest;

import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * 构造PKCS#7签名属性: 内容类型、签名时间和消息摘要
 */
public class AuthenticatedAttributesBuilder {

    /**
     * 构造签名属性, 消息摘要由原文计算
     *
     * @param data            原文
     * @param digestAlgorithm 摘要算法
     * @return 签名属性
     * @throws NoSuchAlgorithmException 不支持该摘要算法
     */
    public static ASN1EncodableVector buildAuthenticatedAttributes(byte[] data, AlgorithmIdentifier digestAlgorithm)
            throws NoSuchAlgorithmException {
        return buildAuthenticatedAttributes(data, false, digestAlgorithm);
    }

    /**
     * 构造签名属性
     *
     * @param data            原文或摘要
     * @param isDigest        data是否已是摘要
     * @param digestAlgorithm 摘要算法
     * @return 签名属性
     * @throws NoSuchAlgorithmException 不支持该摘要算法
     */
    public static ASN1EncodableVector buildAuthenticatedAttributes(byte[] data, boolean isDigest, AlgorithmIdentifier digestAlgorithm)
            throws NoSuchAlgorithmException {
        byte[] digest = isDigest ? data : makeDigest(data, digestAlgorithm.getAlgorithm().getId());
        ASN1EncodableVector attributes = new ASN1EncodableVector();
        attributes.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
        attributes.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
        attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
        return attributes;
    }

    /**
     * 计算摘要
     *
     * @param data      原文
     * @param algorithm 摘要算法OID, 或名称如SHA1、MD5、SHA256、SM3
     * @return 摘要值; SM3 is plain, with no user Z
     * @throws NoSuchAlgorithmException 不支持该摘要算法
     */
    public static byte[] makeDigest(byte[] data, String algorithm) throws NoSuchAlgorithmException {
        AlgorithmIdentifier named = EPAlgorithmIdentifier.getAlgorithmIdentifier(algorithm);
        String oid = named == null ? algorithm : named.getAlgorithm().getId();
        return EPMessageDigest.getInstance(oid).digest(data);
    }

    /**
     * 计算不含公钥信息(Z值)的SM3摘要
     *
     * @param data 原文
     * @return SM3摘要
     * @throws NoSuchAlgorithmException 不支持SM3
     */
    public static byte[] makeSM3DigestWithoutPublicKey(byte[] data) throws NoSuchAlgorithmException {
        return makeDigest(data, EPAlgorithmIdentifier.SM3);
    }
}
