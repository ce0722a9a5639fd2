/*
 * Exposes one POST endpoint at /api/general-rest, with the /api prefix coming from
 * RestEasyServices, and dispatches on the action query parameter case-insensitively. A
 * RequestExecutionException thrown by the task propagates to RequestExceptionMapper, which returns
 * it as HTTP 400.
 */
package com.ca.cdd.plugins.rest.controller;

import com.ca.cdd.plugins.rest.constants.Constants;
import com.ca.cdd.plugins.rest.exceptions.RequestExecutionException;
import com.ca.cdd.plugins.rest.task.GeneralRestTask;
import com.ca.cdd.plugins.rest.utils.RESTClientUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rest Controller
 *
 */
@Path("general-rest")
public class RESTController {
    private final static Logger logger = LoggerFactory.getLogger(RESTController.class);

    @POST
    @Produces("application/json")
    public ExternalTaskResult execute(@QueryParam("action") String action, ExternalTaskInputs taskInputs) throws RequestExecutionException {

        // The literal is the receiver, so a missing action (null) does not throw and falls through
        // to the unknown-operation branch, giving "Can't perform unknown operation: null".
        if ("execute".equalsIgnoreCase(action)) {
            // A new task object is created per request, so the controller keeps no state between
            // calls.
            return new GeneralRestTask().executeAction(taskInputs);
        } else if ("stop".equalsIgnoreCase(action)) {
            logger.info("STOP action request.");
            // Stop touches no running task here; it only reports a stopped result.
            return RESTClientUtils.getStopedResponse(Constants.SUCCESSFULLY_COMPLETED, Constants.STOP_SUCCESS);
        } else {
            logger.debug(String.format("Unknown operation: [%s]", action));
            return RESTClientUtils.getFailedResponse(Constants.FAILED, Constants.UNKNOWN_OPERATION + action);
        }
    }
}
