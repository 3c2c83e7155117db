/*
 * Wraps a named-curve OID as the ASN.1 ECParameters CHOICE; encoding returns that OID itself, so
 * no extra SEQUENCE or tag is added around it.
 */
package cn.valnetia.easypki.asn1.ec;

import org.bouncycastle.asn1.ASN1Choice;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * ASN.1 ECParameters.
 *
 *  <pre>
 * ECParameters ::= CHOICE {
 *         namedCurve         OBJECT IDENTIFIER
 *         -- implicitCurve  NULL
 *         -- specifiedCurve SpecifiedECDomain
 * }
 * </pre>
 */
public class ECParameters extends ASN1Object implements ASN1Choice {

    /**
     * Only the named-curve form is ever stored, since the single constructor takes an OID.
     */
    private final ASN1Primitive params;

    public ECParameters(ASN1ObjectIdentifier namedCurve) {
        this.params = namedCurve;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return params;
    }
}
