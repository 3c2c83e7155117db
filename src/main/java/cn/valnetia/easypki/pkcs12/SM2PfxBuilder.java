package cn.valnetia.easypki.pkcs12;

import cn.valnetia.easypki.provider.asymmetric.sm2.SM2BCPublicKey;
import cn.valnetia.easypki.util.CertificateUtil;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;

public class SM2PfxBuilder {

	public byte[] buildSM2Pfx(X509Certificate x509Certificate, PrivateKey privateKey, char[] password) throws GeneralSecurityException {
		try {
			SM2BCPublicKey publicKey = (SM2BCPublicKey) x509Certificate.getPublicKey();

			JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
			// Create a safe bag builder for the EE certificate
			PKCS12SafeBagBuilder eeCertBagBuilder = new JcaPKCS12SafeBagBuilder(x509Certificate);
			// Add the attributes
			SubjectPublicKeyInfo spi = CertificateUtil.getSubjectPublicKeyInfo(publicKey);
			eeCertBagBuilder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, extUtils.createSubjectKeyIdentifier(spi));


			// Create a safe bag builder for the private key
			PKCS12SafeBagBuilder keyBagBuilder = new JcaPKCS12SafeBagBuilder(privateKey, // The private key
					// Use a password to protect the private key
					new BcPKCS12PBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC, // The algorithm to use
							// Build the cipher engine to use
							CBCBlockCipher.newInstance(new DESedeEngine()))
							.build(password)); // The password

			// Add the attributes
			keyBagBuilder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, extUtils.createSubjectKeyIdentifier(spi));

			// Create the PfxBuilder
			PKCS12PfxPduBuilder pfxPduBuilder = new PKCS12PfxPduBuilder();
			// Build and add the safe bags
			PKCS12SafeBag[] certs = {
					eeCertBagBuilder.build() // Add the EE certificate
			};
			pfxPduBuilder.addEncryptedData(new BcPKCS12PBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd40BitRC2_CBC, // algorithm
					// To build the cipher engine
					CBCBlockCipher.newInstance(new RC2Engine())).build(password), // The password
					certs); // The safe bags to add
			pfxPduBuilder.addData(keyBagBuilder.build());

			// Build the PFX Pdu
			PKCS12PfxPdu pfx = pfxPduBuilder.build(new BcPKCS12MacCalculatorBuilder(), // The MAC calculator builder
					password); // The password
			return pfx.getEncoded();
		} catch (Exception e) {
			throw new GeneralSecurityException("构造SM2算法PFX证书失败，" + e.getMessage(), e);
		}
	}
}
