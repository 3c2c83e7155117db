/*
 * Models the SEC 1 ECPrivateKey structure for building and parsing EC private key encodings. The
 * public constructors fill the version, the secret as either an INTEGER or an OCTET STRING, the
 * named curve, and optionally the public key. getInstance parses a DER sequence back through the
 * private constructor, and toASN1Primitive writes the fields out in sequence order with the
 * optional parts under explicit tags [0] and [1].
 */
package cn.valnetia.easypki.asn1.ec;

import java.math.BigInteger;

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
 *
 *<pre>
 * ECPrivateKey ::= SEQUENCE {
 *       version        INTEGER { ecPrivkeyVer1(1) } (ecPrivkeyVer1),
 *       privateKey     OCTET STRING,
 *       parameters [0] ECParameters {{ NamedCurve }} OPTIONAL,
 *       publicKey  [1] BIT STRING OPTIONAL
 *}
 *
 *
 *</pre>
 */
public class ECPrivateKey extends ASN1Object {

    private final ASN1Integer version;
    /**
     * Each constructor sets exactly one of privateKey and privateKeyString, and the encoder writes
     * whichever is non-null at position 1.
     */
    private ASN1Integer privateKey;

    private ASN1OctetString privateKeyString = null;
    private ECParameters parameters;
    private ASN1BitString publicKey;

    /**
     * Encodes the secret scalar as an INTEGER with version 1 and no [1] public key.
     */
    public ECPrivateKey(BigInteger privateKey, ASN1ObjectIdentifier namedCurve) {
        this.version = new ASN1Integer(1L);
        this.privateKey = new ASN1Integer(privateKey);
        this.parameters = new ECParameters(namedCurve);
    }

    /**
     * Takes the version from the caller instead of fixing it at 1, and stores the raw secret bytes
     * as an OCTET STRING with no public key.
     */
    public ECPrivateKey(BigInteger version, byte[] privateKey, ASN1ObjectIdentifier namedCurve) {
        this.version = new ASN1Integer(version);
        this.privateKeyString = new DEROctetString(privateKey);
        this.parameters = new ECParameters(namedCurve);
    }

    /**
     * publicKey is wrapped as a BIT STRING with no padding bits and emitted under tag [1].
     */
    public ECPrivateKey(byte[] privateKey, ASN1ObjectIdentifier namedCurve, byte[] publicKey) {
        this.version = new ASN1Integer(1L);
        this.privateKeyString = new DEROctetString(privateKey);
        this.parameters = new ECParameters(namedCurve);
        this.publicKey = new DERBitString(publicKey);
    }

    /**
     * Uses the given OCTET STRING object as is, rather than wrapping raw bytes.
     */
    public ECPrivateKey(ASN1OctetString privateKey, ASN1ObjectIdentifier namedCurve, byte[] publicKey) {
        this.version = new ASN1Integer(1L);
        this.privateKeyString = privateKey;
        this.parameters = new ECParameters(namedCurve);
        this.publicKey = new DERBitString(publicKey);
    }

    /**
     * Position 1 is read as the INTEGER or OCTET STRING that the constructors write, and the
     * optional [0] parameters and [1] public key follow it.
     */
    private ECPrivateKey(ASN1Sequence sequence) {
        // Index 0 is cast directly, so a sequence whose first element is not an INTEGER fails with
        // ClassCastException.
        this.version = (ASN1Integer) sequence.getObjectAt(0);
        if (sequence.getObjectAt(1) instanceof ASN1Integer) {
            this.privateKey = (ASN1Integer) sequence.getObjectAt(1);
        } else {
            this.privateKeyString = ASN1OctetString.getInstance(sequence.getObjectAt(1));
        }
        // Every element after position 1 must be a tagged object; tag 0 is read as the curve OID
        // and any other tag number as the public key, so a sequence with [0] then [1] fills both
        // fields.
        for (int i = 2; i < sequence.size(); i++) {
            ASN1TaggedObject object = ASN1TaggedObject.getInstance(sequence.getObjectAt(i));
            if (object.getTagNo() == 0) {
                this.parameters = new ECParameters(ASN1ObjectIdentifier.getInstance(object.getExplicitBaseObject()));
            } else {
                this.publicKey = DERBitString.getInstance(object.getExplicitBaseObject());
            }
        }
    }

    /**
     * Returns the same object for an ECPrivateKey, parses a byte[] or ASN1Sequence, and returns
     * null for any other type, including null.
     */
    public static ECPrivateKey getInstance(Object object) {
        ECPrivateKey instance = null;
        if (object instanceof ECPrivateKey) {
            instance = (ECPrivateKey) object;
        } else if (object instanceof byte[]) {
            ASN1Sequence sequence = ASN1Sequence.getInstance(object);
            instance = new ECPrivateKey(sequence);
        } else if (object instanceof ASN1Sequence) {
            instance = new ECPrivateKey((ASN1Sequence) object);
        }
        return instance;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        // The version comes first, then the secret, then [0] and [1] in that order, each optional
        // field written only when it is set.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        if (this.privateKey != null) {
            v.add(this.privateKey);
        }
        if (this.privateKeyString != null) {
            v.add(this.privateKeyString);
        }
        addOptional(v, 0, parameters);
        addOptional(v, 1, publicKey);
        return new DERSequence(v);
    }

    private void addOptional(ASN1EncodableVector v, int tagNo, ASN1Encodable obj) {
        if (obj != null) {
            // true selects explicit tagging, which matches the getExplicitBaseObject calls used
            // when parsing.
            v.add(new DERTaggedObject(true, tagNo, obj));
        }
    }
}
