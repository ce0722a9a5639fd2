/*
 * Checks single requests without a status check. It covers each supported HTTP method with a body
 * and custom headers, error codes that still finish, input that is rejected before any request is
 * sent, and joining the task url onto the endpoint URL. Each test reads back what TestServer
 * recorded and compares it with the result's detailedInfo.
 */
package com.ca.cdd.plugins.rest;

import static com.ca.rp.plugins.dto.model.ExternalTaskResult.ExecutionStatus.FAILED;
import static com.ca.rp.plugins.dto.model.ExternalTaskResult.ExecutionStatus.FINISHED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class RestCallTest {

    @ParameterizedTest
    @ValueSource(strings = {"GET", "POST", "PUT", "PATCH", "DELETE", "HEAD"})
    void executesEachMethodWithBodyAndHeaders(String method) throws Exception {
        try (TestServer server = TestServer.answering(200, "{\"id\":7}")) {
            // Header lines are separated by CRLF. X-Two is split at the first colon only, so its
            // value keeps the inner colon and arrives as "two: more".
            ExternalTaskResult result = Tasks.execute(Map.of("baseUrl", server.url()), Map.of(
                    "method", method, "url", "/items", "body", "{\"a\":1}",
                    "headers", "X-One: 1\r\nX-Two:  two: more"));

            TestServer.Exchange sent = server.last();
            assertEquals(method, sent.method());
            assertEquals("/items", sent.uri().getPath());
            assertEquals("1", sent.headers().getFirst("X-One"));
            assertEquals("two: more", sent.headers().getFirst("X-Two"));
            // Only POST, PUT and PATCH send the body and a JSON Content-Type. PATCH also carries
            // an x-method-override header naming it.
            boolean hasBody = List.of("POST", "PUT", "PATCH").contains(method);
            assertEquals(hasBody ? "{\"a\":1}" : "", sent.body());
            assertEquals(hasBody ? "application/json; charset=UTF-8" : null, sent.headers().getFirst("Content-Type"));
            assertEquals(method.equals("PATCH") ? "PATCH" : null, sent.headers().getFirst("x-method-override"));

            assertEquals(FINISHED, result.getExecutionStatus());
            // HEAD gets no response body, so the detail shows EMPTY in its place.
            String body = method.equals("HEAD") ? "EMPTY" : "{\"id\":7}";
            assertEquals("Response HTTP code: 200<br/>HTTP body: " + body, result.getDetailedInfo());
            assertTrue(result.getOutParameters().isEmpty());
        }
    }

    @Test
    void namesAKnownErrorCodeAndStillFinishes() throws Exception {
        // A 404 still ends FINISHED; the detail adds the code's reason phrase after the number.
        try (TestServer server = TestServer.answering(404, "")) {
            ExternalTaskResult result = Tasks.execute(Map.of("baseUrl", server.url()), Map.of("method", "GET"));

            assertEquals(FINISHED, result.getExecutionStatus());
            assertTrue(result.getDetailedInfo().startsWith("Response HTTP code: 404 - Not Found."), result.getDetailedInfo());
            assertTrue(result.getDetailedInfo().endsWith("<br/>HTTP body: EMPTY"));
        }
    }

    /**
     * SERVER is replaced with the live server URL. Each row must fail before any request is made,
     * which the empty exchanges list confirms.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "''  | SERVER       | Accept: x | Empty method parameter received in task properties",
            "GET | ''           | Accept: x | The endpoint URL is empty.",
            "GET | http://a b.c | Accept: x | The Endpoint Url [http://a b.c] is malformed.",
            "GET | SERVER       | no colon  | Header format should be 'key: value'. Got: no colon"})
    void failsOnInvalidInput(String method, String baseUrl, String headers, String message) throws Exception {
        try (TestServer server = TestServer.answering(200, "")) {
            ExternalTaskResult result = Tasks.execute(Map.of("baseUrl", baseUrl.replace("SERVER", server.url())),
                    Map.of("method", method, "headers", headers));

            assertEquals(FAILED, result.getExecutionStatus());
            assertEquals("Rest operation failed", result.getStatus());
            assertEquals(message, result.getDetailedInfo());
            assertTrue(server.exchanges.isEmpty());
        }
    }

    @Test
    void joinsTaskUrlToBaseUrlAndValidatesTheResult() throws Exception {
        ExternalTaskResult result = Tasks.execute(Map.of("baseUrl", "http://127.0.0.1:1"),
                Map.of("method", "GET", "url", "/a b"));

        assertEquals(FAILED, result.getExecutionStatus());
        assertEquals("The request url [http://127.0.0.1:1/a b] is malformed.<br>\nEndpoint url: [http://127.0.0.1:1].<br>\n"
                + "Task url: [/a b].", result.getDetailedInfo());
        assertNull(result.getOutParameters().get("OUTPUT_VALUE"));
    }
}
