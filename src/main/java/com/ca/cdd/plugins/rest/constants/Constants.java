/*
 * Shared strings for the REST task plugin: keys for task inputs and stored state, authentication
 * method labels, OAuth 2.0 token field names, HTTP method names, JavaScript fragments for the
 * post-script wrapper, and the messages returned to users. Several messages are String.format
 * templates, so their count of %s must match the arguments at each call site. The DETAILED_
 * strings begin with an HTML line break so they can be appended one after another.
 */
package com.ca.cdd.plugins.rest.constants;

/**
 * Constants
 */
public class Constants {
    public static final String USER_NAME = "username";
    public static final String PASSWORD = "password";
    public static final String API_TOKEN = "apiToken";
    public static final String AUTH_METHOD = "authenticationMethod";
    public static final String BASE_URL = "baseUrl";
    /**
     * A constant's name and its value can differ: RELATIVE_URL holds "url", while ENDPOINT_URL and
     * REQUEST_URL hold phrases with spaces.
     */
    public static final String RELATIVE_URL = "url";
    public static final String ENDPOINT_URL = "Endpoint Url";
    public static final String REQUEST_URL = "request url";
    public static final String HEADERS = "headers";
    public static final String METHOD = "method";
    public static final String BODY = "body";
    public static final String POST_SCRIPT = "postScript";
    public static final String STATUS_CHECK = "statusCheck";
    public static final String STATUS_URL = "statusURL";
    public static final String STATUS_POST_SCRIPT = "statusPostScript";
    public static final String STATUS_POLL_INTERVAL = "pollingInterval";
    public static final String STATUS_TASK_TIMEOUT = "taskTimeout";
    /**
     * Looked for in the status check URL. DETAILED_NO_OUTPUT_IN_URL reports a missing marker when
     * an output parameter exists.
     */
    public static final String PROCESS_PARAM_URL_MARKER = "${output}";
    public static final String STATUS_TASK_CREATED = "CREATED";
    public static final String EXECUTION_COUNTER = "EXEC_COUNTER";
    public static final String PROCESS_PARAM_VALUE = "OUTPUT_VALUE";

    public static final String PROXY_USE = "useProxy";
    public static final String PROXY_URL = "proxyUrl";
    public static final String PROXY_USERNAME = "proxyUsername";
    public static final String PROXY_PASSWORD = "proxyPassword";
    /**
     * Authentication method labels; the OAuth label contains spaces and a version number, so it
     * matches only when written exactly as here.
     */
    public static final String BASIC = "Basic";
    public static final String BEARER = "Bearer";
    public static final String OAUTH2_CLIENT_CREDENTIALS = "OAuth 2.0 Client Credentials";
    public static final String OAUTH2_SERVER_URL = "oAuthServerURL";
    public static final String OAUTH2_CLIENT_ID = "clientID";
    public static final String OAUTH2_CLIENT_SECRET = "clientSecret";

    /**
     * access_token and refresh_token follow the standard OAuth 2.0 token response field names,
     * while the issued-at and expires-in keys carry an access_token_ prefix that the standard
     * expires_in field lacks.
     */
    public static final String OAUTH2_ACCESS_TOKEN = "access_token";
    public static final String OAUTH2_ACCESS_TOKEN_ISSUED_AT = "access_token_issued_at";
    public static final String OAUTH2_ACCESS_TOKEN_EXPIRES_IN = "access_token_expires_in";
    public static final String OAUTH2_REFRESH_TOKEN = "refresh_token";

    public static final String FIRST_REQUEST_PARAMETER = "FIRST_REQUEST_PARAMETER";
    public static final String STATUS_REQUEST_PARAMETER = "STATUS_REQUEST_PARAMETER";
    public static final String SLASH_CHAR = "/";
    public static final String EMPTY_CHAR = "";
    public static final String UTF_8 = "UTF-8";
    public static final String RUNNING_STATE = "RUNNING";
    public static final String SUCCESS_STATE = "SUCCESS";
    public static final String FAILED_STATE = "FAILED";
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String PUT = "PUT";
    public static final String DELETE = "DELETE";
    public static final String HEAD = "HEAD";
    public static final String PATCH = "PATCH";
    public static final String METHOD_OVERRIDE = "x-method-override";
    public static final String VALIDATION_PATCH = "patch";
    public static final String COLON_CHAR = ":";
    /**
     * Matches a line feed with an optional preceding carriage return, so headers given as "A:
     * 1\r\nB: 2" or "A: 1\nB: 2" both split into two lines; each line is expected in the
     * colon-separated 'key: value' form that INVALID_HEADERS describes.
     */
    public static final String HEADERS_REGEX = "\\r?\\n";
    public static final String INVALID_HEADERS = "Header format should be 'key: value'. Got: ";

