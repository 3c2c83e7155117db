/*
 * Signs content with SM2 through Bouncy Castle's ContentSigner API. Callers write the data into an
 * in-memory buffer obtained from getOutputStream. getSignature then passes the whole buffer to
 * SM2Signature, together with the public key when one was supplied, and the algorithm is reported
 * as SM3withSM2. After a successful signature the buffer is reset and any preset temporary key
 * pair is dropped, so the same instance can sign again.
 */
package cn.valnetia.easypki.operator;

import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;
import cn.valnetia.easypki.security.SM2Signature;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.operator.ContentSigner;

public class BCSM2PrivateKeyContentSigner implements ContentSigner {

    private final AlgorithmIdentifier algorithm = EPAlgorithmIdentifier.SM3_WITH_SM2_ENCRYPTION_ALGORITHM;

    private ECPrivateKey privateKey;
    private ECPublicKey publicKey;
    /**
     * Holds every byte written since the last successful getSignature; all of it is signed
     * together.
     */
    private ByteArrayOutputStream outputStream = null;

    // 用户预置的临时密钥对
    private AsymmetricCipherKeyPair temporaryKeyPair;

    public BCSM2PrivateKeyContentSigner(final ECPrivateKey privateKey) {
        this.privateKey = privateKey;
        outputStream = new ByteArrayOutputStream();
    }


    public BCSM2PrivateKeyContentSigner(final ECPrivateKey privateKey, final ECPublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        outputStream = new ByteArrayOutputStream();
    }

    /**
     * Leaves the keys and the buffer null; because it is private, only this class could use it.
     */
    private BCSM2PrivateKeyContentSigner() {

    }

    /**
     * The key pair serves the next signature only, and is then cleared, so that no two signatures
     * share k. Passing null returns to plain sign().
     */
    public void presetTemporaryKeyPair(AsymmetricCipherKeyPair keyPair) {
        this.temporaryKeyPair = keyPair;
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return algorithm;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public byte[] getSignature() {
        byte[] signature;
        byte[] data = outputStream.toByteArray();

        try {
            SM2Signature sign = new SM2Signature();
            // The two-argument initSign runs only when the caller supplied a public key.
            if (publicKey != null) {
                sign.initSign(privateKey, publicKey);
            } else {
                sign.initSign(privateKey);
            }
            // The whole buffer goes in as a single update, so the signature covers the exact
            // concatenation of all writes.
            sign.update(data);

            // 预置了临时密钥对时使用该密钥对签名
            if (temporaryKeyPair != null) {
                signature = sign.sign(temporaryKeyPair);
            } else {
                signature = sign.sign();
            }
        } catch (Exception e) {
            // Any failure becomes an unchecked SecurityException. The buffer and the temporary key
            // pair are then left untouched, so a later call signs the same data again.
            throw new SecurityException(e.getMessage(), e);
        }
        // Emptying the buffer only after success means the next signature covers only bytes
        // written from now on.
        outputStream.reset();
        temporaryKeyPair = null;
        return signature;
    }
}
