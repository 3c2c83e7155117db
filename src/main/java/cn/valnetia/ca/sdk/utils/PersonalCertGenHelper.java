/*
 * Builds an in-memory PersonalSeniorCertificate from a holder name, ID type and ID number. It
 * fills the other subject fields with fixed sample values, attaches three extra extensions and
 * sets a validity of one year from now. The holder name is used as both the common name and the
 * owner name, and the returned object is not sent anywhere.
 */
package cn.valnetia.ca.sdk.utils;

import cn.valnetia.ca.sdk.constant.IdType;
import cn.valnetia.ca.sdk.dto.cert.Extension;
import cn.valnetia.ca.sdk.dto.cert.PersonalSeniorCertificate;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 *
 * 个人证书生成辅助工具
 */
public class PersonalCertGenHelper extends CertGenHelper {

    /**
     * 生成个人高级证书
     * @param commonName 使用者名称 即证书的使用者CN
     * @param idType 证件类型
     * @param idNumber 证件号码
     * @return
     * @throws ParseException
     */
    public static PersonalSeniorCertificate genPersonalSeniorCertificate(String commonName, IdType idType, String idNumber) throws ParseException {
        PersonalSeniorCertificate personalSeniorCertificate = new PersonalSeniorCertificate();
        personalSeniorCertificate.setCommonName(commonName);
        personalSeniorCertificate.setOrganization("示例机构");
        personalSeniorCertificate.setOrganizationUnit("示例机构");
        personalSeniorCertificate.setCountry("CN");
        personalSeniorCertificate.setProvince("江苏省");
        personalSeniorCertificate.setCity("南京市");
        personalSeniorCertificate.setDistrictCounty("雨花台区");
        personalSeniorCertificate.setEmail("user@mail.example");
        personalSeniorCertificate.setIdNumber(idNumber);
        personalSeniorCertificate.setIdType(idType);
        personalSeniorCertificate.setPhoneNumber("17311111111");
        personalSeniorCertificate.setOwnerName(commonName);
        List<Extension> extraExtension = new ArrayList<Extension>();

        Extension extensionAEN = new Extension();
        extensionAEN.setOid("2.5.4.1");
        extensionAEN.setName("AEN");
        extensionAEN.setValue("ABCDEFGaen");
        extraExtension.add(extensionAEN);

        Extension extensionT = new Extension();
        extensionT.setOid("2.5.4.12");
        extensionT.setName("T");
        extensionT.setValue("ABCDEFGt");
        extraExtension.add(extensionT);

        Extension extensionG = new Extension();
        extensionG.setOid("2.5.4.12");
        extensionG.setName("G");
        extensionG.setValue("ABCDEFGg");
        extraExtension.add(extensionG);

        personalSeniorCertificate.setExtraExtension(extraExtension);


        // The end time is computed as the current time plus one calendar year, keeping the same
        // day and clock time. Calendar clamps 29 February to 28 February in the following year.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.YEAR, 1);

        personalSeniorCertificate.setNotAfter(cal.getTime());//证书失效 结束时间
        // This start time comes from a fresh Date taken after the end time was computed. It is
        // therefore a few milliseconds later than the base used for notAfter, so the validity span
        // is marginally under one year.
        personalSeniorCertificate.setNotBefore(new Date());//证书生效 开始时间
        return personalSeniorCertificate;
    }
}
