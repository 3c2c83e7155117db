/*
 * Signs and verifies SM2 signatures. Data is streamed into an SM3 digest, and the 32-byte hash is
 * then passed to the SM2 class to sign or verify. An init call must come first: initSign sets mode
 * 1 and initVerify sets mode 2, and update, sign and verify check that mode. When needPretreatment
 * is true, each init hands the public key's coordinates and the current userID to the digest's
 * addId before any data arrives.
 */
package cn.valnetia.easypki.security;

import cn.valnetia.easypki.security.ec.ECDomainParametersHelper;
import cn.valnetia.easypki.security.sm2.SM2;
import cn.valnetia.easypki.security.sm2.SM2Result;
import cn.valnetia.easypki.security.sm3.SM3Digest;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.cert.Certificate;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;

/**
 * 生成和验证SM2的签名数据
 */
public class SM2Signature {

    /**
     * Default user ID fed to addId; initUserID replaces it.
     */
    private byte[] userID = {
            49, 50, 51, 52, 53, 54, 55, 56, 49, 50, 51, 52, 53, 54, 55, 56
    };
    /**
     * 0 means not initialized, 1 signing and 2 verifying. Each init overwrites it, so the last
     * init decides which operations are allowed.
     */
    private int mode = 0;
    private ECPublicKey publicKey;
    private ECPrivateKey privateKey;

    private final SM3Digest sm3Digest;
    /**
     * When false, the digest covers only the data passed to update, and no key coordinates or user
     * ID are added.
     */
    private boolean needPretreatment = true;

    public SM2Signature() {
        this.sm3Digest = new SM3Digest();
    }

    public SM2Signature(boolean needPretreatment) {
        this();
        this.needPretreatment = needPretreatment;
    }

    /**
     * Returns a fixed identifier string that is not read anywhere in this class.
     */
    public final String getAlgorithm() {
        return "1.2.156.10197.1.501";
    }

    /**
     * 加载数字签名数据
     *
     * @param data 数字签名数据
     * @throws SignatureException 数字签名异常
     */
    public void update(byte[] data) throws SignatureException {
        if (data == null) {
            throw new SignatureException("data cannot be null");
        }
        // Updates before an init are refused, which keeps any addId step ahead of the data in the
        // digest.
        if (mode == 0) {
            throw new SignatureException("please initialize first.");
        }
        this.sm3Digest.update(data, 0, data.length);
    }

    /**
     * 加载数字签名数据
     *
     * @param data 数字签名数据
     * @throws SignatureException 数字签名异常
     */
    public void update(byte data) throws SignatureException {
        if (mode == 0) {
            throw new SignatureException("please initialize first.");
        }
        this.sm3Digest.update(data);
    }

    /**
     * 初始化私钥
     *
     * @param privateKey 私钥
     */
    public void initSign(ECPrivateKey privateKey) {
        if (privateKey == null) {
            throw new NullPointerException("ECPrivateKey must not be null.");
        }
        this.privateKey = privateKey;
        if (needPretreatment) {
            // Derives the public key as d times the base point, because the digest prefix needs
            // its coordinates; a key left by an earlier init may belong to another private key.
            ECPoint userKey = ECDomainParametersHelper.getECPointG().multiply(this.privateKey.getD());
            ECPublicKeyParameters ecPublicKeyParameters = new ECPublicKeyParameters(userKey, ECDomainParametersHelper.getECDomainParameters());
            publicKey = new BCECPublicKey("1.2.156.10197.1.301", ecPublicKeyParameters, ECDomainParametersHelper.getECParameterSpec(), BouncyCastleProvider.CONFIGURATION);
            ECPoint Q = publicKey.getQ();
            BigInteger x = Q.getAffineXCoord().toBigInteger();
            BigInteger y = Q.getAffineYCoord().toBigInteger();
            // Reads whatever userID initUserID set before this call; changing it afterwards does
            // not affect this digest.
            this.sm3Digest.addId(x, y, this.userID);
        }
        this.mode = 1;
    }

