/*
 * Checks the two enveloped key blob readers. EnvelopedSM2KeyBlob reads a blob packed by
 * EncryptionPrivateKeyUtils. EnvelopedRSAKeyBlob reads a hand-written little-endian layout, must
 * refuse shortened copies of it, and also reads an ASN.1 SEQUENCE of algorithm, wrapped key and
 * ciphertext.
 */
package cn.valnetia.easypki.asn1.sm2.application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.valnetia.easypki.TestPki;
import cn.valnetia.easypki.security.SM2BCKeyPair;
import cn.valnetia.easypki.util.EncryptionPrivateKeyUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Random;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.jupiter.api.Test;

class EnvelopedKeyBlobTest {

    @Test
    void sm2BlobReadsHeaderAndPublicKey() throws Exception {
        SM2BCKeyPair sig = TestPki.sm2KeyPair();
        SM2BCKeyPair enc = TestPki.sm2KeyPair();
        // The sig key is only passed in for packing; the checks below read enc's public key and
        // the encrypted private key.
        byte[] packed = EncryptionPrivateKeyUtils.packetEnvelopedSM2KeyBlob(sig.getBCECPublicKey(), enc.getBCECPublicKey(), enc.getBCECPrivateKey());

        EnvelopedSM2KeyBlob blob = EnvelopedSM2KeyBlob.getInstance(packed);
        assertEquals(1, blob.getVersion());
        assertEquals(1025, blob.getSymmAlgID());
        assertEquals(256, blob.getBits());
        assertArrayEquals(enc.getBCECPublicKey().getQ().getEncoded(false), blob.getECPublicKey().getEncoded());
        // The encrypted private key is expected as the 32 bytes at offsets 44 to 75 of the packed
        // blob.
        assertArrayEquals(Arrays.copyOfRange(packed, 44, 76), blob.getEncryptedPrivateKey());
    }

    @Test
    void rsaBlobReadsFieldsAndRefusesShortOne() throws Exception {
        // A fixed seed gives the same wrapped key and data on every run.
        Random random = new Random(7);
        byte[] wrapped = new byte[256];
        byte[] data = new byte[48];
        random.nextBytes(wrapped);
        random.nextBytes(data);
        // algorithm | wrapped length | 1024-byte wrapped-key slot | data length | data, little-endian
        ByteBuffer buffer = ByteBuffer.allocate(1036 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0x0401).putInt(wrapped.length).put(wrapped);
        // The wrapped key fills 256 bytes of the 1024-byte slot that starts at offset 8. Jumping
        // to offset 1032 leaves the rest of the slot zero and writes the data length right after
        // it. The total is 1036 header bytes plus 48 data bytes, 1084 in all.
        buffer.position(1032);
        buffer.putInt(data.length).put(data);
        byte[] packed = buffer.array();

        EnvelopedRSAKeyBlob blob = EnvelopedRSAKeyBlob.getInstance(packed);
        // The algorithm value 0x0401 written into the buffer reads back as 1025.
        assertEquals(1025, blob.getSymmAlgID());
        assertArrayEquals(wrapped, blob.getWrappedKey());
        assertArrayEquals(data, blob.getEncryptedData());

        // Cutting to 1034 bytes splits the four-byte data length at offset 1032. Dropping the last
        // byte leaves 47 data bytes where the length says 48. Both must be refused.
        assertThrows(GeneralSecurityException.class, () -> EnvelopedRSAKeyBlob.getInstance(Arrays.copyOf(packed, 1034)));
        assertThrows(GeneralSecurityException.class, () -> EnvelopedRSAKeyBlob.getInstance(Arrays.copyOf(packed, packed.length - 1)));
    }

    @Test
    void rsaBlobFromAsn1HoldsThePrivateKeyCiphertext() throws Exception {
        byte[] wrapped = {1, 2, 3};
        byte[] encryptedPrivateKey = {4, 5, 6, 7};
        DERSequence envelopedKey = new DERSequence(new ASN1Encodable[] {
                new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.104")),
                new DERBitString(wrapped), new DERBitString(encryptedPrivateKey)});

        // The ASN.1 form has no length fields. The wrapped key and encrypted data come from the
        // two BIT STRINGs, and the algorithm OID maps to the same 1025.
        EnvelopedRSAKeyBlob blob = EnvelopedRSAKeyBlob.getInstance(envelopedKey);
        assertEquals(1025, blob.getSymmAlgID());
        assertArrayEquals(wrapped, blob.getWrappedKey());
        assertArrayEquals(encryptedPrivateKey, blob.getEncryptedData());
    }
}
