/*
 * Assembles a PKCS#7 SignedAndEnvelopedData under the SM2 content-type OIDs. Callers register
 * recipient and signer generators, and optionally certificates and CRLs, then call generate.
 * doGenerate first encrypts the data through the OutputEncryptor and wraps that encryptor's key
 * for every recipient. It then streams the same plaintext through every signer's calculating
 * stream and collects a SignerInfo and a digest algorithm from each. The four lists are only ever
 * appended to, so every later generate call reuses everything registered so far.
 */
package cn.valnetia.easypki.pkcs7.envelope;

import cn.valnetia.easypki.asn1.sm2.pkcs7.SignedAndEnvelopedData;
import cn.valnetia.easypki.asn1.sm2.pkcs7.Version;
import cn.valnetia.easypki.crypto.CipherException;
import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.operator.GenericKey;
import org.bouncycastle.operator.OperatorException;
import org.bouncycastle.operator.OutputEncryptor;

public class EPSignedAndEnvelopedDataGenerator {
    private static final Logger LOGGER = java.util.logging.Logger.getLogger(EPSignedAndEnvelopedDataGenerator.class.getName());

    /**
     * Filled only by the add methods and never cleared. Their contents end up in DER sets, which
     * order elements by encoding, not by insertion.
     */
    private final List<EPRecipientInfoGenerator> recipientInfoGenerators = new ArrayList<>();
    private final List<EPSignerInfoGenerator> signerInfoGenerators = new ArrayList<>();
    private final List<Certificate> certList = new ArrayList<>();
    private final List<org.bouncycastle.asn1.x509.CertificateList> crlList = new ArrayList<>();


    public void addRecipientInfoGenerator(EPRecipientInfoGenerator recipientInfoGenerator) {
        recipientInfoGenerators.add(recipientInfoGenerator);
    }

    public void addSignerInfoGenerators(EPSignerInfoGenerator signerInfoGenerator) {
        signerInfoGenerators.add(signerInfoGenerator);
    }

    public void addCerts(X509CertificateHolder certificateHolder) {
        // Stored as the ASN.1 structure right away, so the holder is not kept.
        certList.add(certificateHolder.toASN1Structure());
    }


    public void addCrls(X509CRLHolder x509CRLHolder) {
        crlList.add(x509CRLHolder.toASN1Structure());
    }


    private ContentInfo doGenerate(byte[] data, OutputEncryptor outputEncryptor)
            throws CipherException, NoSuchPaddingException, IllegalBlockSizeException,
            CertificateException, NoSuchAlgorithmException, IOException, BadPaddingException,
            InvalidKeyException, OperatorException {
        // Both checks run before any encryption. Missing signers or recipients fail with
        // IllegalStateException and leave no partial output.
        if (signerInfoGenerators.isEmpty()) {
            throw new IllegalStateException(
                    "this method can only be used with SignerInfoGenerator");
        }

        if (recipientInfoGenerators.isEmpty()) {
            throw new IllegalStateException(
                    "this method can only be used with RecipientInfoGenerator");
        }

        // This content type is also recorded as the contentType of the EncryptedContentInfo below,
        // so both places carry the SM2 data OID.
        CMSProcessableByteArray cmsProcessableByteArray = new CMSProcessableByteArray(
                new ASN1ObjectIdentifier(EPAlgorithmIdentifier.PKCS7_SM2_DATA_OID), data);

        ByteArrayOutputStream encryptedContent = new ByteArrayOutputStream();
        try {
            // Closing the cipher stream writes the final block, so the ciphertext would be
            // incomplete without the close.
            OutputStream outputStream = outputEncryptor.getOutputStream(encryptedContent);
            cmsProcessableByteArray.write(outputStream);
            outputStream.close();
        } catch (IOException e) {
            LOGGER.warning(ExceptionUtils.getStackTrace(e));
            throw e;
        } catch (CMSException e) {
            throw new RuntimeException(e);
        }

        // The key is read after the cipher stream is closed. The same key object is wrapped for
        // every recipient, so each recipient can recover the one content key.
        GenericKey key = outputEncryptor.getKey();
        EncryptedContentInfo encryptedContentInfo =
                new EncryptedContentInfo(cmsProcessableByteArray.getContentType(), key.getAlgorithmIdentifier(),
                        new DEROctetString(encryptedContent.toByteArray()));

        ASN1EncodableVector recipientInfosAv = new ASN1EncodableVector();
        // One RecipientInfo per generator. An exception from any one of them aborts the whole
        // generation.
        for (EPRecipientInfoGenerator easyJceRecipientInfoGenerator : recipientInfoGenerators) {
            recipientInfosAv.add(easyJceRecipientInfoGenerator.generate(key));
        }

        ASN1EncodableVector signerInfoAv = new ASN1EncodableVector();
        ASN1EncodableVector digestAlgos = new ASN1EncodableVector();
        org.bouncycastle.asn1.ASN1Set           certs = new org.bouncycastle.asn1.DERSet();
        org.bouncycastle.asn1.ASN1Set           crls = new org.bouncycastle.asn1.DERSet();

        // bOut only receives a plaintext copy that is never read. The signers need the bytes to
        // pass through their calculating streams.
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        OutputStream cOut = attachSignersToOutputStream(signerInfoGenerators, bOut);
        // Guards against a null chain, which can only arise if bOut itself were null.
        cOut = getSafeOutputStream(cOut);

        try {
            // The content is written a second time, now unencrypted, so the signatures cover the
            // plaintext rather than the ciphertext. Closing the tee chain also closes each
            // signer's calculating stream.
            cmsProcessableByteArray.write(cOut);
            cOut.close();
        } catch (CMSException e) {
            throw new RuntimeException(e);
        }

        // SignerInfos are requested only after the calculating streams have received all the
        // content and been closed, which is why this loop follows the close above.
        for (EPSignerInfoGenerator sigGen : signerInfoGenerators) {
            signerInfoAv.add(sigGen.generate(cmsProcessableByteArray));
            digestAlgos.add(sigGen.getDigestAlgorithm());
        }

        // With no registered certificates or CRLs, certs and crls stay as the empty DER sets
        // created above.
        if (!certList.isEmpty()) {
            certs = createDerSetFromList(certList);
        }

        if (!crlList.isEmpty()) {
            crls = createDerSetFromList(crlList);
        }

        SignedAndEnvelopedData signedAndEnvelopedData = new SignedAndEnvelopedData(Version.V1.getVersion(),
                new org.bouncycastle.asn1.DERSet(recipientInfosAv), new org.bouncycastle.asn1.DERSet(digestAlgos), encryptedContentInfo,
                certs, crls, new org.bouncycastle.asn1.DERSet(signerInfoAv));
        return new ContentInfo(new ASN1ObjectIdentifier(EPAlgorithmIdentifier.PKCS7_SM2_SIGNED_ENVELOPED_DATA_OID), signedAndEnvelopedData);
    }

