package cn.valnetia.ca.sdk.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.valnetia.ca.sdk.ApiClient;
import cn.valnetia.ca.sdk.ApiException;
import cn.valnetia.ca.sdk.constant.IdType;
import cn.valnetia.ca.sdk.request.logs.PersonalAuthorizationLogsRequest;
import cn.valnetia.ca.sdk.service.AuthorizationLogsApi;
import cn.valnetia.ca.stub.CaPlatformStandIn;

import java.io.IOException;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

class AuthorizationLogsApiImplTest {

    /**
     * Builds a personal log request in which only the ID number varies, so passing null isolates
     * the one field the refusal case depends on.
     */
    private static PersonalAuthorizationLogsRequest log(String idNumber) {
        PersonalAuthorizationLogsRequest request = new PersonalAuthorizationLogsRequest();
        request.setName("Alice");
        request.setIdType(IdType.ID_CARD);
        request.setIdNumber(idNumber);
        request.setDescription("sign the lease");
        return request;
    }

    @Test
    void savesPersonalLogsAndReportsThePlatformsRefusal() throws Exception {
        // Port 0 lets the operating system choose a free port, and the client URL is built from
        // the port that was actually bound.
        HttpServer platform = CaPlatformStandIn.start(0);
        AuthorizationLogsApi api = new AuthorizationLogsApiImpl(
                new ApiClient("http://127.0.0.1:" + platform.getAddress().getPort() + "/"));
        try {
            String first = api.savePersonalLog(log("110101199001011234")).getId();
            String second = api.savePersonalLog(log("110101199001011234")).getId();
            assertNotNull(first);
            // Two identical requests must still get different ids, so saving a log is never
            // deduplicated by its content.
            assertNotEquals(first, second);

            ApiException refused = assertThrows(ApiException.class, () -> api.savePersonalLog(log(null)));
            assertEquals(CaPlatformStandIn.MISSING_ID_NUMBER, refused.getCode());
            assertEquals("idNumber is required", refused.getMessage());
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails, and the
            // final check depends on the server being gone.
            platform.stop(0);
        }
        // With the platform gone, the connection failure stays an IOException.
        assertThrows(IOException.class, () -> api.savePersonalLog(log("110101199001011234")));
    }
}
