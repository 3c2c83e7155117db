/*
 * Builds a PKCS#12 file in two ways and checks that the library's key-store readers return the
 * stored private key, certificate and chain. The SM2 test writes an SM2 PFX with SM2PfxBuilder,
 * reads it back with SM2KeyStore and checks that a wrong password is refused. The RSA test writes
 * a PKCS12 store with the JDK and reads it with RSAKeyStore. The Bouncy Castle provider is removed
 * while that reader is constructed.
 */
package cn.valnetia.easypki.pkcs12;

import static org.junit.jupiter.api.Assertions.*;

import cn.valnetia.easypki.TestPki;
import cn.valnetia.easypki.security.SM2BCKeyPair;
import cn.valnetia.easypki.util.CertificateConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class Pkcs12Test {

    /**
     * One password seals each file and opens it again, so the store and the reader must be given
     * the same characters.
     */
    private static final char[] PASSWORD = "secret".toCharArray();

    @Test
    void sm2PfxLoadsBackKeyAndCertificate() throws Exception {
        SM2BCKeyPair keys = TestPki.sm2KeyPair();
        // The certificate goes through PEM and back before it is stored, so the comparisons below
        // are made against the decoded form.
        X509Certificate cert = CertificateConverter.fromPEM(CertificateConverter.toPEMFormat(TestPki.sm2Certificate("CN=pfx", keys)));
        byte[] pfx = new SM2PfxBuilder().buildSM2Pfx(cert, keys.getBCECPrivateKey(), PASSWORD);

        SM2KeyStore store = new SM2KeyStore();
        store.loadKeyStore(pfx, PASSWORD);
        // The builder was given a Bouncy Castle key, so its scalar is read with getD; the store
        // returns a key that exposes the same scalar through getS.
        assertEquals(keys.getBCECPrivateKey().getD(), store.getPrivateKey().getS());
        assertEquals(cert, store.getX509Certificate());
        assertEquals(Collections.singletonList(cert), store.getCertificateList());

        // A wrong password must fail while loading, as a KeyStoreException, rather than later when
        // the key is fetched.
        assertThrows(KeyStoreException.class, () -> new SM2KeyStore().loadKeyStore(pfx, "wrong".toCharArray()));
    }

    @Test
    void rsaKeyStoreReadsAPkcs12File() throws Exception {
        KeyPair root = TestPki.rsaKeyPair();
        KeyPair entity = TestPki.rsaKeyPair();
        X509Certificate rootCert = TestPki.rsaCertificate("CN=root", root.getPublic(), "CN=root", root.getPrivate());
        X509Certificate cert = TestPki.rsaCertificate("CN=entity", entity.getPublic(), "CN=root", root.getPrivate());
        KeyStore jdk = KeyStore.getInstance("PKCS12");
        // Loading with a null stream creates an empty PKCS12 store that entries can then be added
        // to.
        jdk.load(null, null);
        // The chain is written with the entity first and the root second, and the reader must
        // return it in that order.
        jdk.setKeyEntry("entity", entity.getPrivate(), PASSWORD, new Certificate[] {cert, rootCert});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        jdk.store(file, PASSWORD);

        // the default store is Bouncy Castle's PKCS12; a caller's JVM need not have it registered
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
        RSAKeyStore store;
        try {
            store = new RSAKeyStore();
        } finally {
            // The finally block puts the provider back even if the constructor throws, so later
            // tests in the same JVM still find it.
            Security.addProvider(new BouncyCastleProvider());
        }
        // Loading happens after the provider is back, so only the constructor is run without it.
        store.loadKeyStore(new ByteArrayInputStream(file.toByteArray()), PASSWORD);
        assertEquals(cert, store.getCertificate());
        // The reader must return the whole chain, not only the end-entity certificate.
        assertEquals(Arrays.asList(cert, rootCert), store.getCertificateChain());
        assertEquals(entity.getPrivate(), store.getPrivateKey());
    }
}
