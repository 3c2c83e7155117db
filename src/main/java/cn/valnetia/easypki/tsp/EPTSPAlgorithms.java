/*
 * Adds an SM3 digest identifier to Bouncy Castle's time-stamp algorithm constants and collects the
 * digests accepted here into one set.
 */
package cn.valnetia.easypki.tsp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TSPAlgorithms;

public interface EPTSPAlgorithms extends TSPAlgorithms {

    ASN1ObjectIdentifier SM3 = new ASN1ObjectIdentifier("1.2.156.10197.1.401");

    /**
     * Holds eleven identifiers, and lookups match by OID value.
     */
    Set<ASN1ObjectIdentifier> ALLOWED = new HashSet<>(Arrays.asList(
            GOST3411,
            MD5,
            SHA1,
            SHA224,
            SHA256,
            SHA384,
            SHA512,
            SM3,
            RIPEMD128,
            RIPEMD160,
            RIPEMD256));
}
