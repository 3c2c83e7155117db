/*
 * Encrypts or decrypts whole files with SM4 through the BouncyCastle provider, streaming
 * fixed-size chunks instead of reading the file at once. The public methods hex-decode the key and
 * IV, build an initialised Cipher from the work mode and the padding block size, and pass it to
 * sm4Cipher. sm4Cipher truncates the target, feeds each chunk through update, and writes the
 * doFinal output last. The static initialiser registers the provider that generateCipher later
 * requests by name.
 */
package cn.valnetia.easypki.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.Key;
import java.security.Security;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

public class Sm4LargeUtils {
    private static final Logger LOGGER = Logger.getLogger(Sm4LargeUtils.class.getName());

    /**
     * Transformation names returned by getCipherName: block size 8 selects a PKCS5 name and block
     * size 16 a PKCS7 name.
     */
    private static final String PADDING_MODE_ECB_PKCS5Padding = "SM4/ECB/PKCS5Padding";
    private static final String PADDING_MODE_ECB_PKCS7Padding = "SM4/ECB/PKCS7Padding";
    private static final String PADDING_MODE_CBC_PKCS5Padding = "SM4/CBC/PKCS5Padding";
    private static final String PADDING_MODE_CBC_PKCS7Padding = "SM4/CBC/PKCS7Padding";

    private static final String FILE_MODE_READ = "r";
    private static final String FILE_MODE_READ_WRITE = "rw";

    private static final String ALGORITHM_SM4 = "SM4";
    /**
     * Bytes read per pass; the cipher buffers any partial block across update calls, so reads need
     * not line up with the 16-byte SM4 block.
     */
    private static final int BUFFER_SIZE = 1024;

