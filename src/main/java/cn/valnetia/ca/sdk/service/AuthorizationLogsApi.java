package cn.valnetia.ca.sdk.service;

import cn.valnetia.ca.sdk.ApiException;
import cn.valnetia.ca.sdk.request.logs.PersonalAuthorizationLogsRequest;
import cn.valnetia.ca.sdk.response.logs.PersonalAuthorizationLogsResponse;

import java.io.IOException;

/**
 *
 * 凭证授权日志API
 */
public interface AuthorizationLogsApi {

    /**
     * 保存个人证书授权日志
     * @param request
     * @return
     * @throws IOException
     * @throws ApiException
     */
    public PersonalAuthorizationLogsResponse savePersonalLog(PersonalAuthorizationLogsRequest request) throws IOException, ApiException;
}
