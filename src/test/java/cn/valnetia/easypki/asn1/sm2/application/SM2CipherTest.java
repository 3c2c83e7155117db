/*
 * Checks SM2AsymmetricCipher output against Bouncy Castle. The result is parsed by SM2Cipher and
 * laid out as C1C3C2, and it must then decrypt with SM2Engine back to the original 16 bytes.
 */
package cn.valnetia.easypki.asn1.sm2.application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import cn.valnetia.easypki.TestPki;
import cn.valnetia.easypki.crypto.SM2AsymmetricCipher;
import cn.valnetia.easypki.security.SM2BCKeyPair;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.util.Arrays;
import org.junit.jupiter.api.Test;

class SM2CipherTest {

    @Test
    void c1c3c2OfCipherResultDecryptsWithBouncyCastle() throws Exception {
        SM2BCKeyPair keyPair = TestPki.sm2KeyPair();
        byte[] message = "sixteen byte key".getBytes("UTF-8");
        SM2AsymmetricCipher cipher = new SM2AsymmetricCipher();
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getBCECPublicKey());
        cipher.update(message);

        // SM2Engine reads C1 as an encoded point that starts with the 0x04 tag, so that byte is
        // put in front of toC1C3C2's output before decrypting.
        byte[] c = Arrays.prepend(SM2Cipher.getInstance(cipher.doFinal()).toC1C3C2(), (byte) 0x04);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, ECUtil.generatePrivateKeyParameter(keyPair.getBCECPrivateKey()));
        // The engine must run in C1C3C2 mode to match the layout produced above.
        assertArrayEquals(message, engine.processBlock(c, 0, c.length));
    }
}
