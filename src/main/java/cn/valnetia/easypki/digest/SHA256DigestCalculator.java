/*
 * Supplies a SHA-256 digest calculator for Bouncy Castle operator APIs. Everything written to the
 * single stream feeds one SHA-256 state, and getDigest returns that hash to go with the algorithm
 * identifier built from the project's SHA-256 OID.
 */
package cn.valnetia.easypki.digest;

import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;

import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.io.DigestOutputStream;
import org.bouncycastle.operator.DigestCalculator;

/**
 * SHA-256 calculator. As with the SM3 one, every caller of getOutputStream() writes into the same
 * digest state.
 */
public class SHA256DigestCalculator implements DigestCalculator {

    /**
     * Built once per instance and returned unchanged on every call.
     */
    final AlgorithmIdentifier sha256AlgorithmIdentifier
            = new AlgorithmIdentifier(new ASN1ObjectIdentifier(EPAlgorithmIdentifier.SHA256_ALGORITHM_OID));

    private final DigestOutputStream outputStream = new DigestOutputStream(new SHA256Digest());

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return sha256AlgorithmIdentifier;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public byte[] getDigest() {
        // Reading the digest completes the hash, and the Bouncy Castle digest resets on doFinal,
        // so later writes start a new hash.
        return outputStream.getDigest();
    }
}
