/*
 * Checks that Basic endpoint credentials reach the target through a proxy that demands its own
 * Basic credentials. Both the proxy and the target are TestServers. The plugin must answer the
 * proxy's 407 challenge with the proxy username and password. It must also still send the target
 * credentials, which the proxy passes on to the target.
 */
package com.ca.cdd.plugins.rest;

import static com.ca.rp.plugins.dto.model.ExternalTaskResult.ExecutionStatus.FINISHED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProxyTest {

    /**
     * TARGET_AUTH is the header expected for the endpoint's username and password; PROXY_AUTH is
     * the one expected for proxyUsername and proxyPassword.
     */
    private static final String TARGET_AUTH = "Basic dXNlcjpzZWNyZXQ=";
    private static final String PROXY_AUTH = "Basic cHVzZXI6cHBhc3M=";

    /** Asks for its own credentials, then forwards the request with its Authorization header. */
    private static TestServer.Reply proxy(TestServer.Exchange exchange) {
        // Until the right Proxy-Authorization arrives, the proxy answers 407 with a challenge, so
        // the client has to retry with proxy credentials.
        if (!PROXY_AUTH.equals(exchange.headers().getFirst("Proxy-Authorization"))) {
            return new TestServer.Reply(407, "", "Proxy-Authenticate", "Basic realm=\"proxy\"");
        }
        try {
            // A request sent through a proxy carries the absolute target URL, so exchange.uri()
            // can be fetched directly. Only Authorization is copied onto the forwarded request.
            HttpRequest.Builder forward = HttpRequest.newBuilder(exchange.uri());
            String authorization = exchange.headers().getFirst("Authorization");
            if (authorization != null) {
                forward.header("Authorization", authorization);
            }
            HttpResponse<String> answer = HttpClient.newHttpClient().send(forward.build(), HttpResponse.BodyHandlers.ofString());
            return new TestServer.Reply(answer.statusCode(), answer.body());
        } catch (Exception e) {
            // If the target cannot be reached, the proxy answers 502 with the exception text, and
            // that text would appear in the task's detailedInfo.
            return new TestServer.Reply(502, e.toString());
        }
    }

    @Test
    void basicAuthReachesTheTargetThroughAnAuthenticatingProxy() throws Exception {
        // The target answers 401 with a Basic challenge unless TARGET_AUTH is present, so a 200
        // result proves the credentials arrived.
        try (TestServer target = new TestServer(exchange -> TARGET_AUTH.equals(exchange.headers().getFirst("Authorization"))
                ? new TestServer.Reply(200, "secret-data")
                : new TestServer.Reply(401, "", "WWW-Authenticate", "Basic realm=\"target\""));
             TestServer proxy = new TestServer(ProxyTest::proxy)) {
            ExternalTaskResult result = Tasks.execute(Map.of("baseUrl", target.url(), "username", "user", "password", "secret",
                    "useProxy", "True", "proxyUrl", proxy.url(), "proxyUsername", "puser", "proxyPassword", "ppass"),
                    Map.of("method", "GET", "url", "/data"));

            assertEquals(FINISHED, result.getExecutionStatus());
            assertEquals("Response HTTP code: 200<br/>HTTP body: secret-data", result.getDetailedInfo());
            // The proxy recorded the full target URL plus the task url, which shows the request
            // really went through it.
            assertEquals(target.url() + "/data", proxy.last().uri().toString());
            assertEquals(List.of(TARGET_AUTH), target.last().headers().get("Authorization"));
            assertNull(target.last().headers().get("Proxy-Authorization"));
        }
    }
}
