/*
 * Stand-in for the release server's plugin DTO library, which no registry serves: the task result
 * that the plugin answers, written as JSON with what the host needs to go on. Only the members the
 * plugin calls.
 */
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the task result through one static factory per execution status, with the constructor
 * kept private. Finished and failed results always report progress 100. Running results carry a
 * poll delay and execution context. Stopped results copy the given out parameters, so a null map
 * throws. Jackson writes the fields directly and skips the getters.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE)
public class ExternalTaskResult {

    public enum ExecutionStatus { FINISHED, FAILED, RUNNING, STOPPED }

    private ExecutionStatus executionStatus;
    private String status;
    private String detailedInfo;
    private float progress;
    private long delayTillNextPoll;
    private Map<String, String> executionContext;
    private Map<String, String> outParameters = new HashMap<>();

    private ExternalTaskResult(ExecutionStatus executionStatus, String status, String detailedInfo, float progress) {
        this.executionStatus = executionStatus;
        this.status = status;
        this.detailedInfo = detailedInfo;
        this.progress = progress;
    }

    public static ExternalTaskResult createResponseForFinished(String status, String detailedInfo) {
        return new ExternalTaskResult(ExecutionStatus.FINISHED, status, detailedInfo, 100f);
    }

    public static ExternalTaskResult createResponseForFailure(String status, String detailedInfo) {
        return new ExternalTaskResult(ExecutionStatus.FAILED, status, detailedInfo, 100f);
    }

    public static ExternalTaskResult createResponseForRunning(String status, String detailedInfo, float progress,
                                                              long delayTillNextPoll, Map<String, String> executionContext) {
        ExternalTaskResult result = new ExternalTaskResult(ExecutionStatus.RUNNING, status, detailedInfo, progress);
        result.delayTillNextPoll = delayTillNextPoll;
        result.executionContext = executionContext;
        return result;
    }

    public static ExternalTaskResult createResponseForStopped(float progress, String status, String detailedInfo,
                                                              Map<String, String> outParameters) {
        ExternalTaskResult result = new ExternalTaskResult(ExecutionStatus.STOPPED, status, detailedInfo, progress);
        result.outParameters.putAll(outParameters);
        return result;
    }

    public void setOutputParameter(String key, String value) {
        outParameters.put(key, value);
    }

    public ExecutionStatus getExecutionStatus() {
        return executionStatus;
    }

    public String getStatus() {
        return status;
    }

    public String getDetailedInfo() {
        return detailedInfo;
    }

    public Map<String, String> getOutParameters() {
        return outParameters;
    }
}
