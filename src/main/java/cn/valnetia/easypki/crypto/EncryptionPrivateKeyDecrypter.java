/*
 * Opens an SKF enveloped SM2 key blob in three steps. The SM2 signature private key decrypts the
 * wrapped symmetric key, that key SM4-decrypts the encrypted private scalar, and the scalar is
 * re-encoded as a DER ECPrivateKey with the SM2 curve identifier and the blob's own public key.
 * Each call builds fresh cipher objects, so an instance keeps only the SM4 mode.
 */
package cn.valnetia.easypki.crypto;

import cn.valnetia.easypki.asn1.ec.ECParameters;
import cn.valnetia.easypki.asn1.sm2.application.EnvelopedSM2KeyBlob;
import cn.valnetia.easypki.asn1.sm2.syntax.ECPrivateKey;
import cn.valnetia.easypki.security.ec.ECDomainParametersHelper;

import java.security.PrivateKey;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * 解开SKF格式的ENVELOPEDKEYBLOB, 得到被签名密钥保护的加密私钥
 */
public class EncryptionPrivateKeyDecrypter {

    /**
     * Passed unchanged to SM4SymmetricCipher, where a mode without a slash gets PKCS#7 padding, so
     * an unpadded scalar needs a value such as ECB/NoPadding.
     */
    private final String sm4Mode;

    /**
     * @param sm4Mode 保护私钥的SM4模式, 如ECB/NoPadding
     */
    public EncryptionPrivateKeyDecrypter(String sm4Mode) {
        this.sm4Mode = sm4Mode;
    }

    /**
     * @param signaturePrivateKey 签名私钥
     * @param algorithm           非对称算法, 仅支持SM2
     * @param envelopedKeyBlob    SKF格式的ENVELOPEDKEYBLOB
     * @return DER编码的 {@link ECPrivateKey}: d, the SM2 named curve and the blob's public key
     * @throws CipherException 解密失败
     */
    public byte[] decrypt(PrivateKey signaturePrivateKey, String algorithm, byte[] envelopedKeyBlob) throws CipherException {
        // Checked before the blob is parsed, so an unsupported algorithm fails without touching
        // the input.
        if (!"SM2".equals(algorithm)) {
            throw new CipherException("unsupported algorithm: " + algorithm);
        }
        try {
            EnvelopedSM2KeyBlob keyBlob = EnvelopedSM2KeyBlob.getInstance(envelopedKeyBlob);

            SM2AsymmetricCipher sm2 = new SM2AsymmetricCipher();
            sm2.init(Cipher.DECRYPT_MODE, signaturePrivateKey);
            sm2.update(keyBlob.getWrappedKey().getEncoded());
            // This plaintext becomes the SM4 key, and SM4SymmetricCipher.init rejects it unless
            // its length suits SM4.
            byte[] symmKey = sm2.doFinal();

            SM4SymmetricCipher sm4 = new SM4SymmetricCipher(sm4Mode);
            sm4.init(Cipher.DECRYPT_MODE, symmKey);
            sm4.update(keyBlob.getEncryptedPrivateKey());
            byte[] d = sm4.doFinal();

            ECParameters parameters = new ECParameters(new ASN1ObjectIdentifier(ECDomainParametersHelper.getSM2Algorithm()));
            return new ECPrivateKey(d, parameters, keyBlob.getECPublicKey().getEncoded()).getEncoded();
        } catch (CipherException e) {
            throw e;
        } catch (Exception e) {
            // Parse errors from the blob or from the DER encoding end up here with their original
            // cause attached.
            throw new CipherException("failed to open enveloped key blob: " + e.getMessage(), e);
        }
    }
}
