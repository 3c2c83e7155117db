/*
 * Checks that LCADigestCalculatorProvider hands out calculators for SM3, SHA-256 and SHA-1. Each
 * calculator must report its digest OID and compute the expected digest from bytes written to its
 * output stream. The provider must refuse an OID it does not support.
 */
package cn.valnetia.easypki.digest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class LCADigestCalculatorProviderTest {

    private static final String SM3_ABC = "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";

    @Test
    void providerGivesCalculatorsWithStandardDigests() throws Exception {
        LCADigestCalculatorProvider provider = new LCADigestCalculatorProvider();
        // Each row gives the requested OID, the OID the calculator must report, and the expected
        // hex digest. The second row asks with the SM3withSM2 signature OID and must get a plain
        // SM3 calculator.
        String[][] cases = {
                {"1.2.156.10197.1.401", "1.2.156.10197.1.401", SM3_ABC},
                {"1.2.156.10197.1.501", "1.2.156.10197.1.401", SM3_ABC},
                {"2.16.840.1.101.3.4.2.1", "2.16.840.1.101.3.4.2.1",
                        "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"},
                {"1.3.14.3.2.26", "1.3.14.3.2.26", "a9993e364706816aba3e25717850c26c9cd0d89d"}};
        for (String[] c : cases) {
            DigestCalculator calculator = provider.get(new AlgorithmIdentifier(new ASN1ObjectIdentifier(c[0])));
            OutputStream out = calculator.getOutputStream();
            out.write('a');
            // Writes 'b' and 'c' from offset 1 of "xbc", so every calculator digests "abc" and the
            // offset handling of write is exercised too.
            out.write(new byte[] {'x', 'b', 'c'}, 1, 2);
            assertEquals(c[1], calculator.getAlgorithmIdentifier().getAlgorithm().getId(), c[0]);
            assertEquals(c[2], Hex.toHexString(calculator.getDigest()), c[0]);
        }
        // 2.16.840.1.101.3.4.2.2 is not among the supported OIDs, so get must throw
        // OperatorCreationException.
        assertThrows(OperatorCreationException.class,
                () -> provider.get(new AlgorithmIdentifier(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.2"))));
    }
}
