/*
 * Converts an SM2 encryption private key, supplied either as a CFCA encrypted block or as an
 * SM2EnvelopedKey, into one fixed little-endian SKF enveloped-key blob, and builds a DER
 * enveloped-key sequence from separate Base64 inputs. The CFCA path first decrypts the block with
 * a temporary private key to recover the scalar d. It then encrypts d under a fresh SM4 key and
 * wraps that key with the signature public key. Both blob builders share
 * buildEncryptionPublicKeyBlob and buildECCCipherBlob, which size every coordinate through
 * get32Bytes. The class holds no fields, so calls share no state.
 */
package cn.valnetia.easypki.util;

import cn.valnetia.easypki.asn1.sm2.application.SM2Cipher;
import cn.valnetia.easypki.asn1.sm2.application.SM2EnvelopedKey;
import cn.valnetia.easypki.crypto.CipherException;
import cn.valnetia.easypki.crypto.ECKeyGenerator;
import cn.valnetia.easypki.crypto.SM2AsymmetricCipher;
import cn.valnetia.easypki.crypto.SM4SymmetricCipher;
import cn.valnetia.easypki.provider.asymmetric.sm2.SM2BCPublicKey;
import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;
import cn.valnetia.easypki.security.SM4KeyGenerator;
import cn.valnetia.easypki.x509.SM2X509Certificate;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class EnvelopedPrivateKeyConverter {

    /**
     * build cfca private key
     *
     * @param hexPrivateKey private key in hex format
     * @return cfca private key
     * @throws InvalidKeyException
     */
    private PrivateKey buildCFCAPrivateKey(String hexPrivateKey) throws InvalidKeyException {
        byte[] privateKey = Hex.decode(hexPrivateKey);
        ASN1Sequence sequence = ASN1Sequence.getInstance(privateKey);
        // The hex input must decode to a DER sequence whose second element is an OCTET STRING; any
        // other type there makes this cast throw ClassCastException.
        DEROctetString prvOctetString = (DEROctetString) sequence.getObjectAt(1);

        // Signum 1 reads the octets as an unsigned big-endian number, so a first byte with its
        // high bit set still yields a positive d.
        BigInteger tempPrvUserD = new BigInteger(1, prvOctetString.getOctets());

        return ECKeyGenerator.generate(tempPrvUserD);
    }

    /***
     * convertCFCA2SKFEncryptedPrivateKey <br>
     * 将CFCA加密私钥块转换为SKF格式的数字信封
     *
     * @param encryptionPublicKey 加密公钥
     * @param cfcaEncryptionKey 加密私钥
     * @param tempHexPrivateKey 加密临时私钥
     * @param signaturePublicKey 签名公钥
     * @return 加密私钥数字信封
     * @throws InvalidKeyException
     * @throws CipherException
     * @throws IOException
     */
    public byte[] convertCFCA2SKFEncryptedPrivateKey(PublicKey encryptionPublicKey, String cfcaEncryptionKey, String tempHexPrivateKey, PublicKey signaturePublicKey) throws InvalidKeyException, CipherException, IOException {

        // Holds the recovered scalar d; its fixed 32 bytes give the SM4 step below exactly two
        // 16-byte blocks, so no padding is needed.
        byte[] encryptionPrivateKeyUserD = new byte[32];
        {
            try {
                // Each of the three catches rewraps its failure with a step label and keeps the
                // original cause.
                PrivateKey tempPrivateKey = buildCFCAPrivateKey(tempHexPrivateKey);

                SM2Cipher sm2Cipher = this.convertCFCAEncryptedPrivateKey2SM2Cipher(cfcaEncryptionKey);

                SM2AsymmetricCipher cipher = new SM2AsymmetricCipher();

                cipher.init(Cipher.DECRYPT_MODE, tempPrivateKey);
                cipher.update(sm2Cipher.getEncoded());
                byte[] cfcaPrivateKeyBlob = cipher.doFinal();

                // The decrypted plaintext carries d in bytes 64..95; a plaintext shorter than 96
                // bytes makes arraycopy throw an exception that none of these catches handle.
                System.arraycopy(cfcaPrivateKeyBlob, 64, encryptionPrivateKeyUserD, 0, 32);
            } catch (CipherException e) {
                throw new CipherException("step0 解密CFCA私钥失败：" + e.getMessage(), e);
            } catch (IOException e) {
                throw new IOException("step0 构造SM2Cipher异常:" + e.getMessage(), e);
            } catch (InvalidKeyException e) {
                throw new InvalidKeyException("step0 构造临时私钥错误；" + e.getMessage(), e);
            }
        }

        // A fresh key is made on each call; this same array must both encrypt d and be wrapped in
        // step4, or the envelope cannot be opened.
        byte[] symmKey = SM4KeyGenerator.generate();

        byte[] encryptedPrivateKey = null;

        {
            try {
                // ECB with NoPadding turns the 32-byte d into exactly 32 bytes of cipher text,
                // which is the size the fixed slot at offset 44 expects.
                SM4SymmetricCipher sm4 = new SM4SymmetricCipher("ECB/NoPadding");
                sm4.init(Cipher.ENCRYPT_MODE, symmKey);

                sm4.update(encryptionPrivateKeyUserD);
                encryptedPrivateKey = sm4.doFinal();
            } catch (Exception e) {
                throw new CipherException("step2 使用对称密钥加密加密密钥失败：" + e.getMessage(), e);
            }
        }

        // The encryption key must be an SM2BCPublicKey; any other PublicKey throws
        // ClassCastException here, outside every catch.
        SM2BCPublicKey publicKey = (SM2BCPublicKey) encryptionPublicKey;
        ECPoint encryptionPointQ = publicKey.getQ();

        byte[] encryptionPublicKeyBlob = this.buildEncryptionPublicKeyBlob(encryptionPointQ);

        byte[] eccCipherBlob = null;
        {
            try {
                SM2AsymmetricCipher cipher = new SM2AsymmetricCipher();
                // The symmetric key is wrapped with the signature public key, not the encryption
                // key; the raw SM2 output is reparsed as an SM2Cipher so its parts can be placed
                // field by field.
                cipher.init(Cipher.ENCRYPT_MODE, signaturePublicKey);
                cipher.update(symmKey);

                byte[] symmCipherBinary = cipher.doFinal();
                SM2Cipher sm2Cipher = SM2Cipher.getInstance(symmCipherBinary);
                eccCipherBlob = this.buildECCCipherBlob(sm2Cipher);
            } catch (Exception e) {
                throw new CipherException("step4 使用签名公钥加密对称密钥失败：" + e.getMessage(), e);
            }
        }

        // Header words are little-endian ints: bytes 01 00 00 00 read as version 1, 01 04 00 00 as
        // algorithm 0x0401, and 00 01 00 00 as bit length 256, the same values the ByteBuffer
        // variant writes with putInt.
        byte[] version = new byte[4];
        version[0] = 0x01;

        byte[] symmAlgID = new byte[4];
        symmAlgID[0] = 0x01;
        symmAlgID[1] = 0x04;

        byte[] byteBits = new byte[4];
        byteBits[1] = 0x01;

        // The layout is three header words at 0..11, 32 zero bytes at 12..43, the encrypted d at
        // 44..75, the 132-byte public key blob from 76, then the cipher blob; a 16-byte wrapped
        // key gives a 180-byte cipher blob and 388 bytes in all.
        byte[] skfEnvelopedKeyBlob = new byte[8 + 32 + 32 + 4 + encryptionPublicKeyBlob.length + eccCipherBlob.length];

        System.arraycopy(version, 0, skfEnvelopedKeyBlob, 0, 4);
        System.arraycopy(symmAlgID, 0, skfEnvelopedKeyBlob, 4, 4);

        System.arraycopy(byteBits, 0, skfEnvelopedKeyBlob, 8, 4);
        // Offsets 12..43 are never written, so they keep the zeros the array was created with.
        System.arraycopy(encryptedPrivateKey, 0, skfEnvelopedKeyBlob, 8 + 32 + 4, 32);

        System.arraycopy(encryptionPublicKeyBlob, 0, skfEnvelopedKeyBlob, 8 + 32 + 4 + 32, encryptionPublicKeyBlob.length);

        System.arraycopy(eccCipherBlob, 0, skfEnvelopedKeyBlob, 8 + 32 + 4 + 32 + encryptionPublicKeyBlob.length, eccCipherBlob.length);

        return skfEnvelopedKeyBlob;
    }

    /**
     * convertSM2EnvelopedKey2SKFEncryptedPrivateKey <br>
     * 将SM2EnvelopedKey转换为SKF格式的数字信封, 布局与convertCFCA2SKFEncryptedPrivateKey相同
     *
     * @param sm2EnvelopedKey SM2EnvelopedKey
     * @return 加密私钥数字信封
     */
    public byte[] convertSM2EnvelopedKey2SKFEncryptedPrivateKey(SM2EnvelopedKey sm2EnvelopedKey) {
        // A 48-byte key (SM4-ECB with padding) keeps its first 32 bytes, which decrypt to d alone.
        byte[] encryptedPrivateKey = sm2EnvelopedKey.getSM2EncryptedPrivateKey().getOctets();
        // The public key octets only supply the point Q. The symmetric key passes on still
        // encrypted, so unlike the CFCA path nothing is decrypted or generated here.
        ECPoint encryptionPointQ = new SM2BCPublicKey(sm2EnvelopedKey.getSM2PublicKey().getOctets()).getQ();
        byte[] encryptionPublicKeyBlob = this.buildEncryptionPublicKeyBlob(encryptionPointQ);
        byte[] eccCipherBlob = this.buildECCCipherBlob(sm2EnvelopedKey.getSymEncryptedKey());

        // LITTLE_ENDIAN makes each putInt emit the same header bytes the CFCA path sets by hand,
        // and the 32-byte blank put fills offsets 12..43.
        ByteBuffer skfEnvelopedKeyBlob = ByteBuffer.allocate(8 + 32 + 32 + 4 + encryptionPublicKeyBlob.length + eccCipherBlob.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        // The three-argument put throws IndexOutOfBoundsException when the key has fewer than 32
        // bytes; any bytes past 32 are left out.
        skfEnvelopedKeyBlob.putInt(1).putInt(0x0401).putInt(256).put(new byte[32]).put(encryptedPrivateKey, 0, 32);
        skfEnvelopedKeyBlob.put(encryptionPublicKeyBlob).put(eccCipherBlob);
        // The buffer was sized exactly, so array() returns the whole written blob with no spare
        // bytes.
        return skfEnvelopedKeyBlob.array();
    }

    /**
     * convertCFCAEncryptedPrivateKey2SM2Cipher <br>
     * 将CFCA加密私钥块，转换为SM2Cipher block
     *
     * @param b64CFCACipherBlob 标准BASE64格式的CFCA的加密私钥块
     * @return SM2Cipher对象
     */
    private SM2Cipher convertCFCAEncryptedPrivateKey2SM2Cipher(String b64CFCACipherBlob) {
        // The decoded sequence's second element must be an OCTET STRING laid out as x(32), y(32),
        // hash(32) and cipher(96), which is at least 192 bytes.
        ASN1Sequence cfcaSequence = ASN1Sequence.getInstance(Base64.decode(b64CFCACipherBlob));
        DEROctetString encOctetString = (DEROctetString) cfcaSequence.getObjectAt(1);

        byte[] cfcaCipherBlob = encOctetString.getOctets();

        // Each coordinate goes into the low half of a 64-byte array; as an unsigned BigInteger the
        // leading zeros add nothing, so its value equals the 32-byte coordinate.
        byte[] xCoordinate = new byte[32 * 2];
        System.arraycopy(cfcaCipherBlob, 0, xCoordinate, 32, 32);

        byte[] yCoordinate = new byte[32 * 2];
        System.arraycopy(cfcaCipherBlob, 32, yCoordinate, 32, 32);

        byte[] hash = new byte[32];
        System.arraycopy(cfcaCipherBlob, 64, hash, 0, 32);

        // Only 96 cipher text bytes are kept, which is why the caller's decrypted plaintext is 96
        // bytes long with d in its last 32.
        byte[] cipher = new byte[96];
        System.arraycopy(cfcaCipherBlob, 96, cipher, 0, 96);

        return new SM2Cipher(new BigInteger(1, xCoordinate), new BigInteger(1, yCoordinate), hash, cipher);
    }

    /**
     * build ecc cipher blob from an SM2Cipher
     *
     * @param sm2Cipher SM2Cipher object
     * @return ECCCipherBlob binary
     */
    private byte[] buildECCCipherBlob(SM2Cipher sm2Cipher) {
        // toByteArray can return 33 bytes with a leading sign zero, or fewer than 32 for a small
        // value; get32Bytes turns both into exactly 32.
        byte[] c1x = get32Bytes(sm2Cipher.getXCoordinate().getPositiveValue().toByteArray());
        byte[] c1y = get32Bytes(sm2Cipher.getYCoordinate().getPositiveValue().toByteArray());

        byte[] hash = sm2Cipher.getHash().getOctets();
        byte[] cipherLen = new byte[4];
        byte[] cipher = sm2Cipher.getCipherText().getOctets();

        // The length field is little-endian with only its low byte set, so a 16-byte cipher text
        // gives the bytes 10 00 00 00.
        cipherLen[0] = (byte) cipher.length;

        // Within the blob, x sits right-aligned in a 64-byte field at 32..63 and y at 96..127. The
        // hash follows at 128..159, the length at 160..163, and the cipher text from 164.
        byte[] eccCipherBlob = new byte[32 * 2 + 32 * 2 + 32 + 4 + cipher.length];
        System.arraycopy(c1x, 0, eccCipherBlob, 32, 32);
        System.arraycopy(c1y, 0, eccCipherBlob, 96, 32);
        System.arraycopy(hash, 0, eccCipherBlob, 128, 32);
        System.arraycopy(cipherLen, 0, eccCipherBlob, 160, 4);
        System.arraycopy(cipher, 0, eccCipherBlob, 164, cipher.length);

        return eccCipherBlob;
    }

    /**
     * build encryption public key blob
     *
     * @param encryptionPointQ EC point for crypto
     * @return encryption public key blob binary format
     */
    private byte[] buildEncryptionPublicKeyBlob(ECPoint encryptionPointQ) {
        byte[] bitLength = new byte[4];
        // This is bit length 256 in little-endian form, bytes 00 01 00 00.
        bitLength[1] = 0x01;

        byte[] x = this.get32Bytes(encryptionPointQ.getAffineXCoord().toBigInteger().toByteArray());
        byte[] y = this.get32Bytes(encryptionPointQ.getAffineYCoord().toBigInteger().toByteArray());

        // The blob is 132 bytes: the length word, then x and y each right-aligned in a 64-byte
        // field, at 36..67 and 100..131, with the first 32 bytes of each field left zero.
        byte[] encryptionPublicKeyBlob = new byte[4 + 32 + 32 + 32 + 32];

        System.arraycopy(bitLength, 0, encryptionPublicKeyBlob, 0, 4);
        System.arraycopy(x, 0, encryptionPublicKeyBlob, 4 + 32, 32);
        System.arraycopy(y, 0, encryptionPublicKeyBlob, 4 + 32 + 32 + 32, 32);

        return encryptionPublicKeyBlob;
    }

    /**
     * get 32bytes data, big-endian and left-padded with zeros
     *
     * @param data byte array data
     * @return 32bytes data
     */
    private byte[] get32Bytes(byte[] data) {
        byte[] data32 = new byte[32];

        int length = data.length;
        // A value whose top bit is set gets a 0x00 sign byte from toByteArray, making 33 bytes;
        // keeping the last 32 drops it, and longer input loses its high bytes the same way.
        if (length > 32) {
            System.arraycopy(data, length - 32, data32, 0, 32);
        } else if (length < 32) {
            // A short value is left-padded, so a 31-byte input fills offsets 1..31 and byte 0
            // stays zero.
            System.arraycopy(data, 0, data32, 32 - length, length);
        } else {
            // At exactly 32 bytes the input array itself is returned, not a copy.
            data32 = data;
        }

        return data32;
    }

    /**
     * build an SM2 enveloped key sequence from the encrypted symmetric key, the encryption certificate
     * and the encrypted private key
     */
    public static byte[] convertTopCA2SM2EnvelopedKey(String encryptedSymmKey, String encryptionCertificate, String symmCipherAlgorithm, String encryptedPrivateKey) throws CertificateException, IOException {
        // The name is compared after upper-casing, so "sm4" passes; any other name throws
        // IllegalArgumentException before the certificate is parsed.
        if (!"SM4".equals(symmCipherAlgorithm.toUpperCase())) {
            throw new IllegalArgumentException("unsupported cipher algorithm:" + symmCipherAlgorithm);
        }

        // The Base64 certificate is parsed by CertificateConverter and its DER re-decoded as
        // SM2X509Certificate; the cast below requires getPublicKey to return an SM2BCPublicKey.
        SM2X509Certificate ecert = SM2X509Certificate.decode(CertificateConverter.fromBase64(encryptionCertificate).getEncoded());

        AlgorithmIdentifier symAlgoID = EPAlgorithmIdentifier.SM4_ALGORITHM;

        // encryptedSymmKey must be Base64 of a DER SM2Cipher, while the decoded
        // encryptedPrivateKey bytes go unchanged into a BIT STRING.
        SM2Cipher symEncryptedKey = SM2Cipher.getInstance(Base64.decode(encryptedSymmKey));
        SM2BCPublicKey sm2PublicKey = (SM2BCPublicKey) ecert.getPublicKey();
        DERBitString sm2EncryptedPrivateKey = new DERBitString(Base64.decode(encryptedPrivateKey));

        final ASN1EncodableVector v = new ASN1EncodableVector();

        // The sequence order is fixed: algorithm identifier, wrapped symmetric key, public key
        // encoding as a BIT STRING, then the encrypted private key.
        v.add(symAlgoID);
        v.add(symEncryptedKey);
        v.add(new DERBitString(sm2PublicKey.getEncoded()));
        v.add(sm2EncryptedPrivateKey);

        final DERSequence seq = new DERSequence(v);

        return seq.getEncoded();
    }
}
