/*
 * Checks that a request which cannot be made at all throws RequestExecutionException instead of
 * returning a result. It then feeds that exception to RequestExceptionMapper and checks the HTTP
 * 400 JSON response the host would receive.
 */
package com.ca.cdd.plugins.rest;

import static com.ca.rp.plugins.dto.model.ExternalTaskResult.ExecutionStatus.FAILED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.cdd.plugins.rest.controller.RequestExceptionMapper;
import com.ca.cdd.plugins.rest.exceptions.RequestExecutionException;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class RequestErrorTest {

    /**
     * Rows are a refused connection to a loopback port, the unsupported method TRACE, and OAuth
     * with no token server or client ID. In the OAuth row the URL is reported as 'Unknown url' and
     * both missing values as null.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "http://127.0.0.1:9 | GET   | Basic | Rest operation failed for url 'http://127.0.0.1:9'. "
                    + "Connect to 127.0.0.1:9 [/127.0.0.1] failed: Connection refused",
            "http://127.0.0.1:9 | TRACE | Basic | Rest operation failed for url 'http://127.0.0.1:9'. Invalid HTTP method: TRACE",
            "http://127.0.0.1:9 | GET   | OAuth 2.0 Client Credentials | Rest operation failed for url 'Unknown url'. "
                    + "An error occurred while trying to get OAuth access token for ClientId: [null] using Auth Server: [null]."})
    void requestThatCantBeMadeAnswers400WithAFailedResult(String baseUrl, String method, String auth, String message) {
        RequestExecutionException e = assertThrows(RequestExecutionException.class, () -> Tasks.execute(
                Map.of("baseUrl", baseUrl, "authenticationMethod", auth), Map.of("method", method)));

        Response response = new RequestExceptionMapper().toResponse(e);
        assertEquals(400, response.getStatus());
        assertEquals("application/json", response.getMediaType().toString());
        ExternalTaskResult result = (ExternalTaskResult) response.getEntity();
        assertEquals(FAILED, result.getExecutionStatus());
        assertEquals("Rest operation failed", result.getStatus());
        // Only the prefix is compared, since the connection and token errors may carry more text
        // after it.
        assertTrue(result.getDetailedInfo().startsWith(message), result.getDetailedInfo());
    }
}
