/*
 * Wraps the Bouncy Castle SM2 engine in C1C3C2 order behind an init, update and doFinal sequence.
 * init chooses the direction from the mode and key type and empties the buffer. update only
 * buffers bytes. doFinal runs the engine once over everything buffered, converting between the
 * engine's raw 04 || x || y || C3 || C2 layout and the DER SM2Cipher structure, and it clears the
 * buffer even when it fails. The key parameters outlive doFinal, so a later update and doFinal
 * reuse the same key.
 */
package cn.valnetia.easypki.crypto;

import cn.valnetia.easypki.asn1.sm2.application.SM2Cipher;
import cn.valnetia.easypki.provider.asymmetric.sm2.SM2BCPublicKey;
import cn.valnetia.easypki.security.ec.ECDomainParametersHelper;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2公钥加密和私钥解密(GM/T 0003.4, C1C3C2). Encryption gives, and decryption takes, the DER
 * {@link SM2Cipher}.
 */
public class SM2AsymmetricCipher {

    /**
     * Set by init and read by doFinal to choose between the encrypt and decrypt paths.
     */
    private boolean forEncryption;
    /**
     * Null until an init succeeds, and doFinal refuses to run without it. For encryption it also
     * carries the random source.
     */
    private CipherParameters keyParameters;
    /**
     * Holds all update input. init empties it, and so does every doFinal.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * @param mode Cipher.ENCRYPT_MODE with an SM2 public key, or Cipher.DECRYPT_MODE with an SM2
     *             private key
     * @param key  SM2公钥或私钥
     * @throws CipherException 模式与密钥不匹配
     */
    public void init(int mode, Key key) throws CipherException {
        // The mode and key type must match. A private key with ENCRYPT_MODE, or a public key with
        // DECRYPT_MODE, reaches the exception, and any key set by an earlier init stays in place.
        if (mode == Cipher.ENCRYPT_MODE && key instanceof ECPublicKey) {
            // SM2BCPublicKey puts the point on the helper's curve.
            ECPoint point = new SM2BCPublicKey(((ECPublicKey) key).getQ()).getQ();
            // A fresh SecureRandom supplies the ephemeral key, so two encryptions of the same data
            // give different output.
            keyParameters = new ParametersWithRandom(
                    new ECPublicKeyParameters(point, ECDomainParametersHelper.getECDomainParameters()), new SecureRandom());
        } else if (mode == Cipher.DECRYPT_MODE && key instanceof ECPrivateKey) {
            // Only the scalar d is taken, and it is always paired with the helper's SM2 domain
            // parameters.
            keyParameters = new ECPrivateKeyParameters(((ECPrivateKey) key).getD(), ECDomainParametersHelper.getECDomainParameters());
        } else {
            throw new CipherException("unsupported mode " + mode + " for key "
                    + (key == null ? null : key.getClass().getName()));
        }
        forEncryption = mode == Cipher.ENCRYPT_MODE;
        // Discards data buffered before this re-init.
        buffer.reset();
    }

    public void update(byte[] data) {
        // A null array throws NullPointerException.
        buffer.write(data, 0, data.length);
    }

    /**
     * @return 加密时为DER编码的SM2Cipher, 解密时为明文
     * @throws CipherException 加解密失败
     */
    public byte[] doFinal() throws CipherException {
        if (keyParameters == null) {
            throw new CipherException("please initialize first.");
        }
        try {
            // A new engine is built for each call, so no engine state carries over between calls.
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(forEncryption, keyParameters);
            if (forEncryption) {
                // The offsets assume 32-byte coordinates and a 32-byte C3. For 5 plaintext bytes,
                // c is 1+32+32+32+5=102 bytes: x is bytes 1-32, y is 33-64, C3 is 65-96 and C2 is
                // 97-101.
                byte[] c = engine.processBlock(buffer.toByteArray(), 0, buffer.size());
                // 04 || x || y || C3 || C2
                return new SM2Cipher(new BigInteger(1, Arrays.copyOfRange(c, 1, 33)),
                        new BigInteger(1, Arrays.copyOfRange(c, 33, 65)),
                        Arrays.copyOfRange(c, 65, 97), Arrays.copyOfRange(c, 97, c.length)).getEncoded();
            }
            // The DER input is flattened to x || y || C3 || C2, and the 0x04 uncompressed-point
            // marker is put back in front, which is the C1 form the engine reads.
            byte[] c1c3c2 = SM2Cipher.getInstance(buffer.toByteArray()).toC1C3C2();
            byte[] c = new byte[c1c3c2.length + 1];
            c[0] = 0x04;
            System.arraycopy(c1c3c2, 0, c, 1, c1c3c2.length);
            return engine.processBlock(c, 0, c.length);
        } catch (Exception e) {
            // Any failure, including malformed DER input, becomes a CipherException that names the
            // direction.
            throw new CipherException("sm2 " + (forEncryption ? "encryption" : "decryption") + " failed: " + e.getMessage(), e);
        } finally {
            // Runs on success and on failure, so the next call starts with an empty buffer.
            buffer.reset();
        }
    }
}