    public void initSign(ECPrivateKey privateKey, ECPublicKey publicKey) {
        if (publicKey == null) {
            throw new NullPointerException("ECPublicKey must not be null.");
        }
        // The public key is used as given, without comparing it to the private key. A mismatched
        // pair therefore produces signatures that fail verification.
        this.publicKey = publicKey;
        if (privateKey == null) {
            throw new NullPointerException("ECPrivateKey must not be null.");
        }
        this.privateKey = privateKey;
        if (needPretreatment) {
            ECPoint Q = this.publicKey.getQ();
            BigInteger x = Q.getAffineXCoord().toBigInteger();
            BigInteger y = Q.getAffineYCoord().toBigInteger();
            this.sm3Digest.addId(x, y, this.userID);
        }
        this.mode = 1;
    }

    /**
     * 初始化公钥相关内容
     *
     * @param publicKey 公钥
     * @throws InvalidKeyException 证书无效异常
     */
    public void initVerify(ECPublicKey publicKey) throws InvalidKeyException {
        if (publicKey == null) {
            throw new NullPointerException("ECPublicKey should not be null.");
        }
        this.publicKey = publicKey;
        // The verifier must use the same userID and needPretreatment setting as the signer,
        // because both feed the same addId step into the hash.
        if (needPretreatment) {
            ECPoint Q = this.publicKey.getQ();
            BigInteger x = Q.getAffineXCoord().toBigInteger();
            BigInteger y = Q.getAffineYCoord().toBigInteger();
            this.sm3Digest.addId(x, y, this.userID);
        }
        this.mode = 2;
    }

    /**
     * 初始化证书相关内容
     *
     * @param certificate 要初始化的证书内容
     * @throws InvalidKeyException 证书无效异常
     */
    public void initVerify(Certificate certificate) throws InvalidKeyException {
        // Casts the certificate's key, so a key that is not a Bouncy Castle ECPublicKey throws
        // ClassCastException rather than InvalidKeyException.
        initVerify((ECPublicKey) certificate.getPublicKey());
    }

    /**
     * 初始化用户UserID
     *
     * @param userID 用户的UserID
     */
    public void initUserID(String userID) {
        // Null keeps the current ID. The string is encoded with the platform default charset, and
        // it only takes effect for an initSign or initVerify called afterwards.
        if (userID != null) {
            this.userID = userID.getBytes();
        }
    }

    /**
     * 验证数字签名
     *
     * @param signature 数字签名
     * @return 签名符合结果
     * @throws SignatureException    数字签名异常
     * @throws InvalidKeyException   证书无效异常
     */
    public boolean verify(byte[] signature) throws SignatureException, InvalidKeyException {
        // Accepts two encodings: an ASN.1 sequence parsed by the ASN.1 SM2Signature class, or, if
        // parsing fails, raw r followed by s.
        cn.valnetia.easypki.asn1.sm2.application.SM2Signature signatureObject;
        try {
            // 有可能接收到的是DER编码过的数据
            ASN1Sequence sequence = ASN1Sequence.getInstance(signature);
            signatureObject = cn.valnetia.easypki.asn1.sm2.application.SM2Signature.getInstance(sequence);
        } catch (Exception e) {
            // The raw fallback accepts exactly 64 bytes, split into r = bytes 0 to 31 and s =
            // bytes 32 to 63. For example, a 70-byte blob that is not a valid sequence throws
            // IllegalArgumentException.
            if (signature.length != 64) {
                throw new IllegalArgumentException("签名数据格式错误: " + e.getMessage(), e);
            }
            byte[] r = new byte[32];
            byte[] s = new byte[32];
            System.arraycopy(signature, 0, r, 0, 32);
            System.arraycopy(signature, 32, s, 0, 32);
            signatureObject = new cn.valnetia.easypki.asn1.sm2.application.SM2Signature(r, s);
        }
        // This check comes after decoding, so a malformed signature is reported before a missing
        // init.
        if (this.mode != 2) {
            throw new InvalidKeyException("please initialize certificate or public key first.");
        }
        SM2Result sm2Ret = new SM2Result();
        try {
            byte[] md = new byte[32];
            // Finishing the digest here consumes everything added since init, including any addId
            // data.
            this.sm3Digest.doFinal(md, 0);
            SM2 sm2 = new SM2();
            ECPoint Q = this.publicKey.getQ();
            sm2.sm2Verify(md, Q, signatureObject, sm2Ret);
        } catch (Exception e) {
            throw new SignatureException("sign error: " + e.getMessage(), e);
        }
        // The signature is valid when the r it carries equals the R value that sm2Verify writes
        // into sm2Ret.
        return signatureObject.getR().getValue().equals(sm2Ret.R);
    }

