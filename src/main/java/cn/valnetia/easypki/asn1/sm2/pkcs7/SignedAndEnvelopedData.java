/*
 * Immutable ASN.1 SignedAndEnvelopedData. The constructor stores the seven parts as given without
 * checks, and toASN1Primitive writes them as one DER SEQUENCE in definition order. The certificate
 * and CRL sets are inserted only when they are non-empty.
 */
package cn.valnetia.easypki.asn1.sm2.pkcs7;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;

/**
 * <pre>
 * SignedAndEnvelopedData ::= SEQUENCE {
 *     version               Version,
 *     recipientInfos        RecipientInfos,
 *     digestAlgorithms      DigestAlgorithmIdentifiers,
 *     encryptedContentInfo  EncryptedContentInfo,
 *     certificates          [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
 *     crls                  [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *     signerInfos           SignerInfos
 * }
 * </pre>
 */
public class SignedAndEnvelopedData extends ASN1Object {

    private final ASN1Integer version;
    private final ASN1Set recipientInfos;
    private final ASN1Set digestAlgorithms;
    private final EncryptedContentInfo encryptedContentInfo;
    private final ASN1Set certificates;
    private final ASN1Set crls;
    private final ASN1Set signerInfos;

    /**
     * certificates and crls may be null or empty; either way they are left out of the encoding.
     */
    public SignedAndEnvelopedData(ASN1Integer version, ASN1Set recipientInfos, ASN1Set digestAlgorithms,
            EncryptedContentInfo encryptedContentInfo, ASN1Set certificates, ASN1Set crls, ASN1Set signerInfos) {
        this.version = version;
        this.recipientInfos = recipientInfos;
        this.digestAlgorithms = digestAlgorithms;
        this.encryptedContentInfo = encryptedContentInfo;
        this.certificates = certificates;
        this.crls = crls;
        this.signerInfos = signerInfos;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(recipientInfos);
        v.add(digestAlgorithms);
        v.add(encryptedContentInfo);
        // An empty set is skipped, because the OPTIONAL marking allows leaving it out, rather than
        // writing an empty [0].
        if (certificates != null && certificates.size() > 0) {
            // false means implicit tagging: the SET tag is replaced, so a certificate set starts
            // with 0xA0 instead of 0x31.
            v.add(new DERTaggedObject(false, 0, certificates));
        }
        if (crls != null && crls.size() > 0) {
            // The same implicit rule applies here, so the CRL set starts with 0xA1.
            v.add(new DERTaggedObject(false, 1, crls));
        }
        // signerInfos always comes last, after any optional tagged sets.
        v.add(signerInfos);
        return new DERSequence(v);
    }
}
