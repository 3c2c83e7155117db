package cn.valnetia.ca.sdk.response.logs;

/**
 * 个人证书授权日志应答: 平台返回码、信息及日志编号
 */
public class PersonalAuthorizationLogsResponse {

    /**
     * 0 means the platform accepted the log.
     */
    private int code;
    private String message;
    private String id;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getId() {
        return id;
    }
}