    /**
     * 使用私钥生成数字签名
     *
     * @return 数字签名数据
     * @throws SignatureException  数字签名异常
     * @throws InvalidKeyException 证书无效异常
     */
    public byte[] sign() throws SignatureException, InvalidKeyException {
        // Delegates without a temporary key pair.
        return sign(null);
    }

    /**
     * 使用私钥生成数字签名
     *
     * @param temporaryKeyPair 指定的临时密钥对
     * @return 数字签名数据
     * @throws SignatureException  数字签名异常
     * @throws InvalidKeyException 证书无效异常
     */
    public byte[] sign(AsymmetricCipherKeyPair temporaryKeyPair) throws SignatureException, InvalidKeyException {
        // Requires the last init to have been initSign.
        if (this.mode != 1) {
            throw new InvalidKeyException("please initialize private key first.");
        }
        SM2 sm2 = new SM2();
        // Hands any supplied temporary key pair to this SM2 instance before signing.
        sm2.presetTemporaryKeyPair(temporaryKeyPair);
        try {
            byte[] md = new byte[32];
            this.sm3Digest.doFinal(md, 0);
            byte[] signature = calculateSignature(sm2, md);
            return signature;
        } catch (Exception e) {
            // Any failure in hashing or signing is rethrown as SignatureException carrying only
            // the original message.
            throw new SignatureException("failed to sign data" + e.getMessage());
        }
    }

    /**
     * 摘要数字签名
     *
     * @param digest 摘要数据
     * @return 签名
     * @throws SignatureException  数字签名异常
     * @throws InvalidKeyException 证书无效异常
     */
    public byte[] digestSign(byte[] digest) throws SignatureException, InvalidKeyException {
        // Signs a digest the caller has already computed. The internal SM3 digest and any addId
        // data are bypassed, and no temporary key pair is preset, so the given bytes are signed as
        // they are.
        if (digest == null) {
            throw new NullPointerException("digest should not be null.");
        }
        if (this.mode != 1) {
            throw new InvalidKeyException("please initialize private key first.");
        }
        try {
            SM2 sm2 = new SM2();
            byte[] signature = calculateSignature(sm2, digest);
            return signature;
        } catch (Exception e) {
            throw new SignatureException("failed to sign data,error:" + e.getMessage(), e);
        }
    }


    private byte[] calculateSignature(SM2 sm2, byte[] md) throws
            IOException {
        SM2Result sm2Result = new SM2Result();
        // Signs with the private scalar d.
        sm2.sm2Sign(md, this.privateKey.getD(), sm2Result);
        // BigInteger.toByteArray gives a minimal two's-complement form, so r or s may be 33 bytes
        // with a leading zero, or shorter than 32. The pair is encoded through the ASN.1 object's
        // getEncoded, which the parsing branch of verify reads back.
        cn.valnetia.easypki.asn1.sm2.application.SM2Signature signatureObject = new cn.valnetia.easypki.asn1.sm2.
                application.SM2Signature(sm2Result.r.toByteArray(), sm2Result.s.toByteArray());
        byte[] signature = signatureObject.getEncoded();
        return signature;
    }
}
