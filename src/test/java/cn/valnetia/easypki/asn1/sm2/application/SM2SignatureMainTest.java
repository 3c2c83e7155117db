/*
 * Runs SM2Signature.main with standard output captured and checks that it prints the r value of
 * its built-in DER sample as a decimal number.
 */
package cn.valnetia.easypki.asn1.sm2.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class SM2SignatureMainTest {

    @Test
    void mainPrintsR() throws Exception {
        // the sample in main: 30 45 02 20 | r with a redundant leading zero | 02 21 s
        byte[] der = Base64.getDecoder().decode(
                "MEUCIABskIPJhuz2/89uU1xk3C8o4oJ0oUl42bd3SPrNnaEeAiEAzLWaHsJ8wPxeoyjvcMEDJi1LWcWU/pthe9h4E+D7H4E=");
        // Bytes 4 to 35 are the 32 content bytes of r after the 30 45 02 20 header, and they are
        // read as unsigned.
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(der, 4, 36));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            SM2Signature.main(new String[0]);
        } finally {
            System.setOut(stdout);
            System.clearProperty("org.bouncycastle.asn1.allow_unsafe_integer");
        }
        // trim removes the line ending that the printed line adds.
        assertEquals(r.toString(), out.toString().trim());
    }
}
