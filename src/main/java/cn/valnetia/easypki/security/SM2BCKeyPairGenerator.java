/*
 * Creates SM2 key pairs over the domain parameters from ECDomainParametersHelper and tests whether
 * a public and a private key belong together. generateKeyPair builds a raw Bouncy Castle key pair
 * and wraps it in SM2BCKeyPair. checkKeyPair signs a sample and verifies it with SM2Signature.
 */
package cn.valnetia.easypki.security;

import cn.valnetia.easypki.security.ec.ECDomainParametersHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;

/**
 * SM2BC密钥对生成类
 *
 */
public class SM2BCKeyPairGenerator {
    private static final Logger LOGGER = Logger.getLogger(SM2BCKeyPairGenerator.class.getName());

    /**
     * 生成SM2非对称密钥对,BC对象类
     *
     * @return 非对称密钥对
     */
    public static AsymmetricCipherKeyPair generateAsymmetricCipherKeyPair() {
        ECDomainParameters ecDomainParameters = ECDomainParametersHelper.getECDomainParameters();
        // A new SecureRandom and generator are made on each call and nothing is kept, so
        // successive calls share no state.
        ECKeyGenerationParameters keyGenParams = new ECKeyGenerationParameters(ecDomainParameters, new SecureRandom());
        ECKeyPairGenerator keyPairGenerator = new ECKeyPairGenerator();
        keyPairGenerator.init(keyGenParams);
        return keyPairGenerator.generateKeyPair();
    }

    /**
     * 生成SM2密钥对
     *
     * @return SM2密钥对
     * @throws IOException 生成IO异常
     */
    public static SM2BCKeyPair generateKeyPair() throws IOException {
        AsymmetricCipherKeyPair keyPair = generateAsymmetricCipherKeyPair();
        return new SM2BCKeyPair(keyPair);
    }

    /**
     * 校验SM2密钥对是否为公私密钥对（验证规则：1.签名 2.验签）
     *
     * @param publicKey  公钥
     * @param privateKey 私钥
     * @return true 校验成功
     * false 校验失败
     */
    public static boolean checkKeyPair(ECPublicKey publicKey, ECPrivateKey privateKey) {
        // Missing keys count as a failed check rather than an error.
        if (publicKey == null || privateKey == null) {
            return false;
        }
        boolean verified = false;
        try {
            // 1.签名 2.验签
            byte[] data = "123456".getBytes(StandardCharsets.UTF_8);
            SM2Signature signer = new SM2Signature();
            // The two-key initSign hands the supplied public key's coordinates to addId, and
            // initVerify uses the same key. A private key that does not match therefore yields a
            // signature that fails verification, and the method returns false.
            signer.initSign(privateKey, publicKey);
            signer.update(data);
            byte[] signature = signer.sign();
            SM2Signature verifier = new SM2Signature();
            verifier.initVerify(publicKey);
            verifier.update(data);
            verified = verifier.verify(signature);
        } catch (Exception e) {
            // Any exception during signing or verifying is logged and reported as false, so
            // callers cannot tell a mismatch from an error.
            LOGGER.warning("checkKeyPair is error:" + ExceptionUtils.getMessage(e));
        }
        return verified;
    }
}
