/*
 * Checks which Authorization header the plugin puts on a request for each authentication method,
 * and how an OAuth 2.0 client-credentials token is fetched, stored in the execution context, and
 * then reused or refreshed. Every case goes through Tasks.execute, so the inputs pass through the
 * same JSON conversion as the host's. The test then reads the request recorded by TestServer, or
 * the token request bodies that oauthServer collects. The OAuth tests pass the context returned by
 * one call into the next, so the order of calls inside each test matters.
 */
package com.ca.cdd.plugins.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class AuthenticationTest {

    /**
     * Columns are authenticationMethod, task headers, and the expected Authorization value. An
     * empty method still produces the Basic header, and so does the upper-case BEARER spelling for
     * Bearer. A header line naming Authorization wins over the endpoint credentials. An unknown
     * method sends no Authorization at all; the empty last cell has no quotes, so it reaches the
     * test as null.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "Basic   | ''                    | Basic dXNlcjpzZWNyZXQ=",
            "''      | ''                    | Basic dXNlcjpzZWNyZXQ=",
            "BEARER  | ''                    | Bearer tok",
            "Basic   | Authorization: Own it | Own it",
            "Unknown | ''                    | "})
    void sendsTheConfiguredCredentials(String method, String headers, String authorization) throws Exception {
        try (TestServer server = TestServer.answering(200, "")) {
            Tasks.execute(Map.of("baseUrl", server.url(), "authenticationMethod", method,
                    "username", "user", "password", "secret", "apiToken", "tok"), Map.of("method", "GET", "headers", headers));

            // Headers.get returns every value of the header as a list, so the expected value is
            // wrapped in a one-item list; null means the header was never sent.
            assertEquals(authorization == null ? null : List.of(authorization), server.last().headers().get("Authorization"));
        }
    }

    /** A target whose /token answers t1, t2, ... with refresh tokens r1, r2, ... and the given extra fields. */
    private static TestServer oauthServer(List<String> tokenRequests, String extraFields) throws Exception {
        return new TestServer(exchange -> {
            if (!exchange.uri().getPath().equals("/token")) {
                return new TestServer.Reply(200, "{}");
            }
            // The number of bodies recorded so far numbers the reply, so the first token request
            // gets t1 and r1 and the second gets t2 and r2.
            tokenRequests.add(exchange.body());
            int n = tokenRequests.size();
            // extraFields is spliced in before refresh_token and must end with a comma when it is
            // not empty, to keep the JSON valid.
            return new TestServer.Reply(200, "{\"access_token\":\"t" + n + "\",\"token_type\":\"bearer\","
                    + extraFields + "\"refresh_token\":\"r" + n + "\"}", "Content-Type", "application/json");
        });
    }

    private static Map<String, String> oauthEndpoint(TestServer server) {
        return Map.of("baseUrl", server.url(), "authenticationMethod", "OAuth 2.0 Client Credentials",
                "oAuthServerURL", server.url() + "/token", "clientID", "cid", "clientSecret", "cs");
    }

    @Test
    void oauthTokenIsFetchedKeptReusedAndRefreshed() throws Exception {
        // Three calls share one context: the first fetches t1 with client credentials, the second
        // reuses t1 without a token request, and the third refreshes with r1 after the token is
        // made to look old.
        List<String> tokenRequests = new ArrayList<>();
        try (TestServer server = oauthServer(tokenRequests, "\"expires_in\":3600,")) {
            Map<String, String> endpoint = oauthEndpoint(server);
            Map<String, String> task = Map.of("method", "GET", "statusCheck", "true", "statusURL", "/status");

            Map<String, String> context = Tasks.context(Tasks.execute(endpoint, task));
            assertEquals(List.of("Bearer t1"), server.last().headers().get("Authorization"));
            assertEquals(1, tokenRequests.size());
            // The form body is split on '&' and sorted, so the check holds whatever order the
            // parameters are sent in.
            assertEquals(List.of("client_id=cid", "client_secret=cs", "grant_type=client_credentials"),
                    tokenRequests.get(0).lines().flatMap(l -> List.of(l.split("&")).stream()).sorted().toList());
            assertEquals("t1", context.get("access_token"));
            assertEquals("3600", context.get("access_token_expires_in"));

            Tasks.execute(endpoint, task, context);
            assertEquals(List.of("Bearer t1"), server.last().headers().get("Authorization"));
            assertEquals(1, tokenRequests.size());

            // An issue time of 0 lies far more than the 3600-second lifetime in the past, so the
            // stored token counts as expired and the next call must use the refresh grant.
            context.put("access_token_issued_at", "0");
            Tasks.execute(endpoint, task, context);
            assertEquals(List.of("Bearer t2"), server.last().headers().get("Authorization"));
            assertEquals(2, tokenRequests.size());
            assertTrue(tokenRequests.get(1).contains("grant_type=refresh_token"));
            assertTrue(tokenRequests.get(1).contains("refresh_token=r1"));
        }
    }

    @Test
    void oauthTokenWithoutExpiryIsRefreshedOnTheNextCall() throws Exception {
        List<String> tokenRequests = new ArrayList<>();
        // No expires_in field is sent, so no lifetime is known and the second call refreshes to t2
        // instead of reusing t1.
        try (TestServer server = oauthServer(tokenRequests, "")) {
            Map<String, String> task = Map.of("method", "GET", "statusCheck", "true", "statusURL", "/status");

            Map<String, String> context = Tasks.context(Tasks.execute(oauthEndpoint(server), task));
            Tasks.execute(oauthEndpoint(server), task, context);

            assertEquals(List.of("Bearer t2"), server.last().headers().get("Authorization"));
            assertTrue(tokenRequests.get(1).contains("grant_type=refresh_token"));
        }
    }
}
