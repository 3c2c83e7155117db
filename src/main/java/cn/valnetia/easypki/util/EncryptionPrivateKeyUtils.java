/*
 * Wraps an SM2 encryption private key for transport under a signing public key, and unwraps it
 * again with the signing private key. Sealing generates a fresh SM4 key and encrypts the 32-byte
 * private value d with it. It then encrypts that SM4 key with SM2 under the signing key and emits
 * either an SM2EnvelopedKey structure or a flat little-endian byte blob built field by field.
 * Opening reverses these steps, rebuilds the private key from the recovered d, and rejects the
 * result unless it matches the public key carried alongside. get32Bytes sets each big-integer
 * value to exactly 32 bytes before it goes into a fixed-width field.
 */
package cn.valnetia.easypki.util;

import cn.valnetia.easypki.asn1.sm2.application.SM2Cipher;
import cn.valnetia.easypki.asn1.sm2.application.SM2EnvelopedKey;
import cn.valnetia.easypki.asn1.sm2.application.SM2PublicKey;
import cn.valnetia.easypki.asn1.sm2.syntax.ECPrivateKey;
import cn.valnetia.easypki.crypto.CipherException;
import cn.valnetia.easypki.crypto.ECKeyGenerator;
import cn.valnetia.easypki.crypto.EncryptionPrivateKeyDecrypter;
import cn.valnetia.easypki.crypto.SM2AsymmetricCipher;
import cn.valnetia.easypki.crypto.SM4SymmetricCipher;
import cn.valnetia.easypki.provider.asymmetric.sm2.SM2BCPublicKey;
import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;
import cn.valnetia.easypki.security.SM2BCKeyPairGenerator;
import cn.valnetia.easypki.security.SM4KeyGenerator;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

import org.apache.commons.lang3.Strings;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.math.ec.ECPoint;

/**
 * 私钥加密传递解决方案工具
 */
public class EncryptionPrivateKeyUtils {

    /**
     * Single shared instance, held for the life of the class and used only by
     * convertSM2EnvelopedKeyToSKFEncryptedPrivateKey.
     */
    private static final EnvelopedPrivateKeyConverter ENVELOPED_PRIVATE_KEY_CONVERTER = new EnvelopedPrivateKeyConverter();

    /**
     * Mode string passed unchanged to SM4SymmetricCipher by the three-argument
     * packetSM2EnvelopedKey; the blob builder and the openers use their own explicit defaults
     * instead.
     */
    private static final String DEFAULT_SM4_SYMMETRIC_CIPHER = "ECB";

    /**
     * 封装成EnvelopedKey
     *
     * @param signaturePublicKey 签名证书公钥
     * @param encPublicKey 加密证书公钥
     * @param encPrivateKey 加密证书私钥
     * @return SM2EnvelopedKey
     * @throws CipherException CipherException
     */
    public static SM2EnvelopedKey packetSM2EnvelopedKey(PublicKey signaturePublicKey, BCECPublicKey encPublicKey, BCECPrivateKey encPrivateKey) throws CipherException {
        return packetSM2EnvelopedKey(signaturePublicKey, encPublicKey, encPrivateKey, DEFAULT_SM4_SYMMETRIC_CIPHER);
    }

