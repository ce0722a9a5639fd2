/*
 * Covers the postScript task property, a script run after the request. It gets the response body
 * as response (parsed when it is JSON) and the HTTP code as responseCode. It may set status and
 * output, which show up as the status text and as the OUTPUT_VALUE out parameter. If the script
 * returns false, the task fails with the HTTP code; if the script throws or does not parse, the
 * task fails with a script error message.
 */
package com.ca.cdd.plugins.rest;

import static com.ca.rp.plugins.dto.model.ExternalTaskResult.ExecutionStatus.FAILED;
import static com.ca.rp.plugins.dto.model.ExternalTaskResult.ExecutionStatus.FINISHED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class PostScriptTest {

    /**
     * The server is closed before the result is inspected, so everything checked must already be
     * in the returned result.
     */
    private static ExternalTaskResult run(int code, String body, String postScript) throws Exception {
        try (TestServer server = TestServer.answering(code, body)) {
            return Tasks.execute(Map.of("baseUrl", server.url()), Map.of("method", "GET", "postScript", postScript));
        }
    }

    @Test
    void scriptReadsParsedResponseAndSetsStatusAndOutput() throws Exception {
        // output is built from job.id 42, a dash and code 201, giving 42-201; the status 'queued'
        // comes back as Status: [queued].
        ExternalTaskResult result = run(201, "{\"job\":{\"id\":42}}",
                "status = 'queued'; output = response.job.id + '-' + responseCode");

        assertEquals(FINISHED, result.getExecutionStatus());
        assertEquals("Status: [queued]", result.getStatus());
        assertEquals("Response HTTP code: 201<br/>First request output parameter: 42-201"
                + "<br/>HTTP body: {\"job\":{\"id\":42}}", result.getDetailedInfo());
        assertEquals(Map.of("OUTPUT_VALUE", "42-201"), result.getOutParameters());
    }

    /**
     * A JSON body reaches the script as an object. Plain text and an empty body reach it as a
     * string, so non-JSON text is passed through unparsed.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "{\"a\":1}    | object",
            "plain text   | string",
            "''           | string"})
    void parsesTheResponseOnlyWhenItIsJson(String body, String type) throws Exception {
        assertEquals(type, run(200, body, "output = typeof response").getOutParameters().get("OUTPUT_VALUE"));
    }

    @Test
    void scriptReturningFalseFailsWithTheHttpCode() throws Exception {
        // response.ok is false, so the task fails. The detail starts with the URL and code 202,
        // and the output x set before the return is still kept as OUTPUT_VALUE.
        try (TestServer server = TestServer.answering(202, "{\"ok\":false}")) {
            ExternalTaskResult result = Tasks.execute(Map.of("baseUrl", server.url()),
                    Map.of("method", "GET", "postScript", "output = 'x'; return response.ok"));

            assertEquals(FAILED, result.getExecutionStatus());
            assertEquals("Status: [FAILED]", result.getStatus());
            assertEquals("Rest operation failed for url '" + server.url() + "' with code: 202 and response: "
                    + "Response HTTP code: 202<br/>First request output parameter: x<br/>HTTP body: {\"ok\":false}",
                    result.getDetailedInfo());
            assertEquals(Map.of("OUTPUT_VALUE", "x"), result.getOutParameters());
        }
    }

    /**
     * The first row fails at run time and the message names the undefined variable. The second is
     * a syntax error, and only its position prefix is pinned.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "return undefinedThing.x | Post Script execution failed. ReferenceError: \"undefinedThing\" is not defined "
                    + "in postScript, but is called",
            "return ( | Post Script execution failed. <eval>:1:"})
    void scriptErrorFailsTheTask(String postScript, String message) throws Exception {
        ExternalTaskResult result = run(200, "{}", postScript);

        assertEquals(FAILED, result.getExecutionStatus());
        assertEquals("Rest operation failed", result.getStatus());
        assertTrue(result.getDetailedInfo().startsWith(message), result.getDetailedInfo());
    }
}
