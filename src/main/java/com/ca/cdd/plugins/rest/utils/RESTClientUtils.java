/*
 * Turns endpoint and task property maps into a checked RequestData, a full request URL, an Apache
 * HttpClient request with body and headers, a configured client with credentials, and task results
 * for the plugin host. A typical path runs getRequestDataAndValidate, then generateURL, then
 * getRequestConfig and getRequest, and then getClient and getHttpClientContext. getClient must
 * follow getRequest, because the choice of credentials depends on whether the request already
 * carries an Authorization header, and it may add a Bearer header to that request. The class keeps
 * no mutable state beyond its logger and timeout constant.
 */
package com.ca.cdd.plugins.rest.utils;

import com.ca.cdd.plugins.rest.constants.Constants;
import com.ca.cdd.plugins.rest.exceptions.InvalidHttpMethod;
import com.ca.cdd.plugins.rest.exceptions.InvalidInputException;
import com.ca.cdd.plugins.rest.model.RequestData;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RESTClientUtils {
    private static final Logger logger = LoggerFactory.getLogger(RESTClientUtils.class);
    /**
     * Two minutes in milliseconds, used for the connect, connection-request and socket timeouts
     * alike.
     */
    private static final int CONNECT_TIMEOUT = 120000;

    public static String generateURL(Map<String, String> endpointProperties, Map<String, String> taskProperties) {
        if (MapUtils.isEmpty(endpointProperties) || StringUtils.isBlank(endpointProperties.get(Constants.BASE_URL))) {
            throw new InvalidInputException(Constants.EMPTY_URL);
        }
        String baseUrl = endpointProperties.get(Constants.BASE_URL);
        String taskUrl = taskProperties != null && StringUtils.isNotBlank(taskProperties.get(Constants.RELATIVE_URL)) ? taskProperties.get(Constants.RELATIVE_URL) : "";
        String resultantUrl = baseUrl + taskUrl;
        logger.debug("Endpoint URL [{}]. Task URL [{}]. Request URL [{}].", baseUrl, taskUrl, resultantUrl);
        // The base is checked on its own first, so a bad endpoint is reported as such. Only then
        // is the joined URL checked, and its error is extended with both parts so the user can see
        // which part caused the failure.
        validateURL(Constants.ENDPOINT_URL, baseUrl, new String[]{"http", "https"});
        try {
            validateURL(Constants.REQUEST_URL, resultantUrl, new String[]{"http", "https"});
        } catch (InvalidInputException iie) {
            throw new InvalidInputException(iie.getLocalizedMessage() + "<br>\nEndpoint url: [" + baseUrl + "].<br>\nTask url: [" + taskUrl + "].");
        }
        return resultantUrl;
    }

    /**
     * Uses Commons UrlValidator with the given schemes. ALLOW_LOCAL_URLS lets local hosts such as
     * localhost pass. An invalid URL throws InvalidInputException built from the property name and
     * the value.
     */
    public static void validateURL(String urlProperty, String urlString, String[] schemes) {
        UrlValidator urlValidator = new UrlValidator(schemes, UrlValidator.ALLOW_LOCAL_URLS);
        if (!urlValidator.isValid(urlString)) {
            throw new InvalidInputException(String.format(Constants.INVALID_URL, urlProperty, urlString));
        }
    }

    /**
     * The request config becomes the client default. A credentials provider is set only when one
     * was produced, which is not the case for a Bearer token without a proxy. Building the
     * provider may add an Authorization header to the request.
     */
    public static CloseableHttpClient getClient(RequestData data, HttpHost targetHost, HttpHost proxyHost,
                                                RequestConfig config, HttpRequestBase request) {
        CredentialsProvider authorizationProvider = getCredentialsProvider(data, targetHost, proxyHost, request);
        HttpClientBuilder builder = HttpClients.custom().setDefaultRequestConfig(config);
        if (null != authorizationProvider) {
            builder.setDefaultCredentialsProvider(authorizationProvider);
        }
        return builder.build();
    }

    /**
     * Applies the same timeout to all three phases. A proxy is added only when a proxy host is
     * given.
     */
    public static RequestConfig getRequestConfig(@Nullable HttpHost proxyHost) {
        RequestConfig.Builder configBuilder = RequestConfig.custom();
        configBuilder.setConnectTimeout(CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(CONNECT_TIMEOUT)
                .setSocketTimeout(CONNECT_TIMEOUT);
        if (proxyHost != null) {
            logger.debug("There are a proxy host, so inserting it into RequestConfig.");
            configBuilder.setProxy(proxyHost);
        }
        return configBuilder.build();
    }

    /**
     * Target credentials are skipped when the request already has an Authorization header, for
     * example one taken from the task headers. Otherwise they are applied only if the data holds
     * valid credentials. Proxy credentials are added independently. The result is null when
     * neither basic target credentials nor proxy credentials apply.
     */
    protected static CredentialsProvider getCredentialsProvider(
            RequestData data, HttpHost targetHost, HttpHost proxyHost, HttpRequestBase request
    ) {
        CredentialsProvider authorizationProvider = null;

        if (request.getFirstHeader(HttpHeaders.AUTHORIZATION) == null) {
            if (data.hasValidAuthCredentials()) {
                authorizationProvider = setTargetAuth(authorizationProvider, request, data, targetHost);
            } else {
                logger.debug("No valid authentication credentials present in request.");
            }
        } else {
            logger.debug("Authorization Header taken from task");
        }
        // Proxy credentials go into the same provider as any target credentials, so one provider
        // can serve both scopes.
        if (proxyHost != null && data.hasValidProxyConfiguration()) {
            authorizationProvider = setProxyAuth(authorizationProvider, data, proxyHost);
        } else {
            logger.debug("No valid proxy authentication credentials present in request.");
        }
        return authorizationProvider;
    }

    /**
     * Reuses the provider when target basic credentials already created one, and otherwise creates
     * a new one. The credentials are scoped to the proxy host only.
     */
    private static CredentialsProvider setProxyAuth(CredentialsProvider authorizationProvider, RequestData data, HttpHost host) {
        if (authorizationProvider == null) {
            authorizationProvider = new BasicCredentialsProvider();
        }
        authorizationProvider.setCredentials(
                new AuthScope(host),
                new UsernamePasswordCredentials(data.getProxyUsername(), data.getProxyPassword())
        );
        return authorizationProvider;
    }

    /**
     * A non-blank API token takes precedence: it is written straight into the Authorization
     * header, no provider is created, and the incoming provider is returned unchanged. Otherwise a
     * new provider holds the username and password scoped to the target host, replacing whatever
     * was passed in.
     */
    private static CredentialsProvider setTargetAuth(CredentialsProvider authorizationProvider, HttpRequestBase request,
                                                     RequestData data, HttpHost host) {
        if (StringUtils.isNotBlank(data.getApiToken())) {
            request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + data.getApiToken());
        } else {
            authorizationProvider = new BasicCredentialsProvider();
            authorizationProvider.setCredentials(
                    new AuthScope(host),
                    new UsernamePasswordCredentials(data.getUsername(), data.getPassword())
            );
        }
        return authorizationProvider;
    }

    public static HttpHost getHttpHost(String baseUrl, boolean isProxy) throws MalformedURLException {
        URL url = new URL(baseUrl);
        String protocol = url.getProtocol();
        int port = url.getPort();
        String base = url.getHost();
        HttpHost host;
        if (isProxy) {
            host = new HttpHost(base, port);
        } else {
            host = new HttpHost(base, port, protocol);
        }
        logger.debug(String.format("Create %s HttpHost %s with: base=%s, port=%s, protocol=%s", isProxy ? "proxy" : "standart",
                host.toString(), base, isProxy ? "NO" : port, protocol));

        return host;
    }

    /**
     * Matches the method name exactly against GET, PATCH, POST, PUT, DELETE and HEAD; any other
     * name throws InvalidHttpMethod. Only PATCH, POST and PUT carry the body, as JSON, while GET,
     * DELETE and HEAD ignore any body given.
     */
    public static HttpRequestBase getRequest(RequestData data, RequestConfig config)
            throws InvalidInputException, InvalidHttpMethod {

        HttpRequestBase requestBase;
        // A null body becomes an empty string, so StringEntity always receives text.
        String body = data.getBody() != null ? data.getBody() : "";
        logger.debug(String.format("Creating a request to the url: [%s] with method: [%s]", data.getUrl(), data.getMethod()));
        switch (data.getMethod()) {
            case HttpGet.METHOD_NAME:
                requestBase = new HttpGet(data.getUrl());
                break;
            case HttpPatch.METHOD_NAME:
                HttpPatch patch = new HttpPatch(data.getUrl());
                patch.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
                requestBase = patch;
                break;
            case HttpPost.METHOD_NAME:
                HttpPost post = new HttpPost(data.getUrl());
                post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
                requestBase = post;
                break;
            case HttpPut.METHOD_NAME:
                HttpPut put = new HttpPut(data.getUrl());
                put.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
                requestBase = put;
                break;
            case HttpDelete.METHOD_NAME:
                requestBase = new HttpDelete(data.getUrl());
                break;
            case HttpHead.METHOD_NAME:
                requestBase = new HttpHead(data.getUrl());
                break;
            default:
                throw new InvalidHttpMethod(data.getMethod());
        }
        // The config is set on the request too, so its timeouts and proxy apply to this request
        // itself.
        requestBase.setConfig(config);
        addHeadersIfRequired(data.getHeaders(), requestBase, data.getMethod());
        return requestBase;
    }

    /**
     * Putting a BasicScheme for the target into the auth cache makes HttpClient send basic
     * credentials preemptively on the first request, instead of waiting for a 401 challenge.
     */
    public static HttpClientContext getHttpClientContext(HttpHost targetHost) {
        AuthCache authCache = new BasicAuthCache();
        authCache.put(targetHost, new BasicScheme());
        HttpClientContext localContext = HttpClientContext.create();
        localContext.setAuthCache(authCache);
        logger.debug("Created HttpClientContext: " + localContext);
        return localContext;
    }

    /**
     * Header text is split into lines by a regular expression, since String.split takes a regex.
     * Each line is split at its first COLON_CHAR only, so a value that contains more separators
     * stays whole. The first line without the separator aborts with an exception, and headers
     * added before it stay on the request. addHeader appends, so a repeated name produces repeated
     * headers.
     */
    private static void addHeadersIfRequired(String headers, HttpRequestBase request, String method)
            throws InvalidInputException {
        // This runs before the blank check, so the override header is added even when the task
        // supplies no headers.
        if (method.equalsIgnoreCase(Constants.VALIDATION_PATCH)) {
            request.addHeader(Constants.METHOD_OVERRIDE, Constants.PATCH);
        }
        if (StringUtils.isBlank(headers)) {
            logger.debug("No headers in request.");
            return;
        }
        String[] lines = headers.split(Constants.HEADERS_REGEX);
        for (String line : lines) {
            if (!line.contains(Constants.COLON_CHAR)) {
                logger.debug(String.format("Invalid header line: [%s]", line));
                throw new InvalidInputException(Constants.INVALID_HEADERS + line);
            }
            String[] headerEntry = line.split(Constants.COLON_CHAR, 2);
            request.addHeader(headerEntry[0].trim(), headerEntry[1].trim());
            logger.debug(String.format("Adding a header to request: [%s]", line));

        }
    }

    /**
     * Maps 400, 401, 403, 404 and 500 to fixed texts. Any other code is printed as its number, so
     * 502 gives "Response HTTP code: 502". The variable is typed Object so that either a String or
     * a boxed int fits the %s placeholder.
     */
    public static String getErrorResponseMessageFromResponseCode(int responseCode) {
        Object message;

        switch (responseCode) {
            case HttpStatus.SC_BAD_REQUEST:
                message = Constants.REQUEST_BAD_REQUEST;
                break;
            case HttpStatus.SC_UNAUTHORIZED:
                message = Constants.REQUEST_UNAUTHORIZED;
                break;
            case HttpStatus.SC_FORBIDDEN:
                message = Constants.REQUEST_FORBIDDEN;
                break;
            case HttpStatus.SC_NOT_FOUND:
                message = Constants.REQUEST_NOT_FOUND;
                break;
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                message = Constants.REQUEST_INTERNAL_SERVER_ERROR;
                break;
            default:
                message = responseCode;
        }
        return String.format("Response HTTP code: %s", message);
    }

    /**
     * Checks the maps before building RequestData, so the object is never built without a method
     * or base URL. The task timeout check then runs on the built object before it is returned.
     */
    public static RequestData getRequestDataAndValidate(
            Map<String, String> endpointProperties, Map<String, String> taskProperties, Map<String, String> executionContext
    ) {
        validateProperties(endpointProperties, taskProperties);
        RequestData data = new RequestData(endpointProperties, taskProperties, executionContext);
        logger.debug("Request data from task inputs: " + data.toString());
        data.taskTimeoutCheck();

        return data;
    }

    private static void validateProperties(
            Map<String, String> endpointProperties,
            Map<String, String> taskProperties) throws InvalidInputException {
        // The method is checked before the base URL, so when both are missing only the method
        // error is reported.
        if (MapUtils.isEmpty(taskProperties) || StringUtils.isBlank(taskProperties.get(Constants.METHOD))) {
            throw new InvalidInputException(Constants.EMPTY_TASK_PROPS_METHOD);
        }
        if (MapUtils.isEmpty(endpointProperties) || StringUtils.isBlank(endpointProperties.get(Constants.BASE_URL))) {
            throw new InvalidInputException(Constants.EMPTY_URL);
        }
    }

    /**
     * Wraps the finished-result factory and logs the result at info level.
     */
    public static ExternalTaskResult getFinishedResponse(String taskStatus, String detailedMessage) {
        ExternalTaskResult result = ExternalTaskResult.createResponseForFinished(taskStatus, detailedMessage);
        logResult(result);
        return result;
    }

    public static ExternalTaskResult getStopedResponse(String taskStatus, String detailedMessage) {
        // A stopped result is reported with progress 100 and no output parameters.
        ExternalTaskResult result = ExternalTaskResult.createResponseForStopped(100f, taskStatus, detailedMessage, Collections.emptyMap());
        logResult(result);
        return result;
    }

    /**
     * A failure is logged at error level rather than through logResult.
     */
    public static ExternalTaskResult getFailedResponse(String taskStatus, String detailedMessage) {
        ExternalTaskResult result = ExternalTaskResult.createResponseForFailure(taskStatus, detailedMessage);
        logger.error("ExecutionStatus: " + result.getExecutionStatus() + " Status: " + result.getStatus() +
                " Detailed: " + result.getDetailedInfo() + " .Output Parameters: " + result.getOutParameters());
        return result;
    }

    /**
     * Passes the progress, poll delay and execution context through unchanged to the running
     * result.
     */
    public static ExternalTaskResult getRunningResponse(String taskStatus, String detailedMessage, float progress,
                                                        long delayTillNextPoll, Map<String, String> executionContext) {
        ExternalTaskResult result = ExternalTaskResult.createResponseForRunning(taskStatus, detailedMessage,
                progress, delayTillNextPoll, executionContext);
        logResult(result);
        return result;
    }

    private static void logResult(ExternalTaskResult result) {
        logger.info("Response SUCCESSFUL. ExecutionStatus: " + result.getExecutionStatus() + " Status: " + result.getStatus() +
                " Detailed: " + result.getDetailedInfo() + " .Output Parameters: " + result.getOutParameters());
    }
}
