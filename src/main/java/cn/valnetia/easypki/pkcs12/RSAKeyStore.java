/*
 * Wraps a java.security.KeyStore, by default a PKCS12 store from the Bouncy Castle provider or
 * else one of a type the caller names, and reads certificates and a private key from its key
 * entries. loadKeyStore must run first, because it fills the store and keeps the pin that
 * getPrivateKey later reuses to unlock the key.
 */
package cn.valnetia.easypki.pkcs12;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class RSAKeyStore {

	private static final Logger LOGGER = Logger.getLogger(RSAKeyStore.class.getName());

	/**
	 * Stays null if either constructor's getInstance call fails, since that failure is only
	 * logged.
	 */
	private KeyStore keyStore = null;

	private char[] pin = null;

	public RSAKeyStore() {
		initialize();
	}

	public RSAKeyStore(String type) {
		try {
			keyStore = KeyStore.getInstance(type);
		} catch (KeyStoreException e) {
			LOGGER.warning("RSAKeyStore initialize by type failed: " + ExceptionUtils.getStackTrace(e));
		}
	}

	private void initialize() {
		try {
			// The provider instance is passed directly, so this lookup does not depend on a
			// globally registered provider.
			keyStore = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
		} catch (Exception e) {
			LOGGER.warning("RSAKeyStore initialize failed: " + ExceptionUtils.getStackTrace(e));
		}
	}

	public void loadKeyStore(InputStream input, char[] pin) throws IOException, NoSuchAlgorithmException, CertificateException {
		this.pin = pin;
		keyStore.load(input, pin);
	}

	public List<X509Certificate> getCertificateChain() throws KeyStoreException {
		List<X509Certificate> chain = new ArrayList<>();
		// Joins the chains of every key entry in alias order; two key entries with two-certificate
		// chains give a list of four.
		for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
			String alias = aliases.nextElement();
			if (keyStore.isKeyEntry(alias)) {
				for (Certificate cert : keyStore.getCertificateChain(alias)
				) {
					chain.add((X509Certificate) cert);
				}
			}
		}
		// An empty result is returned as null, not as an empty list.
		return !chain.isEmpty() ? chain : null;
	}

	public X509Certificate getCertificate() throws KeyStoreException {
		Certificate cert = null;
		for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
			String alias = aliases.nextElement();
			// Only the first key entry in enumeration order counts, and the result is null when
			// there is none.
			if (keyStore.isKeyEntry(alias)) {
				cert = keyStore.getCertificate(alias);
				break;
			}
		}
		return (X509Certificate) cert;
	}

	public PrivateKey getPrivateKey() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		PrivateKey prvKey = null;
		for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
			String alias = aliases.nextElement();
			if (!keyStore.isKeyEntry(alias)) {
				continue;
			}
			// A key entry whose getKey yields null is skipped, so the next key entry is tried.
			prvKey = (PrivateKey) keyStore.getKey(alias, this.pin);
			if (prvKey != null) {
				break;
			}
		}
		return prvKey;
	}
}
