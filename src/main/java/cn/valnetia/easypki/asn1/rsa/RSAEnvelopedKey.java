/*
 * Reads and re-encodes an enveloped key: a symmetric algorithm identifier, the encrypted symmetric
 * key, and the encrypted private key, held in that order in one DER SEQUENCE.
 */
package cn.valnetia.easypki.asn1.rsa;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 *
 * <pre>
 *     EnvelopedKey ::= SEQUENCE {
 *     symAlgoID   AlgorithmIdentifier,
 *     symEncryptedKey BIT STRING ,
 *     encryptedPrivateKey BIT STRING,
 * }
 *</pre>
 */
public class RSAEnvelopedKey implements ASN1Encodable {

    /**
     * 对称算法AlgorithmIdentifier
     */
    private final AlgorithmIdentifier symAlgoID;

    /**
     * 对称密钥密文
     */
    private final ASN1BitString symEncryptedKey;

    /**
     * 私钥密文
     */
    private final ASN1BitString encryptedPrivateKey;

    /**
     * This is the only construction path, and it accepts an already parsed sequence, not raw
     * bytes.
     */
    public static RSAEnvelopedKey getInstance(ASN1Sequence sequence) {
        return new RSAEnvelopedKey(sequence);
    }

    private RSAEnvelopedKey(ASN1Sequence sequence) {
        // Fields are taken by position 0, 1 and 2; a sequence with fewer than three elements makes
        // getObjectAt throw, and any extra elements are ignored.
        this.symAlgoID = AlgorithmIdentifier.getInstance(sequence.getObjectAt(0));
        this.symEncryptedKey = ASN1BitString.getInstance(sequence.getObjectAt(1));
        this.encryptedPrivateKey = ASN1BitString.getInstance(sequence.getObjectAt(2));
    }

    public AlgorithmIdentifier getSymAlgoID() {
        return symAlgoID;
    }

    public ASN1BitString getSymEncryptedKey() {
        return symEncryptedKey;
    }

    public ASN1BitString getEncryptedPrivateKey() {
        return encryptedPrivateKey;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        // Writes the three fields back in the order they were read, so parsing and encoding keep
        // the same layout.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(this.symAlgoID);
        v.add(this.symEncryptedKey);
        v.add(this.encryptedPrivateKey);
        return new DERSequence(v);
    }
}
