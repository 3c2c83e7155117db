/*
 * Checks AlgorithmIdentifierConverter's lookup of RSA signature identifiers, and its reduction of
 * a signature name to a hash name that EPAlgorithmIdentifier then resolves.
 */
package cn.valnetia.easypki.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.jupiter.api.Test;

class AlgorithmIdentifierConverterTest {

    @Test
    void lookupsGiveTheIdentifiersCallersUse() {
        // Name lookup ignores case, as sha1withrsa shows, a dotted identifier passes through
        // unchanged, and each result carries DER NULL parameters.
        String[][] rsa = {{"SHA256withRSA", "1.2.840.113549.1.1.11"}, {"1.2.840.113549.1.1.11", "1.2.840.113549.1.1.11"},
                {"sha1withrsa", "1.2.840.113549.1.1.5"}, {"SHA512withRSA", "1.2.840.113549.1.1.13"}};
        for (String[] c : rsa) {
            AlgorithmIdentifier id = AlgorithmIdentifierConverter.getAlgorithmIdentifierOfRSA(c[0]);
            assertEquals(c[1], id.getAlgorithm().getId(), c[0]);
            assertEquals(DERNull.INSTANCE, id.getParameters(), c[0]);
        }
        // SHA384withRSA is absent from the lookup and gives IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AlgorithmIdentifierConverter.getAlgorithmIdentifierOfRSA("SHA384withRSA"));

        // signature name -> hash name -> hash identifier, as the PKCS#7 signers join them
        String[][] hash = {{"SHA256withRSA", "2.16.840.1.101.3.4.2.1"}, {"SHA1withRSA", "1.3.14.3.2.26"},
                {"SM3withSM2", "1.2.156.10197.1.401"}};
        for (String[] c : hash) {
            String name = AlgorithmIdentifierConverter.parseHashAlgorithm(c[0]);
            assertEquals(c[1], EPAlgorithmIdentifier.getAlgorithmIdentifier(name).getAlgorithm().getId(), c[0]);
        }
        // A name with no hash part, such as SM2, is refused.
        assertThrows(IllegalArgumentException.class, () -> AlgorithmIdentifierConverter.parseHashAlgorithm("SM2"));
    }
}
