/*
 * Turns an RSA private key, given as PKCS#1 or PKCS#8 DER or as Base64 of either, into a JCA
 * PrivateKey. A PKCS#1 key is recognised by an INTEGER as its second element and is wrapped in a
 * PKCS#8 PrivateKeyInfo before it reaches an RSA KeyFactory. That factory comes from the named
 * provider, or from the default provider lookup when the name is null. Any failure inside the byte
 * overload is rethrown as InvalidKeyException with the cause attached.
 */
package cn.valnetia.easypki.crypto;

import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.util.encoders.Base64;

/**
 * 构建 RSA 私钥
 */
public class RSAPrivateKeyGenerator {

    /**
     * 基于PKCS#1或PKCS#8格式的 Base64 编码的私钥字符串，返回 {@link PrivateKey} 对象
     *
     * @param base64KeyValue PKCS#1或PKCS#8格式的 Base64 编码的私钥字符串
     * @return privateKey
     * @throws InvalidKeyException InvalidKeyException
     */
    public static PrivateKey buildPrivateKey(String base64KeyValue) throws InvalidKeyException {
        // Decoding happens outside the try block, so malformed Base64 surfaces as the decoder's
        // own exception, not as InvalidKeyException.
        return buildPrivateKey(Base64.decode(base64KeyValue));
    }

    /**
     * 基于PKCS#1或PKCS#8格式的私钥字节数据，返回 {@link PrivateKey} 对象
     *
     * @param binaryKeyValue PKCS#1或PKCS#8格式的私钥字节数据
     * @param provider       provider
     * @return privateKey
     * @throws InvalidKeyException InvalidKeyException
     */
    public static PrivateKey buildPrivateKey(byte[] binaryKeyValue, String provider) throws InvalidKeyException {
        try {
            ASN1Sequence privateKeySequence = ASN1Sequence.getInstance(binaryKeyValue);
            // 第二个元素为整数时是PKCS#1格式，包装为PKCS#8
            ASN1Encodable flag = privateKeySequence.getObjectAt(1);
            if (flag instanceof ASN1Integer) {
                // Builds PrivateKeyInfo as version 0, the RSA algorithm identifier and an OCTET
                // STRING holding the whole PKCS#1 encoding unchanged.
                ASN1EncodableVector v = new ASN1EncodableVector();
                AlgorithmIdentifier algorithmIdentifier = EPAlgorithmIdentifier.RSA_PUBLIC_KEY_ALGORITHM;
                ASN1OctetString keyOctet = new DEROctetString(binaryKeyValue);
                v.add(new ASN1Integer(0));
                v.add(algorithmIdentifier);
                v.add(keyOctet);
                ASN1Sequence privateKeyInfo = new DERSequence(v);
                binaryKeyValue = privateKeyInfo.getEncoded();
            }
            // 处理PKCS#8格式
            KeySpec keySpec = new PKCS8EncodedKeySpec(binaryKeyValue);
            // RSA对象
            KeyFactory keyFac;
            if (provider == null) {
                keyFac = KeyFactory.getInstance("RSA");
            } else {
                keyFac = KeyFactory.getInstance("RSA", provider);
            }
            // 生成私钥
            PrivateKey prvKey = keyFac.generatePrivate(keySpec);
            return prvKey;
        } catch (Exception e) {
            throw new InvalidKeyException("failed to generate private key,cause: " + e.getMessage(), e);
        }
    }

    /**
     * 基于PKCS#1或PKCS#8格式的私钥字节数据，返回 {@link PrivateKey} 对象
     *
     * @param binaryKeyValue PKCS#1或PKCS#8格式的私钥字节数据
     * @return privateKey
     * @throws InvalidKeyException InvalidKeyException
     */
    public static PrivateKey buildPrivateKey(byte[] binaryKeyValue) throws InvalidKeyException {
        // A null provider makes KeyFactory use the default provider lookup.
        return buildPrivateKey(binaryKeyValue, null);
    }

}