    /**
     * 封装成EnvelopedKey
     *
     * @param signaturePublicKey 签名证书公钥
     * @param encPublicKey 加密证书公钥
     * @param encPrivateKey 加密证书私钥
     * @param sm4SymmetricCipher SM4算法的ECB或者CBC模式
     * @return SM2EnvelopedKey
     * @throws CipherException CipherException
     */
    public static SM2EnvelopedKey packetSM2EnvelopedKey(PublicKey signaturePublicKey, BCECPublicKey encPublicKey, BCECPrivateKey encPrivateKey, String sm4SymmetricCipher) throws CipherException {
        try {
            // Raw private scalar; it is serialised with toByteArray and forced to 32 bytes below,
            // so a sign byte or a short value does not change the encrypted length.
            BigInteger d = encPrivateKey.getD();

            // 生成SM4以加密待保护的SM2私钥数据
            byte[] symmKey = generateSm4Key();

            SM4SymmetricCipher sm4 = new SM4SymmetricCipher(sm4SymmetricCipher);
            sm4.init(Cipher.ENCRYPT_MODE, symmKey);
            // toByteArray can give 33 bytes (a leading 0x00 when the top bit is set) or fewer than
            // 32; get32Bytes makes it exactly 32, so the plaintext is two SM4 blocks.
            byte[] bytes = get32Bytes(d.toByteArray());
            sm4.update(bytes);
            byte[] sm2EncryptedPrivateKey = sm4.doFinal();

            // 得到公钥(x, y)
            ECPoint ecPoint = encPublicKey.getQ();
            // Each public point coordinate is fixed at 32 bytes, the width from which SM2PublicKey
            // is built.
            byte[] x = get32Bytes(ecPoint.getAffineXCoord().toBigInteger().toByteArray());
            byte[] y = get32Bytes(ecPoint.getAffineYCoord().toBigInteger().toByteArray());

            // 使用签名密钥对生成的SM4密钥进行保护
            SM2AsymmetricCipher cipher = new SM2AsymmetricCipher();
            // The SM4 key is sealed under the signing public key, so opening the envelope needs
            // the matching signing private key, as openSM2EnvelopedKey does.
            cipher.init(Cipher.ENCRYPT_MODE, signaturePublicKey);
            cipher.update(symmKey);
            byte[] symmCipherBinary = cipher.doFinal();

            // Parses the raw SM2 ciphertext into the structured form whose coordinate, hash and
            // ciphertext parts are stored in the envelope.
            SM2Cipher symmCipher = SM2Cipher.getInstance(symmCipherBinary);

            return new SM2EnvelopedKey(EPAlgorithmIdentifier.SM4_ALGORITHM,
                    symmCipher,
                    new SM2PublicKey(x, y),
                    new DERBitString(sm2EncryptedPrivateKey));
        } catch (Exception e) {
            // Any failure, including a null key argument hitting getD, is rethrown as
            // CipherException with the original cause kept.
            throw new CipherException("封装私钥保护结构失败," + e.getMessage(), e);
        }
    }

    /**
     * 封装成EnvelopedKeyBlob(用自定义结构的特殊形式)
     *
     * @param signaturePublicKey 签名证书公钥
     * @param encPublicKey 加密证书公钥
     * @param encPrivateKey 加密证书私钥
     * @return EnvelopedKeyBlob
     * @throws CipherException CipherException
     */
    public static byte[] packetEnvelopedSM2KeyBlob(PublicKey signaturePublicKey, BCECPublicKey encPublicKey, BCECPrivateKey encPrivateKey) throws CipherException {
        // NoPadding makes the 32-byte d encrypt to exactly 32 bytes, which is the size of the
        // fixed slot at offset 44 of the blob.
        return packetEnvelopedSM2KeyBlob(signaturePublicKey, encPublicKey, encPrivateKey, "ECB/NoPadding");
    }