    /**
     * The public entry point. It throws IllegalStateException unless at least one signer and one
     * recipient have been added.
     */
    public ContentInfo generate(byte[] data, OutputEncryptor outputEncryptor)
            throws CipherException, NoSuchPaddingException, IllegalBlockSizeException,
            CertificateException, NoSuchAlgorithmException, IOException, BadPaddingException,
            InvalidKeyException, OperatorException {
        return doGenerate(data, outputEncryptor);
    }


    /**
     * Each element is cast to ASN1Encodable, so a list holding a non-ASN.1 object fails with
     * ClassCastException.
     */
    static org.bouncycastle.asn1.ASN1Set createDerSetFromList(List<?> derObjects) {
        ASN1EncodableVector v = new ASN1EncodableVector();

        for (Iterator it = derObjects.iterator(); it.hasNext();) {
            v.add((ASN1Encodable)it.next());
        }

        return new org.bouncycastle.asn1.DERSet(v);
    }

    OutputStream attachSignersToOutputStream(
            List<EPSignerInfoGenerator> signers,
            OutputStream s) {
        OutputStream result = s;
        // Each pass tees the chain built so far with the next signer's stream. With two signers
        // the result is Tee(Tee(s, c1), c2), so one write reaches s and both signers.
        for (Iterator<EPSignerInfoGenerator> it = signers.iterator(); it.hasNext();) {
            EPSignerInfoGenerator signerGen = it.next();
            result = getSafeTeeOutputStream(
                    result, signerGen.getCalculatingOutputStream());
        }

        return result;
    }

    OutputStream getSafeTeeOutputStream(
            OutputStream s1,
            OutputStream s2) {
        // If either side is null, the other one is returned; if both are null, a NullOutputStream
        // is returned. This keeps the result non-null, so a signer without a calculating stream
        // does not break the chain.
        return s1 == null ? getSafeOutputStream(s2) : s2 == null ? getSafeOutputStream(s1) : new org.bouncycastle.util.io.TeeOutputStream(s1, s2);
    }

    OutputStream getSafeOutputStream(OutputStream s) {
        return s == null ? new  EPSignedAndEnvelopedDataGenerator.NullOutputStream(): s;
    }

    /**
     * A sink that discards every byte. It stands in wherever a stream would otherwise be null.
     */
    static class NullOutputStream
            extends OutputStream
    {
        public void write(byte[] buf) throws IOException
        {
            // do nothing
        }

        public void write(byte[] buf, int off, int len) throws IOException
        {
            // do nothing
        }

        public void write(int b) throws IOException
        {
            // do nothing
        }
    }

}
