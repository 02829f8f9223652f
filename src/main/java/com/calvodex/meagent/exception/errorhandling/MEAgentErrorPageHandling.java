/*
 * Serves as an error page for ME Agent URLs. It takes the IAMSecurityException stored on the
 * request and turns its error code into a JSON error payload. That payload is written only when
 * the matched URL action rule's path contains "/me-agent/". Overriding service gives every HTTP
 * method this handling.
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

	public MEAgentResponsePayload constructMEAgentErrorMessage(IAMSecurityException ex) {

		MEAgentResponsePayload responsePayload = new MEAgentResponsePayload();
		// A missing exception attribute is reported as 404, so a request that reaches this page
		// without a security failure still gets a JSON body.
		if (ex == null) {
			responsePayload.generateErrorMessageJSON("0", "404", "File Not found");

		} else if (ex.getErrorCode().equalsIgnoreCase("URL_RULE_NOT_CONFIGURED")) {
			responsePayload.generateErrorMessageJSON("0", "404", "Incorrect URL/URL not configured at server");

		} else if (ex.getErrorCode().equalsIgnoreCase("UNAUTHORISED")) {
			responsePayload.generateErrorMessageJSON("0", "403", "Unauthorized access");

		} else {
			String parameter = "";
			// Any other error code becomes 400 with the embedded parameter name. If that name is
			// null, string concatenation prints "null".
			parameter = ex.getEmbedParameterName();

			responsePayload.generateErrorMessageJSON("0", "400",
					"Error due to " + ex.getErrorCode() + " Parameter Name: " + parameter);
		}
		return responsePayload;

	}
	
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		IAMSecurityException ex = (IAMSecurityException) req.getAttribute(IAMSecurityException.class.getName());

		SecurityRequestWrapper secRequest = SecurityRequestWrapper.getInstance(req);
		ActionRule rule =secRequest.getURLActionRule();


		// When no rule matched, or the path is outside "/me-agent/", nothing is written here.
		if(rule != null && rule.getPath().contains("/me-agent/")){
			// form the error json only for ME Agent payloads
			MEAgentResponsePayload payload = constructMEAgentErrorMessage(ex);
			payload.writeResponseOutputStream(resp);
		}

	}
}
