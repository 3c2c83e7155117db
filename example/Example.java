/*
 * Generates an SM2 key pair and uses it three times in turn: it prints the uncompressed public
 * point, builds a PKCS#10 request for a fixed subject, and signs and then verifies a UTF-8 text,
 * where the verifier must be given the same bytes as the signer.
 */
import cn.valnetia.easypki.pkcs10.PKCS10CertificateRequestBuilder;
import cn.valnetia.easypki.security.SM2BCKeyPair;
import cn.valnetia.easypki.security.SM2BCKeyPairGenerator;
import cn.valnetia.easypki.security.SM2Signature;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * Makes an SM2 key pair, a PKCS#10 request for it, and an SM2 signature over a text that it then
 * verifies.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        SM2BCKeyPair keyPair = SM2BCKeyPairGenerator.generateKeyPair();
        // getEncoded(false) gives the uncompressed point form, a 0x04 byte followed by X and Y.
        System.out.println("SM2 public key: " + Hex.toHexString(keyPair.getBCECPublicKey().getQ().getEncoded(false)));

        PKCS10CertificationRequest request = PKCS10CertificateRequestBuilder.buildPKCS10CertificationRequest(
                new X500Name("CN=Example,O=Valnetia,C=CN"), keyPair.getBCECPublicKey(), keyPair.getBCECPrivateKey());
        System.out.println("PKCS#10 request: " + Base64.toBase64String(request.getEncoded()));

        byte[] text = "Hello, SM2".getBytes(StandardCharsets.UTF_8);
        SM2Signature signer = new SM2Signature();
        signer.initSign(keyPair.getBCECPrivateKey());
        signer.update(text);
        byte[] signature = signer.sign();
        System.out.println("SM2 signature: " + Hex.toHexString(signature));

        SM2Signature verifier = new SM2Signature();
        verifier.initVerify(keyPair.getBCECPublicKey());
        // The verifier is given the same text bytes as the signer; different bytes would make
        // verify print false.
        verifier.update(text);
        System.out.println("verified: " + verifier.verify(signature));
    }
}
