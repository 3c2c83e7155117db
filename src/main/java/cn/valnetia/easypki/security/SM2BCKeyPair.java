/*
 * Holds an SM2 public and private key as Bouncy Castle JCA key objects, either converted from a
 * lightweight key pair or taken as given.
 */
package cn.valnetia.easypki.security;

import cn.valnetia.easypki.security.ec.ECDomainParametersHelper;

import java.io.IOException;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * SM2 密钥对封装类
 *
 */
public class SM2BCKeyPair {
    private final BCECPublicKey ecPublicKey;
    private final BCECPrivateKey ecPrivateKey;

    /**
     * Casts both halves to EC parameter classes, so a non-EC pair fails with ClassCastException.
     * Both keys get the same parameter spec from ECDomainParametersHelper, and the private key is
     * built with the public key object created just before it.
     */
    public SM2BCKeyPair(AsymmetricCipherKeyPair keyPair) throws IOException {
        ECPublicKeyParameters publicKeyParameters = (ECPublicKeyParameters) keyPair.getPublic();
        ECPrivateKeyParameters privateKeyParameters = (ECPrivateKeyParameters) keyPair.getPrivate();
        ecPublicKey = new BCECPublicKey("1.2.156.10197.1.301", publicKeyParameters, ECDomainParametersHelper.getECParameterSpec(), BouncyCastleProvider.CONFIGURATION);
        ecPrivateKey = new BCECPrivateKey("1.2.156.10197.1.301", privateKeyParameters, ecPublicKey, ECDomainParametersHelper.getECParameterSpec(), BouncyCastleProvider.CONFIGURATION);
    }

    /**
     * Stores the two keys as supplied without comparing them; SM2BCKeyPairGenerator.checkKeyPair
     * can test whether they match.
     */
    public SM2BCKeyPair(BCECPublicKey publicKey, BCECPrivateKey privateKey) throws IOException {
        this.ecPublicKey = publicKey;
        this.ecPrivateKey = privateKey;
    }

    public BCECPublicKey getBCECPublicKey() {
        return ecPublicKey;
    }

    public BCECPrivateKey getBCECPrivateKey() {
        return ecPrivateKey;
    }
}
