/*
 * Parses an RSA enveloped key into an algorithm code, a wrapped symmetric key and encrypted data,
 * from either an ASN.1 sequence or a little-endian binary blob. getInstance dispatches on the
 * argument's type. The sequence path reads the fields through RSAEnvelopedKey. The byte path walks
 * fixed offsets and checks each variable length with checkLength before copying. Both paths fill
 * the same final fields, and the getters return them as held.
 */
package cn.valnetia.easypki.asn1.sm2.application;

import cn.valnetia.easypki.asn1.rsa.RSAEnvelopedKey;
import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Binary structure that contains an RSA enveloped key.
 *
 */
public class EnvelopedRSAKeyBlob {

    /**
     * Byte widths of the binary header fields; each length prefix is a 4-byte little-endian int.
     */
    final int SYMM_ALGID_LEN = 4;
    final int WRAPPED_KEY_LEN_LEN = 4;
    /**
     * Fixed size of the wrapped-key slot: the encrypted-data length is always read at offset 4 + 4
     * + 1024 = 1032, whatever wrappedKeyLen holds.
     */
    final int WRAPPED_KEY_LEN = 1024;
    final int ENCRYPTED_DATA_LEN_LEN = 4;

    private final int symmAlgID;
    private final int wrappedKeyLen;
    private final byte[] wrappedKey;
    private final int encryptedDataLen;
    private final byte[] encryptedData;

    /**
     * Creates a new {@link EnvelopedRSAKeyBlob} object with the specified data.
     * @param envelopedKeyBlob an {@link ASN1Sequence} object or a binary key blob
     * @return a {@link EnvelopedRSAKeyBlob} object
     * @throws java.security.GeneralSecurityException
     */
    public static EnvelopedRSAKeyBlob getInstance(Object envelopedKeyBlob)
            throws GeneralSecurityException {

        // A null argument matches neither instanceof test, so it fails with NullPointerException
        // at getClass in the last branch.
        if (envelopedKeyBlob instanceof ASN1Sequence) {
            return new EnvelopedRSAKeyBlob((ASN1Sequence) envelopedKeyBlob);
        } else if (envelopedKeyBlob instanceof byte[]) {
            return new EnvelopedRSAKeyBlob((byte[]) envelopedKeyBlob);
        } else {
            throw new IllegalArgumentException("unknown enveloped key blob:"
                    + envelopedKeyBlob.getClass().getName());
        }
    }

    private EnvelopedRSAKeyBlob(ASN1Sequence sequence) {
        RSAEnvelopedKey envelopedKey = RSAEnvelopedKey.getInstance(sequence);
        AlgorithmIdentifier symmAlgoID = envelopedKey.getSymAlgoID();
        // Only the OID prefix is compared, so any OID beginning with the SM4 identifier maps to
        // 1025, and every other algorithm gets -127.
        if (symmAlgoID.getAlgorithm().getId().startsWith(EPAlgorithmIdentifier.SM4_ALGORITHM_OID)) // SM4
        {
            symmAlgID = 1025;
        } else
        {
            symmAlgID = -127;
        }

        // Here the lengths come from the decoded array sizes rather than from an encoded prefix.
        this.wrappedKey = envelopedKey.getSymEncryptedKey().getOctets();
        this.wrappedKeyLen = this.wrappedKey.length;

        // 加密的数据 是 私钥密文
        this.encryptedData = envelopedKey.getEncryptedPrivateKey().getOctets();
        this.encryptedDataLen = this.encryptedData.length;

    }

