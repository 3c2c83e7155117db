/*
 * Holds an SM2 enveloped key: a symmetric algorithm identifier, an SM2-encrypted session key, the
 * SM2 public key and the encrypted private key. It moves between an ASN.1 SEQUENCE and a
 * fixed-layout little-endian binary blob. getInstance first tries to read a byte array as DER and
 * falls back to the binary parser if that throws. The binary parser cuts the blob at fixed offsets
 * and hands each slice to a build helper that converts it to its ASN.1 field. toASN1Primitive
 * writes the four fields back in the order the sequence constructor reads them.
 */
package cn.valnetia.easypki.asn1.sm2.application;

import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * <code>
 * SM2EnvelopedKey ::= SEQUENCE {
 * symAlgoID AlgorithmIdentifier,
 * symEncryptedKey SM2Cipher,
 * sm2PublicKey SM2PublicKey,
 * sm2EncryptedPrivateKey BIT STRING
 * }
 * </code>
 *
 */
public class SM2EnvelopedKey implements ASN1Encodable {

    /**
     * Shared identifiers with no parameters, used when the binary algorithm code is mapped to an
     * OID.
     */
    private static final AlgorithmIdentifier SM4_ALGORITHM = new AlgorithmIdentifier(new ASN1ObjectIdentifier(EPAlgorithmIdentifier.SM4_ALGORITHM_OID));
    private static final AlgorithmIdentifier SM1_ALGORITHM = new AlgorithmIdentifier(new ASN1ObjectIdentifier(EPAlgorithmIdentifier.SM1_ALGORITHM_OID));

    private final AlgorithmIdentifier symAlgoID;
    private final SM2Cipher symEncryptedKey;
    private final SM2PublicKey sm2PublicKey;
    private final ASN1BitString sm2EncryptedPrivateKey;

    /**
     * Reads elements 0 to 3 positionally; element 2 must be a BIT STRING whose content bytes
     * become the SM2PublicKey.
     */
    private SM2EnvelopedKey(
            ASN1Sequence sequence) throws IOException {
        this.symAlgoID = AlgorithmIdentifier.getInstance(sequence.getObjectAt(0));
        this.symEncryptedKey = SM2Cipher.getInstance(sequence.getObjectAt(1));
        this.sm2PublicKey = new SM2PublicKey(ASN1BitString.getInstance(sequence.getObjectAt(2)).getOctets());
        this.sm2EncryptedPrivateKey = ASN1BitString.getInstance(sequence.getObjectAt(3));
    }


    /**
     * Creates a new SM2EnvelopedKey.
     *
     * @param symAlgoID
     * @param symEncryptedKey
     * @param sm2PublicKey
     * @param sm2EncryptedPrivateKey
     */
    public SM2EnvelopedKey(AlgorithmIdentifier symAlgoID,
            SM2Cipher symEncryptedKey,
            SM2PublicKey sm2PublicKey,
            ASN1BitString sm2EncryptedPrivateKey) {
        this.symAlgoID = symAlgoID;
        this.symEncryptedKey = symEncryptedKey;
        this.sm2PublicKey = sm2PublicKey;
        this.sm2EncryptedPrivateKey = sm2EncryptedPrivateKey;

    }

    /**
     * Creates a new {@link SM2EnvelopedKey} object with the specified data.
     *
     * @param sm2EnvelopedKey an {@link ASN1Sequence} object, a DER (as byte
     * array) encoded {@link ASN1Sequence} object, or a binary enveloped key blob
     * @return a {@link SM2EnvelopedKey} object
     * @throws IOException Occurs while parsing data
     */
    public static SM2EnvelopedKey getInstance(Object sm2EnvelopedKey)
            throws IOException, GeneralSecurityException {

        // Neither branch matches null, so a null argument reaches getClass and throws
        // NullPointerException.
        if (sm2EnvelopedKey instanceof ASN1Sequence) {
            ASN1Sequence ekSequence = (ASN1Sequence) sm2EnvelopedKey;
            return new SM2EnvelopedKey(ekSequence);
        } else if (sm2EnvelopedKey instanceof byte[]) {

            byte[] sm2EnvelopedKeyBinary = (byte[]) sm2EnvelopedKey;

            // Any exception from DER parsing is taken to mean binary layout, so malformed DER
            // input is reparsed as a binary blob.
            try {
                ASN1Sequence ekSequence = ASN1Sequence.getInstance(sm2EnvelopedKeyBinary);
                return new SM2EnvelopedKey(ekSequence);
            } catch (Exception e) {
                return new SM2EnvelopedKey(sm2EnvelopedKeyBinary);
            }

        } else {
            throw new IllegalArgumentException(
                    "不支持的数据对象：" + sm2EnvelopedKey.getClass().getName());
        }
    }

