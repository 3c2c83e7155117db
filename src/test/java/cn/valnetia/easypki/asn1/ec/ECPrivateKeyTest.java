/*
 * Checks that the project's ECPrivateKey encodes to the SEC 1 ECPrivateKey structure that Bouncy
 * Castle reads. It also checks that decoding and encoding again gives the same bytes, both with
 * and without the optional public key.
 */
package cn.valnetia.easypki.asn1.ec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.junit.jupiter.api.Test;

class ECPrivateKeyTest {

    private static final ASN1ObjectIdentifier SM2_CURVE = new ASN1ObjectIdentifier("1.2.156.10197.1.301");

    @Test
    void keyFromRawBytesIsAnOctetStringAndReadsBack() throws Exception {
        byte[] d = new byte[32];
        // The top bit of the first byte is set to show that the raw bytes are read as unsigned, so
        // BigInteger(1, d) is the expected positive value.
        d[0] = (byte) 0x80;
        d[31] = 1;
        // The public key bytes are passed in as given and must come back unchanged in the BIT
        // STRING.
        byte[] encoded = new ECPrivateKey(d, SM2_CURVE, new byte[] {4, 1, 2}).getEncoded();
        org.bouncycastle.asn1.sec.ECPrivateKey standard = org.bouncycastle.asn1.sec.ECPrivateKey.getInstance(encoded);
        assertEquals(new BigInteger(1, d), standard.getKey());
        assertEquals(SM2_CURVE, standard.getParametersObject());
        assertArrayEquals(new byte[] {4, 1, 2}, standard.getPublicKey().getBytes());
        assertArrayEquals(encoded, ECPrivateKey.getInstance(encoded).getEncoded());
        // This second form leaves out the public key, and its encoding must also survive a decode
        // followed by a new encode.
        byte[] withoutPublicKey = new ECPrivateKey(BigInteger.ONE, d, SM2_CURVE).getEncoded();
        assertArrayEquals(withoutPublicKey, ECPrivateKey.getInstance(withoutPublicKey).getEncoded());
    }
}
