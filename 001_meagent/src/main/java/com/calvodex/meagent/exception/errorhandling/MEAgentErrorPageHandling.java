/*
 * Servlet used as an error page: it turns an IAMSecurityException, left on the request as an
 * attribute, into a JSON error payload, but only for requests whose URL action rule path contains
 * "/me-agent/". service reads the exception and the action rule, and only for a matching rule
 * calls constructMEAgentErrorMessage, which maps the exception's error code to a status string and
 * a message.
 */
package com.calvodex.meagent.exception.errorhandling;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.calvodex.meagent.util.payload.MEAgentResponsePayload;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MEAgentErrorPageHandling extends HttpServlet {

    /**
     * A null exception gives "404 File Not found". Error codes are matched ignoring case, and any
     * code not named here falls through to a 400 message naming the code and the embedded
     * parameter name.
     */
    public MEAgentResponsePayload constructMEAgentErrorMessage(IAMSecurityException ex) {
        MEAgentResponsePayload responsePayload = new MEAgentResponsePayload();
        if (ex == null) {
            responsePayload.generateErrorMessageJSON("0", "404", "File Not found");
        } else if (ex.getErrorCode().equalsIgnoreCase("URL_RULE_NOT_CONFIGURED")) {
            responsePayload.generateErrorMessageJSON("0", "404", "Incorrect URL/URL not configured at server");
        } else if (ex.getErrorCode().equalsIgnoreCase("UNAUTHORISED")) {
            responsePayload.generateErrorMessageJSON("0", "403", "Unauthorized access");
        } else {
            responsePayload.generateErrorMessageJSON("0", "400", "Error due to " + ex.getErrorCode() + " Parameter Name: " + ex.getEmbedParameterName());
        }
        return responsePayload;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The attribute is keyed by the exception's class name and may be absent, which reaches
        // constructMEAgentErrorMessage as null.
        IAMSecurityException ex = (IAMSecurityException) req.getAttribute(IAMSecurityException.class.getName());
        SecurityRequestWrapper secRequest = SecurityRequestWrapper.getInstance(req);
        ActionRule rule = secRequest.getURLActionRule();
        // With no action rule, or a path without "/me-agent/", nothing is written and the response
        // is left as it is.
        if (rule != null) {
            if (rule.getPath().contains("/me-agent/")) {
                MEAgentResponsePayload payload = constructMEAgentErrorMessage(ex);
                payload.writeResponseOutputStream(resp);
            }
        }
    }
}