    /**
     * 解析二进制信封密钥
     *
     * @param netOneSM2EnvelopedKey 二进制信封密钥
     * @throws NoSuchAlgorithmException
     */
    public SM2EnvelopedKey(byte[] netOneSM2EnvelopedKey) throws NoSuchAlgorithmException {

        // Binary layout: version at 0 (skipped), algorithm code at 4, bit length at 8, 64-byte
        // encrypted private key at 12, 132-byte public-key blob at 76, and the cipher blob from
        // 208 to the end.
        int VERSION_LEN = 4;// ULONG， 版本    offset =   0
        int SYMM_ALGID_LEN = 4;// ULONG, 对称算法  offset =  +4
        int BITS_LEN = 4; //ULONG，密钥长度 offset = +4
        int EC_PUBLIC_KEY_BLOB_LEN = 132;
        int ENCRYPTED_PRIVATE_KEY_LEN = 64;

        // 对称算法ID ， SM1 和 SM4
        // SM4 1025
        // SM1 257
        byte[] byteSymmAlgID = new byte[SYMM_ALGID_LEN];
        // All integers in the blob are little-endian 4-byte values.
        System.arraycopy(netOneSM2EnvelopedKey, VERSION_LEN, byteSymmAlgID, 0, byteSymmAlgID.length);

        int symmAlgID = ByteBuffer.wrap(byteSymmAlgID)
                .order(ByteOrder.LITTLE_ENDIAN).getInt();

        // 对应 AlgorithmIdentifier symAlgoID
        if (symmAlgID == 0x0401) {
            // Only the two codes tested here are accepted; any other value throws
            // NoSuchAlgorithmException before the remaining fields are read.
            symAlgoID = SM4_ALGORITHM;
        } else if (symmAlgID == 0x0101) {
            symAlgoID = SM1_ALGORITHM;
        } else {
            throw new NoSuchAlgorithmException("No such algorithm in JCEE: Algo ID=" + symmAlgID);
        }

        // 密钥长度
        byte[] byteBits = new byte[BITS_LEN];
        System.arraycopy(netOneSM2EnvelopedKey, VERSION_LEN + SYMM_ALGID_LEN, byteBits, 0, byteBits.length);
        int bits = ByteBuffer.wrap(byteBits).order(ByteOrder.LITTLE_ENDIAN).getInt();

        // 加密的私钥 - 对应 ASN1BitString sm2EncryptedPrivateKey
        byte[] encryptedPrivateKey = new byte[ENCRYPTED_PRIVATE_KEY_LEN];
        System.arraycopy(netOneSM2EnvelopedKey, VERSION_LEN + SYMM_ALGID_LEN + BITS_LEN, encryptedPrivateKey, 0, encryptedPrivateKey.length);

        // bits tells buildSM2EncryptedPrivateKey how many trailing bytes of the 64-byte field hold
        // the key.
        this.sm2EncryptedPrivateKey = buildSM2EncryptedPrivateKey(encryptedPrivateKey, bits);

        // 公钥 - 对应 SM2PublicKey sm2PublicKey
        byte[] byteECPublicKeyBlob = new byte[EC_PUBLIC_KEY_BLOB_LEN];
        System.arraycopy(netOneSM2EnvelopedKey, VERSION_LEN + SYMM_ALGID_LEN + BITS_LEN + ENCRYPTED_PRIVATE_KEY_LEN, byteECPublicKeyBlob, 0, byteECPublicKeyBlob.length);
        // The 132-byte blob is a 4-byte bit length followed by 64-byte X and Y fields.
        this.sm2PublicKey = buildSM2PublicKey(byteECPublicKeyBlob);

        // 加密的会话密钥密文 - 对应 SM2Cipher symEncryptedKey
        byte[] byteECCipherBlob = new byte[netOneSM2EnvelopedKey.length - VERSION_LEN - SYMM_ALGID_LEN - BITS_LEN - ENCRYPTED_PRIVATE_KEY_LEN - EC_PUBLIC_KEY_BLOB_LEN];
        // The cipher blob is everything after byte 208. A blob shorter than 208 bytes gives a
        // negative array size and fails with NegativeArraySizeException.
        System.arraycopy(netOneSM2EnvelopedKey,
                netOneSM2EnvelopedKey.length - byteECCipherBlob.length,
                byteECCipherBlob, 0,
                byteECCipherBlob.length);

        this.symEncryptedKey = buildSM2Cipher(byteECCipherBlob);
    }

    /**
     * 对称算法ID
     *
     * @return the symAlgoID
     */
    public AlgorithmIdentifier getSymAlgoID() {
        return symAlgoID;
    }

    public SM2Cipher getSymEncryptedKey() {
        return symEncryptedKey;
    }

