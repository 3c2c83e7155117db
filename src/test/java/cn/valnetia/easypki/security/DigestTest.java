/*
 * Checks EPMessageDigest and EPHMac, both chosen by OID, against known outputs. The digests are
 * SHA-1, MD5 and the SHA-2 sizes, and SM3 both plain and with the SM2 Z prefix built from a user
 * ID and a public key. Bouncy Castle's JCA HMAC-SM3 supplies the SM3 HMAC expected value. Input is
 * passed in pieces so that state must carry over between update calls. Unmapped OIDs and
 * public-key initialisation of a non-SM3 digest must throw.
 */
package cn.valnetia.easypki.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.valnetia.easypki.security.ec.ECDomainParametersHelper;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.Strings;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class DigestTest {

    private static final byte[] ABC = {'a', 'b', 'c'};
    /**
     * The SM3 OID is reused as the algorithm for the Z-prefixed digests and as the expected value
     * of getAlgorithmIdentifier.
     */
    private static final String SM3 = "1.2.156.10197.1.401";

    @Test
    void eachOidGivesTheStandardDigest() throws Exception {
        // Each row pairs an OID with the hex digest of "abc" that the test expects.
        String[][] abc = {
                {"1.3.14.3.2.26", "a9993e364706816aba3e25717850c26c9cd0d89d"},
                {"1.2.840.113549.2.5", "900150983cd24fb0d6963f7d28e17f72"},
                {"2.16.840.1.101.3.4.2.1", "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"},
                {"2.16.840.1.101.3.4.2.2", "cb00753f45a35e8bb5a03d699ac65007272c32ab0eded163"
                        + "1a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7"},
                {"2.16.840.1.101.3.4.2.3", "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                        + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f"},
                {SM3, "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0"}};
        for (String[] c : abc) {
            EPMessageDigest md = EPMessageDigest.getInstance(c[0]);
            // The input is split into two updates, so the digest must buffer across calls.
            md.update(new byte[] {'a'});
            md.update(new byte[] {'b', 'c'});
            assertEquals(c[1], Hex.toHexString(md.digest()), c[0]);
        }
        // This OID has no entry, and asking for it must throw rather than fall back to another
        // digest.
        assertThrows(NoSuchAlgorithmException.class, () -> EPMessageDigest.getInstance("2.16.840.1.101.3.4.2.4"));
    }

    @Test
    void sm3WithPublicKeyIsSm3OfZAndMessage() throws Exception {
        // a key whose x has a leading zero byte, so every field must be padded to 32 bytes
        ECPoint g = ECDomainParametersHelper.getECPointG();
        ECPoint q = g;
        // Adding G until x fits in 248 bits leaves x below 2^248, so its 32-byte encoding begins
        // with a zero byte. The loop stops at the first multiple of G for which this holds.
        while (q.normalize().getAffineXCoord().toBigInteger().bitLength() > 248) {
            q = q.add(g);
        }
        ECPoint key = q.normalize();
        EPMessageDigest md = EPMessageDigest.getInstance(SM3);
        md.initPublicKey(key);
        // With no ID given, initPublicKey is expected to use the 16-byte ID "1234567812345678"
        // when it builds Z.
        assertArrayEquals(sm3(z(Strings.toByteArray("1234567812345678"), key), ABC), md.digest(ABC));

        byte[] id = Strings.toByteArray("alice@example.com");
        md = EPMessageDigest.getInstance(SM3);
        // initUserID replaces the default ID, so the expected Z is built from this ID instead.
        md.initUserID(key, id);
        assertArrayEquals(sm3(z(id, key), ABC), md.digest(ABC));

        EPMessageDigest sha1 = EPMessageDigest.getInstance("1.3.14.3.2.26");
        // Only SM3 takes a public key; a SHA-1 digest must reject it.
        assertThrows(InvalidAlgorithmParameterException.class, () -> sha1.initPublicKey(key));
        // an older SM3 digest keeps its own algorithm after a newer SHA-1 one is made
        assertEquals(SM3, md.getAlgorithmIdentifier());
        // This call must still succeed, which shows that creating the SHA-1 instance did not
        // change this instance.
        md.initPublicKey(key);
    }

    @Test
    void hmacMatchesPublishedVectors() throws Exception {
        // RFC 2202 and RFC 4231, test case 2; SM3 against Bouncy Castle's JCA HMAC
        byte[] key = Strings.toByteArray("Jefe");
        byte[] data = Strings.toByteArray("what do ya want for nothing?");
        // The SM3 HMAC has no fixed vector in the table, so Bouncy Castle's output for the same
        // key and data is used as the expected value.
        Mac hmacSm3 = Mac.getInstance("HMACSM3", new BouncyCastleProvider());
        hmacSm3.init(new SecretKeySpec(key, "HMACSM3"));
        String[][] vectors = {
                {"1.3.6.1.5.5.8.1.1", "750c783e6ab0b503eaa86e310a5db738"},
                {"1.2.840.113549.2.7", "effcdf6ae5eb2fa2d27416d5f184df9c259a7c79"},
                {"1.2.840.113549.2.9", "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843"},
                {"1.2.840.113549.2.10", "af45d2e376484031617f78d2b58a6b1b9c7ef464f5a01b47e42ec3736322445e"
                        + "8e2240ca5e69e2c78b3239ecfab21649"},
                {"1.2.840.113549.2.11", "164b7a7bfcf819e2e395fbe73b56e0a387bd64222e831fd610270cd7ea250554"
                        + "9758bf75c05a994a6d034f65f8f0e6fdcaeab1a34d4a6b4b636e070a38bce737"},
                {"1.2.156.10197.1.401.2", Hex.toHexString(hmacSm3.doFinal(data))}};
        for (String[] c : vectors) {
            EPHMac mac = EPHMac.getInstance(c[0]);
            mac.init(key);
            // Feeding one byte and then the rest checks that the single-byte and ranged update
            // overloads share state.
            mac.update(data[0]);
            mac.update(data, 1, data.length - 1);
            assertEquals(c[1], Hex.toHexString(mac.doFinal()), c[0]);
        }
        // An HMAC OID with no mapping must throw NoSuchAlgorithmException.
        assertThrows(NoSuchAlgorithmException.class, () -> EPHMac.getInstance("1.2.840.113549.2.8"));
    }

    /**
     * Builds the SM2 Z value: the ID length in bits as two big-endian bytes, then the ID, then a,
     * b, Gx, Gy, Qx and Qy, each as 32 unsigned bytes, all hashed with SM3. For the 16-byte
     * default ID the length is 128 bits, written as 0x00 0x80.
     */
    private static byte[] z(byte[] id, ECPoint q) {
        int bits = id.length * 8;
        byte[] z = Arrays.concatenate(new byte[] {(byte) (bits >> 8), (byte) bits}, id);
        for (BigInteger v : new BigInteger[] {ECDomainParametersHelper.ecc_a, ECDomainParametersHelper.ecc_b,
                ECDomainParametersHelper.ecc_gx, ECDomainParametersHelper.ecc_gy,
                q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger()}) {
            z = Arrays.concatenate(z, BigIntegers.asUnsignedByteArray(32, v));
        }
        return sm3(z);
    }

    /**
     * Hashes the parts in order as one SM3 input, so sm3(z, m) is SM3 over z followed by m.
     */
    private static byte[] sm3(byte[]... parts) {
        SM3Digest digest = new SM3Digest();
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }
}
