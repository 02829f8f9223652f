/*
 * Consumes items from the host-agent status queue and routes each one by its queueDataType. Every
 * payload is first parsed by MEHostAgentStatusPayloadParser. Provision and device-identity-change
 * items pass that parser to the status update handler. Image-check items are parsed again by
 * MEHostImageStatusPayloadProcessor. Failures are logged as warnings and not thrown.
 */
package com.calvodex.meagent.hostagent.healthcheck;

import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.me.as.framework.server.queue.ASQueueData;
import com.me.as.framework.server.queue.ASQueueDataProcessor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MEHostAgentProvisionStatusProcessor extends ASQueueDataProcessor {
    Logger statusUpdateLogger = MELoggerHandler.getMeHostAgentLogger();

        public void processData(ASQueueData asQueueData) {
            String strJson = null;
            try {
                // Logging qData here always prints "null".
                if(qData == null) {
                    statusUpdateLogger.log(Level.WARNING, "Queue Data is empty or null: " + qData);
                    return;
                }
                strJson = (String) qData.queueData;
                statusUpdateLogger.log(Level.FINEST, "Received data : " + strJson);

                JSONObject jsonObject =  MEApplicationUtil.getInstance().convertStringToJSONObject(strJson);
                MEHostAgentStatusPayloadParser requestProcessor = new MEHostAgentStatusPayloadParser();
                requestProcessor.parseHostAgentStatusDetails(jsonObject);

                // The type is the one the servlet stamped on the item. QDATA_PERIODIC_CONTACT is
                // sent to a different queue, so it never arrives here.
                switch (qData.queueDataType) {
                    case MEHostAgentStatusConstants.QDATA_PROVISION:
                        MEHostAgentStatusUpdateHandler.getInstance().updateHostAgentStatus(requestProcessor);
                        break;
                    case MEHostAgentStatusConstants.QDATA_DEVICE_IDENTITY_CHANGE:
                        MEHostAgentStatusUpdateHandler.getInstance().updateHostAgentDeviceIdentityChangeStatus(requestProcessor);
                        break;
                    case MEHostAgentStatusConstants.QDATA_IMAGE_CHECK:
                        // A fresh parser is built so that imageDetailsBean is filled from the same
                        // JSON. It throws if the host_agent_image_details section is absent.
                        MEHostImageStatusPayloadProcessor payloadProcessor = new MEHostImageStatusPayloadProcessor();
                        payloadProcessor.parseHostAgentImageDetails(jsonObject);
                        MEHostAgentStatusUpdateHandler.getInstance().updateHostAgentImageDetails(payloadProcessor);
                        break;
                    // Unknown types are dropped without a log entry.
                    default:
                        break;
                }
            }
            catch(Exception exp) {
                statusUpdateLogger.log(Level.WARNING, "Exception occurred while updating the status in ManagedHostAgent table", exp);
            }
        }
}
