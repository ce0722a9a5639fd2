/*
 * Covers polling. With statusCheck set, the first call runs the main request and answers RUNNING
 * along with an execution context. Each later call made with that context sends a GET to statusURL
 * instead, and statusPostScript decides whether to keep running, finish or fail. The context holds
 * the call count, the creation time and the first request's output. Tests must pass the latest
 * context back in, and the order of calls matters.
 */
package com.ca.cdd.plugins.rest;

import static com.ca.rp.plugins.dto.model.ExternalTaskResult.ExecutionStatus.FAILED;
import static com.ca.rp.plugins.dto.model.ExternalTaskResult.ExecutionStatus.FINISHED;
import static com.ca.rp.plugins.dto.model.ExternalTaskResult.ExecutionStatus.RUNNING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StatusCheckTest {

    /**
     * The server lambda reads this field on every request, so the test steers the status script by
     * changing it between calls.
     */
    private String state = "running";

    @Test
    void pollsTheStatusUrlUntilTheScriptDecides() throws Exception {
        try (TestServer server = new TestServer(exchange -> new TestServer.Reply(200,
                exchange.uri().getPath().equals("/start") ? "{\"id\":\"42\"}" : "{\"state\":\"" + state + "\"}"))) {
            // The trailing slash on the base URL plus the task url start gives the path /start.
            Map<String, String> endpoint = Map.of("baseUrl", server.url() + "/");
            Map<String, String> task = Map.of("method", "POST", "url", "start", "statusCheck", "true",
                    "statusURL", "/jobs/${output}", "pollingInterval", "500", "postScript", "output = response.id",
                    "statusPostScript", "status = response.state; if (response.state != 'running') return response.state == 'done'");

            long before = System.currentTimeMillis();
            ExternalTaskResult first = Tasks.execute(endpoint, task);
            assertEquals(RUNNING, first.getExecutionStatus());
            assertEquals("Status: [RUNNING]", first.getStatus());
            Map<String, Object> json = Tasks.json(first);
            // A pollingInterval of 500 comes back as 1000 ms for the next poll.
            assertEquals(1000L, json.get("delayTillNextPoll"));
            // progress is 10 with EXEC_COUNTER 1 and 20 with EXEC_COUNTER 2.
            assertEquals(10f, json.get("progress"));
            Map<String, String> context = Tasks.context(first);
            assertEquals("1", context.get("EXEC_COUNTER"));
            assertEquals("42", context.get("FIRST_REQUEST_PARAMETER"));
            assertTrue(Long.parseLong(context.get("CREATED")) >= before);

            ExternalTaskResult second = Tasks.execute(endpoint, task, context);
            assertEquals("GET", server.last().method());
            assertEquals("/jobs/42", server.last().uri().getPath());
            assertEquals(RUNNING, second.getExecutionStatus());
            // The first status is the default RUNNING; from the first poll on, the status is
            // whatever the script set, here running.
            assertEquals("Status: [running]", second.getStatus());
            assertEquals(20f, Tasks.json(second).get("progress"));
            context = Tasks.context(second);
            assertEquals("2", context.get("EXEC_COUNTER"));

            // With state done the script returns true, so the task finishes and keeps the first
            // request's output 42 as OUTPUT_VALUE.
            state = "done";
            ExternalTaskResult done = Tasks.execute(endpoint, task, context);
            assertEquals(FINISHED, done.getExecutionStatus());
            assertEquals("Status: [done]", done.getStatus());
            assertEquals(Map.of("OUTPUT_VALUE", "42"), done.getOutParameters());

            // The same context is reused; broken makes the script return false. The four exchanges
            // are the start request plus three polls.
            state = "broken";
            ExternalTaskResult broken = Tasks.execute(endpoint, task, context);
            assertEquals(FAILED, broken.getExecutionStatus());
            assertEquals("Status: [broken]", broken.getStatus());
            assertEquals(4, server.exchanges.size());
        }
    }

    @Test
    void withoutScriptsTheStatusRequestFinishes() throws Exception {
        // With no scripts, the first call only reports "Request in progress". The first poll that
        // gets a 200 finishes the task with the usual code and body detail.
        try (TestServer server = TestServer.answering(200, "ok")) {
            Map<String, String> endpoint = Map.of("baseUrl", server.url());
            Map<String, String> task = Map.of("method", "GET", "statusCheck", "TRUE", "statusURL", "status",
                    "pollingInterval", "60000");

            ExternalTaskResult first = Tasks.execute(endpoint, task);
            assertEquals(RUNNING, first.getExecutionStatus());
            assertEquals("Request in progress", first.getDetailedInfo());
            // A pollingInterval of 60000 comes back as 10000 ms.
            assertEquals(10000L, Tasks.json(first).get("delayTillNextPoll"));

            ExternalTaskResult second = Tasks.execute(endpoint, task, Tasks.context(first));
            // The statusURL value status has no leading slash but is still joined as /status.
            assertEquals("/status", server.last().uri().getPath());
            assertEquals(FINISHED, second.getExecutionStatus());
            assertEquals("Response HTTP code: 200<br/>HTTP body: ok", second.getDetailedInfo());
        }
    }

    @Test
    void failsOncePastTheTaskTimeout() throws Exception {
        try (TestServer server = TestServer.answering(200, "{}")) {
            // A context whose CREATED time is 6000 ms in the past is beyond a taskTimeout of 1, so
            // the call fails before any poll is sent.
            Map<String, String> context = new HashMap<>(Map.of("EXEC_COUNTER", "3",
                    "CREATED", String.valueOf(System.currentTimeMillis() - 6000)));
            ExternalTaskResult result = Tasks.execute(Map.of("baseUrl", server.url()),
                    Map.of("method", "GET", "statusCheck", "true", "statusURL", "/s", "taskTimeout", "1"), context);

            assertEquals(FAILED, result.getExecutionStatus());
            assertEquals("This task has exceeded its timeout period. Either update the post script to end the task "
                    + "or change the timeout setting", result.getDetailedInfo());
            assertTrue(server.exchanges.isEmpty());
        }
    }
}
