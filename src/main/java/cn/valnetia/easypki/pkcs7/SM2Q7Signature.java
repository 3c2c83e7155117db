/*
 * Builds and checks PKCS#7 SignedData structures signed with SM2 over an SM3-based set of signed
 * attributes, using Bouncy Castle ASN.1 and CMS types. For signing, the caller calls initSign,
 * addSigner and update, and then one of the sign methods. Those methods first build a single
 * SignerInfo, then wrap it with the certificate list and the content (or no content) in
 * buildCMSSignedData. The OIDs come from useQ7Mode. Verification parses a Base64 PKCS#7 string and
 * checks every SignerInfo, and it overwrites signCert and tobeSignedData so the getters show what
 * it found.
 */
package cn.valnetia.easypki.pkcs7;

import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;
import cn.valnetia.easypki.security.SM2Signature;
import cn.valnetia.easypki.util.CertificateConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

public class SM2Q7Signature {
    private static final Logger LOGGER = Logger.getLogger(SM2Q7Signature.class.getName());

    /**
     * Set by addSigner, and replaced during verify by the certificate matched for each signer in
     * turn, so after verify it holds the last signer's certificate.
     */
    private X509Certificate signCert;
    private PrivateKey privateKey;
    /**
     * Raw content, not a digest. Signing puts its digest into the signed attributes and embeds it
     * when attaching. Attached verification overwrites it with the content pulled out of the
     * signature.
     */
    private byte[] tobeSignedData;
    /**
     * Certificates written into the SignedData certificates set, in insertion order: the signer
     * from addSigner, then anything added by addCertificates. Duplicates are not filtered, and
     * calling addSigner twice keeps both certificates while the second becomes the signer.
     */
    private final List<X509Certificate> certChain;
    /**
     * Selects the SM2-specific content-type and data OIDs when true, and the standard PKCS#7
     * signedData and data OIDs when false.
     */
    private boolean useQ7Mode = true;

    public SM2Q7Signature() {
        this.certChain = new ArrayList<>();
    }

