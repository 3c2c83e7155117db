/*
 * Checks an SM3 time-stamp request wrapped by EPTimeStampRequest. The constructor builds it with
 * Bouncy Castle's request generator, adding a policy, one non-critical extension, a certificate
 * request and nonce 42. JUnit creates a new instance for each test, so each test gets its own
 * freshly parsed request. The first test runs validate against allowed algorithm, policy and
 * extension sets and reads the extensions back. The second has an SM2 time-stamping authority
 * answer the request, then checks the token's nonce, its signed message digest and its SM2
 * signature.
 */
package cn.valnetia.easypki.tsp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.valnetia.easypki.TestPki;
import cn.valnetia.easypki.cms.SignerInformation;
import cn.valnetia.easypki.cms.TSASignatureEncryptionAlgorithmFinder;
import cn.valnetia.easypki.digest.LCADigestCalculatorProvider;
import cn.valnetia.easypki.operator.BCSM2PrivateKeyContentSigner;
import cn.valnetia.easypki.security.SM2BCKeyPair;
import cn.valnetia.easypki.security.SM2Signature;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.Test;

class EPTimeStampRequestTest {

    /**
     * Request policy; the identifier 1.2.3.4.9 used below lies outside every allowed set.
     */
    private static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.2.3.4.1");
    /**
     * Identifier of the single extension added to the request, whose value is a one-byte octet
     * string.
     */
    private static final ASN1ObjectIdentifier EXTENSION = new ASN1ObjectIdentifier("1.2.3.4.2");

    /**
     * The imprint is 32 bytes, the SM3 digest length, because the request names SM3 as its hash.
     */
    private final byte[] imprint = new byte[32];
    private final EPTimeStampRequest request;

    EPTimeStampRequestTest() throws Exception {
        imprint[0] = 7;
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(true);
        generator.setReqPolicy(POLICY);
        generator.addExtension(EXTENSION, false, new DEROctetString(new byte[] {1}));
        // The generated request is encoded and then parsed by EPTimeStampRequest, so the tests
        // work on the decoded form.
        request = new EPTimeStampRequest(generator.generate(EPTSPAlgorithms.SM3, imprint, BigInteger.valueOf(42)).getEncoded());
    }

    @Test
    void validateAcceptsAllowedAndRefusesOutsiders() throws Exception {
        // Null policy and extension sets impose no check, so the request passes even though it
        // carries both.
        request.validate(EPTSPAlgorithms.ALLOWED, null, null);
        request.validate(EPTSPAlgorithms.ALLOWED, Collections.singleton(POLICY), Collections.singleton(EXTENSION));

        ASN1ObjectIdentifier other = new ASN1ObjectIdentifier("1.2.3.4.9");
        // The request's imprint is SM3, so a set holding only SHA-256 refuses it.
        assertThrows(TSPValidationException.class,
                () -> request.validate(Collections.singleton(EPTSPAlgorithms.SHA256), null, null));
        assertThrows(TSPValidationException.class,
                () -> request.validate(EPTSPAlgorithms.ALLOWED, Collections.singleton(other), null));
        assertThrows(TSPValidationException.class,
                () -> request.validate(EPTSPAlgorithms.ALLOWED, null, Collections.singleton(other)));

        // The wrapper's extensions must equal those of the underlying ASN.1 request.
        assertEquals(request.toASN1Structure().getExtensions(), request.getExtensions());
        assertTrue(request.getExtensions().getExtension(EXTENSION) != null);
    }

    @Test
    void sm2TsaAnswersTheRequest() throws Exception {
        SM2BCKeyPair tsaKeys = TestPki.sm2KeyPair();
        // Bouncy Castle's token generator accepts the TSA certificate only with a critical
        // extended key usage of time stamping alone.
        Extension timeStamping = new Extension(Extension.extendedKeyUsage, true,
                new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded());
        X509Certificate tsaCert = TestPki.sm2Certificate("CN=tsa", tsaKeys, timeStamping);

        LCADigestCalculatorProvider digests = new LCADigestCalculatorProvider();
        // The signer info is built from the SM2 content signer and the TSA certificate; the SHA-1
        // calculator is the one Bouncy Castle's token generator uses for the signing certificate
        // identifier.
        TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
                new org.bouncycastle.cms.SignerInfoGeneratorBuilder(digests, new TSASignatureEncryptionAlgorithmFinder())
                        .build(new BCSM2PrivateKeyContentSigner(tsaKeys.getBCECPrivateKey()), new X509CertificateHolder(tsaCert.getEncoded())),
                digests.get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)), POLICY);
        tokenGenerator.addCertificates(new JcaCertStore(Collections.singletonList(tsaCert)));
        // Only algorithms in ALLOWED are answered; the serial number is 1 and the time is now.
        TimeStampResponse response = new TimeStampResponseGenerator(tokenGenerator, EPTSPAlgorithms.ALLOWED)
                .generate(request, BigInteger.ONE, new Date());

        // Re-parsing from the encoding checks the response as a client would receive it; validate
        // then matches the token against the request.
        response = new TimeStampResponse(response.getEncoded());
        response.validate(request);
        TimeStampToken token = response.getTimeStampToken();
        assertEquals(BigInteger.valueOf(42), token.getTimeStampInfo().getNonce());

        CMSSignedData signedData = token.toCMSSignedData();
        SignerInformation signer = SignerInformation.getInstance(signedData.getSignerInfos().getSigners().iterator().next(), null);
        // the signed attributes bind the SM3 digest of the TSTInfo
        byte[] tstInfo = (byte[]) signedData.getSignedContent().getContent();
        // The digest is computed directly with SM3Digest, independent of the library's digest
        // provider, and fills 32 bytes.
        SM3Digest sm3 = new SM3Digest();
        sm3.update(tstInfo, 0, tstInfo.length);
        byte[] expected = new byte[32];
        sm3.doFinal(expected, 0);
        assertArrayEquals(expected, ASN1OctetString.getInstance(
                signer.getSignedAttributes().get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0)).getOctets());

        // The signature covers the DER of the signed attributes, not the TSTInfo itself, and is
        // checked with the TSA certificate's public key.
        SM2Signature verifier = new SM2Signature();
        verifier.initVerify(tsaCert);
        verifier.update(signer.getEncodedSignedAttributes());
        assertTrue(verifier.verify(signer.getSignature()));
    }
}
