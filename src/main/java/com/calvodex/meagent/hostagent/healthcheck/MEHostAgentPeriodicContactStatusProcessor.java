/*
 * Consumes periodic-contact items from the queue and records when each host agent last made
 * contact. The JSON payload is parsed, its resource id is turned into a stored serial number, and
 * the policy type and agent time are passed to the status update handler. Ids that are missing,
 * blank, "--" or not found produce an exit log and no update. Any exception is logged as a warning
 * and not thrown.
 */
package com.calvodex.meagent.hostagent.healthcheck;

import com.calvodex.meagent.deviceregistration.ResourceDataPopulator;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.me.as.framework.server.queue.ASQueueData;
import com.me.as.framework.server.queue.ASQueueDataProcessor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MEHostAgentPeriodicContactStatusProcessor extends ASQueueDataProcessor {

    Logger logging = MELoggerHandler.getMeHostAgentLogger();

    public void processData(ASQueueData asQueueData) {
        String strJson = null;
        String resourceID = null;
        try{
            logging.log(Level.INFO, "----------------------------------- START OF HOST AGENT PERIODIC CONTACT STATUS UPDATE --------------------------------------------");

            // The queued item is read from the inherited qData rather than the parameter. When it
            // is null, nothing is parsed and the end marker is not logged.
            if(qData == null) {
                logging.log(Level.WARNING, "Queue Data is empty or null ");
                return;
            }
            // The servlet queues this as jsonObject.toString(), so the cast assumes a String
            // payload.
            strJson = (String) qData.queueData;
            logging.log(Level.FINEST, "Received data : " + strJson);

            JSONObject jsonObject =  MEApplicationUtil.getInstance().convertStringToJSONObject(strJson);
            MEHostAgentStatusPayloadParser requestProcessor = new MEHostAgentStatusPayloadParser();
            requestProcessor.parseHostAgentStatusDetails(jsonObject);
            resourceID = requestProcessor.me_resource_id;
            // The lookup runs before the id is checked, so it also runs for null or "--" ids.
            Long resourceSno = ResourceDataPopulator.getResourceSno(resourceID);
            // For example, an id of "--" or one with no stored serial number goes to the else
            // branch and only logs.
            if(resourceID != null && !resourceID.trim().equalsIgnoreCase("") && !resourceID.equalsIgnoreCase("--") && (resourceSno != null)) {
                if (resourceSno != null) {
                    logging.log(Level.INFO, "Periodic contact Status update for : " + resourceID);

                    logging.log(Level.INFO, "Going to update last contact time for Resource ID: " + resourceID + " with policy type "+requestProcessor.hostAgentStatusDetails.getPolicy_type());
                    // hostAgentStatusDetails is set only when the payload carried
                    // host_agent_status_details. Without that section this line throws, and the
                    // catch below logs it.
                    MEHostAgentStatusUpdateHandler.getInstance().updateHostAgentLastContact(requestProcessor.hostAgentStatusDetails.getPolicy_type(), requestProcessor.hostAgentStatusDetails.getHost_agent_time(),resourceSno);
                }
            }
            else{
                logging.log(Level.INFO, "Exiting because no entry for Resource ID in DB: "+resourceID);
            }
            logging.log(Level.INFO, "----------------------------------- END OF HOST AGENT PERIODIC CONTACT STATUS UPDATE --------------------------------------------");
        }
        catch(Exception e){
            logging.log(Level.WARNING, "Error in processing Periodic contact status update ", e);
        }
    }
}
