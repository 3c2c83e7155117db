package cn.valnetia.easypki.cms;

import java.io.IOException;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.SignerId;

/**
 * 签名者信息, 读取Bouncy Castle的 {@link org.bouncycastle.cms.SignerInformation}. The signature
 * itself is checked by the callers, so it also serves SM2 Q7 content types.
 */
public class SignerInformation {

    private final org.bouncycastle.cms.SignerInformation signerInformation;

    private SignerInformation(org.bouncycastle.cms.SignerInformation signerInformation) {
        this.signerInformation = signerInformation;
    }

    /**
     * @param signerInformation 签名者信息
     * @param content           签名原文; the callers compare its digest themselves
     * @return 签名者信息
     */
    public static SignerInformation getInstance(org.bouncycastle.cms.SignerInformation signerInformation, CMSProcessable content) {
        return new SignerInformation(signerInformation);
    }

    public SignerId getSID() {
        return signerInformation.getSID();
    }

    public byte[] getSignature() {
        return signerInformation.getSignature();
    }

    public AttributeTable getSignedAttributes() {
        return signerInformation.getSignedAttributes();
    }

    public byte[] getEncodedSignedAttributes() throws IOException {
        return signerInformation.getEncodedSignedAttributes();
    }

    public AlgorithmIdentifier getDigestAlgorithmID() {
        return signerInformation.getDigestAlgorithmID();
    }
}
