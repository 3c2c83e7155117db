/*
 * Produces and checks PKCS#7/CMS signed-data for RSA keys. The signer certificate, private key,
 * content bytes and an extra certificate list are mutable fields that every method shares. Callers
 * set a signer through the constructor or addSigner, call initSign, optionally call
 * addCertificates, then call update with the content before any signing call. Signing either hands
 * the whole job to Bouncy Castle's stream generator (sign, pkcs7Sign(boolean)) or builds a
 * SignerInfo by hand over DER-encoded signed attributes and wraps it through buildCMSSignedData.
 * verify decodes Base64 input, checks each signer's message digest and RSA signature, and leaves
 * the certificate and, in attached mode, the content in the fields read by getSignerCert and
 * getPrimaryContent.
 */
package cn.valnetia.easypki.pkcs7;

import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;
import cn.valnetia.easypki.util.AlgorithmIdentifierConverter;
import cn.valnetia.easypki.util.CertificateConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

public class RSAP7Signature {
    /**
     * Records non-fatal IOExceptions as warnings and never rethrows them: failed stream closes and
     * certificates that cannot be re-parsed.
     */
    private static final Logger LOGGER = Logger.getLogger(RSAP7Signature.class.getName());
    // 证书
    private X509Certificate signCert;

    // 私钥
    private PrivateKey privateKey;

    // 用于存储待签名数据
    private byte[] tobeSignedData;

    // 用于存储签名者的证书集，在P7签名里
    private final List<X509Certificate> certChain;
    //签名使用的算法标识符
    private AlgorithmIdentifier signatureAlgorithmIdentifier = null;
    // 签名算法
    private String signatureAlgorithm = null;

    /**
     * 构造函数
     */
    public RSAP7Signature() {
        // Starts empty; buildCMSSignedData omits the certificates field when the list is still
        // empty at signing time.
        certChain = new ArrayList<X509Certificate>();
    }

    /**
     * 构造函数
     *
     * @param signerCertificate 签名时使用的证书
     * @throws CertificateException 证书不是RSA公钥证书
     */
    public RSAP7Signature(X509Certificate signerCertificate) throws CertificateException {
        this();
        // Goes through addSigner so the RSA key check and the chain insertion apply; a null
        // certificate leaves the instance without a signer, and sign later throws
        // NullPointerException.
        addSigner(signerCertificate);
    }

    /**
     * 初始化签名，使用SHA1WithRSA进行签名
     *
     * @param privateKey 签名时使用的私钥
     */
    public void initSign(PrivateKey privateKey) {
        this.privateKey = privateKey;
        // Sets both the algorithm object identifier used in hand-built SignerInfos and the JCA
        // name used by Signature and JcaContentSignerBuilder; the two must describe the same
        // algorithm for the SignerInfo to match the signature it carries.
        signatureAlgorithmIdentifier = EPAlgorithmIdentifier.SHA1_WITH_RSA_ENCRYPTION_ALGORITHM;
        this.signatureAlgorithm = EPAlgorithmIdentifier.SHA1_WITH_RSA;
    }

    /**
     * 初始化签名，用户可以指定使用的签名算法
     *
     * @param privateKey         签名时使用的私钥
     * @param signatureAlgorithm 签名算法
     */
    public void initSign(PrivateKey privateKey, String signatureAlgorithm) {
        this.privateKey = privateKey;
        // The identifier comes from the RSA-specific converter while the name is kept as given, so
        // the name must be one that both this converter and the JCA provider recognise.
        this.signatureAlgorithmIdentifier = AlgorithmIdentifierConverter.getAlgorithmIdentifierOfRSA(signatureAlgorithm);
        this.signatureAlgorithm = signatureAlgorithm;
    }

