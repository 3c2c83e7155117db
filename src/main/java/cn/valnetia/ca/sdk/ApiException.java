/*
 * Checked exception that carries either the platform's result code or, for HTTP-level failures,
 * the HTTP status.
 */
package cn.valnetia.ca.sdk;

/**
 * CA平台返回的错误, 带平台的错误码和错误信息
 */
public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
