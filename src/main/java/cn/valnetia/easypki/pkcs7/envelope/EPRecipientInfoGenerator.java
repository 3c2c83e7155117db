/*
 * Produces one RecipientInfo for one recipient. It wraps a content-encryption key with the given
 * AsymmetricKeyWrapper and pairs the wrapped bytes with the recipient's issuer and serial number.
 * The envelope generator calls generate once per registered recipient, passing the same key each
 * time.
 */
package cn.valnetia.easypki.pkcs7.envelope;

import cn.valnetia.easypki.asn1.sm2.pkcs7.RecipientInfo;
import cn.valnetia.easypki.asn1.sm2.pkcs7.Version;
import cn.valnetia.easypki.crypto.CipherException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.operator.AsymmetricKeyWrapper;
import org.bouncycastle.operator.GenericKey;
import org.bouncycastle.operator.OperatorException;

public class EPRecipientInfoGenerator {

	private final org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber issuerAndSerialNumber;

	/**
	 * Protected and non-final, so subclasses can reach or replace the wrapper used for the key.
	 */
	protected AsymmetricKeyWrapper wrapper;

	public EPRecipientInfoGenerator(org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber issuerAndSerialNumber,
			AsymmetricKeyWrapper wrapper) {
		this.issuerAndSerialNumber = issuerAndSerialNumber;
		this.wrapper = wrapper;
	}


    public RecipientInfo generate(GenericKey genericKey)
			throws CipherException, NoSuchPaddingException, IllegalBlockSizeException,
			CertificateException, NoSuchAlgorithmException, IOException, BadPaddingException,
			InvalidKeyException, OperatorException {
		RecipientInfo recipientInfo = new RecipientInfo();
        recipientInfo.setVersion(Version.V1.getVersion());

		// The key is wrapped before the remaining fields are filled in. Any wrapper exception
		// propagates, and no partial RecipientInfo is returned.
		byte[] wrappedKey = wrapper.generateWrappedKey(genericKey);

        // The algorithm identifier comes from the same wrapper that produced the wrapped key, so
        // the encryptedKey and the algorithm recorded for it always match.
        recipientInfo.setKeyEncryptionAlgorithm(wrapper.getAlgorithmIdentifier());
        recipientInfo.setIssuerAndSerialNumber(issuerAndSerialNumber);
        recipientInfo.setEncryptedKey(new DEROctetString(wrappedKey));
		return recipientInfo;
	}
}
