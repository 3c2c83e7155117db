/*
 * Holds an SM2 key pair as Bouncy Castle JCA key objects. The pair is built either from a
 * low-level AsymmetricCipherKeyPair or from ready-made keys, and the two getters hand the keys out
 * unchanged.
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
 * 国密SM2密钥对
 */
public class SM2BCKeyPair{

    private BCECPublicKey ecPublicKey;
    private BCECPrivateKey ecPrivateKey;


    /**
     * Converts low-level EC parameters into JCA keys under the algorithm name that CertificateUtil
     * also treats as SM2, taking the curve spec from ECDomainParametersHelper; the casts throw
     * ClassCastException for keys that are not EC parameters.
     */
    public SM2BCKeyPair(AsymmetricCipherKeyPair keyPair) throws IOException {
        ECPublicKeyParameters publicKeyParameters=(ECPublicKeyParameters)keyPair.getPublic();
        ECPrivateKeyParameters privateKeyParameters=(ECPrivateKeyParameters)keyPair.getPrivate();
        ecPublicKey=new BCECPublicKey("1.2.156.10197.1.301",publicKeyParameters, ECDomainParametersHelper.getECParameterSpec(),BouncyCastleProvider.CONFIGURATION);
        // The public key is built first because the private key constructor takes it as an
        // argument.
        ecPrivateKey = new BCECPrivateKey("1.2.156.10197.1.301",privateKeyParameters, ecPublicKey, ECDomainParametersHelper.getECParameterSpec(), BouncyCastleProvider.CONFIGURATION);
    }

    /**
     * Stores both keys as given, with no check that they belong together.
     */
    public SM2BCKeyPair(BCECPublicKey publicKey,BCECPrivateKey privateKey) throws IOException {
        ecPublicKey= publicKey;
        ecPrivateKey =privateKey;
    }

    public BCECPublicKey getBCECPublicKey() {
        return ecPublicKey;
    }

    public BCECPrivateKey getBCECPrivateKey() {
        return ecPrivateKey;
    }
}
