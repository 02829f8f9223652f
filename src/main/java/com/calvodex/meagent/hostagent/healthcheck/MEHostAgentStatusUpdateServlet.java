/*
 * Receives host agent status posts over HTTP and queues them for processing later. The body is
 * parsed once to check identity fields, and the request URI picks the target queue and data type:
 * periodic-contact, device-identity-change, or provisioning for anything else. The servlet answers
 * 202 once the item is queued, 400 when a non-periodic request lacks identity details, and 500
 * when queueing fails. The queued item carries the re-serialised JSON, not the raw body.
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
     * Used for provisioning and device identity change items, the types the provision processor
     * switches on.
     */
    private void addAgentStatusDataToQueue(String qFileName, long postTime, String qData, int qDataType) throws Exception {
        logger.log(Level.FINE, "inside addAgentStatusDataToQueue method");
        ASQueue queue = ASQueueHandler.getQueue(MEHostAgentStatusConstants.QUEUE_HOST_AGENT_DATA);
        ASQueueData queueData = new ASQueueData();
        queueData.fileName = qFileName;
        queueData.postTime = postTime;
        queueData.queueData = qData;
        queueData.queueDataType = qDataType;
        queue.addToQueue(queueData);
    }

    /**
     * Kept apart from the status queue, so periodic-contact items are handled by their own
     * processor.
     */
    private void addPeriodicContactStatusDataToQueue(String qFileName, long postTime, String qData, int qDataType) throws Exception {
        logger.log(Level.FINE, "inside addPeriodicContactStatusDataToQueue method");
        ASQueue queue = ASQueueHandler.getQueue(MEHostAgentStatusConstants.QUEUE_PERIODIC_CONTACT_DATA);
        ASQueueData queueData = new ASQueueData();
        queueData.fileName = qFileName;
        queueData.postTime = postTime;
        queueData.queueData = qData;
        queueData.queueDataType = qDataType;
        queue.addToQueue(queueData);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuffer sb = new StringBuffer();
        String line, action = "";
        BufferedReader reader = request.getReader();

        MEAgentResponsePayload meAgentResponse = new MEAgentResponsePayload();

        while ((line = reader.readLine()) != null) sb.append(line);
        // Lines are joined without separators. This keeps JSON intact but removes any line breaks
        // inside the body.
        JSONObject jsonObject = MEApplicationUtil.getInstance().convertStringToJSONObject(sb.toString());
        MEHostAgentStatusPayloadParser meAgentReqProc = new MEHostAgentStatusPayloadParser();
        meAgentReqProc.parseHostAgentStatusDetails(jsonObject);

        // deviceIdentity is filled by the parent parse and is assumed to be non-null here.
        String deviceName = meAgentReqProc.deviceIdentity.getDevice_name();
        String domainName = meAgentReqProc.deviceIdentity.getDomain_name();
        Long tenantId = meAgentReqProc.deviceIdentity.getMe_tenant_id();

        // Periodic-contact requests skip this check. They are queued even when the device or
        // domain name is null or "--".
        if(!(request.getRequestURI().contains("/periodic-contact"))) {
            // For example, a domain name of "--" gets a 400 with an error JSON body, and nothing
            // is queued.
            if(deviceName == null || deviceName.equalsIgnoreCase("--") || domainName == null || domainName.equalsIgnoreCase("--") || tenantId == null) {
                logger.log(Level.INFO, "Unable to retrieve resource id due to missing details - deviceName, domainName and tenant ID.");
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                meAgentResponse.generateErrorMessageJSON("0", "400", "Unable to process request due to missing parameters");
                meAgentResponse.writeResponseOutputStream(response);
                return;
            }
        }

        try {
            // Device "pc1" and domain "lab" give "pc1-lab-<millis>.txt". Missing names appear as
            // "null" in the file name.
            String qFileName = meAgentReqProc.deviceIdentity.getDevice_name()+"-"+meAgentReqProc.deviceIdentity.getDomain_name()+"-"+System.currentTimeMillis()+".txt";
            if(request.getRequestURI().contains("/periodic-contact")) {
                // postTime is in seconds (millis / 1000), while the file name uses milliseconds
                // from a separate clock read.
                addPeriodicContactStatusDataToQueue(qFileName, System.currentTimeMillis()/1000, jsonObject.toString(), MEHostAgentStatusConstants.QDATA_PERIODIC_CONTACT);
                action = "Periodic Contact status update";
            }
            else if(request.getRequestURI().contains("/device-identity-change")) {
                addAgentStatusDataToQueue(qFileName, System.currentTimeMillis()/1000, jsonObject.toString(), MEHostAgentStatusConstants.QDATA_DEVICE_IDENTITY_CHANGE);
                action = "Device Identity change status update";

            } else {
                // Any URI that matches neither path is treated as a provisioning update.
                addAgentStatusDataToQueue(qFileName, System.currentTimeMillis()/1000, jsonObject.toString(), MEHostAgentStatusConstants.QDATA_PROVISION);
                action = "Provisioning status update";
            }
        } catch (Exception e) {
            // Only queueing failures reach here. Errors during parsing and the identity checks
            // happen outside this try.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            meAgentResponse.generateErrorMessageJSON("0", "500", "Failed to add status update data to queue");
            meAgentResponse.writeResponseOutputStream(response);
            logger.log(Level.SEVERE,"issue in MEHOSTAgentStatusUpdateServlet "+e);
            return;
        }

        // A 202 with no body means the client learns only that the item was queued, not how
        // processing turned out.
        response.setStatus(HttpServletResponse.SC_ACCEPTED);
        // me_resource_id comes from the parent parse and may be null in this log line.
        logger.log(Level.INFO, action+" request from "+meAgentReqProc.me_resource_id+" added to queue for processing");
    }
}
