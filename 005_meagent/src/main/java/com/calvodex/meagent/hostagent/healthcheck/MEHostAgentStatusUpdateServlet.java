/*
 * Accepts host agent status posts, parses the JSON body, pulls the device identity out with
 * MEHostAgentStatusPayloadParser and places the JSON on a named queue for later processing. The
 * request URI picks the route. Paths containing "/periodic-contact" go to the
 * "host-agent-periodic-contact" queue. "/device-identity-change" and every other path go to
 * "host-agent-status-data", each tagged with its own data-type constant. The servlet only
 * enqueues: it answers 202 once the item is queued, 400 when the identity is missing and 500 when
 * queueing throws.
 */
package com.calvodex.meagent.hostagent.healthcheck;

import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.calvodex.meagent.util.payload.MEAgentResponsePayload;
import com.me.as.framework.server.queue.ASQueue;
import com.me.as.framework.server.queue.ASQueueData;
import com.me.as.framework.server.queue.ASQueueHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MEHostAgentStatusUpdateServlet extends HttpServlet {

	Logger logger = MELoggerHandler.getMeHostAgentActivityLogger();

	/**
	 * Wraps one payload in an ASQueueData item and appends it to the "host-agent-status-data"
	 * queue, where qDataType tells provisioning apart from identity-change updates. Any queue
	 * error reaches doPost, which turns it into a 500.
	 */
	private void addAgentStatusDataToQueue(String qFileName, long postTime, String qData, int qDataType)
			throws Exception {
		logger.log(Level.FINE, "inside addAgentStatusDataToQueue method");

		ASQueue queue = ASQueueHandler.getQueue("host-agent-status-data");

		ASQueueData queueData = new ASQueueData();
		queueData.fileName = qFileName;
		queueData.postTime = postTime;
		queueData.queueData = qData;
		queueData.queueDataType = qDataType;

		queue.addToQueue(queueData);
	}

	/**
	 * Builds the item the same way as addAgentStatusDataToQueue, but targets the separate
	 * "host-agent-periodic-contact" queue, so periodic pings are consumed apart from provisioning
	 * and identity changes.
	 */
	private void addPeriodicContactStatusDataToQueue(String qFileName, long postTime, String qData, int qDataType)
			throws Exception {
		logger.log(Level.FINE, "inside addPeriodicContactStatusDataToQueue method");

		ASQueue queue = ASQueueHandler.getQueue("host-agent-periodic-contact");

		ASQueueData queueData = new ASQueueData();
		queueData.fileName = qFileName;
		queueData.postTime = postTime;
		queueData.queueData = qData;
		queueData.queueDataType = qDataType;

		queue.addToQueue(queueData);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

		StringBuffer sb = new StringBuffer();
		String line = null;
		String action = "";
		BufferedReader reader = request.getReader();
		MEAgentResponsePayload meAgentResponse = new MEAgentResponsePayload();

		// Lines are joined without separators, so line breaks in the body are dropped before JSON
		// parsing.
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		JSONObject jsonObject = MEApplicationUtil.getInstance().convertStringToJSONObject(sb.toString());
		
		MEHostAgentStatusPayloadParser meAgentReqProc = new MEHostAgentStatusPayloadParser();
		// Parsing fills deviceIdentity and me_resource_id on the parser, and the reads below
		// depend on this call coming first.
		meAgentReqProc.parseHostAgentStatusDetails(jsonObject);
		
		String deviceName = meAgentReqProc.deviceIdentity.getDevice_name();
		String domainName = meAgentReqProc.deviceIdentity.getDomain_name();
		Long tenantId = meAgentReqProc.deviceIdentity.getMe_tenant_id();
		
		// Periodic-contact requests skip this check. On the other routes, a null or "--" device or
		// domain name, or a null tenant ID, rejects the request before anything is queued.
		if (!request.getRequestURI().contains("/periodic-contact") && (deviceName == null || deviceName.equalsIgnoreCase("--") || domainName == null || domainName.equalsIgnoreCase("--") || tenantId == null)) {
			logger.log(Level.INFO,
					"Unable to retrieve resource id due to missing details - deviceName, domainName and tenant ID.");
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			meAgentResponse.generateErrorMessageJSON("0", "400", "Unable to process request due to missing parameters");
			meAgentResponse.writeResponseOutputStream(response);
			return;
		}

		try {
			

			// The name is device-domain-millis.txt, for example host1-corp-123456789.txt. On the
			// periodic route, string concatenation renders a null name as "null".
			String qFileName = meAgentReqProc.deviceIdentity.getDevice_name() + "-" + meAgentReqProc.deviceIdentity.getDomain_name()
					+ "-" + System.currentTimeMillis() + ".txt";
			if (request.getRequestURI().contains("/periodic-contact")) {
				// Post time is in whole seconds (millis / 1000), while the file name carries
				// milliseconds.
				addPeriodicContactStatusDataToQueue(qFileName, (System.currentTimeMillis() / 1000L),
						jsonObject.toString(), MEHostAgentStatusConstants.QDATA_PERIODIC_CONTACT);
				action = "Periodic Contact status update";
			}
			
			else if (request.getRequestURI().contains("/device-identity-change")) {
				addAgentStatusDataToQueue(qFileName, (System.currentTimeMillis() / 1000L), jsonObject.toString(),
						MEHostAgentStatusConstants.QDATA_DEVICE_IDENTITY_CHANGE);
				action = "Device Identity change status update";
			}
			else {
				addAgentStatusDataToQueue(qFileName, (System.currentTimeMillis() / 1000L), jsonObject.toString(),
						MEHostAgentStatusConstants.QDATA_PROVISION);
				action ="Provisioning status update";
			}
			
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			meAgentResponse.generateErrorMessageJSON("0", "500", "Failed to add status update data to queue");
			meAgentResponse.writeResponseOutputStream(response);
			logger.log(Level.SEVERE, "issue in MEHOSTAgentStatusUpdateServlet: ", e);
			return;
		}
		// Success sets only the 202 status and writes no body, whereas the error paths write a
		// JSON error payload.
		response.setStatus(HttpServletResponse.SC_ACCEPTED);
		logger.log(Level.INFO, action+" request from " + meAgentReqProc.me_resource_id
				+ " added to queue for processing");
	}
}
