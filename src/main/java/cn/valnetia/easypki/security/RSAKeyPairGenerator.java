/*
 * Generates RSA key pairs through the JCA. One generator preset to 2048 bits is kept for the whole
 * class, and a fresh generator is built for any other size. The static initializer prepares the
 * shared generator once, when the class loads; if RSA is unavailable, class initialization fails.
 */
package cn.valnetia.easypki.security;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class RSAKeyPairGenerator {
    private static final KeyPairGenerator keyPairGenerator2048;
    private static final SecureRandom secureRandom;

    static {
        try {
            keyPairGenerator2048 = KeyPairGenerator.getInstance("RSA");
            secureRandom = new SecureRandom();
            keyPairGenerator2048.initialize(2048, secureRandom);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Size 2048 reuses the shared generator. Other sizes, e.g. 4096, get a new generator on each
     * call, and a size the provider rejects throws InvalidParameterException from initialize.
     */
    public static KeyPair generateRSAKeyPair(int keySize) {
        KeyPair keyPair = null;
        if (keySize == 2048) {
            keyPair = keyPairGenerator2048.generateKeyPair();
        } else {
            KeyPairGenerator keyPairGenerator;
            try {
                keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
            keyPairGenerator.initialize(keySize);
            keyPair = keyPairGenerator.generateKeyPair();
        }
        return keyPair;
    }
}
