/*
 * Models the EC private key SEQUENCE of version, private key octets, [0] curve parameters and [1]
 * public key bit string; it is parsed from a sequence or bytes and written back as DER. The
 * parsing constructor reads all four elements by position and accepts the [0] field only as a
 * named-curve object identifier. The public constructor leaves version at 1. toASN1Primitive
 * writes both tagged fields with explicit tagging and omits any that is null.
 */
package cn.valnetia.easypki.asn1.sm2.syntax;

import cn.valnetia.easypki.asn1.ec.ECParameters;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * EC private key structure
 * * OpenSSL EC private key format：
 * * <pre>
 * * ECPrivateKey ::= SEQUENCE {
 *      version        INTEGER

 *      privateKey     OCTET STRING

 *      parameters [0] ECParameters {{ NamedCurve }} OPTIONAL
 *      publicKey  [1] BIT STRING OPTIONAL  }
 *      }
 * * </pre>
 */
public class ECPrivateKey extends ASN1Object {
    /**
     * This default matters only for the public constructor; the parsing constructor replaces it
     * with the encoded version.
     */
    private ASN1Integer version = new ASN1Integer(1);
    private final ASN1OctetString privateKey;
    private final ECParameters parameters;
    private final ASN1BitString publicKey;

    private ECPrivateKey(ASN1Sequence sequence) {
        this.version = ASN1Integer.getInstance(sequence.getObjectAt(0));
        this.privateKey = ASN1OctetString.getInstance(sequence.getObjectAt(1));

        // Element 2 must be a tagged object whose inner object is an OBJECT IDENTIFIER; any other
        // parameter form makes getInstance throw.
        ASN1TaggedObject taggedObject = ASN1TaggedObject.getInstance(sequence.getObjectAt(2));
        ASN1ObjectIdentifier identifier = ASN1ObjectIdentifier.getInstance(taggedObject.getBaseObject());
        this.parameters = new ECParameters(identifier);

        ASN1TaggedObject pubObject = ASN1TaggedObject.getInstance(sequence.getObjectAt(3));
        this.publicKey = ASN1BitString.getInstance(pubObject.getBaseObject());
    }

    /**
     * Returns null for any other type, including null, instead of throwing. Byte arrays are first
     * parsed as a sequence.
     */
    public static ECPrivateKey getInstance(Object object) {
        ECPrivateKey instance = null;
        if (object instanceof ECPrivateKey) {
            instance = (ECPrivateKey) object;
        } else if (object instanceof ASN1Sequence) {
            instance = new ECPrivateKey(ASN1Sequence.getInstance(object));
        } else if (object instanceof byte[]) {
            instance = new ECPrivateKey(ASN1Sequence.getInstance(object));
        }
        return instance;
    }

    /**
     * Wraps the raw scalar bytes in an OCTET STRING and the public point bytes in a BIT STRING
     * with zero unused bits.
     */
    public ECPrivateKey(byte[] sm2PrivateKey, ECParameters parameters, byte[] publicKey) {
        this.privateKey = new DEROctetString(sm2PrivateKey);
        this.parameters = parameters;
        this.publicKey = new DERBitString(publicKey);
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(this.version);
        v.add(this.privateKey);
        addOptional(v, 0, parameters);
        addOptional(v, 1, publicKey);
        return new DERSequence(v);
    }

    /**
     * Explicit tagging (true) keeps the inner object's own tag inside the [tagNo] wrapper, which
     * matches how the parsing constructor unwraps it with getBaseObject.
     */
    private void addOptional(ASN1EncodableVector v, int tagNo, ASN1Encodable obj) {
        if (null != obj) {
            v.add(new DERTaggedObject(true, tagNo, obj));
        }
    }

    public ASN1Integer getVersion() {
        return this.version;
    }

    public ASN1OctetString getPrivateKey() {
        return this.privateKey;
    }

    public ECParameters getParameters() {
        return this.parameters;
    }

    public ASN1BitString getPublicKey() {
        return this.publicKey;
    }
}
