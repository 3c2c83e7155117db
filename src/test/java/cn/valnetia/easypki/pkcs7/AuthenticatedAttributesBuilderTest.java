/*
 * Checks the static digest helpers of AuthenticatedAttributesBuilder against JDK and Bouncy Castle
 * digests of one fixed input.
 */
package cn.valnetia.easypki.pkcs7;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.junit.jupiter.api.Test;

class AuthenticatedAttributesBuilderTest {

    private static final byte[] DATA = "attributes".getBytes(StandardCharsets.UTF_8);

    @Test
    void makeDigestTakesNamesAndOids() throws Exception {
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(DATA);
        // The same algorithm can be chosen by its name or by its dotted OID, and both lines must
        // give the same SHA-1 bytes.
        assertArrayEquals(sha1, AuthenticatedAttributesBuilder.makeDigest(DATA, "SHA1"));
        assertArrayEquals(sha1, AuthenticatedAttributesBuilder.makeDigest(DATA, "1.3.14.3.2.26"));
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(DATA), AuthenticatedAttributesBuilder.makeDigest(DATA, "MD5"));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA),
                AuthenticatedAttributesBuilder.makeDigest(DATA, "2.16.840.1.101.3.4.2.1"));

        // The expected value is SM3 over the data alone, with no user-ID or public-key prefix.
        SM3Digest sm3 = new SM3Digest();
        sm3.update(DATA, 0, DATA.length);
        byte[] plainSm3 = new byte[32];
        sm3.doFinal(plainSm3, 0);
        assertArrayEquals(plainSm3, AuthenticatedAttributesBuilder.makeSM3DigestWithoutPublicKey(DATA));
    }
}
