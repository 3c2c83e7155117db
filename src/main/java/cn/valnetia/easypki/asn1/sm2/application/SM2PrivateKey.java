/*
 * Wraps an SM2 private scalar as a bare ASN.1 INTEGER. toASN1Primitive returns the held
 * ASN1Integer itself, so it encodes as that INTEGER alone.
 */
package cn.valnetia.easypki.asn1.sm2.application;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * <code>
 * SM2PrivateKey ::= INTEGER
 * </code>
 *
 */
public class SM2PrivateKey extends ASN1Object {

    private final ASN1Integer sm2PrivateKey;

    /**
     * Creates a new SM2PrivateKey.
     *
     * @param userD
     */
    public SM2PrivateKey(ASN1Integer userD) {
        this.sm2PrivateKey = userD;
    }

    /**
     * Creates a new SM2PrivateKey.
     *
     * @param userD
     */
    public SM2PrivateKey(BigInteger userD) {
        this.sm2PrivateKey = new ASN1Integer(userD);
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return sm2PrivateKey;
    }

    /**
     * Returns the INTEGER's signed value; a value built from a non-negative BigInteger comes back
     * unchanged.
     */
    public BigInteger toBigInteger() {
        return this.sm2PrivateKey.getValue();
    }
}
