/*
 * Builds the description of one HTTP call from endpoint properties, task properties and the
 * execution context left by an earlier run, then executes that call. The constructor first fills
 * credentials, proxy, polling interval and timeout. It then chooses between a first request and a
 * status-check request, and a status check always uses GET with no body and a URL built from the
 * base URL and the status URL. executeRequestReturnResponse passes the fields to RESTClientUtils
 * to build the host, config, request and client, and returns the status code and body.
 * taskTimeoutCheck compares the elapsed time with the clamped timeout, for status requests only.
 */
package com.ca.cdd.plugins.rest.model;

import com.ca.cdd.plugins.rest.constants.Constants;
import com.ca.cdd.plugins.rest.exceptions.TimeoutEventException;
import com.ca.cdd.plugins.rest.utils.AuthenticationMethod;
import com.ca.cdd.plugins.rest.utils.OAuthUtils;
import com.ca.cdd.plugins.rest.utils.RESTClientUtils;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestData {

    private static final Logger logger = LoggerFactory.getLogger(RequestData.class);
    /**
     * Polling interval bounds are in milliseconds; the default is a string because it is passed to
     * getOrDefault and parsed afterwards.
     */
    private static final String DEFAULT_INTERVAL = "5000";
    private static final int MINIMAL_INTERVAL = 1000;
    private static final int MAXIMAL_INTERVAL = 10000;
    private static final String DEFAULT_TIMEOUT = "300000"; // 5minutes
    private static final int MINIMAL_TIMEOUT = 5000;
    /**
     * Upper timeout bound in milliseconds, about 120.6 hours, which still fits in an int.
     */
    private static final int MAXIMAL_TIMEOUT = 434160000;

    private String url;

    /**
     * Set from the endpoint's API token for BEARER or from the OAuth access token; a non-null
     * value alone satisfies hasValidAuthCredentials.
     */
    private String apiToken;
    /**
     * Stays null when the endpoint username is blank, whatever password is configured.
     */
    private String username;
    private String password;

    private String method;
    private String headers;
    private String body;
    private String postScript;
    private String proxyUrl;
    private String proxyUsername;
    private String proxyPassword;
    /**
     * Zero for a first request; for a status check it is copied from the previous context's
     * counter.
     */
    private int executionCounter;
    private int pollingInterval; // interval in ms
    /**
     * Epoch milliseconds when the task started; the timeout is measured from this value.
     */
    private long taskCreatingTime;
    private int taskTimeout;
    /**
     * statusRequest marks this instance as a status check, while hasStatusRequest is true whenever
     * the task enables status checking, including on the first request.
     */
    private boolean statusRequest;
    private boolean hasStatusRequest;
    private String firstRequestParameter;
    private String statusCheckRequestParameter;
    /**
     * Never null after construction, because an empty map replaces a null context.
     */
    private Map<String, String> previousExecutionContext;
    /**
     * Set only on status checks, when the status URL contains the output marker.
     */
    private boolean outputParameterPresentInStatusUrl;

    public RequestData(Map<String, String> endpointProperties, Map<String, String> taskProperties,Map<String, String> executionContext) {
        // Keeps the caller's own map, or an empty one, so later lookups here and in OAuthUtils
        // need no null check.
        previousExecutionContext = executionContext == null ? new HashMap<>() : executionContext;
        // Must come after the context assignment, because the OAuth branch passes
        // previousExecutionContext to OAuthUtils.manageAccessToken.
        insertAuthCredentials(endpointProperties);
        insertProxyConfiguration(endpointProperties);
        // Both values are read with Integer.parseInt, so a non-numeric interval or timeout throws
        // NumberFormatException out of the constructor.
        insertPollingIntervalValue(taskProperties);
        populateTimeoutValue(taskProperties);
        String statusCheck = taskProperties.getOrDefault(Constants.STATUS_CHECK, "false");
        // True only when EXEC_COUNTER parses to more than 0, i.e. a run already happened.
        boolean alreadyExecuted = Integer.parseInt(previousExecutionContext.getOrDefault(Constants.EXECUTION_COUNTER,"0")) > 0;
        // A status check needs STATUS_CHECK equal to true in any case, a non-null context and a
        // positive counter; for example, a counter of "0" or no context falls back to the first
        // request.
        if (statusCheck.equalsIgnoreCase(Boolean.TRUE.toString()) && executionContext != null && alreadyExecuted) {
            logger.debug("Populating status check data.");
            getStatusCheckRequestData(endpointProperties, taskProperties, executionContext);
        } else {
            logger.debug("Populating first request data.");
            getFirstRequestData(endpointProperties, taskProperties);
        }
    }

    /**
     * Chooses credentials by AUTH_METHOD, compared case-insensitively; a blank value means basic,
     * and an unknown value only logs a warning and leaves all credentials null.
     */
    private void insertAuthCredentials(Map<String, String> endpointProperties){
        String authTypeString = endpointProperties.get(Constants.AUTH_METHOD);
        if (StringUtils.isNotBlank(authTypeString)){
            if (AuthenticationMethod.BEARER.toString().equalsIgnoreCase(authTypeString)){
                insertApiToken(endpointProperties);
            }else if (AuthenticationMethod.BASIC.toString().equalsIgnoreCase(authTypeString)) {
                insertBasicCredentials(endpointProperties);
            }else if (AuthenticationMethod.OAUTH2_CLIENT_CREDENTIALS.toString().equalsIgnoreCase(authTypeString)){
                // The OAuth access token goes into the same apiToken field that BEARER uses, so
                // both are read through getApiToken.
                insertOAuthAccessToken(OAuthUtils.manageAccessToken(endpointProperties, previousExecutionContext));
            }else{
                logger.warn(String.format("The Authentication method [%s] is not one of the options",authTypeString));
            }
        }else{ // use basic as default
            insertBasicCredentials(endpointProperties);
        }

    }

    /**
     * A missing API_TOKEN leaves apiToken null; the log shows a placeholder instead of the token.
     */
    private void insertApiToken(Map<String, String> endpointProperties) {
        apiToken = endpointProperties.get(Constants.API_TOKEN);
        logger.debug(String.format("Inserting authorization credentials into RequestData: apiToken:[%s]",
                apiToken != null ? "apiToken" : "EMPTY"));
    }

    private void insertOAuthAccessToken(String accessToken) {
        apiToken = accessToken;
        logger.debug(String.format("Inserting authorization credentials into RequestData: OAuth Access token:[%s]",
                apiToken != null ? "accessToken" : "EMPTY"));
    }

    /**
     * The password is read only when the username is non-blank, so a password without a username
     * is ignored; the log prints the username and replaces the password with a placeholder.
     */
    private void insertBasicCredentials(Map<String, String> endpointProperties){
        String username = endpointProperties.get(Constants.USER_NAME);
        if (StringUtils.isBlank(username)) {
            logger.debug("Username value is blank, so all credentials are marked as NULL");
        }else{
            String password = endpointProperties.get(Constants.PASSWORD);
            this.username = username;
            this.password = password;
            logger.debug(String.format("Inserting authorization credentials into RequestData: username:[%s], password: [%s]",
                    this.username, this.password != null ? "PSSWD" : "EMPTY"));
        }

    }

    /**
     * Forces GET with no body and the status post script, and restores the counter and start time
     * from the context. Parameters are resolved before the URL because insertUrl substitutes
     * firstRequestParameter.
     */
    private void getStatusCheckRequestData(Map<String, String> endpointProperties, Map<String, String> taskProperties,
                                           Map<String, String> executionContext) {
        statusRequest = true;
        hasStatusRequest = true;
        postScript = taskProperties.getOrDefault(Constants.STATUS_POST_SCRIPT,null);
        method = Constants.GET;
        body = null;
        headers = taskProperties.getOrDefault(Constants.HEADERS,null);
        // A missing counter becomes zero, but a non-numeric one throws NumberFormatException
        // because this parse has no guard.
        String counter = executionContext.get(Constants.EXECUTION_COUNTER);
        if (counter != null) {
            executionCounter = Integer.parseInt(counter);
        }else {
            logger.debug("Parsing execution counter from execution context ended in exception, setting execution counter to zero.");
            executionCounter = 0;
        }
        String creationTime = executionContext.get(Constants.STATUS_TASK_CREATED);
        // Without a stored start time the clock restarts now, so the timeout window is counted
        // from this check.
        if (creationTime != null) {
            taskCreatingTime = Long.parseLong(creationTime);
        }else {
            logger.debug("Parsing task created data from execution context ended in exception, setting task creating to now.");
            taskCreatingTime = new Date().getTime();
        }
        insertParameters(taskProperties,executionContext);
        insertUrl(endpointProperties,taskProperties);
    }

    private void insertParameters(Map<String, String> taskProps,Map<String,String> executionContext){
        // Both parameters come from the previous run's context; the flag is raised only when the
        // status URL contains PROCESS_PARAM_URL_MARKER.
        firstRequestParameter = executionContext.get(Constants.FIRST_REQUEST_PARAMETER);
        statusCheckRequestParameter = executionContext.get(Constants.STATUS_REQUEST_PARAMETER);
        String statusUrl = taskProps.get(Constants.STATUS_URL);
        if (statusUrl != null && statusUrl.contains(Constants.PROCESS_PARAM_URL_MARKER)){
            outputParameterPresentInStatusUrl = true;
        }
    }

    private void insertUrl(Map<String,String> endProps, Map<String,String> taskProperties){
        String statusUrl = taskProperties.get(Constants.STATUS_URL);
        String baseUrl = endProps.get(Constants.BASE_URL);
        StringBuilder uriBuilder;
        if (baseUrl != null) {
            uriBuilder = new StringBuilder(baseUrl);
            if (statusUrl != null) {
                // Adds a separator only when the base lacks one, since the helper already strips
                // the status URL's leading slash.
                if (!baseUrl.endsWith(Constants.SLASH_CHAR)) {
                    uriBuilder.append(Constants.SLASH_CHAR);
                }
                uriBuilder.append(getStatusUrlWithConcatenatedParameter(statusUrl, firstRequestParameter));
            }
        }else {
            uriBuilder = new StringBuilder(getStatusUrlWithConcatenatedParameter(statusUrl, firstRequestParameter));
        }
        url = uriBuilder.toString();
    }

    private void insertProxyConfiguration(Map<String,String>endPro){
        // The proxy fields are filled only when PROXY_USE parses as true, case-insensitively;
        // otherwise proxyUrl stays null and no proxy host is built.
        if (endPro.containsKey(Constants.PROXY_USE) && Boolean.valueOf(endPro.get(Constants.PROXY_USE))) {
            this.proxyUrl = endPro.get(Constants.PROXY_URL);
            this.proxyUsername = endPro.get(Constants.PROXY_USERNAME);
            this.proxyPassword = endPro.get(Constants.PROXY_PASSWORD);
        }
    }

    private void getFirstRequestData(Map<String, String> endpointProperties, Map<String, String> taskProperties) {
        statusRequest = false;
        // hasStatusRequest reflects the task setting even on the first call, so callers know that
        // status checks will follow.
        hasStatusRequest = taskProperties.getOrDefault(Constants.STATUS_CHECK,"false").equalsIgnoreCase(Boolean.TRUE.toString());
        url = RESTClientUtils.generateURL(endpointProperties, taskProperties);
        headers = taskProperties.getOrDefault(Constants.HEADERS,null);
        method = taskProperties.get(Constants.METHOD);
        body = taskProperties.getOrDefault(Constants.BODY,null);
        postScript = taskProperties.getOrDefault(Constants.POST_SCRIPT,null);
        executionCounter = 0;
        // A counter of zero and a start time of now anchor the timeout window at the first
        // request.
        taskCreatingTime = new Date().getTime();
    }

    private void populateTimeoutValue(Map<String, String> taskProperties) {
        // Clamps the timeout to the range 5000 to 434160000 ms; for example, 2000 becomes 5000,
        // and a missing value uses the 300000 default.
        int timeout = Integer.parseInt(taskProperties.getOrDefault(Constants.STATUS_TASK_TIMEOUT,DEFAULT_TIMEOUT));
        if (timeout < MINIMAL_TIMEOUT){
            logger.debug(String.format("Timeout: [%s] lower than minimal: [%s], so setting it to minimal.",timeout,MINIMAL_TIMEOUT));
            timeout = MINIMAL_TIMEOUT;
        }else if (timeout > MAXIMAL_TIMEOUT){
            logger.debug(String.format("Timeout: [%s] higher than maximal: [%s], so setting it to maximal.",timeout,MAXIMAL_TIMEOUT));
            timeout = MAXIMAL_TIMEOUT;
        }
        taskTimeout = timeout;
    }

    /**
     * Removes a leading `/` character from the status URL, so it can be appended
     * to a base URL that ends with `/`, and substitutes the parameter for `${output}`.
     *
     * @param url Status URL, possibly starting with `/`
     * @param parameter Value replacing `${output}`, or null to leave the URL unchanged
     * @return Processed string for concatenation with base URL
     */
    private static String getStatusUrlWithConcatenatedParameter(String url, String parameter) {
        String data;
        // replaceFirst takes a regex, but a single slash matches literally, and because startsWith
        // passed, it removes the leading one.
        if (url.startsWith(Constants.SLASH_CHAR)) {
            data = url.replaceFirst(Constants.SLASH_CHAR, Constants.EMPTY_CHAR);
        } else {
            data = url;
        }
        if (parameter != null) {
            // String.replace substitutes every occurrence of the marker, not only the first.
            return data.replace(Constants.PROCESS_PARAM_URL_MARKER, parameter);
        } else {
            return data;
        }
    }

    private void insertPollingIntervalValue(Map<String,String> taskProperties){
        // Clamps to the range 1000 to 10000 ms; for example, 500 becomes 1000, 20000 becomes
        // 10000, and a missing value gives 5000.
        int interval = Integer.parseInt(taskProperties.getOrDefault(Constants.STATUS_POLL_INTERVAL,DEFAULT_INTERVAL));
        if (interval < MINIMAL_INTERVAL){
            logger.debug(String.format("Interval: [%s] lower than minimal: [%s], so setting it to minimal.",interval,MINIMAL_INTERVAL));
            interval = MINIMAL_INTERVAL;
        }else if (interval > MAXIMAL_INTERVAL){
            logger.debug(String.format("Interval: [%s] higher than maximal: [%s], so setting it to maximal.",interval,MAXIMAL_INTERVAL));
            interval = MAXIMAL_INTERVAL;
        }
        pollingInterval = interval;
    }

    /**
     * Builds the target host and an optional proxy host, plus one RequestConfig shared by the
     * request and the client, then runs the call and returns the status code and body text.
     */
    public RequestResponse executeRequestReturnResponse() throws IOException {
        //  Building request data
        HttpHost targetHost = RESTClientUtils.getHttpHost(url,false);
        HttpHost proxyHost = null;
        if (proxyUrl != null) {
            // The second argument is true only for the proxy host.
            proxyHost = RESTClientUtils.getHttpHost(proxyUrl,true);
        }
        RequestConfig config = RESTClientUtils.getRequestConfig(proxyHost);
        HttpRequestBase request = RESTClientUtils.getRequest(this,config);
        // Declared outside the try so the finally block can close it; it stays null if getClient
        // throws.
        CloseableHttpClient client = null;
        try {
            client = RESTClientUtils.getClient(this,targetHost,proxyHost,config,request);
            HttpClientContext context = RESTClientUtils.getHttpClientContext(targetHost);
            // Executing request
            CloseableHttpResponse response = client.execute(targetHost, request, context);
            int code = response.getStatusLine().getStatusCode();
            String body;
            try {
                // A missing or unreadable entity yields an empty body instead of failing the call,
                // so the status code is still returned.
                body = EntityUtils.toString(response.getEntity(), Constants.UTF_8);
            } catch (Exception e) {
                logger.debug("Can't deserialize response.", e);
                body = "";
            }
            try {
                // A close failure is only logged, and the response already read is returned
                // anyway.
                response.close();
            } catch (IOException e) {
                logger.debug("Can't close connection with message: " + e.getLocalizedMessage());
            }
            return new RequestResponse(code, body);
        }finally {
            // The client is closed on every path, including when execute throws; an IOException
            // from close propagates.
            if (client != null){
                client.close();
            }
        }

    }


    /**
     * Only status checks can time out. For example, with a start time of 1000000 and a timeout of
     * 300000, the check throws once the current time passes 1300000 ms.
     */
    public void taskTimeoutCheck() throws TimeoutEventException{
        if (isStatusRequest()) {
            Date now = new Date();
            long timeout = this.getTaskCreatingTime() + this.getTaskTimeout();
            logger.debug(String.format("Checking timeout: now:[%s] and task will exceed at:[%s]",now,new Date(timeout)));
            if (now.getTime() > timeout){
                logger.debug("Timeout event!");
                throw new TimeoutEventException();
            }
        }
    }

    public boolean hasValidAuthCredentials(){
        // Either a username and password that are both non-null or a non-null token counts; empty
        // strings still pass.
        return (this.username != null && this.password != null) || (this.apiToken != null);
    }

    public boolean hasValidProxyConfiguration() {
        // All three values must be non-null here, although a proxyUrl alone is enough for
        // executeRequestReturnResponse to build a proxy host.
        return (this.proxyUrl != null && this.proxyUsername != null && this.proxyPassword != null);
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getMethod() {
        return method;
    }

    public String getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public String getPostScript() {
        return postScript;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public int getExecutionCounter() {
        return executionCounter;
    }

    public int getPollingInterval() {
        return pollingInterval;
    }

    public long getTaskCreatingTime() {
        return taskCreatingTime;
    }

    /**
     * Private, so code outside this class sees the timeout only through taskTimeoutCheck.
     */
    private int getTaskTimeout(){
        return taskTimeout;
    }

    public boolean isStatusRequest() {
        return statusRequest;
    }

    public boolean isHasStatusRequest() {
        return hasStatusRequest;
    }

    public String getFirstRequestParameter() {
        return firstRequestParameter;
    }

    public String getStatusCheckRequestParameter() {
        return statusCheckRequestParameter;
    }

    public boolean isOutputParameterPresentInStatusUrl() {
        return outputParameterPresentInStatusUrl;
    }

    public void setStatusCheckRequestParameter(String statusCheckRequestParameter) {
        this.statusCheckRequestParameter = statusCheckRequestParameter;
    }

    /**
     * Changing this after construction does not rebuild url, which was fixed in the constructor.
     */
    public void setFirstRequestParameter(String firstRequestParameter) {
        this.firstRequestParameter = firstRequestParameter;
    }

    /**
     * Returns the map held internally, which may be the caller's own context map.
     */
    public Map<String, String> getPreviousExecutionContext() {
        return previousExecutionContext;
    }

    public String getApiToken() {
        return apiToken;
    }

    /**
     * Replaces the password, token and proxy password with placeholders, but prints the username,
     * headers, body and whole context map as they are.
     */
    @Override
    public String toString() {
        return "RequestData{" +
                "url='" + url + '\'' +
                ", username='" + username + '\'' +
                ", password='" + (password != null ? "PSSWD" : "EMPTY") + '\'' +
                ", apiToken='" + (apiToken != null ? "API_TOKEN" : "EMPTY") + '\'' +
                ", method='" + method + '\'' +
                ", headers='" + headers + '\'' +
                ", body='" + body + '\'' +
                ", postScript='" + postScript + '\'' +
                ", proxyUrl='" + proxyUrl + '\'' +
                ", proxyUsername='" + proxyUsername + '\'' +
                ", proxyPassword='" + (proxyPassword != null ? "PSSWD" : "EMPTY") + '\'' +
                ", executionCounter=" + executionCounter +
                ", pollingInterval=" + pollingInterval +
                ", taskCreatingTime=" + taskCreatingTime +
                ", taskTimeout=" + taskTimeout +
                ", statusRequest=" + statusRequest +
                ", hasStatusRequest=" + hasStatusRequest +
                ", firstRequestParameter='" + firstRequestParameter + '\'' +
                ", statusCheckRequestParameter=" + statusCheckRequestParameter +
                ", previousExecutionContext=" + previousExecutionContext +
                ", outputParameterPresentInStatusUrl=" + outputParameterPresentInStatusUrl +
                '}';
    }
}
