/*
 * Runs one step of a REST task: it builds validated request data from the task, endpoint and
 * execution-context maps, executes the request, and turns the response into a finished, running or
 * failed task result. executeAction drives the flow, and handleResponse chooses between evaluating
 * a post script and a path without one. When a separate status request is configured, the first
 * call returns a running result. That result's execution context carries an incremented counter
 * and the creation time, and can carry the first request's output, so later polling calls can
 * continue from it. Output captured from responses is copied onto finished and failed results as a
 * process parameter.
 */
package com.ca.cdd.plugins.rest.task;

import com.ca.cdd.plugins.rest.constants.Constants;
import com.ca.cdd.plugins.rest.exceptions.InvalidInputException;
import com.ca.cdd.plugins.rest.exceptions.RequestExecutionException;
import com.ca.cdd.plugins.rest.exceptions.ScriptExecutionException;
import com.ca.cdd.plugins.rest.exceptions.TimeoutEventException;
import com.ca.cdd.plugins.rest.model.RequestData;
import com.ca.cdd.plugins.rest.model.RequestResponse;
import com.ca.cdd.plugins.rest.model.ScriptProcessResult;
import com.ca.cdd.plugins.rest.utils.RESTClientUtils;
import com.ca.cdd.plugins.rest.utils.ScriptEngineUtils;
import com.ca.cdd.plugins.shared.utils.JsonUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneralRestTask {

    private static final Logger logger = LoggerFactory.getLogger(GeneralRestTask.class);

    /**
     * Executes the configured REST request and turns its response into a task result.
     *
     * @param taskInputs - input parameters
     * @return the result of the task
     */
    public ExternalTaskResult executeAction(ExternalTaskInputs taskInputs) throws RequestExecutionException {
        logger.info("Start: execute rest task");
        // data starts as null so the generic catch can tell whether building the request failed
        // before any URL was known.
        RequestData data = null;
        ExternalTaskResult result;
        try {
            data = getRequestData(taskInputs);
            RequestResponse response = data.executeRequestReturnResponse();
            result = handleResponse(response, data);
        } catch (TimeoutEventException e) {
            logger.debug(e.getLocalizedMessage(), e);
            result = RESTClientUtils.getFailedResponse(Constants.FAILED, Constants.TIMEOUT_EVENT);
        } catch (InvalidInputException iie) {
            logger.error(iie.getLocalizedMessage(), iie);
            result = RESTClientUtils.getFailedResponse(Constants.FAILED, iie.getLocalizedMessage());
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
            String url = data != null ? data.getUrl() : "Unknown url";
            throw new RequestExecutionException(url, e.getLocalizedMessage(), e);
        }
        return result;
    }

    /**
     * Only gathers the three input maps; building and validation happen in RESTClientUtils, whose
     * InvalidInputException and TimeoutEventException executeAction turns into failed results.
     */
    private RequestData getRequestData(ExternalTaskInputs taskInputs) throws InvalidInputException, TimeoutEventException {
        Map<String, String> taskProperties = taskInputs.getTaskProperties();
        Map<String, String> endpointProperties = taskInputs.getEndPointProperties();
        Map<String, String> executionContext = taskInputs.getExecutionContext();

        return RESTClientUtils.getRequestDataAndValidate(endpointProperties, taskProperties, executionContext);
    }

    private ExternalTaskResult handleResponse(RequestResponse response, RequestData data) {
        // JSON validity only changes the debug log text; the body is passed on unchanged either
        // way.
        if (!JsonUtils.isValid(response.getData())) {
            logger.debug(String.format("ResponseBody is not a valid JSON object: [%s]", response.getData()));
        } else {
            logger.debug(String.format("ResponseBody from remote endpoint: [%s]", response.getData()));
        }

        ExternalTaskResult result;
        if (StringUtils.isNotBlank(data.getPostScript())) {
            logger.debug("Script is not blank, executing it with Script Engine.");
            result = processResultWithPostScript(response, data);
        } else {
            logger.debug("Post script is blank or null, proceeding without postScript execution.");
            result = processResponseWithoutPostScript(response, data);
        }
        return result;
    }

    private ExternalTaskResult processResponseWithoutPostScript(RequestResponse response, RequestData data) {
        // A running result is returned only for a first request that has a status request
        // configured; every other case finishes successfully.
        if (data.isHasStatusRequest() && !data.isStatusRequest()) {
            logger.debug("This is a first request, but it have a status request, so returning RUNNING response.");
            Map<String, String> executionContext = processExecutionContextMap(data, null);

            // This path uses the counter before it is incremented, e.g. counter 3 gives 30; from 9
            // upward progress stays at 80, so a running task never shows 100.
            float progress = data.getExecutionCounter() > 8 ? 80 : data.getExecutionCounter() * 10;

            return RESTClientUtils.getRunningResponse(Constants.RUNNING_STATE,
                    Constants.IN_PROGRESS,
                    progress,
                    data.getPollingInterval(),
                    executionContext);
        } else {
            logger.debug("This request is not a first request or does not contain a status request configuration, so returning a FINISHED response.");
            ExternalTaskResult result = RESTClientUtils.getFinishedResponse(Constants.SUCCESSFULLY_COMPLETED,
                    getDetailedMessage(response, data));
            processOutputParametersMap(result, data);
            return result;
        }
    }

    /**
     * Any ScriptExecutionException from the script becomes a failed result with its message; other
     * exceptions propagate to executeAction.
     */
    private ExternalTaskResult processResultWithPostScript(RequestResponse requestResponse, RequestData data) {
        logger.debug(String.format("Before executing postScript: ResponseCode: [%s], Output: [%s]",
                requestResponse.getCode(), data.getFirstRequestParameter()));

        ExternalTaskResult responseTaskResult;
        try {
            ScriptProcessResult processResult = ScriptEngineUtils.processPostScript(data, requestResponse);
            responseTaskResult = getResponseFromScriptProcessResult(processResult, data, requestResponse);
        } catch (ScriptExecutionException e) {
            responseTaskResult = RESTClientUtils.getFailedResponse(Constants.FAILED, e.getLocalizedMessage());
        }
        return responseTaskResult;
    }

    private ExternalTaskResult getResponseFromScriptProcessResult(ScriptProcessResult processResult,
                                                                  RequestData data, RequestResponse requestResponse) {
        // Must run before getDetailedMessage so the message includes the value the script just
        // extracted.
        processOutputIntoRequestData(processResult, data);
        String detailedMessage = getDetailedMessage(requestResponse, data);

        // A null function result in a status-request flow means keep polling; the condition
        // reduces to isStatusRequest() or isHasStatusRequest().
        if (processResult.getFunctionResult() == null &&
                (data.isStatusRequest() || (!data.isStatusRequest() && data.isHasStatusRequest()))) {
            String statusText = getStatusText(processResult.getStatus(), Constants.RUNNING_STATE);
            Map<String, String> executionContext = processExecutionContextMap(data, processResult.getOutputParameterValue());

            // Reads the counter after processExecutionContextMap has incremented it, so a previous
            // counter of 2 is stored as 3 and gives progress 30.
            int executionCounter = Integer.parseInt(executionContext.get(Constants.EXECUTION_COUNTER));
            float progress = executionCounter > 8 ? 80 : executionCounter * 10;

            return RESTClientUtils.getRunningResponse(statusText,
                    detailedMessage,
                    progress,
                    data.getPollingInterval(),
                    executionContext);
        } else {
            // Boolean.valueOf is true only for "true" in any letter case; any other string, or a
            // null result outside a status flow, falls through to the failed branch.
            if (Boolean.valueOf(processResult.getFunctionResult())) {
                String statusText = getStatusText(processResult.getStatus(), Constants.SUCCESS_STATE);
                ExternalTaskResult result = RESTClientUtils.getFinishedResponse(statusText, detailedMessage);
                processOutputParametersMap(result, data);
                return result;
            }

            String message = String.format(Constants.DETAILED_FAIL_WITHCODE,
                    data.getUrl(), requestResponse.getCode(), detailedMessage);
            logger.error(message);

            String statusText = getStatusText(processResult.getStatus(), Constants.FAILED_STATE);
            ExternalTaskResult result = RESTClientUtils.getFailedResponse(statusText, message);
            processOutputParametersMap(result, data);
            return result;
        }
    }

    /**
     * An empty status is replaced by the default, and either value is wrapped as "Status:
     * [value]"; status must not be null.
     */
    private String getStatusText(String status, String defaultValue) {
        status = status.isEmpty() ? defaultValue : status;
        return String.format("Status: [%s]", status);
    }

    /**
     * Builds the message in a fixed order: response-code text, first request output, a
     * missing-marker note for status requests, status-check output, then the body or an empty
     * marker.
     */
    private String getDetailedMessage(RequestResponse response, RequestData data) {
        StringBuilder messageBuilder = new StringBuilder(RESTClientUtils.getErrorResponseMessageFromResponseCode(response.getCode()));

        String requestParameter = data.getFirstRequestParameter();
        if (requestParameter != null && !requestParameter.isEmpty()) {
            messageBuilder.append(Constants.DETAILED_FIRST_OUTPUT).append(requestParameter);

            if (data.isStatusRequest() && !data.isOutputParameterPresentInStatusUrl()) {
                messageBuilder.append(Constants.DETAILED_NO_OUTPUT_IN_URL);
                logger.debug("Output parameter is present, but no \"${output}\" marker in Status Check Url found! This may be a wrong status check request: " + data.getUrl());
            }
        }

        requestParameter = data.getStatusCheckRequestParameter();
        if (requestParameter != null && !requestParameter.isEmpty()) {
            messageBuilder.append(Constants.DETAILED_STATUS_OUTPUT).append(requestParameter);
        }

        messageBuilder.append(Constants.DETAILED_HTTP_BODY).append(response.getData().isEmpty() ? Constants.DETAILED_EMPTY : response.getData());
        return messageBuilder.toString();
    }

    /**
     * Writes into the map returned by getPreviousExecutionContext and returns that same map, e.g.
     * counter 4 is stored as "5" along with the task creation time.
     */
    private Map<String, String> processExecutionContextMap(RequestData data, @Nullable String outputParameter) {
        Map<String, String> executionContext = data.getPreviousExecutionContext();
        int executionCounter = data.getExecutionCounter();
        executionCounter++;
        executionContext.put(Constants.EXECUTION_COUNTER, String.valueOf(executionCounter));
        executionContext.put(Constants.STATUS_TASK_CREATED, String.valueOf(data.getTaskCreatingTime()));
        // The output value is stored only for a first request, so status polls keep the first
        // request's value.
        if (!data.isStatusRequest() && outputParameter != null) {
            executionContext.put(Constants.FIRST_REQUEST_PARAMETER, outputParameter);
        }
        return executionContext;
    }

    /**
     * Routes script output to the status-check or first-request parameter by request kind; a null
     * result or empty output leaves both unchanged.
     */
    private void processOutputIntoRequestData(@Nullable ScriptProcessResult processResult, RequestData data) {
        if (processResult != null && StringUtils.isNotEmpty(processResult.getOutputParameterValue())) {
            if (data.isStatusRequest()) {
                data.setStatusCheckRequestParameter(processResult.getOutputParameterValue());
            } else {
                data.setFirstRequestParameter(processResult.getOutputParameterValue());
            }
        }
    }

    /**
     * The status-check parameter takes precedence over the first-request one; when both are null
     * the result gets no output parameter.
     */
    private void processOutputParametersMap(ExternalTaskResult result, RequestData data) {
        String parameter = data.getStatusCheckRequestParameter();
        if (parameter == null) {
            parameter = data.getFirstRequestParameter();
        }
        if (parameter != null) {
            result.setOutputParameter(Constants.PROCESS_PARAM_VALUE, parameter);
        }
    }
}
