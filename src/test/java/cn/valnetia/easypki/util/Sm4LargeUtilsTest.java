/*
 * Checks that Sm4LargeUtils encrypts and decrypts a file back to its original bytes, both with its
 * default mode and with "ECB" plus a numeric argument. It also checks that the default output
 * equals a one-shot Bouncy Castle SM4/CBC/PKCS7 encryption of the same data. Finally, it expects
 * IllegalArgumentException for a "CFB" mode name and for CBC with 12.
 */
package cn.valnetia.easypki.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.valnetia.easypki.security.SM4KeyGenerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Sm4LargeUtilsTest {

    @TempDir
    Path dir;

    @Test
    void filesEncryptAndDecryptBack() throws Exception {
        byte[] data = new byte[5000];
        // Seed 1 keeps the data the same on every run, and 5000 is not a multiple of SM4's 16-byte
        // block, so padding is exercised.
        new Random(1).nextBytes(data);
        String plain = Files.write(dir.resolve("plain"), data).toString();
        String enc = dir.resolve("enc").toString();
        String dec = dir.resolve("dec").toString();
        String key = SM4KeyGenerator.generate(1);
        String iv = SM4KeyGenerator.generate(1);

        Sm4LargeUtils.encryptFile(plain, enc, key, iv);
        // the chunked output is the one-shot SM4/CBC/PKCS7 ciphertext
        Cipher cbc = Cipher.getInstance("SM4/CBC/PKCS7Padding", new BouncyCastleProvider());
        // The key and IV are hex strings, so they are decoded to raw bytes here.
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Hex.decode(key), "SM4"), new IvParameterSpec(Hex.decode(iv)));
        assertArrayEquals(cbc.doFinal(data), Files.readAllBytes(dir.resolve("enc")));
        Sm4LargeUtils.decryptFile(enc, dec, key, iv);
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("dec")));

        Sm4LargeUtils.encryptFile(plain, enc, "ECB", 8, key, iv);
        Sm4LargeUtils.decryptFile(enc, dec, "ECB", 8, key, iv);
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("dec")));

        // Only the exception type is asserted, not its message.
        assertThrows(IllegalArgumentException.class, () -> Sm4LargeUtils.encryptFile(plain, enc, "CFB", 16, key, iv));
        assertThrows(IllegalArgumentException.class, () -> Sm4LargeUtils.encryptFile(plain, enc, "CBC", 12, key, iv));
    }
}
