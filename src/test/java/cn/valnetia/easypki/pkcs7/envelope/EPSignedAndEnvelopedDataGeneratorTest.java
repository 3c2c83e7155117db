/*
 * Checks EPSignedAndEnvelopedDataGenerator, which signs data with SM2 and SM3, encrypts it under
 * an SM4 content key and wraps that key for an RSA recipient. The test takes the DER output apart
 * by position. It unwraps the content key with the recipient's RSA private key, decrypts the
 * content with SM4-CBC using the IV stored in the algorithm parameters, and then checks the
 * messageDigest attribute and the SM2 signature over the signed attributes. Further tests require
 * that a missing signer or recipient throws IllegalStateException before any generator is used.
 * They also require that a failure when closing the encryption stream surfaces as an IOException.
 */
package cn.valnetia.easypki.pkcs7.envelope;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.valnetia.easypki.TestPki;
import cn.valnetia.easypki.digest.LCADigestCalculatorProvider;
import cn.valnetia.easypki.operator.BCSM2PrivateKeyContentSigner;
import cn.valnetia.easypki.security.SM2BCKeyPair;
import cn.valnetia.easypki.security.SM2Signature;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.GenericKey;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JceAsymmetricKeyWrapper;
import org.junit.jupiter.api.Test;

class EPSignedAndEnvelopedDataGeneratorTest {

    /**
     * One provider instance is passed explicitly to every call, so the test does not depend on
     * Bouncy Castle being registered.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    /**
     * A new encryptor is built on each call, and each one comes with a new content key.
     */
    private static OutputEncryptor sm4Encryptor() throws Exception {
        return new JceCMSContentEncryptorBuilder(new ASN1ObjectIdentifier("1.2.156.10197.1.104.2")).setProvider(BC).build();
    }

