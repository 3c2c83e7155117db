/*
 * Builds Bouncy Castle SM2 private keys on the shared curve from ECDomainParametersHelper. The
 * scalar can come as an SM2PrivateKey, raw bytes, a wrapped key sequence or a BigInteger. The
 * generateByUserD paths and the sequence path compute the public point Q = G·d and attach it to
 * the private key; generate(SM2PrivateKey) and generate(BigInteger) build the key without one.
 * Every key carries the SM2 algorithm OID, whatever identifier the input held.
 */
package cn.valnetia.easypki.crypto;

import cn.valnetia.easypki.asn1.sm2.application.SM2PrivateKey;
import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;
import cn.valnetia.easypki.security.ec.ECDomainParametersHelper;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;

/**
 * 创建国密公、私钥
 */

public class ECKeyGenerator {
    private ECKeyGenerator() {
    }


    /**
     * 基于 {@link SM2PrivateKey }，生成 {@link BCECPrivateKey} private key
     *
     * @param sm2PrivateKey sm2PrivateKey
     * @return {@link BCECPrivateKey}
     */
    public static BCECPrivateKey generate(SM2PrivateKey sm2PrivateKey) {
        if (sm2PrivateKey == null) {
            throw new NullPointerException("parameter cannot be null.");
        }

        // The SM2PrivateKey encodes as a bare INTEGER. The scalar is then taken as unsigned.
        ASN1Integer userD = ASN1Integer.getInstance(sm2PrivateKey.toASN1Primitive());

        // Only the scalar and the domain parameters are set, so the returned key has no public
        // point attached.
        ECPrivateKeyParameters ecPrivateKeyParameters = new ECPrivateKeyParameters(userD.getPositiveValue(),
                ECDomainParametersHelper.getECDomainParameters());
        return new BCECPrivateKey(EPAlgorithmIdentifier.SM2_ALGORITHM_OID, ecPrivateKeyParameters, BouncyCastleProvider.CONFIGURATION);
    }


    /**
     * 基于 SM2PrivateKey 里私钥部分生成公钥, 并构建 {@link BCECPrivateKey}
     *
     * @param privateKey privateKey
     * @return a EC private key
     * @throws InvalidKeyException InvalidKeyException
     */
    public static BCECPrivateKey generateByUserD(SM2PrivateKey privateKey) throws InvalidKeyException {
        if (null == privateKey) {
            throw new IllegalArgumentException("private key must not be null.");
        }
        // toByteArray gives two's-complement bytes, possibly with a leading 0x00, and the byte
        // overload reads these back to the same value.
        return generateByUserD(privateKey.toBigInteger().toByteArray());
    }

