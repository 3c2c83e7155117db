/*
 * Mutable holder for a certificate's subject name parts plus its key algorithm and key length, all
 * kept as strings. No setter checks its input, so null, empty or badly formed values are stored as
 * given. The length is text rather than a number, so "2048" is stored as a string and must be
 * parsed by whoever reads it. PersonalSeniorCertificate extends this with personal details.
 */
package cn.valnetia.ca.sdk.dto.cert;

/**
 * 证书基本信息: 证书主题和密钥算法
 */
public class BaseCertificate {

    /**
     * Each subject part is a separate string; this class neither joins them into a distinguished
     * name nor checks them.
     */
    private String commonName;
    private String organization;
    private String organizationUnit;
    private String province;
    private String city;
    private String country;
    /**
     * 密钥算法, 如RSA或SM2
     */
    private String algo;

    /**
     * 密钥长度, 如2048或256
     */
    private String length;

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getOrganizationUnit() {
        return organizationUnit;
    }

    public void setOrganizationUnit(String organizationUnit) {
        this.organizationUnit = organizationUnit;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getAlgo() {
        return algo;
    }

    public void setAlgo(String algo) {
        this.algo = algo;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }
}