    /**
     * 添加签名时使用的证书
     *
     * @param signCert 签名时使用的证书
     * @throws CertificateException 证书不是RSA公钥证书
     */
    public void addSigner(X509Certificate signCert)
            throws CertificateException {
        if (signCert != null) {
            this.signCert = signCert;

            // Compares the public key's JCA algorithm name, so a certificate whose key reports any
            // name other than "RSA" is rejected before it reaches certChain.
            if (!"RSA".equals(signCert.getPublicKey().getAlgorithm())) {
                throw new CertificateException("\u4ec5\u652f\u6301RSA\u7b97\u6cd5\u516c\u94a5\u8bc1\u4e66\uff01");
            }

            certChain.add(this.signCert);
        }
    }

    /**
     * 添加证书链
     *
     * @param certList 待添加的证书链
     */
    public void addCertificates(List<X509Certificate> certList) {
        if (null != certList) {
            // Appended after whatever addSigner already put in the list; nothing is validated or
            // deduplicated, and a null list is ignored rather than clearing the chain.
            certChain.addAll(certList);
        }
    }

    /**
     * 设置待签名数据
     *
     * @param data 待签名数据
     */
    public void update(byte[] data) {
        // Replaces rather than appends, so a second call discards the first data. The array
        // reference itself is kept, so later changes by the caller show up in signing and in
        // getPrimaryContent. verify in attached mode also overwrites this field with the content
        // it extracts.
        tobeSignedData = data;
    }

    /**
     * 返回P7签名结果，默认是attach模式
     *
     * @return byte array
     * @throws EPSignatureException 签名异常
     */
    public byte[] sign() throws EPSignatureException {
        // Uses attached mode, so the content is embedded in the output.
        return sign(true);
    }

