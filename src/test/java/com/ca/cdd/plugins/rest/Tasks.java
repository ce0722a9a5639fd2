/*
 * Stands in for the host. The endpoint, task and context maps are put into one JSON-shaped map and
 * converted with Jackson into ExternalTaskInputs. That value goes to a new RESTController with the
 * action execute. The result is read back the same way, by converting it to a map, and its
 * executionContext is what a test passes to its next call.
 */
package com.ca.cdd.plugins.rest;

import com.ca.cdd.plugins.rest.controller.RESTController;
import com.ca.cdd.plugins.rest.exceptions.RequestExecutionException;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs a task as the host does: its inputs go through JSON into RESTController.execute.
 */
public final class Tasks {

    private Tasks() {
    }

    public static ExternalTaskResult execute(Map<String, String> endpoint, Map<String, String> task,
                                             Map<String, String> context) throws RequestExecutionException {
        Map<String, Object> json = new HashMap<>();
        json.put("endPointProperties", endpoint);
        json.put("taskProperties", task);
        json.put("executionContext", context);
        // A new controller and mapper are made on every call, so state carries over between calls
        // only through the context map.
        return new RESTController().execute("execute", new ObjectMapper().convertValue(json, ExternalTaskInputs.class));
    }

    public static ExternalTaskResult execute(Map<String, String> endpoint, Map<String, String> task)
            throws RequestExecutionException {
        // A null context marks the first call of a task, before any polling state exists.
        return execute(endpoint, task, null);
    }

    /** The result as the host reads it. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> json(ExternalTaskResult result) {
        return new ObjectMapper().convertValue(result, Map.class);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> context(ExternalTaskResult result) {
        // The context is taken from the result's JSON form, so tests see the same keys and string
        // values the host would store.
        return (Map<String, String>) json(result).get("executionContext");
    }
}
