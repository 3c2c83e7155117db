package cn.valnetia.easypki.asn1.sm2.application;

import cn.valnetia.easypki.provider.asymmetric.sm2.SM2BCPublicKey;
import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 *

 typedef struct _ENVELOPED_KEY_BLOB
 {
 ULONG			ulVersion;			// the current version of the structure
 ULONG			ulSymmAlgID;		// 待保护的私钥的对称算法 algorithm used to envelope
 ULONG			ulBits;				// 私钥长度
 BYTE			cbEncryptedPriKey[64]; // 受保护的密钥对的私钥
 ECCPUBLICKEYBLOB	PubKey;			// 加密密钥对的公钥
 ECCCIPHERBLOB	ECCCipherBlob;		// 用 公钥 加密后 会话密钥密文
 } ENVELOPEDKEYBLOB, *PENVELOPEDKEYBLOB;
 */
public class EnvelopedSM2KeyBlob {

    /**
     * Header sizes: version at offset 0, symmetric algorithm at 4, key bits at 8, all
     * little-endian.
     */
    final int VERSION_LEN = 4;
    final int SYMM_ALGID_LEN = 4;
    final int BITS_LEN = 4;

    private int version;
    private final int symmAlgID;
    /**
     * Stays 0 when built from an ASN.1 sequence; only the binary form carries it.
     */
    private int bits;
    private final byte[] encryptedPrivateKey;
    private final SM2BCPublicKey ecPublicKey;
    private final SM2Cipher ecCipherBlob;

    {
        // The ASN.1 path keeps this default because it has no version field; the binary
        // constructor overwrites it.
        version = 0x01;
    }


    /**
     * Creates a new {@link EnvelopedSM2KeyBlob} object with the specified data.
     * @param envelopedKeyBlob an {@link ASN1Sequence} object or a binary key blob
     * @return a {@link EnvelopedSM2KeyBlob} object
     * @throws java.io.IOException
     * @throws java.security.GeneralSecurityException
     */
    public static EnvelopedSM2KeyBlob getInstance(Object envelopedKeyBlob)
            throws GeneralSecurityException, IOException {

        if (envelopedKeyBlob instanceof ASN1Sequence) {
            return new EnvelopedSM2KeyBlob((ASN1Sequence) envelopedKeyBlob);
        } else if (envelopedKeyBlob instanceof byte[]) {
            return new EnvelopedSM2KeyBlob((byte[]) envelopedKeyBlob);
        } else {
            throw new IllegalArgumentException("unknown enveloped key blob:"
                    + envelopedKeyBlob.getClass().getName());
        }
    }

    /**
     * Creates a new {@link EnvelopedSM2KeyBlob} object with the specified data.
     *
     * @param envelopedKeyBlob binary key blob
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.InvalidKeyException
     */
    public EnvelopedSM2KeyBlob(byte[] envelopedKeyBlob)
            throws NoSuchAlgorithmException, InvalidKeyException {

        // The current version of the structure.
        byte[] byteVersion = new byte[VERSION_LEN];
        // A blob shorter than 12 bytes throws ArrayIndexOutOfBoundsException here, unwrapped.
        System.arraycopy(envelopedKeyBlob, 0, byteVersion, 0,
                byteVersion.length);
        version = ByteBuffer.wrap(byteVersion).order(ByteOrder.LITTLE_ENDIAN)
                .getInt();

        // 对称算法ID
        byte[] byteSymmAlgID = new byte[SYMM_ALGID_LEN];
        System.arraycopy(envelopedKeyBlob, VERSION_LEN, byteSymmAlgID, 0,
                byteSymmAlgID.length);
        // Kept as read, but the full parse below throws NoSuchAlgorithmException for anything
        // except 0x0401 and 0x0101, so only those two survive construction.
        this.symmAlgID = ByteBuffer.wrap(byteSymmAlgID)
                .order(ByteOrder.LITTLE_ENDIAN).getInt();

        // 密钥位长度
        byte[] byteBits = new byte[BITS_LEN];
        System.arraycopy(envelopedKeyBlob, VERSION_LEN + SYMM_ALGID_LEN, byteBits, 0,
                byteBits.length);
        this.bits = ByteBuffer.wrap(byteBits)
                .order(ByteOrder.LITTLE_ENDIAN).getInt();

        // 数据
        SM2EnvelopedKey envelopedKey = new SM2EnvelopedKey(envelopedKeyBlob);
        // The public key, session-key cipher and private key come from the full parse of the whole
        // blob, not from the header fields read above.
        this.ecPublicKey = new SM2BCPublicKey(envelopedKey.getSM2PublicKey().getOctets());
        this.ecCipherBlob = envelopedKey.getSymEncryptedKey();
        this.encryptedPrivateKey = envelopedKey.getSM2EncryptedPrivateKey().getOctets();
    }

    private EnvelopedSM2KeyBlob(ASN1Sequence sequence)
            throws GeneralSecurityException, IOException {
        SM2EnvelopedKey envelopedKey = SM2EnvelopedKey.getInstance(sequence);
        AlgorithmIdentifier symmAlgoID = envelopedKey.getSymAlgoID();
        // Same mapping as EnvelopedRSAKeyBlob: a prefix match on the SM4 arc gives 1025, anything
        // else -127.
        if (symmAlgoID.getAlgorithm().getId().startsWith(EPAlgorithmIdentifier.SM4_ALGORITHM_OID)) // SM4
        {
            symmAlgID = 1025;
        } else
        {
            symmAlgID = -127;
        }

        this.ecPublicKey =  new SM2BCPublicKey(envelopedKey.getSM2PublicKey().getOctets());
        this.ecCipherBlob = envelopedKey.getSymEncryptedKey();
        this.encryptedPrivateKey = envelopedKey.getSM2EncryptedPrivateKey().getOctets();
    }

    /**
     * @return the version
     */
    public int getVersion() {
        return version;
    }

    /**
     * @return the symmAlgID
     */
    public int getSymmAlgID() {
        return symmAlgID;
    }


    /**
     * @return the bits
     */
    public int getBits() {
        return bits;
    }

    /**
     * @return the encryptedPrivateKey
     */
    public byte[] getEncryptedPrivateKey() {
        // Internal array, not a copy.
        return encryptedPrivateKey;
    }

    /**
     * @return the ecPublicKey
     */
    public SM2BCPublicKey getECPublicKey() {
        return ecPublicKey;
    }

    /**
     * @return the ecCipherBlob
     */
    public SM2Cipher getWrappedKey() {
        // Returns the SM2-encrypted session key as an SM2Cipher, not bytes.
        return ecCipherBlob;
    }
}
