/*
 * Converts any RequestExecutionException that leaves a resource into an HTTP 400 JSON response
 * carrying a failed ExternalTaskResult. The message is DETAILED_FAIL filled with the exception's
 * URL and a reason chosen from the exception's cause.
 */
package com.ca.cdd.plugins.rest.controller;

import com.ca.cdd.plugins.rest.constants.Constants;
import com.ca.cdd.plugins.rest.exceptions.InvalidHttpMethod;
import com.ca.cdd.plugins.rest.exceptions.RequestExecutionException;
import com.ca.cdd.plugins.rest.utils.RESTClientUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import java.net.UnknownHostException;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.http.ConnectionClosedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class RequestExceptionMapper implements ExceptionMapper<RequestExecutionException> {
  private final static Logger logger = LoggerFactory.getLogger(RequestExceptionMapper.class);

  @Override
  public Response toResponse(RequestExecutionException e) {

    logger.debug(String.format("Error with reason: [%s]", e.getLocalizedMessage()));

    String exceptionMessage = getExceptionMessage(e);

    String message = String.format(Constants.DETAILED_FAIL, e.getUrl(), exceptionMessage);
    ExternalTaskResult result = RESTClientUtils.getFailedResponse(
        Constants.FAILED, message);
    // The status is 400 for every cause, including unknown hosts and closed connections.
    return Response.status(Response.Status.BAD_REQUEST).entity(result).type(MediaType.APPLICATION_JSON).build();
  }

  private String getExceptionMessage(RequestExecutionException ex) {
    String defaultExceptionMessage = ex.getLocalizedMessage();
    Throwable exceptionCause = ex.getCause();
    // The cause checks below run in order and the first match wins; a null or unmatched cause
    // falls back to the exception's own message.
    if (exceptionCause == null) {
      return defaultExceptionMessage;
    }

    if (exceptionCause instanceof UnknownHostException) {
      // Uses the outer exception's message rather than the cause's: with message "h", the reason
      // reads "h is unknown host".
      return String.format("%s is unknown host", ex.getLocalizedMessage());
    }

    if (exceptionCause instanceof InvalidHttpMethod) {
      String invalidHttpMethod = ((InvalidHttpMethod) exceptionCause).getMethod();
      return String.format("Invalid HTTP method: %s", invalidHttpMethod);
    }

    if (exceptionCause instanceof ProcessingException) {
      // Wraps the outer message in REQUEST_FAILED, giving "Request failed due to: " followed by
      // that message.
      return String.format(Constants.REQUEST_FAILED, ex.getLocalizedMessage());
    }
        
    if (exceptionCause instanceof ConnectionClosedException) {
      // Fixed text; the exception's message is dropped.
      return "Connection timeout. Please check connection to the remote endpoint.";
    }
    return defaultExceptionMessage;
  }

}
