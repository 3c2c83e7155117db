/*
 * Checks that P10UtilWithRSA reads a PKCS#10 request back into a BaseCertificate. A request it
 * builds itself from a DN string must give back each subject field, RSA and a length of 2048. An
 * SM3withSM2 request built by PKCS10CertificateRequestBuilder must be recognised as SM2 with a
 * length of 256.
 */
package cn.valnetia.ca.sdk.utils;

import static org.junit.jupiter.api.Assertions.*;

import cn.valnetia.ca.sdk.dto.cert.BaseCertificate;
import cn.valnetia.easypki.TestPki;
import cn.valnetia.easypki.pkcs10.PKCS10CertificateRequestBuilder;
import cn.valnetia.easypki.security.SM2BCKeyPair;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;

class P10UtilWithRSATest {

    @Test
    void requestGivesBackTheSubjectAndAlgorithm() throws Exception {
        // The DN's OU, O, ST, L and C must come back as organization unit, organization, province,
        // city and country.
        P10UtilWithRSA.RsaP10Info info = P10UtilWithRSA.p10Structure("CN=Zhang San,OU=Dev,O=Valnetia,ST=Beijing,L=Haidian,C=CN");
        BaseCertificate base = P10UtilWithRSA.getBaseCertificateFromP10(info.getP10());
        assertEquals("Zhang San", base.getCommonName());
        assertEquals("Dev", base.getOrganizationUnit());
        assertEquals("Valnetia", base.getOrganization());
        assertEquals("Beijing", base.getProvince());
        assertEquals("Haidian", base.getCity());
        assertEquals("CN", base.getCountry());
        assertEquals("RSA", base.getAlgo());
        // The key length comes back as a string, not a number.
        assertEquals("2048", base.getLength());

        // an SM3withSM2 request reads as SM2, 256
        SM2BCKeyPair keys = TestPki.sm2KeyPair();
        // getBaseCertificateFromP10 takes Base64 text, so the DER request is encoded before it is
        // passed in.
        String sm2 = Base64.toBase64String(PKCS10CertificateRequestBuilder.buildPKCS10CertificationRequest(new X500Name("CN=sm2"),
                keys.getBCECPublicKey(), keys.getBCECPrivateKey()).getEncoded());
        BaseCertificate sm2Base = P10UtilWithRSA.getBaseCertificateFromP10(sm2);
        assertEquals("sm2", sm2Base.getCommonName());
        assertEquals("SM2", sm2Base.getAlgo());
        assertEquals("256", sm2Base.getLength());
    }
}
