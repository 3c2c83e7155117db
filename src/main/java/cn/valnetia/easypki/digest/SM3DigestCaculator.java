/*
 * Exposes an SM3 hash as a Bouncy Castle DigestCalculator. Bytes written to the stream from
 * getOutputStream feed one running SM3 digest, and getDigest finishes that digest and returns the
 * result.
 */
package cn.valnetia.easypki.digest;

import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;

import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculator;

public class SM3DigestCaculator implements DigestCalculator {

    /**
     * The identifier is built once from the SM3 OID constant and handed to callers so they can
     * label the digest they embed.
     */
    final AlgorithmIdentifier sm3AlgorithmIdentifier
            = new AlgorithmIdentifier(new ASN1ObjectIdentifier(EPAlgorithmIdentifier.SM3_ALGORITHM_OID));

    /**
     * Each calculator has exactly one stream, so writes from every caller of getOutputStream add
     * to the same digest state.
     */
    private final SM3DigestOutputStream outputStream = new SM3DigestOutputStream();

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return sm3AlgorithmIdentifier;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public byte[] getDigest() {
        return outputStream.getDigest();
    }
}
