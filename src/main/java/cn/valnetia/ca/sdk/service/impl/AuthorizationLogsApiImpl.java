/*
 * Implements the personal authorization log API by handing each request to the ApiClient supplied
 * at construction. All sending and response handling is left to that client, and any IOException
 * or ApiException it throws reaches the caller unchanged.
 */
package cn.valnetia.ca.sdk.service.impl;

import cn.valnetia.ca.sdk.ApiClient;
import cn.valnetia.ca.sdk.ApiException;
import cn.valnetia.ca.sdk.request.logs.PersonalAuthorizationLogsRequest;
import cn.valnetia.ca.sdk.response.logs.PersonalAuthorizationLogsResponse;
import cn.valnetia.ca.sdk.service.AuthorizationLogsApi;

import java.io.IOException;

/**
 *
 * 凭证授权日志API实现
 */
public class AuthorizationLogsApiImpl implements AuthorizationLogsApi {

    protected ApiClient apiClient;

    public AuthorizationLogsApiImpl(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    @Override
    public PersonalAuthorizationLogsResponse savePersonalLog(PersonalAuthorizationLogsRequest request) throws IOException, ApiException {
        return apiClient.execute(request);
    }
}
