/*
 * Runs a user-supplied post script against an HTTP response, using the JavaScript engine
 * registered as "Nashorn". processPostScript builds one script from fixed definitions, an optional
 * JSON parse step and the user's code. It then evaluates that script, invokes the function named
 * by Constants.SCRIPT_FUNCTION with the response body and code, and reads the status and output
 * variables from engine scope into a ScriptProcessResult. Each call gets a fresh engine, so no
 * script state carries over between calls.
 */
package com.ca.cdd.plugins.rest.utils;

import com.ca.cdd.plugins.rest.constants.Constants;
import com.ca.cdd.plugins.rest.exceptions.ScriptExecutionException;
import com.ca.cdd.plugins.rest.model.RequestData;
import com.ca.cdd.plugins.rest.model.RequestResponse;
import com.ca.cdd.plugins.rest.model.ScriptProcessResult;
import com.ca.cdd.plugins.shared.exceptions.GenericPluginException;
import com.ca.cdd.plugins.shared.utils.JsonUtils;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptEngineUtils {
    private static final Logger logger = LoggerFactory.getLogger(ScriptEngineUtils.class);

    /**
     * If no engine is found, a GenericPluginException is thrown outside the try. Inside the try,
     * every failure, including script errors, a missing function (NoSuchMethodException) and
     * runtime errors, becomes a ScriptExecutionException. Script errors get a tidied message;
     * other errors are prefixed as unexpected.
     */
    public static ScriptProcessResult processPostScript(RequestData data, RequestResponse response) throws ScriptExecutionException {

        String fullScript = concatenateFullScriptString(data, JsonUtils.isValid(response.getData()));

        logger.debug("Full execution script: {}", fullScript);

        // getEngineByName returns null when no engine with that name is available on the running
        // JVM.
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("Nashorn");
        if (engine == null) {
            final String ERROR_MESSAGE = "Error in processing post script. Can not get script engine by name " +
                    "\"Nashorn\"";
            logger.error(ERROR_MESSAGE);
            throw new GenericPluginException(ERROR_MESSAGE);
        }
        try {
            // Evaluation must come first, so that the function and variables exist. Status and
            // output are read after the function call, so they reflect any values the function
            // set.
            engine.eval(fullScript);
            String result = getJavascriptFunctionResult(engine, response);
            String status = getStatusVariableFromEngine(engine);
            String output = getOutputParameterValue(engine);
            ScriptProcessResult scriptProcessResult = new ScriptProcessResult(status, result, output);
            logger.debug(String.format("After postScript execution: Status: [%s]", scriptProcessResult));

            return scriptProcessResult;
        } catch (Exception e) {
            String message;
            if (e instanceof ScriptException) {
                String appendix = getMessageFromScriptException((ScriptException) e);
                message = String.format("Post Script execution failed. %s", appendix);
            } else {
                message = String.format("Unexpected error occurred. %s", e.getLocalizedMessage());
            }
            logger.debug(message, e);
            throw new ScriptExecutionException(message);
        }

    }

    /**
     * A null or blank body is passed as the two-character text "", which is a valid JSON empty
     * string. A non-null return value is converted with toString; a null return stays null.
     */
    protected static String getJavascriptFunctionResult(ScriptEngine engine, RequestResponse response)
            throws ScriptException, NoSuchMethodException {
        String responseBody = StringUtils.isNotBlank(response.getData()) ? response.getData() : "\"\"";
        int responseCode = response.getCode();
        Object fromFunction = ((Invocable) engine).invokeFunction(Constants.SCRIPT_FUNCTION, responseBody, responseCode);
        String result;
        if (fromFunction != null) {
            result = fromFunction.toString();
        } else {
            logger.debug("Function evaluation in script engine returned null or empty value.");
            result = null;
        }
        return result;
    }

    /**
     * An unset or null status becomes an empty string rather than null.
     */
    private static String getStatusVariableFromEngine(ScriptEngine engine) {
        String status;
        final Object statusObject = engine.get(Constants.SCRIPT_STATUS);
        if (statusObject != null) {
            status = statusObject.toString();
        } else {
            logger.debug("Status variable from ScriptEngine returned null value, setting it to an empty string.");
            status = "";
        }
        return status;
    }

    /**
     * Unlike status, a missing output value stays null.
     */
    private static String getOutputParameterValue(ScriptEngine engine) {
        final Object objectFromEngine = engine.get(Constants.SCRIPT_OUTPUT);
        if (objectFromEngine != null) {
            return objectFromEngine.toString();
        }
        return null;
    }

    private static String getMessageFromScriptException(ScriptException e) {
        String appendix = e.getLocalizedMessage();
        // Messages without the marker are returned unchanged.
        if (appendix.contains(Constants.SCRIPT_MESSAGE_VALIDATION)) {
            // Keep everything up to "is not defined " and replace the engine location with the post script
            appendix = appendix.substring(0, appendix.indexOf(Constants.SCRIPT_MESSAGE_VALIDATION) + "is not defined ".length())
                    + Constants.SCRIPT_MESSAGE_CALLED;
        }
        return appendix;
    }

    /**
     * The script is assembled in this order: status definition, the output definition only for
     * status requests, the function definition, the parse step only for a JSON body, the user's
     * post script, and finally a closing return. The closing return is chosen by
     * isHasStatusRequest, while the output definition depends on isStatusRequest.
     */
    private static String concatenateFullScriptString(RequestData data, boolean responseIsValidJson) {
        StringBuilder fullScriptBuilder = new StringBuilder(Constants.SCRIPT_STATUS_DEFINITION);
        if (data.isStatusRequest()) {
            fullScriptBuilder.append(Constants.SCRIPT_OUTPUT_DEFINITION);
        }

        fullScriptBuilder.append(Constants.SCRIPT_FUNCTION_DEFINITION);

        // The parse step is skipped for bodies that are not valid JSON, since parsing them would
        // fail when the function runs; such bodies reach the script as raw text.
        if(responseIsValidJson){
            fullScriptBuilder.append(Constants.SCRIPT_PARSE_JSON);
        } else {
            logger.debug("Response body is not a valid JSON object, so skipping adding \"JSON.parse(response)\".");
        }

        fullScriptBuilder.append(data.getPostScript());

        if (data.isHasStatusRequest()) {
            fullScriptBuilder.append(Constants.SCRIPT_EMPTY_RETURN);
        } else {
            fullScriptBuilder.append(Constants.SCRIPT_TRUE_RETURN);
        }
        return fullScriptBuilder.toString();
    }
}
