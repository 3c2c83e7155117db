package cn.valnetia.easypki.asn1.sm2.application;

import cn.valnetia.easypki.util.EncryptionPrivateKeyUtils;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

/**
 *
 * <code>
  SM2Cipher ::= SEQUENCE {
      XCoordinate INTEGER,
      YCoordinate INTEGER,
      HASH OCTET STRING,
      CipherText OCTET STRING
  }
 * </code>
 */
public class SM2Cipher extends ASN1Object {

    private final ASN1Integer xCoordinate;
    private final ASN1Integer yCoordinate;
    private final ASN1OctetString hash;
    private final ASN1OctetString cipherText;

    /**
     * Creates a new SM2Cipher.
     *
     * @param xCoordinate
     * @param yCoordinate
     * @param hash
     * @param cipherText
     */
    public SM2Cipher(byte[] xCoordinate, byte[] yCoordinate, byte[] hash, byte[] cipherText) {
        // The coordinates are unsigned big-endian fields, which may carry leading zero bytes.
        this(new BigInteger(1, xCoordinate), new BigInteger(1, yCoordinate), hash, cipherText);
    }

    /**
     * Creates a new SM2Cipher from the coordinates of C1, the hash C3 and the ciphertext C2.
     */
    public SM2Cipher(BigInteger xCoordinate, BigInteger yCoordinate, byte[] hash, byte[] cipherText) {
        this.xCoordinate = new ASN1Integer(xCoordinate);
        this.yCoordinate = new ASN1Integer(yCoordinate);
        this.hash = new DEROctetString(hash);
        this.cipherText = new DEROctetString(cipherText);
    }

    /**
     * Reads the first four elements by position. Extra elements are ignored, and fewer make
     * getObjectAt throw.
     */
    private SM2Cipher(ASN1Sequence sequence) {
        this.xCoordinate = ASN1Integer.getInstance(sequence.getObjectAt(0));
        this.yCoordinate = ASN1Integer.getInstance(sequence.getObjectAt(1));
        this.hash = ASN1OctetString.getInstance(sequence.getObjectAt(2));
        this.cipherText = ASN1OctetString.getInstance(sequence.getObjectAt(3));
    }

    /**
     * Creates a new {@link SM2Cipher} object with the specified data.
     *
     * @param dataObject a {@link SM2Cipher} object, an {@link ASN1Sequence}
     * object, or a DER (as byte array) encoded {@link ASN1Sequence} object
     * @return a {@link SM2Cipher} object
     * @throws java.io.IOException
     */
    public static SM2Cipher getInstance(Object dataObject) throws IOException {
        // Unsupported types, including null, yield null rather than an exception.
        SM2Cipher instance = null;
        if (dataObject instanceof SM2Cipher) {
            instance = (SM2Cipher) dataObject;
        } else if (dataObject instanceof ASN1Sequence) {
            instance = new SM2Cipher(ASN1Sequence.getInstance(dataObject));
        } else if (dataObject instanceof byte[]) {
            // The bytes must hold one DER SEQUENCE; anything else throws while parsing.
            instance = new SM2Cipher(ASN1Sequence
                    .getInstance(ASN1Sequence.fromByteArray((byte[]) dataObject)));
        }

        return instance;
    }

    public ASN1Integer getXCoordinate() {
        return xCoordinate;
    }

    public ASN1Integer getYCoordinate() {
        return yCoordinate;
    }

    public ASN1OctetString getHash() {
        return hash;
    }

    public ASN1OctetString getCipherText() {
        return cipherText;
    }

    /**
     * Encodes in the same order the sequence constructor reads.
     */
    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(this.xCoordinate);
        v.add(this.yCoordinate);
        v.add(this.hash);
        v.add(this.cipherText);

        return new DERSequence(v);
    }


    /**
     * Output is x(32) || y(32) || C3(32) || C2 with no leading 0x04 byte. A 16-byte C2 gives 112
     * bytes.
     */
    public  byte[]  toC1C3C2() {
        // toByteArray can return 33 bytes when the top bit is set, or fewer than 32 for small
        // values. Whatever get32Bytes returns must be at least 32 bytes for the copies below.
        byte[] c1x = EncryptionPrivateKeyUtils.get32Bytes(this.xCoordinate.getPositiveValue().toByteArray());
        byte[] c1y = EncryptionPrivateKeyUtils.get32Bytes(this.yCoordinate.getPositiveValue().toByteArray());
        byte[] c3 = this.hash.getOctets();
        byte[] c2 = this.cipherText.getOctets();
        byte[] c1c3c2 = new byte[96+c2.length];

        System.arraycopy(c1x,0,c1c3c2,0,32);
        System.arraycopy(c1y,0,c1c3c2,32,32);
        // Copies exactly 32 bytes of the hash; a shorter C3 throws.
        System.arraycopy(c3,0,c1c3c2,64,32);
        System.arraycopy(c2,0,c1c3c2,96,c2.length);

        return c1c3c2;
    }

}