    public static final String SCRIPT_ARGS = "--no-java";
    public static final String SCRIPT_FUNCTION = "wrapperFunction";
    public static final String SCRIPT_STATUS = "status";
    public static final String SCRIPT_OUTPUT = "output";
    public static final String SCRIPT_MESSAGE_VALIDATION = "is not defined in";
    public static final String SCRIPT_MESSAGE_IN = "in";
    public static final String SCRIPT_MESSAGE_CALLED = "in postScript, but is called";
    /**
     * When concatenated, these fragments declare status and output, open wrapperFunction(response,
     * responseCode), optionally turn the response text into an object with JSON.parse, and then
     * close the function; the leading semicolon in each closing fragment ends a user statement
     * that lacks one, and the trailing brace closes the function body.
     */
    public static final String SCRIPT_STATUS_DEFINITION = "var status = '' ; ";
    public static final String SCRIPT_OUTPUT_DEFINITION = "var output =''; ";
    public static final String SCRIPT_FUNCTION_DEFINITION = "var wrapperFunction = function(response, responseCode) { ";
    public static final String SCRIPT_PARSE_JSON = "response = JSON.parse(response); ";
    public static final String SCRIPT_EMPTY_RETURN = ";return;}";
    public static final String SCRIPT_TRUE_RETURN = ";return true;}";

    public static final String DETAILED_FIRST_OUTPUT = "<br/>First request output parameter: ";
    public static final String DETAILED_STATUS_OUTPUT = "<br/>Status check request output parameter: ";
    public static final String DETAILED_NO_OUTPUT_IN_URL = "<br/>Warning: Output parameter is present, but no \"${output}\" "
            + "marker in Status Check Url found! This may be a wrong request!";
    public static final String DETAILED_HTTP_BODY = "<br/>HTTP body: ";
    public static final String DETAILED_EMPTY = "EMPTY";
    public static final String SUCCESSFULLY_COMPLETED = "Rest operation ended successfully";
    public static final String FAILED = "Rest operation failed";
    public static final String DETAILED_FAIL = "Rest operation failed for url '%s'. %s";
    /**
     * Takes three %s in this order: URL, status code, response body.
     */
    public static final String DETAILED_FAIL_WITHCODE = "Rest operation failed for url '%s' with code: %s and response: %s";
    public static final String TIMEOUT_EVENT = "This task has exceeded its timeout period. Either update the post script to end the task or change the timeout setting";
    public static final String IN_PROGRESS = "Request in progress";
    /**
     * Takes two %s: the offending URL or header text, then the error message.
     */
    public static final String URL_MALFORMED = "Url string is malformed or headers are wrong: [%s]. Error: %s";
    public static final String REQUEST_FAILED = "Request failed due to: %s";
    public static final String STOP_SUCCESS = "Operation stopped.";
    public static final String UNKNOWN_OPERATION = "Can't perform unknown operation: ";

    /**
     * Explanations for HTTP status codes 401, 403, 404, 400 and 500; each begins with its code so
     * the text reads on its own.
     */
    public static final String REQUEST_UNAUTHORIZED = "401 - UNAUTHORIZED. This means that the remote endpoint is protected by authorization credentials "
            + "and username/password entered are not valid."; 
    public static final String REQUEST_FORBIDDEN = "403 - FORBIDDEN. This means that remote server closed connection to endpoint due to inner server configuration."; 
    public static final String REQUEST_NOT_FOUND = "404 - Not Found.\u00a0The task\u00a0was able to communicate with the remote server endpoint, but the server could not find what was requested.";
    public static final String REQUEST_BAD_REQUEST = "400 - BAD_REQUEST. This means that remote endpoint is not supporting current request method or parameters."; 
    public static final String REQUEST_INTERNAL_SERVER_ERROR = "500 - INTERNAL_SERVER_ERROR. This means that remote server can't respond to current request."; 
    
    public static final String EMPTY_TASK_PROPS = "Task properties must be provided to complete the task";
    public static final String EMPTY_TASK_PROPS_METHOD = "Empty method parameter received in task properties";
    public static final String EMPTY_URL = "The endpoint URL is empty.";
    /**
     * Takes two %s, what was checked and its value: String.format(INVALID_URL, ENDPOINT_URL,
     * "htp:/x") gives "The Endpoint Url [htp:/x] is malformed."
     */
    public static final String INVALID_URL = "The %s [%s] is malformed.";

}
