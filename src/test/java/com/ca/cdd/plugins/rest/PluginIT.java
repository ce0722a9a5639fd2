/*
 * Posts task inputs as JSON to the deployed plugin over real HTTP, the way the host does, with the
 * action passed in the query string, and then parses the JSON result. The cases cover one execute
 * call against a TestServer target, the stop action, unknown or missing actions, and an
 * unresolvable host that ends in HTTP 400. Nothing is shared between tests apart from the deployed
 * WAR.
 */
package com.ca.cdd.plugins.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs against the WAR that the build deploys in Jetty (pom: jetty-maven-plugin, port it.port).
 */
class PluginIT {

    /**
     * it.port comes from the build; 18080 is used when the test runs without that property.
     */
    private static final String PLUGIN = "http://localhost:" + System.getProperty("it.port", "18080")
            + "/rp-rest-plugin/api/general-rest";

    private static HttpResponse<String> post(String query, String inputs) throws Exception {
        // Each call builds its own client and sends the body exactly as given, so tests control
        // the raw JSON, including extra fields such as taskName.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(PLUGIN + query))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(inputs)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode json(HttpResponse<String> response) throws Exception {
        // orElse("") makes a missing Content-Type fail the equality check instead of throwing.
        assertEquals("application/json", response.headers().firstValue("Content-Type").orElse(""));
        return new ObjectMapper().readTree(response.body());
    }

    @Test
    void executesTheTaskAndAnswersFinished() throws Exception {
        try (TestServer target = TestServer.answering(200, "{\"id\":1}")) {
            HttpResponse<String> response = post("?action=execute", "{\"endPointProperties\":{\"baseUrl\":\""
                    + target.url() + "\"},\"taskProperties\":{\"method\":\"POST\",\"body\":\"{}\"},"
                    + "\"executionContext\":{},\"taskName\":\"ignored\"}");

            assertEquals(200, response.statusCode());
            JsonNode result = json(response);
            assertEquals("FINISHED", result.get("executionStatus").asText());
            assertEquals("Rest operation ended successfully", result.get("status").asText());
            // detailedInfo joins the HTTP code and the response body with an HTML line break.
            assertEquals("Response HTTP code: 200<br/>HTTP body: {\"id\":1}", result.get("detailedInfo").asText());
            assertEquals("POST", target.last().method());
        }
    }

    /**
     * Stop, unknown and missing actions all answer HTTP 200; only executionStatus and detailedInfo
     * differ. With an empty query no action is sent, and the message reports it as null.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "?action=Stop | STOPPED | Operation stopped.",
            "?action=foo  | FAILED  | Can't perform unknown operation: foo",
            "''           | FAILED  | Can't perform unknown operation: null"})
    void answersStopAndUnknownActions(String query, String status, String detailedInfo) throws Exception {
        HttpResponse<String> response = post(query, "{}");

        assertEquals(200, response.statusCode());
        JsonNode result = json(response);
        assertEquals(status, result.get("executionStatus").asText());
        assertEquals(detailedInfo, result.get("detailedInfo").asText());
    }

    @Test
    void unknownHostAnswers400WithAFailedResult() throws Exception {
        // The host name cannot be resolved, so no request is made; the failure comes back as a
        // FAILED result with HTTP 400, not 200.
        HttpResponse<String> response = post("?action=execute",
                "{\"endPointProperties\":{\"baseUrl\":\"http://nosuchhost\"},\"taskProperties\":{\"method\":\"GET\"}}");

        assertEquals(400, response.statusCode());
        JsonNode result = json(response);
        assertEquals("FAILED", result.get("executionStatus").asText());
        String detailedInfo = result.get("detailedInfo").asText();
        // Only the start and the end of the message are pinned; the text between them is left
        // unchecked.
        assertTrue(detailedInfo.startsWith("Rest operation failed for url 'http://nosuchhost'. nosuchhost"), detailedInfo);
        assertTrue(detailedInfo.endsWith(" is unknown host"), detailedInfo);
    }
}
