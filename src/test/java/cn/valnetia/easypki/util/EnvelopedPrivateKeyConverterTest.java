/*
 * Builds encrypted private keys in two external layouts by hand and checks that
 * EnvelopedPrivateKeyConverter turns each into a form EncryptionPrivateKeyUtils can open to the
 * original SM2 scalar. The first test SM2-encrypts a 96-byte block under a temporary key and
 * passes the temporary private key along with it. The second SM2-encrypts an SM4 key under the
 * signature key and SM4-encrypts the scalar, then expects the name SM1 to be refused.
 */
package cn.valnetia.easypki.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.valnetia.easypki.TestPki;
import cn.valnetia.easypki.asn1.sm2.application.SM2EnvelopedKey;
import cn.valnetia.easypki.crypto.SM2AsymmetricCipher;
import cn.valnetia.easypki.provider.asymmetric.sm2.SM2BCPublicKey;
import cn.valnetia.easypki.security.SM2BCKeyPair;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class EnvelopedPrivateKeyConverterTest {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * DER SEQUENCE of INTEGER 1 and an OCTET STRING; both the CFCA block and the temporary key are
     * given in this wrapper.
     */
    private static byte[] intAndOctets(byte[] octets) throws Exception {
        return new DERSequence(new ASN1Encodable[] {new ASN1Integer(1), new DEROctetString(octets)}).getEncoded();
    }

    /**
     * toByteArray is signed, so it may give 33 bytes with a leading zero or fewer than 32; the
     * result is used below as exactly 32 bytes.
     */
    private static byte[] scalar(BigInteger d) {
        return EncryptionPrivateKeyUtils.get32Bytes(d.toByteArray());
    }

    @Test
    void cfcaKeyBecomesSkfBlobThatOpens() throws Exception {
        SM2BCKeyPair sig = TestPki.sm2KeyPair();
        SM2BCKeyPair enc = TestPki.sm2KeyPair();
        SM2BCKeyPair temp = TestPki.sm2KeyPair();
        BigInteger d = enc.getBCECPrivateKey().getD();

        // Only bytes 64 to 95 carry the scalar; the first 64 are random filler.
        byte[] keyBlock = new byte[96];
        RANDOM.nextBytes(keyBlock);
        System.arraycopy(scalar(d), 0, keyBlock, 64, 32);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(ECUtil.generatePublicKeyParameter(temp.getBCECPublicKey()), RANDOM));
        // For this 96-byte input the output is 1 + 32 + 32 + 32 + 96 = 193 bytes, and 192 remain
        // after the leading 04.
        byte[] c = engine.processBlock(keyBlock, 0, keyBlock.length);
        // 04 | x | y | hash | ciphertext: the CFCA block is everything after 04
        String cfcaKey = Base64.toBase64String(intAndOctets(Arrays.copyOfRange(c, 1, c.length)));
        // Hex text of the same wrapper holding the temporary private scalar, which decrypts the
        // CFCA block.
        String tempKey = Hex.toHexString(intAndOctets(scalar(temp.getBCECPrivateKey().getD())));

        // The encryption public key is passed as an SM2BCPublicKey rebuilt from its point, and the
        // blob is sealed for the signature public key.
        byte[] blob = new EnvelopedPrivateKeyConverter().convertCFCA2SKFEncryptedPrivateKey(
                new SM2BCPublicKey(enc.getBCECPublicKey().getQ()), cfcaKey, tempKey, sig.getBCECPublicKey());
        assertEquals(d, EncryptionPrivateKeyUtils.openSKFEnvelopedSM2KeyBlob(blob, sig.getBCECPrivateKey()).getD());
    }

    @Test
    void topCAPartsBecomeEnvelopedKeyThatOpens() throws Exception {
        SM2BCKeyPair sig = TestPki.sm2KeyPair();
        SM2BCKeyPair enc = TestPki.sm2KeyPair();
        BigInteger d = enc.getBCECPrivateKey().getD();
        byte[] sm4Key = new byte[16];
        RANDOM.nextBytes(sm4Key);

        SM2AsymmetricCipher sm2 = new SM2AsymmetricCipher();
        sm2.init(Cipher.ENCRYPT_MODE, sig.getBCECPublicKey());
        sm2.update(sm4Key);
        String encryptedSymmKey = Base64.toBase64String(sm2.doFinal());
        // With PKCS5 padding the 32-byte scalar encrypts to 48 bytes, because a whole block of
        // padding is added.
        Cipher sm4 = Cipher.getInstance("SM4/ECB/PKCS5Padding", new BouncyCastleProvider());
        sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sm4Key, "SM4"));
        String encryptedD = Base64.toBase64String(sm4.doFinal(scalar(d)));
        String certificate = Base64.toBase64String(TestPki.sm2Certificate("CN=enc", enc).getEncoded());

        // All inputs are base64 text: the SM2-encrypted SM4 key, the encryption certificate and
        // the SM4 ciphertext of d.
        byte[] der = EnvelopedPrivateKeyConverter.convertTopCA2SM2EnvelopedKey(encryptedSymmKey, certificate, "SM4", encryptedD);
        SM2EnvelopedKey key = SM2EnvelopedKey.getInstance(der);
        assertEquals(d, EncryptionPrivateKeyUtils.openSM2EnvelopedKey(key, sig.getBCECPrivateKey()).getD());

        // SM1 as the algorithm name gives IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> EnvelopedPrivateKeyConverter.convertTopCA2SM2EnvelopedKey(encryptedSymmKey, certificate, "SM1", encryptedD));
    }
}
