/*
 * Adds a person's contact details, identity document, owner name, extra extensions and a validity
 * window to the base subject and key fields. Every field is a plain mutable property with no
 * checks. For example, nothing requires notBefore to come before notAfter, or idNumber to suit
 * idType.
 */
package cn.valnetia.ca.sdk.dto.cert;

import cn.valnetia.ca.sdk.constant.IdType;

import java.util.Date;
import java.util.List;

/**
 * 个人高级证书信息
 */
public class PersonalSeniorCertificate extends BaseCertificate {

    private String districtCounty;
    private String email;
    private String idNumber;
    private IdType idType;
    private String phoneNumber;
    private String ownerName;
    /**
     * The setter stores the caller's list itself, so later changes to that list show through the
     * getter; it is null until set.
     */
    private List<Extension> extraExtension;
    /**
     * Date objects are stored by reference in the same way, so changing a passed Date changes this
     * window.
     */
    private Date notBefore;
    private Date notAfter;

    public String getDistrictCounty() {
        return districtCounty;
    }

    public void setDistrictCounty(String districtCounty) {
        this.districtCounty = districtCounty;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public IdType getIdType() {
        return idType;
    }

    public void setIdType(IdType idType) {
        this.idType = idType;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public List<Extension> getExtraExtension() {
        return extraExtension;
    }

    public void setExtraExtension(List<Extension> extraExtension) {
        this.extraExtension = extraExtension;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }
}