    /**
     * 封装成EnvelopedKeyBlob(用自定义结构的特殊形式)
     *
     * @param signaturePublicKey 签名证书公钥
     * @param encPublicKey 加密证书公钥
     * @param encPrivateKey 加密证书私钥
     * @param sm4SymmetricCipher SM4算法的ECB或者CBC模式
     * @return EnvelopedKeyBlob
     * @throws CipherException CipherException
     */
    public static byte[] packetEnvelopedSM2KeyBlob(PublicKey signaturePublicKey, BCECPublicKey encPublicKey, BCECPrivateKey encPrivateKey, String sm4SymmetricCipher) throws CipherException {
        try {
            BigInteger d = encPrivateKey.getD();

            // 生成SM4以加密待保护的SM2私钥数据
            byte[] symmKey = generateSm4Key();

            // A bare "ECB" becomes "ECB/NoPadding"; any other string, such as "CBC", is passed
            // through unchanged.
            SM4SymmetricCipher sm4 = new SM4SymmetricCipher(Strings.CS.equals(sm4SymmetricCipher, "ECB") ? "ECB/NoPadding" : sm4SymmetricCipher);
            sm4.init(Cipher.ENCRYPT_MODE, symmKey);
            byte[] bytes = get32Bytes(d.toByteArray());
            sm4.update(bytes);
            byte[] sm2EncryptedPrivateKey = sm4.doFinal();

            // 32字节全零填充
            byte[] zero32 = new byte[32];

            // 4字节版本,以下各字段的数据均以小端存放
            byte[] version = new byte[4];
            version[0] = 1;

            // 4字节对称算法标识
            byte[] symmAlgID = new byte[4];
            symmAlgID[0] = 0x01;
            symmAlgID[1] = 0x04;

            // 4字节码流长度
            byte[] byteBits = new byte[4];
            byteBits[1] = 0x01;

            // Private-key section, 76 bytes: version at 0, algorithm id at 4, length field at 8,
            // 32 zero bytes at 12, and the 32-byte encrypted d at 44.
            byte[] encryptedPrivateKeyBlob = new byte[76];
            System.arraycopy(version, 0, encryptedPrivateKeyBlob, 0, 4);
            System.arraycopy(symmAlgID, 0, encryptedPrivateKeyBlob, 4, 4);
            System.arraycopy(byteBits, 0, encryptedPrivateKeyBlob, 8, 4);
            System.arraycopy(zero32, 0, encryptedPrivateKeyBlob, 12, 32);
            // Copies exactly 32 bytes, which is the whole ciphertext when the mode adds no padding
            // to the 32-byte d.
            System.arraycopy(sm2EncryptedPrivateKey, 0, encryptedPrivateKeyBlob, 44, 32);

            // 封装加密证书公钥
            // BLOB本体大小
            byte[] encryptionPublicKeyBlob = new byte[132];
            encryptionPublicKeyBlob[1] = 0x01;
            ECPoint ecPoint = encPublicKey.getQ();
            byte[] x = get32Bytes(ecPoint.getAffineXCoord().toBigInteger().toByteArray());
            byte[] y = get32Bytes(ecPoint.getAffineYCoord().toBigInteger().toByteArray());
            // 使用BLOB的bitLen在前的方式
            System.arraycopy(x, 0, encryptionPublicKeyBlob, 36, 32);
            System.arraycopy(y, 0, encryptionPublicKeyBlob, 100, 32);

            // 使用签名密钥对生成的SM4密钥进行保护
            SM2AsymmetricCipher cipher = new SM2AsymmetricCipher();
            cipher.init(Cipher.ENCRYPT_MODE, signaturePublicKey);
            cipher.update(symmKey);
            byte[] symmCipherBinary = cipher.doFinal();

            // BouncyCastle广泛使用了大端的
            SM2Cipher symmCipher = SM2Cipher.getInstance(symmCipherBinary);
            // 封装SM4密钥保护结构
            byte[] zeroX = new byte[32];
            // The SM2 ciphertext coordinates are taken as positive values and forced to 32 bytes;
            // the zero block before each right-aligns it in a 64-byte slot.
            byte[] xCoordinate = get32Bytes(symmCipher.getXCoordinate().getPositiveValue().toByteArray());
            byte[] zeroY = new byte[32];
            byte[] yCoordinate = get32Bytes(symmCipher.getYCoordinate().getPositiveValue().toByteArray());
            byte[] hash = symmCipher.getHash().getOctets();
            byte[] cipherLength = new byte[4];
            byte[] cipherText = symmCipher.getCipherText().getOctets();
            // Only the low byte of the little-endian length is set; for example, a 16-byte
            // ciphertext gives {16, 0, 0, 0}.
            cipherLength[0] = (byte) cipherText.length;

            // Layout: x slot at 0-63, y slot at 64-127, 32-byte hash at 128, 4-byte length at 160,
            // ciphertext from 164; a 16-byte ciphertext makes this section 180 bytes.
            byte[] symEncryptedKey = new byte[164 + cipherText.length];
            System.arraycopy(zeroX, 0, symEncryptedKey, 0, 32);
            System.arraycopy(xCoordinate, 0, symEncryptedKey, 32, 32);
            System.arraycopy(zeroY, 0, symEncryptedKey, 64, 32);
            System.arraycopy(yCoordinate, 0, symEncryptedKey, 96, 32);
            System.arraycopy(hash, 0, symEncryptedKey, 128, 32);
            System.arraycopy(cipherLength, 0, symEncryptedKey, 160, 4);
            System.arraycopy(cipherText, 0, symEncryptedKey, 164, cipherText.length);

            // Joins the three sections in order, 76 + 132 + (164 + n) bytes, so 388 bytes when the
            // SM4 key ciphertext is 16 bytes.
            byte[] envelopedKeyBlob = new byte[encryptedPrivateKeyBlob.length + encryptionPublicKeyBlob.length + symEncryptedKey.length];
            System.arraycopy(encryptedPrivateKeyBlob, 0, envelopedKeyBlob, 0, encryptedPrivateKeyBlob.length);
            System.arraycopy(encryptionPublicKeyBlob, 0, envelopedKeyBlob, encryptedPrivateKeyBlob.length, encryptionPublicKeyBlob.length);
            System.arraycopy(symEncryptedKey, 0, envelopedKeyBlob, encryptedPrivateKeyBlob.length + encryptionPublicKeyBlob.length, symEncryptedKey.length);
            return envelopedKeyBlob;
        } catch (Exception e) {
            throw new CipherException("加密私钥进行密钥保护结构封装失败," + e.getMessage(), e);
        }
    }

