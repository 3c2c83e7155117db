/*
 * Produces a CMS SignerInfo for one signer. The caller first streams the content through
 * getCalculatingOutputStream. generate then turns that digest into content type, signing time and
 * message digest attributes, signs their DER encoding with the ContentSigner, and identifies the
 * signer by the issuer and serial number of its certificate.
 */
package cn.valnetia.easypki.pkcs7.envelope;

import cn.valnetia.easypki.pkcs7.AuthenticatedAttributesBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;

/**
 * Builds one SignerInfo per signer: the content is digested through the calculating stream, and
 * the signed attributes carrying that digest are signed with the signer's ContentSigner.
 */
public class EPSignerInfoGenerator {

    /**
     * Only its issuer and serial number go into the SignerInfo.
     */
    private final X509CertificateHolder signerCertificate;

    private final ContentSigner contentSigner;

    /**
     * Shared by the calculating stream and generate, and its state holds the content digest.
     */
    private final DigestCalculator digestCalculator;

    public EPSignerInfoGenerator(X509CertificateHolder signerCertificate, ContentSigner contentSigner,
            DigestCalculator digestCalculator) {
        this.signerCertificate = signerCertificate;
        this.contentSigner = contentSigner;
        this.digestCalculator = digestCalculator;
    }

    public OutputStream getCalculatingOutputStream() {
        // Writes to this stream feed the same digest state that generate reads, so all content
        // must be written before generate is called.
        return digestCalculator.getOutputStream();
    }

    public AlgorithmIdentifier getDigestAlgorithm() {
        return digestCalculator.getAlgorithmIdentifier();
    }

    /**
     * The content must already have been written to the calculating stream; its digest is read
     * here, once.
     */
    public SignerInfo generate(CMSProcessableByteArray content) throws NoSuchAlgorithmException, IOException {
        // Passing isDigest true makes the builder embed this digest directly instead of hashing it
        // again. The signing time is the current clock.
        ASN1Set signedAttributes = new DERSet(AuthenticatedAttributesBuilder.buildAuthenticatedAttributes(
                digestCalculator.getDigest(), true, getDigestAlgorithm()));

        OutputStream outputStream = contentSigner.getOutputStream();
        // What gets signed is the DER encoding of the attribute set, not the content, so the
        // signature covers the content only through the embedded digest.
        outputStream.write(signedAttributes.getEncoded(ASN1Encoding.DER));
        // The stream is closed before the signature is requested.
        outputStream.close();
        byte[] signature = contentSigner.getSignature();

        SignerIdentifier sid = new SignerIdentifier(new IssuerAndSerialNumber(signerCertificate.toASN1Structure()));
        // No unsigned attributes are added. The digest algorithm comes from the calculator and the
        // signature algorithm from the ContentSigner.
        return new SignerInfo(sid, getDigestAlgorithm(), signedAttributes, contentSigner.getAlgorithmIdentifier(),
                new DEROctetString(signature), null);
    }
}
