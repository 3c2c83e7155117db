/*
 * Checks that PersonalCertGenHelper fills a PersonalSeniorCertificate from a name and an identity,
 * with a validity of one year. It also checks that P10UtilWithRSA.p10Structure turns that
 * information into an RSA request whose subject fields read back unchanged.
 */
package cn.valnetia.ca.sdk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.valnetia.ca.sdk.constant.IdType;
import cn.valnetia.ca.sdk.dto.cert.BaseCertificate;
import cn.valnetia.ca.sdk.dto.cert.PersonalSeniorCertificate;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

class PersonalCertGenHelperTest {

    @Test
    void personalCertificateInformationBecomesARequestWhoseSubjectReadsBack() throws Exception {
        PersonalSeniorCertificate info = PersonalCertGenHelper.genPersonalSeniorCertificate("Alice", IdType.ID_CARD, "110101199001011234");
        assertEquals(IdType.ID_CARD, info.getIdType());
        assertEquals("110101199001011234", info.getIdNumber());
        // The expected notAfter is notBefore plus one calendar year. For example, a notAfter 4 ms
        // later than that differs by 4, which is under 1000, so the check passes.
        Calendar oneYearOn = Calendar.getInstance();
        oneYearOn.setTime(info.getNotBefore());
        oneYearOn.add(Calendar.YEAR, 1);
        // notAfter and notBefore come from two clock readings a few milliseconds apart.
        assertTrue(Math.abs(oneYearOn.getTimeInMillis() - info.getNotAfter().getTime()) < 1000);

        // This is a round trip: the request is built from info and parsed again, so each pair
        // below compares what went in with what the request's subject holds.
        BaseCertificate subject = P10UtilWithRSA.getBaseCertificateFromP10(P10UtilWithRSA.p10Structure(info).getP10());
        assertEquals(info.getCommonName(), subject.getCommonName());
        assertEquals(info.getOrganization(), subject.getOrganization());
        assertEquals(info.getOrganizationUnit(), subject.getOrganizationUnit());
        assertEquals(info.getProvince(), subject.getProvince());
        assertEquals(info.getCity(), subject.getCity());
        assertEquals(info.getCountry(), subject.getCountry());
        assertEquals("RSA", subject.getAlgo());
    }
}
