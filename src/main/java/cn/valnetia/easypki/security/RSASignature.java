/*
 * Verify-only wrapper over a JDK Signature. The constructor picks the algorithm, initVerify takes
 * the public key from a certificate, then update feeds the data and verify checks the signature
 * value.
 */
package cn.valnetia.easypki.security;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;

/**
 * 验证RSA签名数据, 基于JDK的 {@link Signature}
 */
public class RSASignature {

    private final Signature signature;

    /**
     * @param signatureAlgorithm JCA签名算法名称, 如SHA256withRSA
     * @throws NoSuchAlgorithmException 不支持该签名算法
     */
    public RSASignature(String signatureAlgorithm) throws NoSuchAlgorithmException {
        this.signature = Signature.getInstance(signatureAlgorithm);
    }

    /**
     * 使用证书公钥初始化验签
     *
     * @param certificate 签名者证书
     * @throws InvalidKeyException 证书公钥无效
     */
    public void initVerify(Certificate certificate) throws InvalidKeyException {
        // Passing the certificate rather than its key lets the JDK honour a critical key usage
        // extension that forbids signatures.
        signature.initVerify(certificate);
    }

    public void update(byte[] data) throws SignatureException {
        signature.update(data);
    }

    /**
     * verify resets the Signature, so another update and verify round can follow with the same
     * key.
     */
    public boolean verify(byte[] signatureValue) throws SignatureException {
        return signature.verify(signatureValue);
    }
}
