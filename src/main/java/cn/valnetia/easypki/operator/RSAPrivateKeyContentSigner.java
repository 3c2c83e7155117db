/*
 * Signs content with an RSA private key for Bouncy Castle's ContentSigner API, using the JCA
 * Signature class. Written bytes collect in a buffer, and getSignature signs them with the
 * algorithm named in the constructor, or with the class's default RSA constant.
 * getAlgorithmIdentifier derives the reported identifier from that same name, so the label and the
 * signature agree.
 */
package cn.valnetia.easypki.operator;

import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;
import cn.valnetia.easypki.util.AlgorithmIdentifierConverter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Signature;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;

public class RSAPrivateKeyContentSigner implements ContentSigner {

    private AlgorithmIdentifier algorithm = EPAlgorithmIdentifier.SHA256_WITH_RSA_ENCRYPTION_ALGORITHM;

    /**
     * Set only when the constructor received a non-null algorithm name. getAlgorithmIdentifier
     * then converts the name instead of returning the default identifier.
     */
    private boolean isAlgorithmReset = false;

    private PrivateKey privateKey;
    private ByteArrayOutputStream outputStream = null;
    private String signatureAlgorithm = EPAlgorithmIdentifier.SHA256_WITH_RSA;

    public RSAPrivateKeyContentSigner(final PrivateKey privateKey, final String signatureAlgorithm) {
        this.privateKey = privateKey;
        outputStream = new ByteArrayOutputStream();
        // A null name keeps both the default algorithm name and its matching identifier.
        if (signatureAlgorithm != null) {
            this.signatureAlgorithm = signatureAlgorithm;
            this.isAlgorithmReset = true;
        }
    }

    public RSAPrivateKeyContentSigner(final PrivateKey privateKey) {
        this.privateKey = privateKey;
        outputStream = new ByteArrayOutputStream();
    }

    private RSAPrivateKeyContentSigner() {

    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        if (isAlgorithmReset) {
            // The identifier is recomputed from the name on every call and stored over the
            // default.
            this.algorithm = AlgorithmIdentifierConverter.getAlgorithmIdentifierOfRSA(signatureAlgorithm);
        }
        return algorithm;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public byte[] getSignature() {

        byte[] data = outputStream.toByteArray();
        // The buffer is cleared before signing, so even a failed attempt discards the data. The
        // next signature covers only bytes written afterwards.
        outputStream.reset();
        try {
            // A fresh Signature is looked up by name on each call. An unknown name or a mismatched
            // key type fails here and is rethrown as SecurityException.
            Signature sign = Signature.getInstance(signatureAlgorithm);
            sign.initSign(privateKey);
            sign.update(data);
            return sign.sign();
        } catch (Exception e) {
            throw new SecurityException(e.getMessage(), e);
        }
    }
}
