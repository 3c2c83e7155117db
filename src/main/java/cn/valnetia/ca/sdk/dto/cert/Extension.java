/*
 * Plain holder for one extension's OID, name and value strings, used as list elements by
 * PersonalSeniorCertificate; no field is checked.
 */
package cn.valnetia.ca.sdk.dto.cert;

/**
 * 证书扩展项
 */
public class Extension {

    private String oid;
    private String name;
    private String value;

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
