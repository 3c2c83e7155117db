/*
 * Request body that ApiClient turns into JSON with Gson, using the field names as keys. The enum
 * is written by constant name, for example "ID_CARD", and fields left null are left out by
 * default.
 */
package cn.valnetia.ca.sdk.request.logs;

import cn.valnetia.ca.sdk.constant.IdType;

/**
 * 个人证书授权日志请求: 授权人及授权用途
 */
public class PersonalAuthorizationLogsRequest {

    private String name;
    private IdType idType;
    private String idNumber;
    /**
     * 授权用途说明
     */
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IdType getIdType() {
        return idType;
    }

    public void setIdType(IdType idType) {
        this.idType = idType;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
