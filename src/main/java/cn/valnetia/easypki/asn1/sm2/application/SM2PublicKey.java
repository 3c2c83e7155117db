/*
 * Holds an SM2 public key as a DER BIT STRING with no unused bits. The key comes either as
 * prebuilt point bytes or as separate X and Y coordinates.
 */
package cn.valnetia.easypki.asn1.sm2.application;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;

/**
 * <code>
 * SM2PublicKey ::= BIT STRING
 * </code>
 *
 */
public class SM2PublicKey extends ASN1Object {

    private final ASN1BitString sm2PublicKey;

    public SM2PublicKey(byte[] sm2PubKey) {
        this.sm2PublicKey = new DERBitString(sm2PubKey);
    }

    /**
     * Builds the uncompressed form 0x04 ‖ X ‖ Y; 32-byte coordinates give 65 bytes.
     */
    public SM2PublicKey(byte[] x, byte[] y) {
        byte[] sm2Key = new byte[x.length + y.length + 1];
        sm2Key[0] = 0x04; // 未压缩
        System.arraycopy(x, 0, sm2Key, 1, x.length);
        System.arraycopy(y, 0, sm2Key, 1 + x.length, y.length);
        this.sm2PublicKey = new DERBitString(sm2Key);
    }


    @Override
    public ASN1Primitive toASN1Primitive() {
        return sm2PublicKey;
    }

    /**
     * Returns the BIT STRING's content bytes, which SM2EnvelopedKey and callers rewrap as point
     * bytes.
     */
    public byte[] getOctets() {
        return sm2PublicKey.getOctets();
    }
}
