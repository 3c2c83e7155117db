/*
 * Parses a PKCS#12 (PFX) blob holding SM2 material with Bouncy Castle's low-level ASN.1 classes
 * instead of a KeyStore. loadKeyStore checks the MAC with the password, then passes each
 * encrypted-data ContentInfo to parseCertificate and each plain data ContentInfo to
 * parsePrivateKey, with one decryptor built from the same password. Certificates go into an
 * ordered list and into a map keyed by their public point Q. parsePrivateKey recomputes Q from the
 * private scalar, so getX509Certificate can return the certificate that matches the key. Nothing
 * is cleared between loads, so state builds up across calls.
 */
package cn.valnetia.easypki.pkcs12;

import cn.valnetia.easypki.crypto.ECKeyGenerator;
import cn.valnetia.easypki.provider.asymmetric.sm2.SM2BCPublicKey;
import cn.valnetia.easypki.security.ec.ECDomainParametersHelper;
import cn.valnetia.easypki.util.CertificateConverter;
import cn.valnetia.easypki.x509.SM2X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.bc.BcPKCS12PBEInputDecryptorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;

public class SM2KeyStore {

	/**
	 * Holds every certificate found in either kind of ContentInfo, in parse order;
	 * getCertificateList returns this same list, not a copy.
	 */
	private final List<X509Certificate> certificateList;
	private ECPrivateKey privateKey;
	/**
	 * Set to G multiplied by d from the decrypted private key; it stays null until a key bag is
	 * parsed, so getX509Certificate returns null before that.
	 */
	private ECPoint ecPointQ;
	/**
	 * Keyed by each certificate's public point Q, so a later certificate with an equal Q replaces
	 * the earlier one.
	 */
	private final Map<ECPoint, X509Certificate> certificateMap = new HashMap<>();

	public SM2KeyStore() {
		certificateList = new ArrayList<>();
	}