    public SM2Q7Signature(boolean useQ7Mode) {
        // Chains to the no-argument constructor so certChain is created before the mode is set.
        this();
        this.useQ7Mode = useQ7Mode;
    }
    /**
     * 初始化签名
     */
    public void initSign(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * 指定签名者
     */
    public void addSigner(X509Certificate signCert) {
        if (signCert != null) {
            // Only RSA is rejected by algorithm name. Other non-EC keys pass here, but they fail
            // later at the EC casts in buildSignerInfo and surface as a SignatureException.
            String algorithm = signCert.getPublicKey().getAlgorithm();
            if ("RSA".equals(algorithm)) {
                throw new IllegalArgumentException("不支持RSA算法证书");
            }
            this.signCert = signCert;
            this.certChain.add(this.signCert);
        } else {
            throw new NullPointerException("signCert must not be null.");
        }
    }

    public void addCertificates(List<X509Certificate> certList) {
        // A null list is ignored, but the elements are added without checking for null.
        if (certList != null) {
            certChain.addAll(certList);
        }
    }

    /**
     * 待签名数据(原始数据<非摘要后数据>)
     */
    public void update(byte[] data) {
        // Keeps the array reference. Each call replaces the previous data instead of appending to
        // it.
        this.tobeSignedData = data;
    }

    /**
     * 签名
     */
    public byte[] sign() throws SignatureException {
        // Defaults to an attached signature, so the content is embedded in the output.
        return sign(true);
    }

    /**
     * 签名
     * @param attach 是否附加签名原文
     * @return pkcs7签名
     */
    public byte[] sign(boolean attach) throws SignatureException {
        // Thrown before the try block, so this NullPointerException is not wrapped in a
        // SignatureException.
        if (this.signCert == null || this.privateKey == null) {
            throw new NullPointerException("signer cert or private key is null");
        }
        try {
            SignerInfo signerInfo = buildSignerInfo();
            CMSSignedData cmsSignedData = buildCMSSignedData(signerInfo, attach);
            return cmsSignedData.getEncoded();
        } catch (Exception e) {
            throw new SignatureException("sign pkcs7 failed. cause: " + e.getMessage(), e);
        }
    }

    public CMSSignedData pkcs7Sign() throws SignatureException, CertificateEncodingException {
        // Same structure as sign(true), but it returns the object directly instead of encoding and
        // reparsing it. Errors from buildSignerInfo are already SignatureExceptions.
        SignerInfo signerInfo = buildSignerInfo();
        return buildCMSSignedData(signerInfo, true);
    }

    public CMSSignedData pkcs7Sign(boolean attach) throws SignatureException {
        try {
            // Encodes through sign(attach) and parses the bytes back into a CMSSignedData.
            return new CMSSignedData(sign(attach));
        } catch (CMSException e) {
            throw new SignatureException(e);
        }
    }

    public CMSSignedData pkcs7DigestSign(byte[] digest, ContentSigner contentSigner) throws SignatureException, CertificateEncodingException {
        if (this.signCert == null) {
            throw new SignatureException("未设置签名证书");
        }
        SignerInfo signerInfo;
        OutputStream outputStream = null;
        ASN1OutputStream derOutputStream = null;
        try {
            // The signer is identified by issuer and serial number taken from signCert.
            SignerIdentifier sid = new SignerIdentifier(new IssuerAndSerialNumber(new JcaX509CertificateHolder(signCert).toASN1Structure()));
            AlgorithmIdentifier digAlgorithm = EPAlgorithmIdentifier.SM3_HASH_ALGORITHM;
            // The attributes are built from a digest the caller computed, not from tobeSignedData.
            // Wrapping them in a DERSet fixes the exact encoding, so the bytes written to the
            // signer match the bytes stored in the SignerInfo.
            ASN1Set authenticatedAttributes = new DERSet(AuthenticatedAttributesBuilder.buildAuthenticatedAttributes(digest, true, digAlgorithm));
            AlgorithmIdentifier digEncryptionAlgorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier(EPAlgorithmIdentifier.SM2_1_DIGITAL_SIGNATURE_ALGORITHM_OID), DERNull.INSTANCE);
            // The ContentSigner computes its signature over whatever is written to its stream, so
            // getSignature must be called only after the attribute set has been written.
            outputStream = contentSigner.getOutputStream();
            derOutputStream = ASN1OutputStream.create(outputStream);
            derOutputStream.writeObject(authenticatedAttributes);
            byte[] signature = contentSigner.getSignature();
            ASN1OctetString encryptedDigest = new DEROctetString(signature);
            // The trailing null leaves the unsigned attributes out.
            signerInfo = new SignerInfo(sid, digAlgorithm,
                    authenticatedAttributes, digEncryptionAlgorithm,
                    encryptedDigest, null);
        } catch (Exception e) {
            throw new SignatureException("failed to build signer info", e);
        } finally {
            // Failures while closing are only logged, so a signature that has already been built
            // is still returned.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (derOutputStream != null) {
                    derOutputStream.close();
                }
            } catch (Exception e) {
                LOGGER.warning(ExceptionUtils.getStackTrace(e));
            }
        }
        // Always detached, because only a digest of the content is known here.
        return buildCMSSignedData(signerInfo, false);
    }

    public CMSSignedData pkcs7Sign(ContentSigner contentSigner, boolean attach) throws SignatureException, CertificateEncodingException {
        SignerInfo signerInfo;
        OutputStream outputStream = null;
        ASN1OutputStream derOutputStream = null;
        try {
            SignerIdentifier sid = new SignerIdentifier(new IssuerAndSerialNumber(new JcaX509CertificateHolder(signCert).toASN1Structure()));
            AlgorithmIdentifier digAlgorithm = EPAlgorithmIdentifier.SM3_HASH_ALGORITHM;
            // Here the attributes are derived from tobeSignedData, so update must have been called
            // first.
            ASN1Set authenticatedAttributes = new DERSet(AuthenticatedAttributesBuilder.buildAuthenticatedAttributes(tobeSignedData, digAlgorithm));
            AlgorithmIdentifier digEncryptionAlgorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier(EPAlgorithmIdentifier.SM2_1_DIGITAL_SIGNATURE_ALGORITHM_OID), DERNull.INSTANCE);
            outputStream = contentSigner.getOutputStream();
            derOutputStream = ASN1OutputStream.create(outputStream);
            // As in pkcs7DigestSign, the external signer signs the DER encoding of the attribute
            // set.
            derOutputStream.writeObject(authenticatedAttributes);
            byte[] signature = contentSigner.getSignature();
            ASN1OctetString encryptedDigest = new DEROctetString(signature);
            signerInfo = new SignerInfo(sid, digAlgorithm,
                    authenticatedAttributes, digEncryptionAlgorithm,
                    encryptedDigest, null);
        } catch (Exception e) {
            throw new SignatureException("failed to build signer info", e);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (derOutputStream != null) {
                    derOutputStream.close();
                }
            } catch (Exception e) {
                LOGGER.warning(ExceptionUtils.getStackTrace(e));
            }
        }
        return buildCMSSignedData(signerInfo, attach);
    }

    public CMSSignedData buildCMSSignedData(SignerInfo signerInfo) throws SignatureException, CertificateEncodingException {
        return buildCMSSignedData(signerInfo, true);
    }

    public CMSSignedData buildCMSSignedData(SignerInfo signerInfo, boolean attach) throws SignatureException, CertificateEncodingException {
        // Passes null as the data for a detached signature, which leaves the content absent in the
        // encapsulated ContentInfo.
        return buildCMSSignedData(attach ? this.tobeSignedData : null, signerInfo, this.certChain);
    }

    public CMSSignedData buildCMSSignedData(byte[] data, SignerInfo signerInfo, List<X509Certificate> certList) throws SignatureException, CertificateEncodingException {
        ASN1EncodableVector digestAlgos = new ASN1EncodableVector();
        ASN1EncodableVector signerInfos = new ASN1EncodableVector();
        // A null value here produces a ContentInfo with no content field, which is the detached
        // form.
        DEROctetString octString = data == null ? null : new DEROctetString(data);
        ASN1ObjectIdentifier dataType = buildDataType();
        ContentInfo encInfo = new ContentInfo(dataType, octString);
        // Only one signer is supported, so there is exactly one digest algorithm and one
        // SignerInfo.
        digestAlgos.add(signerInfo.getDigestAlgorithm());
        signerInfos.add(signerInfo);
        ASN1Set certificates = null;
        // An empty list leaves certificates null, and buildGMSignedData then omits the [0] field.
        if (!certList.isEmpty()) {
            ASN1EncodableVector v = new ASN1EncodableVector();
            try {
                for (X509Certificate x509Certificate : certList) {
                    // Each certificate is reparsed from its DER encoding into an ASN.1 sequence.
                    // An IOException on any of them is logged and leaves certificates null, which
                    // drops the whole set.
                    v.add(ASN1Sequence.fromByteArray(x509Certificate.getEncoded()));
                }
                certificates = new BERSet(v);
            } catch (IOException e) {
                LOGGER.warning(ExceptionUtils.getStackTrace(e));
            }
        }
        // Version 1 is used and CRLs are never included.
        ASN1Primitive signedData = buildGMSignedData(new ASN1Integer(1),
                new DERSet(digestAlgos),
                encInfo,
                certificates,
                null,
                new DERSet(signerInfos));
        ASN1ObjectIdentifier contentType = buildContentType();
        ContentInfo contentInfo = new ContentInfo(contentType, signedData);

        try {
            // Wraps the raw content so the resulting CMSSignedData object carries it alongside the
            // encoded structure.
            CMSTypedData content = new CMSProcessableByteArray(data);
            return new CMSSignedData(content, contentInfo);
        } catch(CMSException e) {
            throw new SignatureException("pkcs7 sign failed", e);
        }
    }

    private ASN1ObjectIdentifier buildContentType() {
        return this.useQ7Mode ? new ASN1ObjectIdentifier(EPAlgorithmIdentifier.PKCS7_SM2_SIGNED_DATA_OID) : PKCSObjectIdentifiers.signedData;
    }

    private ASN1ObjectIdentifier buildDataType() {
        return this.useQ7Mode ? new ASN1ObjectIdentifier(EPAlgorithmIdentifier.PKCS7_SM2_DATA_OID) : PKCSObjectIdentifiers.data;
    }

    /**
     * Builds the same attributes and SignerInfo as the ContentSigner path, but signs in-process
     * with SM2Signature using the stored private key and the certificate's public key.
     */
    private SignerInfo buildSignerInfo() throws SignatureException {
        SignerInfo signerInfo;
        try {
            SignerIdentifier sid = new SignerIdentifier(new IssuerAndSerialNumber(new JcaX509CertificateHolder(signCert).toASN1Structure()));
            AlgorithmIdentifier digAlgorithm = EPAlgorithmIdentifier.SM3_HASH_ALGORITHM;
            ASN1Set authenticatedAttributes = new DERSet(AuthenticatedAttributesBuilder.buildAuthenticatedAttributes(tobeSignedData, digAlgorithm));
            AlgorithmIdentifier digEncryptionAlgorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier(EPAlgorithmIdentifier.SM2_1_DIGITAL_SIGNATURE_ALGORITHM_OID), DERNull.INSTANCE);
            SM2Signature sm2Signature = new SM2Signature();
            // The casts require a Bouncy Castle EC private key and an EC public key. Any other key
            // type throws, and the error is wrapped as "failed to build signer info".
            sm2Signature.initSign((BCECPrivateKey) privateKey, (ECPublicKey) signCert.getPublicKey());
            // The signature covers the DER encoding of the signed-attribute set, not the raw
            // content.
            sm2Signature.update(authenticatedAttributes.getEncoded());
            byte[] signature = sm2Signature.sign();
            DEROctetString encryptedDigest = new DEROctetString(signature);
            signerInfo = new SignerInfo(sid, digAlgorithm,
                    authenticatedAttributes, digEncryptionAlgorithm,
                    encryptedDigest, null);
        } catch (Exception e) {
            throw new SignatureException("failed to build signer info", e);
        }
        return signerInfo;
    }

    public boolean verify(String pkcs7Data) throws SignatureException {
        return verify(pkcs7Data, true);
    }

    public boolean verify(String pkcs7Data, boolean attach) throws SignatureException {
        ByteArrayOutputStream byteStream = null;
        try {
            byteStream = new ByteArrayOutputStream();
            // A detached signature cannot be checked without the content, so update must come
            // first.
            if (!attach && this.tobeSignedData == null) {
                throw new SignatureException("非Attach模式下,必须先update待验证数据");
            }
            CMSSignedData sd = new CMSSignedData(Base64.decode(pkcs7Data));
            sd.getSignedContentTypeOID();

            CMSSignedData signedData;
            if (attach) {
                signedData = new CMSSignedData(Base64.decode(pkcs7Data));
            } else {
                // In detached mode the stored content is supplied under the SM2 data OID and
                // paired with the parsed signature bytes.
                signedData = new CMSSignedData(new CMSProcessableByteArray(new ASN1ObjectIdentifier(EPAlgorithmIdentifier.PKCS7_SM2_DATA_OID), tobeSignedData),
                        Base64.decode(pkcs7Data));
            }
            CMSProcessable signedContent = signedData.getSignedContent();
            // In attached mode the embedded content is copied out and stored in tobeSignedData, so
            // getPrimaryContent returns it afterwards.
            if (attach) {
                if (signedContent == null) {
                    throw new IOException("PKCS7签名中没有包含签名数据");
                }
                signedContent.write(byteStream);
                this.tobeSignedData = byteStream.toByteArray();
            }

            Store<?> certStore = signedData.getCertificates();
            SignerInformationStore signers = signedData.getSignerInfos();
            Collection<SignerInformation> collection = signers.getSigners();
            Iterator<SignerInformation> iterator = collection.iterator();
            int verified = 0;

            while (iterator.hasNext()) {
                cn.valnetia.easypki.cms.SignerInformation signer = cn.valnetia.easypki.cms.SignerInformation.getInstance(iterator.next(), signedContent);
                // Uses the first certificate in the store that matches the signer's identifier. If
                // none matches, it.next() throws, and that surfaces as a SignatureException.
                Collection<?> certCollection = certStore.getMatches(signer.getSID());
                Iterator<?> it = certCollection.iterator();
                X509CertificateHolder cert = (X509CertificateHolder) it.next();
                this.signCert = CertificateConverter.fromBinary(cert.toASN1Structure().getEncoded());
                byte[] signature = signer.getSignature();
                byte[] signedAttributesContent;
                AttributeTable signedAttributes = signer.getSignedAttributes();
                // When signed attributes are present, the messageDigest attribute must equal an
                // SM3 digest recomputed from the content, and the SM2 signature is then checked
                // over the encoded attributes. Without attributes, the signature is checked
                // directly over the content.
                if(signedAttributes != null) {
                    signedAttributesContent = signer.getEncodedSignedAttributes();
                    Attribute messageDigestAttr = signedAttributes.get(PKCSObjectIdentifiers.pkcs_9_at_messageDigest);
                    ASN1OctetString messageDigestOct = DEROctetString.getInstance(messageDigestAttr.getAttrValues().getObjectAt(0));
                    byte[] messageDigest = messageDigestOct.getOctets();
                    // Any digest algorithm other than SM3 raises an exception instead of returning
                    // false.
                    if (!EPAlgorithmIdentifier.SM3_ALGORITHM_OID.equals(signer.getDigestAlgorithmID().getAlgorithm().getId())) {
                        throw new SignatureException("invalid digest algorithm:" + signer.getDigestAlgorithmID().getAlgorithm().getId() + " in SM2 Q7");
                    }
                    byte[] calculatedMessageDigest = AuthenticatedAttributesBuilder.makeSM3DigestWithoutPublicKey((byte[]) signedContent.getContent());
                    // A digest mismatch returns false at once, without checking the remaining
                    // signers.
                    if (!Arrays.equals(messageDigest, calculatedMessageDigest)) {
                        return false;
                    }
                } else {
                    signedAttributesContent = this.tobeSignedData;
                }

                SM2Signature sm2Signature = new SM2Signature();
                sm2Signature.initVerify(this.signCert);
                sm2Signature.update(signedAttributesContent);
                if (sm2Signature.verify(signature)) {
                    ++verified;
                }
            }
            // Every signer must verify. For example, with 2 signers and 1 valid signature this
            // returns false, and a signature with 0 signers also returns false.
            return !collection.isEmpty() && verified == collection.size();
        } catch (Exception e) {
            // Parse errors, missing attributes and key problems all end up here as a
            // SignatureException.
            throw new SignatureException("验证PKCS7签名异常. cause: " + e.getMessage(), e);
        } finally {
            try {
                if (byteStream != null) {
                    byteStream.close();
                }
            } catch (IOException e) {
                LOGGER.warning(ExceptionUtils.getStackTrace(e));
            }
        }
    }

    public X509Certificate getSignerCert() {
        // After verify, this is the certificate of the last signer that was processed.
        return this.signCert;
    }

    public byte[] getPrimaryContent() {
        // Returns the data passed to update, or the content extracted by attached verification.
        return this.tobeSignedData;
    }

    private ASN1Primitive buildGMSignedData(
            ASN1Integer version,
            DERSet digestAlgorithms,
            ContentInfo contentInfo,
            ASN1Set certificates,
            ASN1Set crls,
            DERSet signerInfos) {
        // Lays out the PKCS#7 SignedData SEQUENCE in its fixed order: version, digestAlgorithms,
        // contentInfo, optional certificates, optional crls, signerInfos.
        ASN1EncodableVector v = new ASN1EncodableVector(6);
        v.add(version);
        v.add(digestAlgorithms);
        v.add(contentInfo);
        if (certificates != null) {
            // An explicit flag of false makes the tag implicit, so the set's own SET tag is
            // replaced by context tag [0]. The same applies to CRLs with tag [1].
            v.add(new DERTaggedObject(false, 0, certificates));
        }
        if (crls != null) {
            v.add(new DERTaggedObject(false, 1, crls));
        }
        v.add(signerInfos);

        return new DERSequence(v);
    }


}