    /**
     * 转换成SKF接口使用的CIPHERBLOB结构
     *
     * @param sm2EnvelopedKey sm2EnvelopedKey
     * @return CIPHERBLOB结构
     */
    public static byte[] convertSM2EnvelopedKeyToSKFEncryptedPrivateKey(SM2EnvelopedKey sm2EnvelopedKey) {
        // Delegates to the shared converter, which holds the conversion rules.
        return ENVELOPED_PRIVATE_KEY_CONVERTER.convertSM2EnvelopedKey2SKFEncryptedPrivateKey(sm2EnvelopedKey);
    }

    /**
     * 解开skfEnvelopedSM2KeyBlob结构, 得到签名密钥加密保护的加密私钥,
     * 用加密私钥的OCTET_STRING部份d值形成私钥对象, 并校验其与公钥是否匹配
     *
     * @param skfEnvelopedSM2KeyBlob skfEnvelopedSM2KeyBlob
     * @param sigPrivateKey 签名私钥
     * @return 加密私钥
     * @throws CipherException CipherException
     * @throws InvalidKeyException 私钥打开失败
     */
    public static BCECPrivateKey openSKFEnvelopedSM2KeyBlob(byte[] skfEnvelopedSM2KeyBlob, PrivateKey sigPrivateKey) throws CipherException, InvalidKeyException {
        // The overload forwards this full mode string unchanged, because only a bare "ECB" or
        // "CBC" gets "/NoPadding" appended.
        return openSKFEnvelopedSM2KeyBlob(skfEnvelopedSM2KeyBlob, sigPrivateKey, "ECB/NoPadding");
    }

    /**
     * 解开skfEnvelopedSM2KeyBlob结构, 得到签名密钥加密保护的加密私钥,
     * 用加密私钥的OCTET_STRING部份d值形成私钥对象, 并校验其与公钥是否匹配
     *
     * @param skfEnvelopedSM2KeyBlob skfEnvelopedSM2KeyBlob
     * @param sigPrivateKey 签名私钥
     * @param sm4SymmetricCipher SM4算法的ECB或者CBC模式
     * @return 加密私钥
     * @throws CipherException CipherException
     * @throws InvalidKeyException 私钥打开失败
     */
    public static BCECPrivateKey openSKFEnvelopedSM2KeyBlob(byte[] skfEnvelopedSM2KeyBlob, PrivateKey sigPrivateKey, String sm4SymmetricCipher) throws CipherException, InvalidKeyException {
        // 传入ECB或CBC时按无填充模式解密
        EncryptionPrivateKeyDecrypter decrypter = new EncryptionPrivateKeyDecrypter(Strings.CS.equalsAny(sm4SymmetricCipher, "ECB", "CBC") ? sm4SymmetricCipher + "/NoPadding" : sm4SymmetricCipher);
        // Unwraps the blob with the signing private key; the returned bytes are parsed as an
        // ECPrivateKey structure on the next line.
        byte[] pk = decrypter.decrypt(sigPrivateKey, "SM2", skfEnvelopedSM2KeyBlob);
        ECPrivateKey ecPrivateKey = ECPrivateKey.getInstance(pk);
        byte[] encPriBytes = ecPrivateKey.getPrivateKey().getOctets();
        // The key is rebuilt from d alone; the public key inside the same structure is used only
        // for the match check below.
        BCECPrivateKey bcecPrivateKey = ECKeyGenerator.generateByUserD(encPriBytes);
        // 校验公钥与私钥是否匹配
        boolean valid = SM2BCKeyPairGenerator.checkKeyPair(new SM2BCPublicKey(ecPrivateKey.getPublicKey().getOctets()), bcecPrivateKey);
        // A mismatch is reported as InvalidKeyException instead of returning a key that does not
        // belong to the carried public key.
        if (!valid) {
            throw new InvalidKeyException("skfEnvelopedSM2KeyBlob 解密失败: 解密后的公钥与私钥不匹配");
        }
        return bcecPrivateKey;
    }

