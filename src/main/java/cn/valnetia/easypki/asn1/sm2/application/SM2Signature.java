/*
 * Holds an SM2 signature as the two integers r and s, and converts between three forms: the DER
 * SEQUENCE of two INTEGERs, fixed 32-byte big-endian arrays, and a hand-built encoding with
 * zero-padded 32-byte integers. Parsing goes through getInstance, which accepts an existing
 * instance, a parsed sequence or raw bytes, and always rebuilds r and s as non-negative values.
 * getEncoded chooses between the DER form and the hand-built form using a per-instance flag. That
 * flag starts false and only enableUnsafeInteger changes it.
 */
package cn.valnetia.easypki.asn1.sm2.application;

import java.io.IOException;
import java.math.BigInteger;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * <pre>
 *  ASN.1 definition:
 *  Signature ::= SEQUENCE {
 *                      r INTEGER,
 *                      s INTEGER
 * }
 *</pre>
 *
 */
public class SM2Signature extends ASN1Object {
    private static final Logger LOGGER = Logger.getLogger(SM2Signature.class.getName());
    private final ASN1Integer r;
    private final ASN1Integer s;
    /**
     * Read only by getEncoded; a fresh instance, including one from getInstance, starts with it
     * off.
     */
    private boolean allow_unsafe_integer = false;


    public SM2Signature(ASN1Integer r, ASN1Integer s) {
        this.r = r;
        this.s = s;
    }

    /**
     * Both arrays are read as unsigned big-endian, so a leading byte of 0x80 or above still gives
     * a positive value.
     */
    public SM2Signature(byte[] r, byte[] s) {
        this.r = new ASN1Integer(new BigInteger(1, r));
        this.s = new ASN1Integer(new BigInteger(1, s));
    }

    /**
     * Reads r and s from the first two elements. getPositiveValue takes the content bytes as
     * unsigned, so an integer encoded as negative is stored as its positive counterpart.
     */
    private SM2Signature(ASN1Sequence seq) {
        r = new ASN1Integer(ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue());
        s = new ASN1Integer(ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue());
    }


    /**
     * Byte arrays and sequences both go through ASN1Sequence.getInstance. A parse failure is
     * logged and then reported as IllegalArgumentException, the same as an unsupported input type.
     */
    public static SM2Signature getInstance(Object o) {
        try {
            if (o instanceof SM2Signature) {
                return (SM2Signature) o;
            } else if (o instanceof ASN1Sequence) {
                return new SM2Signature(ASN1Sequence.getInstance(o));
            } else if (o instanceof byte[]) {
                return new SM2Signature(ASN1Sequence.getInstance(o));
            }
        } catch (Exception e) {
            LOGGER.warning(ExceptionUtils.getStackTrace(e));
        }
        throw new IllegalArgumentException("Invalid object: " + o.getClass().getName());
    }


    public ASN1Integer getR() {
        return this.r;
    }


    public ASN1Integer getS() {
        return this.s;
    }


    public byte[] getByteR() {
        return processASN1Integer(r);
    }


    public byte[] getByteS() {
        return processASN1Integer(s);
    }


    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(r);
        v.add(s);
        return new DERSequence(v);
    }

    @Override
    public byte[] getEncoded() throws IOException {
        byte[] asnSignature;
        // Hand-built path: each INTEGER comes from format, then a SEQUENCE tag 0x30 with a single
        // length byte. Example: if r gives 32 bytes and s gives 33 bytes with a sign byte, they
        // become INTEGERs of 34 and 35 bytes, the length byte is 69 and the whole array is 71
        // bytes.
        if (allow_unsafe_integer) {

            byte[] asnR = format(r.getPositiveValue().toByteArray());
            byte[] asnS = format(s.getPositiveValue().toByteArray());

            int rLength = asnR.length;
            int sLength = asnS.length;

            asnSignature = new byte[rLength + sLength + 2];
            asnSignature[0] = 0x30;
            asnSignature[1] = (byte) (rLength + sLength);
            System.arraycopy(asnR, 0, asnSignature, 2, rLength);
            System.arraycopy(asnS, 0, asnSignature, rLength + 2, sLength);
        } else {
            // Otherwise the standard DER form from toASN1Primitive is used, whose INTEGER contents
            // carry no leading zero padding.
            asnSignature = toASN1Primitive().getEncoded();
        }
        return asnSignature;
    }

    /**
     * Wraps value bytes in an INTEGER tag and length. Values of 31 bytes or fewer are
     * right-aligned in a 32-byte content field after zero bytes; for example, a 30-byte value is
     * copied at offset 4 of a 34-byte array. Longer values are copied unchanged after a length
     * byte equal to their size.
     */
    private byte[] format(byte[] value) {
        int length = value.length;

        int copyPosition = 2;
        byte[] asnBinary;
        if (length <= 31) {
            copyPosition = 34 - value.length;
            asnBinary = new byte[34];
            asnBinary[0] = BERTags.INTEGER;
            asnBinary[1] = 0x20;
        } else {
            asnBinary = new byte[length + 2];
            asnBinary[0] = BERTags.INTEGER;
            asnBinary[1] = (byte) length;
        }
        System.arraycopy(value, 0, asnBinary, copyPosition, length);
        return asnBinary;
    }


    @Override
    public String toString() {
        String TAB = "\n\t";
        StringBuilder buff = new StringBuilder("SM2Signature::{" + TAB);
        buff.append("r=");
        buff.append(Hex.toHexString(getByteR()));
        buff.append(TAB);
        buff.append("s=");
        buff.append(Hex.toHexString(getByteS()));
        buff.append("\n}");
        return buff.toString();
    }


    /**
     * Produces a 32-byte big-endian form: shorter arrays are left-padded with zeros and 32-byte
     * arrays are returned as they are. A 33-byte array, which toByteArray yields when the top bit
     * is set and it adds a 0x00 sign byte, loses that first byte. Example: 0xFF gives {0x00,0xFF}
     * and comes out as 31 zero bytes then 0xFF. Anything longer throws IllegalStateException.
     */
    private byte[] processASN1Integer(ASN1Integer num) {
        byte[] value = num.getPositiveValue().toByteArray();
        byte[] rv = new byte[32];
        if (31 >= value.length) {
            System.arraycopy(value, 0, rv, 32 - value.length, value.length);
        } else if (32 == value.length) {
            rv = value;
        } else if (33 == value.length) {
            System.arraycopy(value, 1, rv, 0, 32);
        } else {
            throw new IllegalStateException("R or S`s byte length must be 32 or 33 !");
        }
        return rv;
    }

    public void enableUnsafeInteger(boolean enable) {
        this.allow_unsafe_integer = enable;
    }


    public static void main(String[] args) throws Exception {
        // Sets the Bouncy Castle property that lets ASN1Integer accept encodings with redundant
        // leading bytes, then parses a Base64 DER sample and prints r.
        System.setProperty("org.bouncycastle.asn1.allow_unsafe_integer", "true");
        String original = "MEUCIABskIPJhuz2/89uU1xk3C8o4oJ0oUl42bd3SPrNnaEeAiEAzLWaHsJ8wPxeoyjvcMEDJi1LWcWU/pthe9h4E+D7H4E=";
        byte[] signedData = Base64.decode(original);
        SM2Signature sm2Signature = SM2Signature.getInstance(signedData);
        System.out.println(sm2Signature.r);
    }
}
