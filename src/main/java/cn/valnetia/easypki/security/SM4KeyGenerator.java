/*
 * Produces random 16-byte keys from one shared SecureRandom, either as raw bytes or as text.
 */
package cn.valnetia.easypki.security;

import java.security.SecureRandom;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class SM4KeyGenerator {

    private static final SecureRandom random = new SecureRandom();

    /**
     * Type 0 gives Base64 (24 characters for 16 bytes) and type 1 gives lowercase hex (32
     * characters); any other value throws IllegalArgumentException.
     */
    public static String generate(int type) {
        byte[] rand = generate();
        String key;
        if (0 == type) {
            key = Base64.toBase64String(rand);
        } else if (1 == type) {
            key = Hex.toHexString(rand);
        } else {
            throw new IllegalArgumentException("不支持的类型：" + type);
        }
        return key;
    }

    public static byte[] generate() {
        byte[] rand = new byte[16];
        random.nextBytes(rand);
        return rand;
    }
}