    @Test
    void generatedMessageDecryptsAndVerifies() throws Exception {
        SM2BCKeyPair signer = TestPki.sm2KeyPair();
        X509Certificate signerCert = TestPki.sm2Certificate("CN=signer", signer);
        KeyPair rsa = TestPki.rsaKeyPair();
        X509Certificate rsaCert = TestPki.rsaCertificate("CN=recipient", rsa.getPublic(), "CN=recipient", rsa.getPrivate());
        // The recipient is named by its certificate's issuer and serial number, and the value
        // written into the message must equal this one.
        IssuerAndSerialNumber recipientId = new IssuerAndSerialNumber(X500Name.getInstance(rsaCert.getIssuerX500Principal().getEncoded()),
                rsaCert.getSerialNumber());
        byte[] data = "signed and enveloped content".getBytes("UTF-8");

        EPSignedAndEnvelopedDataGenerator generator = new EPSignedAndEnvelopedDataGenerator();
        generator.addSignerInfoGenerators(new EPSignerInfoGenerator(new X509CertificateHolder(signerCert.getEncoded()),
                new BCSM2PrivateKeyContentSigner(signer.getBCECPrivateKey()),
                new LCADigestCalculatorProvider().get(new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.401")))));
        generator.addRecipientInfoGenerator(new EPRecipientInfoGenerator(recipientId, new JceAsymmetricKeyWrapper(rsaCert)));
        byte[] encoded = generator.generate(data, sm4Encryptor()).getEncoded();

        ContentInfo contentInfo = ContentInfo.getInstance(encoded);
        // The outer content type must be this OID rather than a PKCS#7 one.
        assertEquals("1.2.156.10197.6.1.4.2.4", contentInfo.getContentType().getId());
        // The parts are reached by index: 1 is the recipient set, 3 is the encrypted content, and
        // the last element is the signer set. Reordering fields in the generator breaks these
        // lookups.
        ASN1Sequence signedAndEnveloped = ASN1Sequence.getInstance(contentInfo.getContent());

        // recipientInfo: version, issuerAndSerialNumber, keyEncryptionAlgorithm, encryptedKey
        ASN1Sequence recipient = ASN1Sequence.getInstance(ASN1Set.getInstance(signedAndEnveloped.getObjectAt(1)).getObjectAt(0));
        assertEquals(recipientId, IssuerAndSerialNumber.getInstance(recipient.getObjectAt(1)));
        assertEquals(PKCSObjectIdentifiers.rsaEncryption, AlgorithmIdentifier.getInstance(recipient.getObjectAt(2)).getAlgorithm());
        // The key wrapper built from the RSA certificate is expected to use PKCS#1 v1.5 padding,
        // so this cipher recovers the raw SM4 key.
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsaCipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        byte[] contentKey = rsaCipher.doFinal(ASN1OctetString.getInstance(recipient.getObjectAt(3)).getOctets());

        EncryptedContentInfo encryptedContent = EncryptedContentInfo.getInstance(signedAndEnveloped.getObjectAt(3));
        // The IV is read from the content-encryption algorithm's parameters as an OCTET STRING,
        // which the decryption needs together with the unwrapped key.
        byte[] iv = ASN1OctetString.getInstance(encryptedContent.getContentEncryptionAlgorithm().getParameters()).getOctets();
        Cipher sm4 = Cipher.getInstance("SM4/CBC/PKCS5Padding", BC);
        sm4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(contentKey, "SM4"), new IvParameterSpec(iv));
        // The decrypted content must equal the input, so the padding and the IV must both match
        // what the generator used.
        assertArrayEquals(data, sm4.doFinal(encryptedContent.getEncryptedContent().getOctets()));

        ASN1Set signerInfos = ASN1Set.getInstance(signedAndEnveloped.getObjectAt(signedAndEnveloped.size() - 1));
        SignerInfo signerInfo = SignerInfo.getInstance(signerInfos.getObjectAt(0));
        // The signature covers these attributes and not the content directly. The content is tied
        // in through the messageDigest attribute.
        ASN1Set signedAttributes = signerInfo.getAuthenticatedAttributes();
        SM3Digest sm3 = new SM3Digest();
        byte[] digest = new byte[32];
        sm3.update(data, 0, data.length);
        sm3.doFinal(digest, 0);
        ASN1OctetString messageDigest = ASN1OctetString.getInstance(
                new AttributeTable(signedAttributes).get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0));
        // The digest is taken over the plaintext, not over the ciphertext.
        assertArrayEquals(digest, messageDigest.getOctets());

        // A default SM2Signature is used, so the signature must have been made with the default
        // user ID over the DER encoding of the attribute set.
        SM2Signature verifier = new SM2Signature();
        verifier.initVerify(signerCert);
        verifier.update(signedAttributes.getEncoded(ASN1Encoding.DER));
        assertTrue(verifier.verify(signerInfo.getEncryptedDigest().getOctets()));
    }

    @Test
    void generateNeedsSignerAndRecipient() throws Exception {
        // both are checked before anything is used, so bare generators suffice
        EPSignedAndEnvelopedDataGenerator noSigner = new EPSignedAndEnvelopedDataGenerator();
        // A generator with null fields would fail if it were used, so the IllegalStateException
        // shows the missing signer is detected first.
        noSigner.addRecipientInfoGenerator(new EPRecipientInfoGenerator(null, null));
        assertThrows(IllegalStateException.class, () -> noSigner.generate(new byte[] {1}, sm4Encryptor()));

        EPSignedAndEnvelopedDataGenerator noRecipient = new EPSignedAndEnvelopedDataGenerator();
        noRecipient.addSignerInfoGenerators(new EPSignerInfoGenerator(null, null, null));
        assertThrows(IllegalStateException.class, () -> noRecipient.generate(new byte[] {1}, sm4Encryptor()));
    }

    @Test
    void failedEncryptionIsReported() throws Exception {
        OutputEncryptor sm4 = sm4Encryptor();
        // This wrapper passes everything on to a real SM4 encryptor but throws when its stream is
        // closed, which simulates a failure on the final block.
        OutputEncryptor failsOnFinalBlock = new OutputEncryptor() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return sm4.getAlgorithmIdentifier();
            }

            public OutputStream getOutputStream(OutputStream out) {
                return new FilterOutputStream(sm4.getOutputStream(out)) {
                    @Override
                    public void close() throws IOException {
                        throw new IOException("final block");
                    }
                };
            }

            public GenericKey getKey() {
                return sm4.getKey();
            }
        };
        EPSignedAndEnvelopedDataGenerator generator = new EPSignedAndEnvelopedDataGenerator();
        generator.addSignerInfoGenerators(new EPSignerInfoGenerator(null, null, null));
        generator.addRecipientInfoGenerator(new EPRecipientInfoGenerator(null, null));
        // The generators here have null fields, so this passes only if the encryption stream is
        // closed, and fails, before either generator is used.
        assertThrows(IOException.class, () -> generator.generate(new byte[] {1}, failsOnFinalBlock));
    }
}
