/*
 * Stand-in for the release server's plugin DTO library, which no registry serves: the task's
 * inputs that the host POSTs as JSON. Only the members the plugin calls.
 */
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalTaskInputs {

    private Map<String, String> taskProperties;
    private Map<String, String> endPointProperties;
    private Map<String, String> executionContext;

    public Map<String, String> getTaskProperties() {
        return taskProperties;
    }

    public Map<String, String> getEndPointProperties() {
        return endPointProperties;
    }

    public Map<String, String> getExecutionContext() {
        return executionContext;
    }
}