    public SM2PublicKey getSM2PublicKey() {
        return sm2PublicKey;
    }

    public ASN1BitString getSM2EncryptedPrivateKey() {
        return sm2EncryptedPrivateKey;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(this.symAlgoID);
        v.add(this.symEncryptedKey);
        v.add(this.sm2PublicKey);
        v.add(this.sm2EncryptedPrivateKey);
        return new DERSequence(v);
    }


    private SM2PublicKey buildSM2PublicKey(byte[] byteECPublicKeyBlob) {
        // Uncompressed point encoding: one prefix byte 0x04, then X and Y.
        byte[] publicKey = new byte[65]; // 0x04 + 64 Bytes
        publicKey[0] = 4;

        int standardByteLen = 64;

        // 公钥位长度 - int bitLen
        byte[] byteBitLen = new byte[4];
        System.arraycopy(byteECPublicKeyBlob, 0, byteBitLen, 0, byteBitLen.length);
        int bitLen = ByteBuffer.wrap(byteBitLen).order(ByteOrder.LITTLE_ENDIAN).getInt();

        // Coordinates are right-aligned in their 64-byte fields. Example: bitLen 256 gives byteLen
        // 32, so X is copied from 4 + 32 = 36 and Y from 4 + 64 + 32 = 100 into a 65-byte point.
        int byteLen = bitLen / 8;

        System.arraycopy(byteECPublicKeyBlob, 4 + (standardByteLen - byteLen), publicKey, 1, byteLen); // public key blob, x coordinate
        System.arraycopy(byteECPublicKeyBlob, 4 + standardByteLen + (standardByteLen - byteLen), publicKey, 1 + byteLen, byteLen); // public key blob, y coordinate
        return new SM2PublicKey(publicKey);
    }

    /**
     * Returns the encrypted key as a BIT STRING. A 32-byte input is used whole; otherwise the last
     * bitLen/8 bytes are kept.
     */
    private ASN1BitString buildSM2EncryptedPrivateKey(byte[] encryptedPrivateKey, int bitLen) {

        if (encryptedPrivateKey.length == 32) { // 长度为标准长度，不需要处理
            return new DERBitString(encryptedPrivateKey);
        }

        // 若密钥长度不是标准密钥，则需要获取最后面的字节
        int byteLen = bitLen / 8;
        // Rejects negative sizes and any size larger than the field. From the binary constructor
        // that means bits above 512.
        if (byteLen < 0 || byteLen > encryptedPrivateKey.length) {
            throw new IllegalArgumentException("invalid private key length: " + bitLen);
        }
        byte[] privateKey = new byte[byteLen];
        // Example: a 64-byte field with bitLen 256 keeps bytes 32..63.
        System.arraycopy(encryptedPrivateKey, encryptedPrivateKey.length - byteLen, privateKey, 0, byteLen);
        return new DERBitString(privateKey);
    }


    /**
     * Cipher blob layout: 64-byte X at 0, 64-byte Y at 64, 32-byte hash at 128, 4-byte length at
     * 160, ciphertext from 164.
     */
    private SM2Cipher buildSM2Cipher(byte[] ecCipherBlob) {
        // C1 x 坐标 (64 bytes)
        byte[] xCoordinate = new byte[64];
        System.arraycopy(ecCipherBlob, 0, xCoordinate, 0, xCoordinate.length);

        // C1 y 坐标 (64 bytes)
        byte[] yCoordinate = new byte[64];
        System.arraycopy(ecCipherBlob, 64, yCoordinate, 0, yCoordinate.length);

        // hash = C3
        byte[] hash = new byte[32];
        System.arraycopy(ecCipherBlob, 128, hash, 0, hash.length);

        // cipherLen 数据长度，int (4 bytes)
        byte[] byteCipherLen = new byte[4];
        System.arraycopy(ecCipherBlob, 160, byteCipherLen, 0, byteCipherLen.length);
        int cipherLen = ByteBuffer.wrap(byteCipherLen)
                .order(ByteOrder.LITTLE_ENDIAN).getInt();

        // 密文 C2
        if (cipherLen < 0 || cipherLen > ecCipherBlob.length - (168 - 4)) {
            // The length must fit in the bytes after offset 164. Example: a 180-byte blob allows
            // cipherLen up to 16.
            throw new IllegalArgumentException("invalid cipher length: " + cipherLen);
        }
        byte[] cipher = new byte[cipherLen];
        System.arraycopy(ecCipherBlob, 168 - 4, cipher, 0, cipherLen);

        // The byte-array SM2Cipher constructor reads the 64-byte coordinates as unsigned, so their
        // leading zero padding is dropped in the INTEGERs.
        return new SM2Cipher(xCoordinate, yCoordinate, hash, cipher);
    }


}
