/*
 * Checks SM2Signature and BCSM2PrivateKeyContentSigner using one static SM2 key pair. Signatures
 * are verified by the public key, by a certificate and by Bouncy Castle's SM3withSM2, in both
 * directions. The tests require that the user ID affects the hash, that a preset ephemeral key
 * gives the same signature each time but is used for one signature only, and that signers and
 * verifiers can be re-initialised and reused. The helpers sign and verify fix the call order:
 * initUserID, then initSign or initVerify, then update.
 */
package cn.valnetia.easypki.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.valnetia.easypki.TestPki;
import cn.valnetia.easypki.operator.BCSM2PrivateKeyContentSigner;
import cn.valnetia.easypki.security.sm2.SM2;
import cn.valnetia.easypki.security.sm2.SM2Result;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SM2SignatureTest {

    private static final byte[] MESSAGE = {'m', 's', 'g'};
    /**
     * These keys are set once by the BeforeAll method and only read by the tests, so no test may
     * replace them.
     */
    private static BCECPublicKey pub;
    private static BCECPrivateKey priv;

    @BeforeAll
    static void keys() throws Exception {
        SM2BCKeyPair pair = TestPki.sm2KeyPair();
        pub = pair.getBCECPublicKey();
        priv = pair.getBCECPrivateKey();
    }

    @Test
    void signaturesOfBothInitFormsVerifyWithKeyAndCertificateOnlyWhenUnchanged() throws Exception {
        SM2Signature byKey = new SM2Signature();
        byKey.initSign(priv);
        byKey.update(MESSAGE);
        SM2Signature byPair = new SM2Signature();
        // The two-argument initSign also takes the public key. The signature it makes must verify
        // exactly like one from the private key alone.
        byPair.initSign(priv, pub);
        byPair.update(MESSAGE);
        X509Certificate cert = TestPki.sm2Certificate("CN=signer", new SM2BCKeyPair(pub, priv));
        for (byte[] signature : new byte[][] {byKey.sign(), byPair.sign()}) {
            // A null user ID on both sides means the default ID is used for signing and verifying.
            assertTrue(verify(null, MESSAGE, signature));
            SM2Signature withCert = new SM2Signature();
            withCert.initVerify(cert);
            withCert.update(MESSAGE);
            assertTrue(withCert.verify(signature));
            // Changing the last byte of the message must break verification.
            assertFalse(verify(null, new byte[] {'m', 's', 'G'}, signature));
            // Adding one to s with r kept must make the signature fail.
            assertFalse(verify(null, MESSAGE, withS(signature, BigInteger.ONE)));
        }
    }

    @Test
    void userIdsMustMatch() throws Exception {
        // The user ID goes into Z and so into the signed hash, so verifying with the default ID
        // must fail.
        byte[] signature = sign("alice@example.com", null);
        assertTrue(verify("alice@example.com", MESSAGE, signature));
        assertFalse(verify(null, MESSAGE, signature));
    }

    @Test
    void digestSignAndPresetTemporaryKeyPair() throws Exception {
        EPMessageDigest sm3 = EPMessageDigest.getInstance("1.2.156.10197.1.401");
        // The digest is built with the same public key and the default ID that the verifier uses,
        // so digestSign over it matches a normal verify of MESSAGE.
        sm3.initPublicKey(pub);
        SM2Signature signer = new SM2Signature();
        signer.initSign(priv);
        assertTrue(verify(null, MESSAGE, signer.digestSign(sm3.digest(MESSAGE))));

        // the same ephemeral key gives the same signature
        AsymmetricCipherKeyPair k = SM2BCKeyPairGenerator.generateAsymmetricCipherKeyPair();
        byte[] signature = sign(null, k);
        // Two separate signers given the same ephemeral key pair, key and message must produce
        // identical bytes.
        assertArrayEquals(signature, sign(null, k));
        assertTrue(verify(null, MESSAGE, signature));
    }

    @Test
    void presetTemporaryKeyPairServesOneSignatureOnly() throws Exception {
        // the same k over the same digest gives the same r, and two signatures sharing k give the key away
        AsymmetricCipherKeyPair k = SM2BCKeyPairGenerator.generateAsymmetricCipherKeyPair();
        SM2 sm2 = new SM2();
        sm2.presetTemporaryKeyPair(k);
        SM2Result first = new SM2Result();
        SM2Result second = new SM2Result();
        // The preset pair is used by the first sign only. The second call picks a new ephemeral
        // key, so its r must differ.
        sm2.sm2Sign(MESSAGE, priv.getD(), first);
        sm2.sm2Sign(MESSAGE, priv.getD(), second);
        assertNotEquals(first.r, second.r);

        BCSM2PrivateKeyContentSigner signer = new BCSM2PrivateKeyContentSigner(priv);
        signer.presetTemporaryKeyPair(k);
        // The content signer must behave the same way, giving different bytes for the second
        // signature over the same message.
        signer.getOutputStream().write(MESSAGE);
        byte[] signature = signer.getSignature();
        signer.getOutputStream().write(MESSAGE);
        assertFalse(Arrays.equals(signature, signer.getSignature()));
    }

    @Test
    void signerInitialisedAgainSignsForItsNewKey() throws Exception {
        SM2Signature signer = new SM2Signature();
        // The verify key is replaced by the later initSign, and the signature must verify under
        // the static public key.
        signer.initVerify(TestPki.sm2KeyPair().getBCECPublicKey());
        signer.initSign(priv);
        signer.update(MESSAGE);
        assertTrue(verify(null, MESSAGE, signer.sign()));
    }

    @Test
    void contentSignerSignatureVerifies() throws Exception {
        // Both constructors must give signatures that verify under the static public key with the
        // default ID.
        for (ContentSigner signer : new ContentSigner[] {new BCSM2PrivateKeyContentSigner(priv),
                new BCSM2PrivateKeyContentSigner(priv, pub)}) {
            signer.getOutputStream().write(MESSAGE);
            assertTrue(verify(null, MESSAGE, signer.getSignature()));
        }
    }

    @Test
    void interoperatesWithBouncyCastleSm3WithSm2() throws Exception {
        Signature bc = Signature.getInstance("SM3withSM2", new BouncyCastleProvider());
        bc.initVerify(pub);
        bc.update(MESSAGE);
        // A null user ID must match the default ID that Bouncy Castle's SM3withSM2 uses, or this
        // check fails.
        assertTrue(bc.verify(sign(null, null)));
        bc.initSign(priv);
        bc.update(MESSAGE);
        assertTrue(verify(null, MESSAGE, bc.sign()));
    }

    @Test
    void keyOnBouncyCastleSm2CurveVerifiesAndPassesTheCheck() throws Exception {
        // A key made on Bouncy Castle's named SM2 curve must be accepted by both the signer and
        // the pair check.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair bcPair = generator.generateKeyPair();
        BCECPublicKey bcPub = (BCECPublicKey) bcPair.getPublic();
        SM2Signature signer = new SM2Signature();
        signer.initSign((BCECPrivateKey) bcPair.getPrivate(), bcPub);
        signer.update(MESSAGE);
        SM2Signature verifier = new SM2Signature();
        verifier.initVerify(bcPub);
        verifier.update(MESSAGE);
        assertTrue(verifier.verify(signer.sign()));
        assertTrue(SM2BCKeyPairGenerator.checkKeyPair(bcPub, (BCECPrivateKey) bcPair.getPrivate()));
    }

    @Test
    void signerAndVerifierCanBeReused() throws Exception {
        SM2Signature signer = new SM2Signature();
        signer.initSign(priv);
        SM2Signature verifier = new SM2Signature();
        verifier.initVerify(pub);
        // Each pass signs and verifies again with the same instances, so sign and verify must
        // reset the buffered data for the next round.
        for (int i = 0; i < 2; i++) {
            signer.update(MESSAGE);
            assertTrue(verify(null, MESSAGE, signer.sign()));
            verifier.update(MESSAGE);
            assertTrue(verifier.verify(sign(null, null)));
        }
    }

    /**
     * The user ID is set before initSign, and null means the default ID. With k null a new
     * ephemeral key is used; otherwise the given pair is.
     */
    private static byte[] sign(String userId, AsymmetricCipherKeyPair k) throws Exception {
        SM2Signature signer = new SM2Signature();
        signer.initUserID(userId);
        signer.initSign(priv);
        signer.update(MESSAGE);
        return k == null ? signer.sign() : signer.sign(k);
    }

    /**
     * Always verifies against the static public key, so a signature from any other key returns
     * false.
     */
    private static boolean verify(String userId, byte[] data, byte[] signature) throws Exception {
        SM2Signature verifier = new SM2Signature();
        verifier.initUserID(userId);
        verifier.initVerify(pub);
        verifier.update(data);
        return verifier.verify(signature);
    }

    /** The DER signature with delta added to s. */
    private static byte[] withS(byte[] signature, BigInteger delta) throws Exception {
        // Only s is changed and r is copied as it is, so the signature stays well-formed DER but
        // no longer matches.
        ASN1Sequence seq = ASN1Sequence.getInstance(signature);
        BigInteger s = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue().add(delta);
        return new DERSequence(new ASN1Integer[] {ASN1Integer.getInstance(seq.getObjectAt(0)), new ASN1Integer(s)}).getEncoded();
    }
}