    /**
     * 基于用户的国密私钥 {@link ECPrivateKey} 里私钥部分,生成公钥, 并构建 {@link BCECPrivateKey}
     *
     * @param userD 用户国密私钥 {@link ECPrivateKey} 里私钥部分
     * @return 国密私钥 {@link BCECPrivateKey}对象
     * @throws InvalidKeyException InvalidKeyException
     */
    public static BCECPrivateKey generateByUserD(byte[] userD) throws InvalidKeyException {
        try {
            // The bytes are first read as signed; if that gives a negative number they are re-read
            // as unsigned, so {0x80,0x01} becomes 32769 rather than -32767. An empty array fails
            // in the BigInteger constructor and, like any error here, comes back as
            // InvalidKeyException.
            BigInteger d = new BigInteger(userD);
            if (-1 == d.signum()) {
                d = new BigInteger(1, userD);
            }

            // 计算公钥
            ECPoint ecPointQ = ECDomainParametersHelper.getECPointG().multiply(d);
            // Q = G·d on the shared curve is wrapped as a public key so that the returned private
            // key carries it.
            ECPublicKeyParameters ecPublicKeyParameters = new ECPublicKeyParameters(
                    ecPointQ, ECDomainParametersHelper.getECDomainParameters());

            BCECPublicKey publicKey = new BCECPublicKey(EPAlgorithmIdentifier.SM2_ALGORITHM_OID, ecPublicKeyParameters,
                    ECDomainParametersHelper.getECParameterSpec(), BouncyCastleProvider.CONFIGURATION);
            ECPrivateKeyParameters ecPrivateKeyParameters = new ECPrivateKeyParameters(d,
                    ECDomainParametersHelper.getECDomainParameters());
            BCECPrivateKey privateKey = new BCECPrivateKey(EPAlgorithmIdentifier.SM2_ALGORITHM_OID,
                    ecPrivateKeyParameters, publicKey, ECDomainParametersHelper.getECParameterSpec(),
                    BouncyCastleProvider.CONFIGURATION);

            return privateKey;
        } catch (Exception e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }


    /**
     * 基于 {@link ASN1Sequence }，生成 {@link BCECPrivateKey} private key
     *
     * @param syanSM2PrivateKey {@link SM2PrivateKey} 的一种输出形式，该结构难以分析，输出比较诡异，算法标识的oid是 1.2.840.10045.2.1,
     *                          并不是国密 SM2 的 1.2.156.10197.1.301
     * @return {@link BCECPrivateKey}
     * @throws InvalidKeyException InvalidKeyException
     */
    public static BCECPrivateKey generate(byte[] syanSM2PrivateKey) throws InvalidKeyException {
        // The byte array is parsed here, before the sequence overload's try block, so a parse
        // error comes out as the parser's own exception, not as InvalidKeyException.
        return generate(ASN1Sequence.getInstance(syanSM2PrivateKey));
    }


    /**
     * 基于 {@link ASN1Sequence }，生成 {@link BCECPrivateKey} private key
     *
     * @param syanSM2PrivateKey {@link SM2PrivateKey} 的一种输出形式，该结构难以分析，输出比较诡异，算法标识的oid是 1.2.840.10045.2.1,
     *                          并不是国密 SM2 的 1.2.156.10197.1.301
     * @return {@link BCECPrivateKey}
     * @throws InvalidKeyException InvalidKeyException
     */
    public static BCECPrivateKey generate(ASN1Sequence syanSM2PrivateKey) throws InvalidKeyException {
        try {
            // Element 2 of the outer sequence is an OCTET STRING holding a DER-encoded inner
            // sequence, as in the PKCS#8 private-key layout. The scalar is taken from an OCTET
            // STRING directly inside that inner sequence.
            DEROctetString octetValue = (DEROctetString) DEROctetString.getInstance(syanSM2PrivateKey.getObjectAt(2));
            ASN1Sequence pkSequence = ASN1Sequence.getInstance(octetValue.getOctets());

            DEROctetString sm2PrivateKeyValue = null;
            Enumeration<?> enu = pkSequence.getObjects();
            // The loop does not stop at the first match, so when there are several octet strings
            // the last one wins.
            while (enu.hasMoreElements()) {
                Object obj = enu.nextElement();
                if (obj instanceof DEROctetString) {
                    sm2PrivateKeyValue = (DEROctetString) obj;
                }
            }

            BigInteger userD = null;
            if (sm2PrivateKeyValue != null) {
                // The bytes are read as unsigned, so a high first byte does not produce a negative
                // scalar.
                userD = new BigInteger(1, sm2PrivateKeyValue.getOctets());
            }
            ECPoint ecPointQ = ECDomainParametersHelper.getECPointG().multiply(userD);
            ECPublicKeyParameters ecPublicKeyParameters = new ECPublicKeyParameters(
                    ecPointQ, ECDomainParametersHelper.getECDomainParameters());
            BCECPublicKey publicKey = new BCECPublicKey(EPAlgorithmIdentifier.SM2_ALGORITHM_OID, ecPublicKeyParameters,
                    ECDomainParametersHelper.getECParameterSpec(), BouncyCastleProvider.CONFIGURATION);

            ECPrivateKeyParameters ecPrivateKeyParameters = new ECPrivateKeyParameters(userD,
                    ECDomainParametersHelper.getECDomainParameters());
            BCECPrivateKey privateKey = new BCECPrivateKey(EPAlgorithmIdentifier.SM2_ALGORITHM_OID,
                    ecPrivateKeyParameters, publicKey, ECDomainParametersHelper.getECParameterSpec(),
                    BouncyCastleProvider.CONFIGURATION);
            return privateKey;
        } catch (Exception ex) {
            // Only the message is kept; the original exception is not chained as the cause.
            throw new InvalidKeyException("failed to build syan ec private key, cause: " + ex.getMessage());
        }
    }

    /**
     * 基于 userD ，生成 {@link BCECPrivateKey}
     *
     * @param userD 私钥数值，为正整数
     * @return {@link BCECPrivateKey}
     * @throws InvalidKeyException InvalidKeyException
     */
    public static BCECPrivateKey generate(BigInteger userD) throws InvalidKeyException {
        // Zero and negative values are rejected; a null argument fails on signum with a
        // NullPointerException.
        if (userD.signum() < 1) {
            throw new InvalidKeyException("userD MUST be positive integer");
        }

        ECPrivateKeyParameters ecPrivateKeyParameters = new ECPrivateKeyParameters(
                userD, ECDomainParametersHelper.getECDomainParameters());
        BCECPrivateKey privateKey = new BCECPrivateKey(EPAlgorithmIdentifier.SM2_ALGORITHM_OID,
                ecPrivateKeyParameters, BouncyCastleProvider.CONFIGURATION);
        return privateKey;
    }
}