    /**
     * 解开EnvelopedKey结构, 得到签名密钥加密保护的加密私钥, 用加密私钥的OCTET_STRING部份d值形成私钥对象, 并校验其与公钥是否匹配
     *
     * @param sm2EnvelopedKey 签名加密的私钥数据
     * @param sigPrivateKey 签名私钥
     * @return 加密私钥
     * @throws IOException IOException
     * @throws CipherException CipherException
     * @throws InvalidKeyException 私钥打开失败
     */
    public static BCECPrivateKey openSM2EnvelopedKey(SM2EnvelopedKey sm2EnvelopedKey, PrivateKey sigPrivateKey) throws IOException, CipherException, InvalidKeyException {
        try {
            // Tries plain "ECB" first; if decryption or the key-pair check fails, it retries once
            // with "ECB/NoPadding", and any exception from the retry propagates. IOException is
            // not caught here, so it ends the call without a retry.
            return openSM2EnvelopedKey(sm2EnvelopedKey, sigPrivateKey, "ECB");
        } catch (InvalidKeyException | CipherException e) {
            // 再次尝试使用无填充方式
            return openSM2EnvelopedKey(sm2EnvelopedKey, sigPrivateKey, "ECB/NoPadding");
        }
    }

    /**
     * 解开EnvelopedKey结构, 得到签名密钥加密保护的加密私钥, 用加密私钥的OCTET_STRING部份d值形成私钥对象, 并校验其与公钥是否匹配
     *
     * @param sm2EnvelopedKey 签名加密的私钥数据
     * @param sigPrivateKey 签名私钥
     * @param sm4SymmetricCipher SM4算法的ECB或者CBC模式
     * @return 加密私钥
     * @throws IOException IOException
     * @throws CipherException CipherException
     * @throws InvalidKeyException 私钥打开失败
     */
    public static BCECPrivateKey openSM2EnvelopedKey(SM2EnvelopedKey sm2EnvelopedKey, PrivateKey sigPrivateKey, String sm4SymmetricCipher) throws IOException, CipherException, InvalidKeyException {
        // Encoded SM2 ciphertext of the SM4 key, which the signing private key decrypts below.
        byte[] symEncrypted = sm2EnvelopedKey.getSymEncryptedKey().getEncoded();

        SM2AsymmetricCipher decrypter = new SM2AsymmetricCipher();
        decrypter.init(Cipher.DECRYPT_MODE, sigPrivateKey);
        decrypter.update(symEncrypted);
        byte[] symmKey = decrypter.doFinal();

        // 解密得到的SM4密钥
        SM4SymmetricCipher cipher = new SM4SymmetricCipher(sm4SymmetricCipher);
        cipher.init(Cipher.DECRYPT_MODE, symmKey);
        // Decrypts the encrypted d, taken from the bit string's bytes, with the recovered SM4 key.
        cipher.update(sm2EnvelopedKey.getSM2EncryptedPrivateKey().getBytes());
        byte[] encPrivateKeyBinary = cipher.doFinal();

        // 48字节时截取前32字节
        if (encPrivateKeyBinary.length == 48) {
            byte[] privateKeyD = new byte[32];
            System.arraycopy(encPrivateKeyBinary, 0, privateKeyD, 0, 32);

            encPrivateKeyBinary = privateKeyD;
        }

        BCECPrivateKey bcecPrivateKey = ECKeyGenerator.generateByUserD(encPrivateKeyBinary);
        // 校验公钥与私钥是否匹配
        boolean valid = SM2BCKeyPairGenerator.checkKeyPair(new SM2BCPublicKey(sm2EnvelopedKey.getSM2PublicKey().getOctets()), bcecPrivateKey);
        if (!valid) {
            throw new InvalidKeyException("SM2EnvelopedKey 解密失败: 解密后的公钥与私钥不匹配");
        }
        return bcecPrivateKey;
    }

    /**
     * 生成SM4密钥
     *
     * @return SM4密钥字节
     */
    private static byte[] generateSm4Key() {
        return SM4KeyGenerator.generate();
    }

    /**
     * 强制为32个字节长度
     *
     * @param xData xData
     * @return 32字节
     */
    public static byte[] get32Bytes(byte[] xData) {
        // When the input is already 32 bytes, the same array is returned rather than a copy.
        if (xData.length == 32) {
            return xData;
        }

        byte[] data32 = new byte[32];
        if (xData.length < 32) {
            // Shorter input is right-aligned behind leading zeros, which keeps its big-endian
            // value; for example, 31 bytes land at offsets 1-31.
            System.arraycopy(xData, 0, data32, 32 - xData.length, xData.length);
        } else {
            // Longer input keeps its last 32 bytes, so a 33-byte toByteArray result loses only its
            // leading 0x00 sign byte; null input fails when its length is read.
            System.arraycopy(xData, xData.length - 32, data32, 0, 32);
        }

        return data32;
    }

}