    /**
     * Creates a new {@link EnvelopedRSAKeyBlob} object with the specified data.
     *
     * @param envelopedKeyBlob enveloped keyBlob
     * @throws java.security.GeneralSecurityException
     */
    public EnvelopedRSAKeyBlob(byte[] envelopedKeyBlob)
            throws GeneralSecurityException {
        // Any failure in this block is rethrown as GeneralSecurityException by the catch below.
        // That covers ArrayIndexOutOfBoundsException from a blob shorter than its headers and
        // IllegalArgumentException from checkLength.
        try {
            // 对称加密算法识别号，用来在接收方对数据进行解密的算法。
            byte[] ulSymmAlgID = new byte[SYMM_ALGID_LEN];
            System.arraycopy(envelopedKeyBlob, 0, ulSymmAlgID, 0,
                    ulSymmAlgID.length);
            // Example: header bytes 10 00 00 00 read little-endian give 16, not the big-endian
            // 268435456.
            this.symmAlgID = ByteBuffer.wrap(ulSymmAlgID)
                    .order(ByteOrder.LITTLE_ENDIAN).getInt();

            // 对称密钥密文的长度（即wrappedKey的长度，1024）。
            byte[] ulWrappedKeyLen = new byte[WRAPPED_KEY_LEN_LEN];
            System.arraycopy(envelopedKeyBlob, SYMM_ALGID_LEN, ulWrappedKeyLen, 0,
                    ulWrappedKeyLen.length);
            this.wrappedKeyLen = ByteBuffer.wrap(ulWrappedKeyLen)
                    .order(ByteOrder.LITTLE_ENDIAN).getInt();

            // 用接收方的公钥加密后的对称密钥和一些相关信息
            checkLength(wrappedKeyLen, envelopedKeyBlob.length
                    - SYMM_ALGID_LEN - WRAPPED_KEY_LEN_LEN);
            // checkLength has already ensured that 0 ≤ wrappedKeyLen ≤ length − 8, so this copy
            // stays inside the blob.
            wrappedKey = new byte[wrappedKeyLen];
            System.arraycopy(envelopedKeyBlob, SYMM_ALGID_LEN
                    + WRAPPED_KEY_LEN_LEN, wrappedKey, 0,
                    wrappedKey.length);

            // 加密数据密文的长度
            byte[] ulEncryptedDataLen = new byte[ENCRYPTED_DATA_LEN_LEN];
            // Example: a 1052-byte blob with encryptedDataLen 16 has its length field at bytes
            // 1032..1035. That leaves 1052 − 1036 = 16 bytes available, so checkLength passes and
            // the data is bytes 1036..1051.
            System.arraycopy(envelopedKeyBlob, SYMM_ALGID_LEN
                    + WRAPPED_KEY_LEN_LEN + WRAPPED_KEY_LEN, ulEncryptedDataLen, 0,
                    ulEncryptedDataLen.length);
            this.encryptedDataLen = ByteBuffer.wrap(ulEncryptedDataLen)
                    .order(ByteOrder.LITTLE_ENDIAN).getInt();

            // 对称算法加密过的密文
            checkLength(encryptedDataLen, envelopedKeyBlob.length - SYMM_ALGID_LEN
                    - WRAPPED_KEY_LEN_LEN - WRAPPED_KEY_LEN - ENCRYPTED_DATA_LEN_LEN);
            encryptedData = new byte[encryptedDataLen];
            System.arraycopy(envelopedKeyBlob, SYMM_ALGID_LEN
                    + WRAPPED_KEY_LEN_LEN + WRAPPED_KEY_LEN + ENCRYPTED_DATA_LEN_LEN, encryptedData, 0,
                    encryptedData.length);

        } catch (Exception e) {
            // The caught exception's message is appended and the exception is kept as the cause.
            throw new GeneralSecurityException("fail to parse EnvelopedRSAKeyBlob, cause:" + e.getMessage(), e);
        }
    }

    /**
     * Rejects a negative length, which would break the array allocation. Also rejects a length
     * that would run past the bytes left after the headers read so far.
     */
    private static void checkLength(int length, int available) {
        if (length < 0 || length > available) {
            throw new IllegalArgumentException("invalid length: " + length);
        }
    }

    /**
     * @return the symmAlgID
     */
    public int getSymmAlgID() {
        return symmAlgID;
    }

    /**
     * @return the wrappedKey
     */
    public byte[] getWrappedKey() {
        return wrappedKey;
    }

    /**
     * @return the encryptedData
     */
    public byte[] getEncryptedData() {
        return encryptedData;
    }
}