    /**
     * 返回P7签名结果
     *
     * @param attach 是否是attach模式
     * @return P7签名数据
     * @throws EPSignatureException
     */
    public byte[] sign(boolean attach) throws EPSignatureException {
        // Both must be set before signing: signCert comes from addSigner, privateKey from
        // initSign.
        if (signCert == null || privateKey == null) {
            throw new NullPointerException("signer cert or private key is null");
        }

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        try {
            // Bouncy Castle computes the content digest, builds the signed attributes and signs
            // them itself, using signatureAlgorithm as a JCA name and signCert to form the signer
            // identifier.
            CMSSignedDataStreamGenerator sdGen = new CMSSignedDataStreamGenerator();
            // The output embeds all of certChain, not only the signer certificate.
            Store<?> certificates = new JcaCertStore(certChain);

            sdGen.addCertificates(certificates);

            ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm).build(privateKey);
            sdGen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder()
                            .build())
                    .build(signer, signCert));

            // With attach true the content is encapsulated inside the structure; with false only
            // the signature and certificates are written, and the verifier must supply the content
            // separately.
            OutputStream sigOut = sdGen.open(bOut, attach);

            // The generator digests the bytes as they stream through sigOut, so it must be fully
            // set up before the content is written.
            sigOut.write(tobeSignedData);
            sigOut.flush();

            // Closing the stream finishes the digest, creates the signature and writes the
            // trailing structures into bOut; reading bOut before this would give incomplete
            // output.
            sigOut.close();

            byte[] signedData = bOut.toByteArray();

            return signedData;
        } catch (Exception e) {
            // Any exception, including provider and encoding errors, surfaces as
            // EPSignatureException with the original as its cause.
            throw new EPSignatureException("sign pkcs7 failed. cause: " + e.getMessage(), e);
        }

    }

    /**
     * 执行一个简单的P7签名，使用初始化时指定的签名算法
     *
     * @return the signed data
     * @throws SignatureException
     * @throws CertificateEncodingException
     */
    public CMSSignedData pkcs7Sign() throws SignatureException, CertificateEncodingException {
        // Signs with the JCA Signature class and the key from initSign rather than a
        // ContentSigner, and always embeds the content.
        SignerInfo signerInfo = buildSignerInfo();

        return buildCMSSignedData(signerInfo, true);
    }

    /**
     * 使用初始化时指定的签名算法执行P7签名
     *
     * @param attach 是否是attach模式
     * @return P7签名数据
     * @throws EPSignatureException 签名异常
     */
    public CMSSignedData pkcs7Sign(boolean attach) throws EPSignatureException {
        try {
            // Reparses the encoded bytes from sign so the caller gets a CMSSignedData object; a
            // parse failure becomes EPSignatureException.
            CMSSignedData cmsSignedData = new CMSSignedData(sign(attach));
            return cmsSignedData;
        } catch (CMSException e) {
            throw new EPSignatureException(e.getMessage(), e);
        }
    }

    /**
     * 返回RSA P7签名结果
     *
     * @param contentSigner contentSigner
     * @param attach        是否是attach模式
     * @return P7签名结果
     * @throws SignatureException
     * @throws CertificateEncodingException
     */
    public CMSSignedData pkcs7Sign(ContentSigner contentSigner, boolean attach) throws SignatureException, CertificateEncodingException {
        // Needs signCert for the signer identifier. The signing key comes from contentSigner, so
        // initSign's privateKey plays no part here, but signatureAlgorithm is still read to pick
        // the digest algorithm.
        if (this.signCert == null) {
            throw new SignatureException("\u672a\u8bbe\u7f6e\u7b7e\u540d\u8bc1\u4e66");
        }

        SignerInfo signerInfo;
        OutputStream outputStream = null;
        ASN1OutputStream derOutputStream = null;
        try {
            // Identifies the signer by issuer name and serial number taken from the certificate,
            // the form that verifiers match against the embedded certificates.
            SignerIdentifier sid = new SignerIdentifier(new IssuerAndSerialNumber(new JcaX509CertificateHolder(signCert).toASN1Structure()));

            // The digest algorithm comes from the name set by initSign, not from contentSigner.
            // Both the messageDigest signed attribute and the SignerInfo's digestAlgorithm use it.
            String hashAlgo = AlgorithmIdentifierConverter.parseHashAlgorithm(signatureAlgorithm);
            AlgorithmIdentifier digAlgorithm = EPAlgorithmIdentifier.getAlgorithmIdentifier(hashAlgo);
            // 构造signAttrs
            ASN1Set authenticatedAttributes = new DERSet(AuthenticatedAttributesBuilder.buildAuthenticatedAttributes(tobeSignedData, digAlgorithm));
            // The SignerInfo records whatever signature algorithm contentSigner reports, so it
            // matches the key actually used.
            AlgorithmIdentifier digEncryptionAlgorithm = contentSigner.getAlgorithmIdentifier();

            // The signature covers the DER encoding of the attribute SET, not the raw content,
            // which is why the attributes are wrapped in a DERSet and written through an ASN.1
            // stream into the signer.
            outputStream = contentSigner.getOutputStream();
            derOutputStream = ASN1OutputStream.create(outputStream);

            // 将签名属性写入签名器
            derOutputStream.writeObject(authenticatedAttributes);

            // ContentSigner produces its result from the bytes written to its stream, so this call
            // must follow writeObject.
            byte[] signature = contentSigner.getSignature();
            ASN1OctetString encryptedDigest = new DEROctetString(signature);

            // The final null means the SignerInfo has no unsigned attributes.
            signerInfo = new SignerInfo(sid, digAlgorithm, authenticatedAttributes, digEncryptionAlgorithm, encryptedDigest, null);
        } catch (Exception e) {
            // Any failure while building is reported as SignatureException with its cause; the
            // finally block still closes both streams.
            throw new SignatureException("failed to build signer info", e);
        } finally {
            try {
                if (null != outputStream) {
                    // Close errors are only logged, because by then the signature has been
                    // produced or the original exception is already propagating.
                    outputStream.close();
                }

                if (null != derOutputStream) {
                    derOutputStream.close();
                }
            } catch (IOException e) {
                LOGGER.warning(ExceptionUtils.getStackTrace(e));
            }
        }

        // buildCMSSignedData adds the certificate chain and, in attached mode, tobeSignedData.
        return buildCMSSignedData(signerInfo, attach);
    }

    /**
     * 基于摘要的P7签名，不支持attach模式
     *
     * @param digestAlgoId
     * @param digest
     * @param contentSigner
     * @return
     * @throws SignatureException
     * @throws CertificateEncodingException
     */
    public CMSSignedData pkcs7DigestSign(AlgorithmIdentifier digestAlgoId, byte[] digest, ContentSigner contentSigner) throws SignatureException, CertificateEncodingException {
        // Never reads the content itself: the caller's precomputed digest goes straight into the
        // messageDigest attribute, which is why the result is always detached.
        SignerInfo signerInfo;
        OutputStream outputStream = null;
        ASN1OutputStream derOutputStream = null;

        if (signCert == null) {
            throw new SignatureException("\u672a\u8bbe\u7f6e\u7b7e\u540d\u8bc1\u4e66");
        }

        try {
            SignerIdentifier sid = new SignerIdentifier(new IssuerAndSerialNumber(new JcaX509CertificateHolder(signCert).toASN1Structure()));

            // 构造signAttrs
            ASN1Set authenticatedAttributes = new DERSet(AuthenticatedAttributesBuilder.buildAuthenticatedAttributes(digest, true, digestAlgoId));
            // digestAlgoId must name the algorithm that produced digest, because it is both
            // recorded in the SignerInfo and passed to the attribute builder, and a verifier
            // recomputes the content digest with it.
            AlgorithmIdentifier digEncryptionAlgorithm = contentSigner.getAlgorithmIdentifier();

            outputStream = contentSigner.getOutputStream();
            derOutputStream = ASN1OutputStream.create(outputStream);

            // 将签名属性写入签名器
            derOutputStream.writeObject(authenticatedAttributes);

            // As in pkcs7Sign with a ContentSigner, the signature covers the DER-encoded attribute
            // set written just above.
            byte[] signature = contentSigner.getSignature();
            ASN1OctetString encryptedDigest = new DEROctetString(signature);

            signerInfo = new SignerInfo(sid, digestAlgoId, authenticatedAttributes, digEncryptionAlgorithm, encryptedDigest, null);
        } catch (Exception e) {
            throw new SignatureException("failed to build signer info", e);
        } finally {
            try {
                if (null != outputStream) {
                    outputStream.close();
                }

                if (null != derOutputStream) {
                    derOutputStream.close();
                }
            } catch (IOException e) {
                LOGGER.warning(ExceptionUtils.getStackTrace(e));
            }
        }

        // Passing false makes buildCMSSignedData ignore tobeSignedData, which need not be set in
        // this mode.
        return buildCMSSignedData(signerInfo, false);
    }

    /**
     * 构造CMS签名结果，默认是attach模式
     *
     * @param signerInfo 签名信息
     * @return {@link CMSSignedData}
     * @throws SignatureException
     * @throws CertificateEncodingException
     */
    public CMSSignedData buildCMSSignedData(SignerInfo signerInfo) throws SignatureException, CertificateEncodingException {
        // Defaults to attached mode, so tobeSignedData must hold the content from which
        // signerInfo's messageDigest was computed.
        return buildCMSSignedData(signerInfo, true);
    }

    /**
     * 构造CMS签名结果
     *
     * @param signerInfo 签名信息
     * @param attach     是否是attach模式
     * @return {@link CMSSignedData}
     * @throws SignatureException
     * @throws CertificateEncodingException
     */
    public CMSSignedData buildCMSSignedData(SignerInfo signerInfo, boolean attach) throws SignatureException, CertificateEncodingException {
        // Detached mode passes null, which leaves the encapsulated content empty; certificates
        // always come from certChain.
        return buildCMSSignedData(attach ? tobeSignedData : null, signerInfo, certChain);
    }

    /**
     * @param data         被签名原文内容，detach模式下传递null
     * @param signerInfo
     * @param certList     包含在签名中的数字证书
     * @return
     * @throws SignatureException
     * @throws CertificateEncodingException
     */
    public CMSSignedData buildCMSSignedData(byte[] data, SignerInfo signerInfo, List<X509Certificate> certList) throws SignatureException, CertificateEncodingException {
        // Assembles the SignedData structure by hand: one digest algorithm and one SignerInfo,
        // content type id-data, optional certificates, and no CRLs.
        ASN1EncodableVector digestAlgos = new ASN1EncodableVector();
        ASN1EncodableVector signerInfos = new ASN1EncodableVector();
        ContentInfo encInfo;
        ASN1Set certificates;

        // 将原文填入，内容就是原文
        ASN1OctetString octString = data == null ? null : new BEROctetString(data);
        // A null octet string gives an id-data ContentInfo with no content, which is the detached
        // form.
        encInfo = new ContentInfo(CMSObjectIdentifiers.data, octString);

        // The digestAlgorithms set lists only this signer's digest algorithm, since exactly one
        // SignerInfo is added.
        digestAlgos.add(signerInfo.getDigestAlgorithm());
        signerInfos.add(signerInfo);

        // 构造certificates
        certificates = null;
        // An empty list leaves certificates null, so the optional field is omitted from the
        // SignedData rather than written as an empty set.
        if (!certList.isEmpty()) {
            ASN1EncodableVector v = new ASN1EncodableVector();
            try {
                for (X509Certificate x509Certificate : certList) {
                    // Re-parses each certificate from its DER encoding as a generic sequence so it
                    // can go into the set; getEncoded failures are not caught here and propagate
                    // as CertificateEncodingException.
                    v.add(org.bouncycastle.asn1.ASN1Sequence.fromByteArray(x509Certificate.getEncoded()));
                }

                // Assigned only after every certificate has parsed, so one IOException leaves
                // certificates null and the output carries no certificates rather than a partial
                // set.
                certificates = new BERSet(v);
            } catch (IOException e) {
                LOGGER.warning(ExceptionUtils.getStackTrace(e));
            }
        }

        // Build SignedData object
        SignedData sd = new SignedData(new DERSet(digestAlgos), encInfo, certificates, null, new DERSet(signerInfos));

        // Build PKCS#7 CMS Signature
        ContentInfo contentInfo = new ContentInfo(CMSObjectIdentifiers.signedData, sd);

        try {
            CMSTypedData content = new CMSProcessableByteArray(data);
            // Pairs the content with the prebuilt ContentInfo to give a CMSSignedData that can be
            // encoded or verified; a CMSException is reported as SignatureException.
            CMSSignedData cmsSignedData = new CMSSignedData(content, contentInfo);

            return cmsSignedData;
        } catch (CMSException e) {
            throw new SignatureException("pkcs7 sign failed", e);
        }
    }

    /**
     * 使用初始化时指定的签名算法，构造我们需要的SignerInfo数据结构
     *
     * @return 构造后的 {@link SignerInfo}
     * @throws SignatureException
     */
    private SignerInfo buildSignerInfo() throws SignatureException {
        // Signs the DER encoding of the signed attributes, which hold the digest of tobeSignedData
        // computed with the hash part of signatureAlgorithm; signatureAlgorithm must also be a
        // valid JCA Signature name, since it goes to Signature.getInstance.
        try {
            SignerIdentifier sid = new SignerIdentifier(new IssuerAndSerialNumber(new JcaX509CertificateHolder(signCert).toASN1Structure()));

            String hashAlgo = AlgorithmIdentifierConverter.parseHashAlgorithm(signatureAlgorithm);
            AlgorithmIdentifier digAlgorithm = EPAlgorithmIdentifier.getAlgorithmIdentifier(hashAlgo);

            // 构造signAttrs
            ASN1Set authenticatedAttributes = new DERSet(AuthenticatedAttributesBuilder.buildAuthenticatedAttributes(tobeSignedData, digAlgorithm));
            // Uses the identifier stored by initSign, so it must agree with the JCA name used
            // below.
            AlgorithmIdentifier digEncryptionAlgorithm = signatureAlgorithmIdentifier;

            Signature sig = Signature.getInstance(signatureAlgorithm);
            sig.initSign(privateKey);
            // getEncoded on a DERSet gives the DER SET encoding, the form CMS requires the
            // signature to cover.
            sig.update(authenticatedAttributes.getEncoded());

            byte[] signature = sig.sign();
            ASN1OctetString encryptedDigest = new DEROctetString(signature);

            SignerInfo signerInfo = new SignerInfo(sid, digAlgorithm, authenticatedAttributes, digEncryptionAlgorithm, encryptedDigest, null);
            return signerInfo;
        } catch (Exception e) {
            // Any error surfaces as SignatureException with the original as its cause.
            throw new SignatureException("failed to build signer info", e);
        }
    }

    /**
     * 解析 PKCS#7签名
     *
     * @param pkcs7Data P7数据, Base64编码
     * @return boolean
     * @throws SignatureException pkcs7签名异常
     */
    public boolean verify(String pkcs7Data) throws SignatureException {
        // In attached mode the content is taken from the signature itself.
        return verify(pkcs7Data, true);
    }

    /**
     * 解析 PKCS#7签名
     *
     * @param pkcs7Data P7数据, Base64编码
     * @param attach    是否是attach模式
     * @return boolean
     * @throws SignatureException pkcs7签名异常
     */
    public boolean verify(String pkcs7Data, boolean attach) throws SignatureException {
        boolean verResult;
        ByteArrayOutputStream byteStream = null;
        try {
            byteStream = new ByteArrayOutputStream();

            // Detached verification needs the content set through update first; this check runs
            // before any parsing.
            if (!attach && tobeSignedData == null) {
                throw new SignatureException("\u975eAttach\u6a21\u5f0f\u4e0b,\u5fc5\u987b\u5148update\u5f85\u9a8c\u8bc1\u6570\u636e");
            }

            // This first parse is used only to read the encapsulated content type; the data is
            // decoded again below, with or without external content.
            CMSSignedData sd = new CMSSignedData(Base64.decode(pkcs7Data));

            String contentTypeOID = sd.getSignedContentTypeOID();
            // Accepts only id-data content; anything else throws, and the catch below rewraps it
            // as SignatureException.
            if (!contentTypeOID.equals(CMSObjectIdentifiers.data.getId())) {
                throw new EPSignatureException("\u4e0d\u652f\u6301SM2 Q7\u7b7e\u540d\u9a8c\u8bc1\uff01");
            }

            // In detached mode the content from update is attached to the parsed structure, so
            // getSignedContent below returns it.
            CMSSignedData signedData = attach ? new CMSSignedData(Base64.decode(pkcs7Data)) :
                    new CMSSignedData(new CMSProcessableByteArray(PKCSObjectIdentifiers.data, tobeSignedData), Base64.decode(pkcs7Data));

            CMSProcessable signedContent = signedData.getSignedContent();

            if (attach) {
                if (signedContent == null) {
                    throw new IOException("PKCS7\u7b7e\u540d\u4e2d\u6ca1\u6709\u5305\u542b\u7b7e\u540d\u6570\u636e");
                }

                // The encapsulated content replaces tobeSignedData, so after an attached call
                // getPrimaryContent returns what was signed.
                signedContent.write(byteStream);
                tobeSignedData = byteStream.toByteArray();
            }

            Store<X509CertificateHolder> certStore = signedData.getCertificates();

            SignerInformationStore signers = signedData.getSignerInfos();

            Collection<SignerInformation> collection = signers.getSigners();

            Iterator<SignerInformation> iterator = collection.iterator();
            int verified = 0;
            while (iterator.hasNext()) {
                // Wraps each Bouncy Castle signer in this library's own SignerInformation together
                // with the content.
                cn.valnetia.easypki.cms.SignerInformation signer = cn.valnetia.easypki.cms.SignerInformation.getInstance(iterator.next(), signedContent);

                // The signer's identifier selects the matching certificate from those embedded in
                // the message.
                Collection<?> certCollection = certStore.getMatches(signer.getSID());

                Iterator<?> it = certCollection.iterator();
                // Only the first match is used; if no embedded certificate matches, next() throws
                // and the call fails with SignatureException rather than returning false.
                X509CertificateHolder cert = (X509CertificateHolder) it.next();

                if (contentTypeOID.equals(CMSObjectIdentifiers.data.getId())) {
                    // signCert is overwritten for each signer, so after the loop getSignerCert
                    // returns the certificate of the last signer processed.
                    signCert = CertificateConverter.fromBinary(cert.getEncoded());

                    byte[] signature = signer.getSignature();
                    // 确定验签所用的数据：有签名属性时为签名属性编码，否则为原文
                    byte[] signedAttributesContent;
                    AttributeTable signedAttributes = signer.getSignedAttributes();
                    // With signed attributes, the signature covers their DER encoding, and the
                    // content is tied in through the messageDigest attribute, which is checked
                    // first.
                    if (signedAttributes != null) {
                        signedAttributesContent = signer.getEncodedSignedAttributes();
                        // 校验签名属性中的消息摘要
                        Attribute messageDigestAttr = signedAttributes.get(PKCSObjectIdentifiers.pkcs_9_at_messageDigest);
                        // Reads the first value of the messageDigest attribute; if the attribute
                        // is absent, messageDigestAttr is null and the call ends in
                        // SignatureException.
                        ASN1OctetString messageDigestOct = DEROctetString.getInstance(messageDigestAttr.getAttrValues().getObjectAt(0));
                        byte[] messageDigest = messageDigestOct.getOctets();

                        String digestHashAlgorithm = signer.getDigestAlgorithmID().getAlgorithm().getId();
                        // Accepts for the content digest only the algorithms given by the SHA1,
                        // SHA256 and SHA512 OID constants.
                        if (!EPAlgorithmIdentifier.SHA1_ALGORITHM_OID.equals(digestHashAlgorithm)
                                && !EPAlgorithmIdentifier.SHA256_ALGORITHM_OID.equals(digestHashAlgorithm)
                                && !EPAlgorithmIdentifier.SHA512_ALGORITHM_OID.equals(digestHashAlgorithm)) {
                            throw new SignatureException("unsupported digest algorithm:" + signer.getDigestAlgorithmID().getAlgorithm().getId() + " in RSA P7");
                        }

                        // Recomputes the content digest with the signer's own digest algorithm
                        // identifier.
                        byte[] calculatedMessageDigest = AuthenticatedAttributesBuilder.makeDigest((byte[]) signedContent.getContent(), signer.getDigestAlgorithmID().getAlgorithm().getId());

                        if (!Arrays.equals(messageDigest, calculatedMessageDigest)) {
                            // A digest mismatch ends verification at once with false, even if
                            // other signers remain unchecked.
                            return false;
                        }
                    } else {
                        // Without signed attributes the signature covers the content directly.
                        signedAttributesContent = tobeSignedData;
                    }

                    // A signer that fails the RSA check only leaves verified short; the loop goes
                    // on to the next signer.
                    if (innerRSAVerify(signature, signedAttributesContent, signCert)) {
                        ++verified;
                    }
                }
            }

            // True only when there is at least one signer and every signer passed; zero signers
            // gives false.
            verResult = (!collection.isEmpty() && verified == collection.size()) ? true : false;
        } catch (Exception e) {
            throw new SignatureException("\u9a8c\u8bc1PKCS7\u7b7e\u540d\u5f02\u5e38. cause: " + e.getMessage(), e);
        } finally {
            try {
                if (null != byteStream) {
                    byteStream.close();
                }
            } catch (IOException e) {
                LOGGER.warning(ExceptionUtils.getStackTrace(e));
            }
        }

        return verResult;
    }

    /**
     * 内部的RSA验签
     *
     * @param rsaSignature       签名数据
     * @param data               原文
     * @param x509Certificate    签名证书
     * @param signatureAlgorithm 签名算法
     * @return 是否验签通过
     * @throws EPSignatureException 签名异常
     */
    private boolean innerSignatureVerify(byte[] rsaSignature, byte[] data, X509Certificate x509Certificate, String signatureAlgorithm) throws EPSignatureException {
        try {
            // Verifies with a named JCA Signature algorithm against the certificate's public key;
            // any error is rethrown as EPSignatureException carrying only the message, not the
            // cause.
            Signature signature = Signature.getInstance(signatureAlgorithm);
            signature.initVerify(x509Certificate);

            signature.update(data);
            boolean result = signature.verify(rsaSignature);

            return result;
        } catch (Exception e) {
            throw new EPSignatureException("Inner RSA Signature verify failed. cause:" + e.getMessage());
        }
    }

    /**
     * 内部的RSA验签
     *
     * @param rsaSignature    签名数据
     * @param data            原文
     * @param x509Certificate 签名证书
     * @return 是否验签通过
     * @throws EPSignatureException 签名异常
     */
    private boolean innerRSAVerify(byte[] rsaSignature, byte[] data, X509Certificate x509Certificate) throws EPSignatureException {
        try {
            // Instead of a Signature object, opens the RSA signature with the certificate's public
            // key in PKCS#1 v1.5 mode and compares the recovered block with a freshly computed
            // digest; this accepts both bare digests and DigestInfo-wrapped ones.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, x509Certificate);

            byte[] decryptedSignature = cipher.doFinal(rsaSignature);

            byte[] recoveredDigest;
            byte[] calculatedDigest;
            // 按解密结果长度判断：裸摘要（MD5/SHA1）或 DigestInfo 结构
            switch (decryptedSignature.length) {
                // A 20-byte block is treated as a bare SHA-1 digest.
                case 20:
                    calculatedDigest = AuthenticatedAttributesBuilder.makeDigest(data, EPAlgorithmIdentifier.SHA1);
                    recoveredDigest = decryptedSignature;
                    break;
                // These lengths are parsed as DigestInfo; for example, a SHA-256 DigestInfo is a
                // 19-byte header plus a 32-byte digest, 51 bytes in all. The digest algorithm is
                // then read from the OID inside, not inferred from the length.
                case 35:
                case 51:
                case 83:
                    // DigestInfo is a sequence of an AlgorithmIdentifier and an OCTET STRING
                    // digest: element 0 yields the algorithm OID and element 1 the digest.
                    ASN1Sequence signatureSequence = ASN1Sequence.getInstance(decryptedSignature);
                    ASN1Sequence digestAlgoSeq = ASN1Sequence.getInstance(signatureSequence.getObjectAt(0));
                    ASN1OctetString digestOctetValue = DEROctetString.getInstance(signatureSequence.getObjectAt(1));
                    recoveredDigest = digestOctetValue.getOctets();

                    ASN1ObjectIdentifier digestAlgoIdentifier = ASN1ObjectIdentifier.getInstance(digestAlgoSeq.getObjectAt(0));

                    calculatedDigest = AuthenticatedAttributesBuilder.makeDigest(data, digestAlgoIdentifier.getId());
                    break;
                // A 16-byte block is treated as a bare MD5 digest.
                case 16:
                    calculatedDigest = AuthenticatedAttributesBuilder.makeDigest(data, EPAlgorithmIdentifier.MD5);
                    recoveredDigest = decryptedSignature;
                    break;
                default:
                    // Any other length throws, and the catch turns it into EPSignatureException,
                    // so verify reports an exception rather than false.
                    throw new Exception("signature with length " + decryptedSignature.length
                            + " is not supported.");
            }

            // Compares the recovered and recomputed digests by content; any difference in length
            // or bytes gives false.
            return Arrays.equals(calculatedDigest, recoveredDigest);
        } catch (Exception e) {
            throw new EPSignatureException("Inner RSA verify failed. cause:" + e.getMessage(), e);
        }
    }

    /**
     * 获取签名者证书
     *
     * @return 签名者证书
     */
    public X509Certificate getSignerCert() {
        // After verify, this is the certificate of the last signer examined, not necessarily the
        // one set by addSigner.
        return this.signCert;
    }

    /**
     * 获取原文内容
     *
     * @return 原文内容
     */
    public byte[] getPrimaryContent() {
        // Returns the stored array itself: the data passed to update, or the content extracted by
        // an attached verify.
        return this.tobeSignedData;
    }
}
