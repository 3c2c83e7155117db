/*
 * ASN.1 RecipientInfo built through setters and encoded as a DER SEQUENCE. There are no getters or
 * defaults, and calling a setter again replaces the earlier value. The version is typically
 * Version.V1.getVersion(), which is INTEGER 1.
 */
package cn.valnetia.easypki.asn1.sm2.pkcs7;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * <pre>
 * RecipientInfo ::= SEQUENCE {
 *     version                 Version,
 *     issuerAndSerialNumber   IssuerAndSerialNumber,
 *     keyEncryptionAlgorithm  KeyEncryptionAlgorithmIdentifier,
 *     encryptedKey            EncryptedKey
 * }
 * </pre>
 */
public class RecipientInfo extends ASN1Object {

    private ASN1Integer version;
    private IssuerAndSerialNumber issuerAndSerialNumber;
    private AlgorithmIdentifier keyEncryptionAlgorithm;
    private ASN1OctetString encryptedKey;

    public void setVersion(ASN1Integer version) {
        this.version = version;
    }

    public void setIssuerAndSerialNumber(IssuerAndSerialNumber issuerAndSerialNumber) {
        this.issuerAndSerialNumber = issuerAndSerialNumber;
    }

    public void setKeyEncryptionAlgorithm(AlgorithmIdentifier keyEncryptionAlgorithm) {
        this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
    }

    public void setEncryptedKey(ASN1OctetString encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

    /**
     * Every field must be set first; the elements follow the order of the definition.
     */
    @Override
    public ASN1Primitive toASN1Primitive() {
        // The order of the adds fixes the element order that decoders expect; reordering them
        // produces a different structure, not just different bytes.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(issuerAndSerialNumber);
        v.add(keyEncryptionAlgorithm);
        v.add(encryptedKey);
        return new DERSequence(v);
    }
}
