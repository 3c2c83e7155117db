/*
 * Maps the signature algorithm chosen for a CMS signer to the identifier placed in the SignerInfo
 * signature-algorithm field. SM3 with SM2 becomes the SM2-1 signature identifier with no
 * parameters, and SHA-256 with RSA maps to its own constant. Every other OID raises a
 * RuntimeException.
 */
package cn.valnetia.easypki.cms;

import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSSignatureEncryptionAlgorithmFinder;

/**
 * 时间戳签名加密算法查找
 */
public class TSASignatureEncryptionAlgorithmFinder implements CMSSignatureEncryptionAlgorithmFinder {
    @Override
    public AlgorithmIdentifier findEncryptionAlgorithm(AlgorithmIdentifier signatureAlgorithm) {
        // The comparison uses only the dotted OID string; any parameters in the incoming
        // identifier are ignored.
        String algorithmId = signatureAlgorithm.getAlgorithm().getId();
        AlgorithmIdentifier encryptionAlgorithm;
        if (EPAlgorithmIdentifier.SM3_WITH_SM2_ENCRYPTION_ALGORITHM_OID.equals(algorithmId)) {
            encryptionAlgorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier(EPAlgorithmIdentifier.SM2_1_DIGITAL_SIGNATURE_ALGORITHM_OID));
        } else if (EPAlgorithmIdentifier.SHA256_WITH_RSA_ENCRYPTION_ALGORITHM_OID.equals(algorithmId)) {
            encryptionAlgorithm = EPAlgorithmIdentifier.SHA256_WITH_RSA_ENCRYPTION_ALGORITHM;
        } else {
            throw new RuntimeException("unsupported algorithm:" + algorithmId);
        }
        return encryptionAlgorithm;
    }
}
