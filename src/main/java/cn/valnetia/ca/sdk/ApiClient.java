/*
 * Sends a personal authorization log as a JSON POST and turns the JSON answer into a response or
 * an ApiException. Each call to execute opens its own connection, writes the body, reads the
 * normal or error stream depending on the status, and disconnects in finally on every path.
 */
package cn.valnetia.ca.sdk;

import cn.valnetia.ca.sdk.request.logs.PersonalAuthorizationLogsRequest;
import cn.valnetia.ca.sdk.response.logs.PersonalAuthorizationLogsResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * CA平台客户端, 以JSON over HTTP调用平台接口
 */
public class ApiClient {

    private static final String PERSONAL_LOGS_PATH = "/authorization-logs/personal";

    private final Gson gson = new Gson();

    private final String basePath;

    /**
     * @param basePath 平台地址, 如 http://127.0.0.1:8080
     */
    public ApiClient(String basePath) {
        // Removes one trailing slash so that joining it with PERSONAL_LOGS_PATH, which starts with
        // '/', gives no double slash; a null basePath throws NullPointerException.
        this.basePath = basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
    }

    /**
     * 保存个人证书授权日志
     *
     * @param request 授权日志
     * @return 平台应答, 含日志编号
     * @throws IOException  连接失败
     * @throws ApiException 平台返回HTTP错误或失败的返回码
     */
    public PersonalAuthorizationLogsResponse execute(PersonalAuthorizationLogsRequest request) throws IOException, ApiException {
        HttpURLConnection connection = (HttpURLConnection) new URL(basePath + PERSONAL_LOGS_PATH).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The output stream is closed before getResponseCode, so the whole JSON body is sent
            // before the answer is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(gson.toJson(request).getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // For status 400 and above, getInputStream throws, so the error stream is read
            // instead; it can be null when no body came back.
            InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            PersonalAuthorizationLogsResponse response = null;
            if (body != null) {
                try (Reader reader = new InputStreamReader(body, StandardCharsets.UTF_8)) {
                    // Gson returns null for an empty body, which leads to the HTTP-status error
                    // below.
                    response = gson.fromJson(reader, PersonalAuthorizationLogsResponse.class);
                } catch (JsonParseException e) {
                    // An answer that is not JSON is reported by its HTTP status below.
                }
            }
            // && binds tighter than ||. A 500 whose body has code 0, or has no readable body, is
            // reported by HTTP status. A 500 whose body has code 1001 falls through and is
            // reported as 1001.
            if (response == null || status >= 400 && response.getCode() == 0) {
                throw new ApiException(status, connection.getResponseMessage());
            }
            if (response.getCode() != 0) {
                throw new ApiException(response.getCode(), response.getMessage());
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
