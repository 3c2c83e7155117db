package cn.valnetia.easypki.crypto;

import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * SM4对称加解密. "ECB" and "CBC" pad with PKCS#7, a mode with its own padding such as
 * "ECB/NoPadding" uses that; CBC always takes a zero IV.
 */
public class SM4SymmetricCipher {

    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    private final String transformation;
    private Cipher cipher;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * @param mode 工作模式, 如ECB、CBC、ECB/NoPadding
     */
    public SM4SymmetricCipher(String mode) {
        this.transformation = "SM4/" + (mode.contains("/") ? mode : mode + "/PKCS5Padding");
    }

    /**
     * @param mode Cipher.ENCRYPT_MODE或Cipher.DECRYPT_MODE
     * @param key  16字节SM4密钥
     * @throws CipherException 初始化失败
     */
    public void init(int mode, byte[] key) throws CipherException {
        try {
            cipher = Cipher.getInstance(transformation, PROVIDER);
            SecretKeySpec sm4Key = new SecretKeySpec(key, "SM4");
            if (transformation.startsWith("SM4/CBC")) {
                cipher.init(mode, sm4Key, new IvParameterSpec(new byte[16]));
            } else {
                cipher.init(mode, sm4Key);
            }
            buffer.reset();
        } catch (Exception e) {
            throw new CipherException("failed to init " + transformation + ": " + e.getMessage(), e);
        }
    }

    public void update(byte[] data) {
        buffer.write(data, 0, data.length);
    }

    /**
     * @return 加密或解密结果
     * @throws CipherException 加解密失败, 如填充错误
     */
    public byte[] doFinal() throws CipherException {
        if (cipher == null) {
            throw new CipherException("please initialize first.");
        }
        try {
            return cipher.doFinal(buffer.toByteArray());
        } catch (Exception e) {
            throw new CipherException(transformation + " failed: " + e.getMessage(), e);
        } finally {
            buffer.reset();
        }
    }
}