	public void loadKeyStore(byte[] pfxBinary, char[] password) throws KeyStoreException {
		Pfx pfx = Pfx.getInstance(pfxBinary);
		PKCS12PfxPdu pdu = new PKCS12PfxPdu(pfx);

		BcPKCS12MacCalculatorBuilderProvider macCalcProviderBuilder = new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE);
		try {
			// The MAC check runs first, so a wrong password fails here before any decryption is
			// tried.
			if (!pdu.isMacValid(macCalcProviderBuilder, password)) {
				throw new Exception("invalid password!");
			}

			ContentInfo[] contentInfos = pdu.getContentInfos();
			BcPKCS12PBEInputDecryptorProviderBuilder idpBuilder = new BcPKCS12PBEInputDecryptorProviderBuilder();
			InputDecryptorProvider inputDecryptorProvider = idpBuilder.build(password);
			for (ContentInfo contentInfo : contentInfos) {
				ASN1ObjectIdentifier oid = contentInfo.getContentType();
				if (oid.equals(PKCSObjectIdentifiers.encryptedData)) {
					parseCertificate(contentInfo, inputDecryptorProvider);
				} else if (oid.equals(PKCSObjectIdentifiers.data)) {
					// Each data ContentInfo overwrites privateKey, so one that holds no encrypted
					// key bag resets it to null.
					privateKey = parsePrivateKey(contentInfo, inputDecryptorProvider);
				} else {
					System.out.println("unknown oid type: " + oid.getId());
				}
			}
		} catch (Exception e) {
			// Every failure is rethrown as a KeyStoreException that carries only the original
			// message, including a ClassCastException from a non-SM2 certificate.
			throw new KeyStoreException("fail to load key store, cause:" + e.getMessage());
		}
	}

	public List<X509Certificate> getCertificateList() {
		return certificateList;
	}

	public ECPrivateKey getPrivateKey() {
		return privateKey;
	}

	public X509Certificate getX509Certificate() {
		return certificateMap.get(ecPointQ);
	}

	private void parseCertificate(ContentInfo contentInfo, InputDecryptorProvider inputDecryptorProvider) throws PKCSException, IOException, CertificateException {
		PKCS12SafeBagFactory factory = new PKCS12SafeBagFactory(contentInfo, inputDecryptorProvider);
		PKCS12SafeBag[] safeBags = factory.getSafeBags();
		// Bags of any type other than certBag are skipped here without error.
		for (PKCS12SafeBag safeBag : safeBags) {
			if (safeBag.getType().equals(PKCSObjectIdentifiers.certBag)) {
				X509CertificateHolder certificateHolder = (X509CertificateHolder) safeBag.getBagValue();
				X509Certificate x509Certificate = CertificateConverter.fromBinary(certificateHolder.getEncoded());
				// This cast needs CertificateConverter to return an SM2X509Certificate whose key
				// is an SM2BCPublicKey; otherwise the ClassCastException reaches loadKeyStore.
				SM2X509Certificate sm2X509Certificate = (SM2X509Certificate) x509Certificate;
				certificateMap.put(((SM2BCPublicKey) sm2X509Certificate.getPublicKey()).getQ(), x509Certificate);
				certificateList.add(x509Certificate);
			}
		}
	}

	private ECPrivateKey parsePrivateKey(ContentInfo contentInfo, InputDecryptorProvider inputDecryptorProvider) throws PKCSException, IOException, InvalidKeyException, CertificateException {
		BCECPrivateKey privateKey = null;
		// The data content's octets are themselves a DER SEQUENCE of SafeBags. Each bag is a
		// SEQUENCE whose first element is the bag-type OID that selects a branch below.
		ASN1Sequence sequence = ASN1Sequence.getInstance(((ASN1OctetString) contentInfo.getContent()).getOctets());
		int size = sequence.size();
		for (int i = 0; i < size; i++) {
			ASN1Sequence seq = ASN1Sequence.getInstance(sequence.getObjectAt(i));
			ASN1ObjectIdentifier identifier = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0));
			switch (identifier.getId()) {
				case "1.2.840.113549.1.12.10.1.1":
					throw new PKCSException("暂不支持该SafeBag Type：" + identifier.getId());

				case "1.2.840.113549.1.12.10.1.2":
					SafeBag sb = SafeBag.getInstance(seq);
					EncryptedPrivateKeyInfo encInfo = EncryptedPrivateKeyInfo.getInstance(sb.getBagValue());
					//信封配置
					PKCS8EncryptedPrivateKeyInfo pkcs8EncryptedPrivateKeyInfo = new PKCS8EncryptedPrivateKeyInfo(encInfo);
					// Decryption uses the same password-derived provider as the encrypted-data
					// sections.
					PrivateKeyInfo privateKeyInfo = pkcs8EncryptedPrivateKeyInfo.decryptPrivateKeyInfo(inputDecryptorProvider);
					privateKey = ECKeyGenerator.generate(ASN1Sequence.getInstance(privateKeyInfo.getEncoded()));
					// Computing Q = d·G gives the public point that parseCertificate and the
					// cert-bag branch use as map keys, which links this key to its certificate.
					ecPointQ = ECDomainParametersHelper.getECPointG().multiply(privateKey.getD());
					break;
				case "1.2.840.113549.1.12.10.1.3":
					CertBag certBag = CertBag.getInstance(seq);
					ASN1Sequence cvSeq = ASN1Sequence.getInstance(certBag.getCertValue());
					ASN1ObjectIdentifier certType = ASN1ObjectIdentifier.getInstance(cvSeq.getObjectAt(0));

					String b64Certificate;
					// An X.509 value is read as a DER octet string and Base64-encoded, while an
					// SDSI value is an IA5 string that already holds Base64 text. Both paths end
					// in the same Base64 decode below.
					if (certType.getId().equals(PKCSObjectIdentifiers.x509Certificate.getId())) {
						ASN1TaggedObject taggedObject = DLTaggedObject.getInstance(cvSeq.getObjectAt(1));
						ASN1OctetString cvString = DEROctetString.getInstance(taggedObject.getLoadedObject());
						b64Certificate = Base64.toBase64String(cvString.getOctets());
					} else if (certType.getId().equals(PKCSObjectIdentifiers.sdsiCertificate.getId())) {
						ASN1TaggedObject taggedObject = DLTaggedObject.getInstance(cvSeq.getObjectAt(1));
						ASN1IA5String cvString = DERIA5String.getInstance(taggedObject.getLoadedObject());
						b64Certificate = cvString.getString();
					} else {
						throw new PKCSException("解析证书失败，未知的证书OID：" + certType);
					}
					X509Certificate x509Certificate = CertificateConverter.fromBinary(Base64.decode(b64Certificate));
					SM2X509Certificate sm2X509Certificate = (SM2X509Certificate) CertificateConverter.fromBinary(Base64.decode(b64Certificate));
					certificateMap.put(((SM2BCPublicKey) sm2X509Certificate.getPublicKey()).getQ(), x509Certificate);
					certificateList.add(x509Certificate);
					break;

				default:
					// A bag type not handled above stops parsing of this ContentInfo with an
					// exception.
					throw new PKCSException("暂不支持该SafeBag Type：" + identifier.getId());
			}
		}
		// Null when this content held no encrypted private key bag.
		return privateKey;
	}
}
