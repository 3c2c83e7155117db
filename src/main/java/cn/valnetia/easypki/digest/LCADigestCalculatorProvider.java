/*
 * Chooses a digest calculator from the algorithm OID in the requested identifier. It tests SM3 and
 * SM3-with-SM2 first, then SHA-256, then SHA-1. Each successful call returns a new calculator, so
 * separate requests never write into one digest state.
 */
package cn.valnetia.easypki.digest;

import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;

public class LCADigestCalculatorProvider implements DigestCalculatorProvider {
    @Override
    public DigestCalculator get(AlgorithmIdentifier algorithmIdentifier) throws OperatorCreationException {
        // A missing algorithm OID falls through to SM3, as do both OIDs checked here. Any other
        // OID not matched below raises OperatorCreationException naming that OID.
        if ((algorithmIdentifier.getAlgorithm() == null) ||
                (EPAlgorithmIdentifier.SM3_WITH_SM2_ENCRYPTION_ALGORITHM_OID.equals(algorithmIdentifier.getAlgorithm().getId())) ||
                (EPAlgorithmIdentifier.SM3_ALGORITHM_OID.equals(algorithmIdentifier.getAlgorithm().getId()))) {
            return new SM3DigestCaculator();
        } else if (algorithmIdentifier.getAlgorithm().getId().equals(EPAlgorithmIdentifier.SHA256_ALGORITHM_OID)) {
            // A null OID never gets this far because the first branch takes it, so getAlgorithm()
            // here always has an OID to read.
            return new SHA256DigestCalculator();
        } else if (algorithmIdentifier.getAlgorithm().getId().equals(EPAlgorithmIdentifier.SHA1_ALGORITHM_OID)) {
            // An OID equal to none of the four constants reaches the throw below.
            return new SHA1DigestCalculator();
        }
        throw new OperatorCreationException("unsupported algorithm: " + algorithmIdentifier.getAlgorithm().getId());
    }
}
