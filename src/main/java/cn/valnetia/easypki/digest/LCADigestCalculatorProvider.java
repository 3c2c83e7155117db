package cn.valnetia.easypki.digest;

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
                ("1.2.156.10197.1.501".equals(algorithmIdentifier.getAlgorithm().getId())) ||
                ("1.2.156.10197.1.401".equals(algorithmIdentifier.getAlgorithm().getId()))) {
            return new SM3DigestCaculator();
        } else if (algorithmIdentifier.getAlgorithm().getId().equals("2.16.840.1.101.3.4.2.1")) {
            return new SHA256DigestCalculator();
        } else if (algorithmIdentifier.getAlgorithm().getId().equals("1.3.14.3.2.26")) {
            return new SHA1DigestCalculator();
        }
        throw new OperatorCreationException("unsupported algorithm: " + algorithmIdentifier.getAlgorithm().getId());
    }
}