    static {
        try {
            // Security.addProvider returns -1 without throwing when the provider is already
            // installed, so repeated loading is harmless; other failures are only logged.
            Security.addProvider(new BouncyCastleProvider());
        } catch (Exception e) {
            LOGGER.warning("BouncyCastleProvider 加载失败: " + ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * SM4加密文件(使用的是CBC/PKCS7Padding)
     *
     * @param sourceFilePath 源文件路径
     * @param encryptFilePath 加密文件路径（不存在则创建, 已存在则清空）
     * @param key 16字节长度的密钥(16进制字符串)
     * @param iv 16字节长度的初始化向量IV(16进制字符串)
     * @throws Exception 如果发生异常
     */
    public static void encryptFile(String sourceFilePath, String encryptFilePath, String key, String iv) throws Exception {
        // Defaults to CBC with block size 16, which is the SM4/CBC/PKCS7Padding transformation.
        encryptFile(sourceFilePath, encryptFilePath, "CBC", 16, key, iv);
    }

    /**
     * SM4加密文件
     *
     * @param sourceFilePath 源文件路径
     * @param encryptFilePath 加密文件路径（不存在则创建, 已存在则清空）
     * @param workMode 工作模式(ECB或CBC)
     * @param blockSize 填充块大小,仅支持8和16: 如果是8则使用的PKCS5, 如果是16则使用PKCS7
     * @param key 16字节长度的密钥(16进制字符串)
     * @param iv 16字节长度的初始化向量IV(16进制字符串)
     * @throws Exception 如果发生异常
     */
    public static void encryptFile(String sourceFilePath, String encryptFilePath, String workMode, int blockSize, String key, String iv) throws Exception {
        // Key and IV are hex-decoded before the mode is checked, so the IV string is parsed even
        // for ECB, where generateCipher ignores it.
        Cipher cipher = generateCipher(workMode, blockSize, Cipher.ENCRYPT_MODE, decodeHex(key), decodeHex(iv));
        sm4Cipher(cipher, Cipher.ENCRYPT_MODE, sourceFilePath, encryptFilePath);
    }

    /**
     * SM4解密文件(使用的是CBC/PKCS7Padding)
     *
     * @param encryptFilePath 加密文件路径
     * @param targetFilePath 目标文件路径（不存在则创建, 已存在则清空）
     * @param key 16字节长度的密钥(16进制字符串)
     * @param iv 16字节长度的初始化向量IV(16进制字符串)
     * @throws Exception 如果发生异常
     */
    public static void decryptFile(String encryptFilePath, String targetFilePath, String key, String iv) throws Exception {
        // Decryption must use the same mode, block size, key and IV that produced the file.
        decryptFile(encryptFilePath, targetFilePath, "CBC", 16, key, iv);
    }

    /**
     * SM4解密文件
     *
     * @param encryptFilePath 加密文件路径
     * @param targetFilePath 目标文件路径（不存在则创建, 已存在则清空）
     * @param workMode 工作模式(ECB或CBC)
     * @param blockSize 填充块大小: 如果是8则使用的PKCS5(ECB/CBC/PKCS5Padding), 如果是16则使用PKCS7(ECB/CBC/PKCS7Padding)
     * @param key 16字节长度的密钥(16进制字符串)
     * @param iv 16字节长度的初始化向量IV(16进制字符串)
     * @throws Exception 如果发生异常
     */
    public static void decryptFile(String encryptFilePath, String targetFilePath, String workMode, int blockSize, String key, String iv) throws Exception {
        Cipher cipher = generateCipher(workMode, blockSize, Cipher.DECRYPT_MODE, decodeHex(key), decodeHex(iv));
        sm4Cipher(cipher, Cipher.DECRYPT_MODE, encryptFilePath, targetFilePath);
    }

    /**
     * The target is opened inside the source's try, so it is never created or truncated when the
     * source cannot be opened.
     */
    private static void sm4Cipher(Cipher cipher, int cipherMode, String sourceFilePath, String targetFilePath) throws Exception {
        try (RandomAccessFile sourceFile = new RandomAccessFile(new File(sourceFilePath), FILE_MODE_READ);
             FileChannel sourceChannel = sourceFile.getChannel()) {

            try (RandomAccessFile targetFile = new RandomAccessFile(new File(targetFilePath), FILE_MODE_READ_WRITE);
                 FileChannel targetChannel = targetFile.getChannel()) {

                // Truncates an existing target so that bytes from a longer earlier file cannot
                // remain after the new output.
                targetFile.setLength(0);
                byte[] bytes;
                ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
                // read returns the number of bytes read, possibly fewer than 1024, and returns -1
                // only at end of file.
                while (sourceChannel.read(buffer) != -1) {
                    // Switches the buffer from filling to draining, so remaining() is the count of
                    // bytes just read.
                    buffer.flip();

                    byte[] chunk = new byte[buffer.remaining()];
                    buffer.get(chunk, 0, chunk.length);

                    // update may return null or an empty array while it holds back a partial block
                    // (and, when decrypting with padding, the last block), so only non-empty
                    // output is written.
                    bytes = cipher.update(chunk);
                    if (bytes != null && bytes.length > 0) {
                        System.out.println(targetChannel.write(ByteBuffer.wrap(bytes)));
                    }
                    // Resets position and limit for the next read; without it the drained buffer
                    // has no space, read returns 0, and the loop never ends.
                    buffer.clear();
                }
                // Flushes the buffered tail: encryption appends the padding, so even an empty
                // source yields one full block, and decryption checks and strips the padding,
                // throwing if it does not check out.
                bytes = cipher.doFinal();
                if (bytes != null && bytes.length > 0) {
                    System.out.println(targetChannel.write(ByteBuffer.wrap(bytes)));
                }
            }
        }
    }

    /**
     * 从16进制字符串获取字节数组(处理密钥）
     *
     * @param hexString 16进制字符串
     * @return 字节数组
     */
    private static byte[] decodeHex(String hexString) {
        // Turns hex text into bytes; 32 hex characters give the 16 bytes that an SM4 key or IV
        // takes.
        return Hex.decode(hexString);
    }

    /**
     * 创建Cipher
     *
     * @param workMode 工作模式(ECB或CBC)
     * @param blockSize 填充块大小, 如果是8则使用的PKCS5(ECB/CBC/PKCS5Padding), 如果是16则使用PKCS7(ECB/CBC/PKCS7Padding)
     * @param mode 加密或解密, Cipher.ENCRYPT_MODE或Cipher.DECRYPT_MODE
     * @param key 密钥
     * @param iv 初始化向量IV
     * @return Cipher对象
     * @throws Exception 如果发生异常
     */
    private static Cipher generateCipher(String workMode, int blockSize, int mode, byte[] key, byte[] iv) throws Exception {
        // The transformation name decides whether an IV is used: only CBC names receive an
        // IvParameterSpec.
        String cipherName = getCipherName(workMode, blockSize);
        Cipher cipher = Cipher.getInstance(cipherName, BouncyCastleProvider.PROVIDER_NAME);
        Key sm4Key = new SecretKeySpec(key, ALGORITHM_SM4);
        if (cipherName.contains("CBC")) {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            cipher.init(mode, sm4Key, ivParameterSpec);
        } else {
            cipher.init(mode, sm4Key);
        }
        return cipher;
    }


    /**
     * 获取Cipher的名称
     *
     * @param workMode 工作模式(ECB或CBC)
     * @param blockSize 填充块大小, 如果是8则使用的PKCS5(ECB/CBC/PKCS5Padding), 如果是16则使用PKCS7(ECB/CBC/PKCS7Padding)
     * @return Cipher的名称
     */
    private static String getCipherName(String workMode, int blockSize) {
        // The work mode is matched case-insensitively, and blockSize picks the padding name; for
        // example, ("cbc", 16) gives SM4/CBC/PKCS7Padding.
        if ("ECB".equalsIgnoreCase(workMode)) {
            if (blockSize == 8) {
                return PADDING_MODE_ECB_PKCS5Padding;
            } else if (blockSize == 16) {
                return PADDING_MODE_ECB_PKCS7Padding;
            } else {
                throw new IllegalArgumentException("不支持SM4的填充块大小：" + blockSize);
            }
        } else if ("CBC".equalsIgnoreCase(workMode)) {
            if (blockSize == 8) {
                return PADDING_MODE_CBC_PKCS5Padding;
            } else if (blockSize == 16) {
                return PADDING_MODE_CBC_PKCS7Padding;
            } else {
                throw new IllegalArgumentException("不支持SM4的填充块大小：" + blockSize);
            }
        } else {
            // Any other mode, null included, is rejected with IllegalArgumentException before a
            // Cipher is created.
            throw new IllegalArgumentException("不支持SM4的工作模式：" + workMode);
        }
    }
}
