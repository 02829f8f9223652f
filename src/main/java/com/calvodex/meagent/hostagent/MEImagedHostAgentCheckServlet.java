/*
 * Decides whether a host agent should activate or retry after an image check. doPost reads the
 * JSON body and has MEHostImageStatusPayloadProcessor parse it, then checks the device name,
 * domain and tenant. getImageResponse then compares the request time with the LAST_CONTACT_TIME
 * stored in MEHostAgentContact for the resource. An activation refreshes that contact time, and
 * every successful check queues the raw body on "host-agent-status-data" before replying with
 * recovery_status. Missing identity gives a 403 payload and failures give a 500 payload.
 */
package com.calvodex.meagent.hostagent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.deviceregistration.ResourceDataPopulator;
import com.calvodex.meagent.hostagent.healthcheck.MEHostAgentStatusConstants;
import com.calvodex.meagent.hostagent.healthcheck.MEHostAgentStatusUpdateHandler;
import com.calvodex.meagent.hostagent.healthcheck.MEHostImageStatusPayloadProcessor;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.calvodex.meagent.util.payload.MEAgentResponsePayload;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.queue.ASQueue;
import com.me.as.framework.server.queue.ASQueueData;
import com.me.as.framework.server.queue.ASQueueHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Handles the host agent's image check request.
 * 
 */
public class MEImagedHostAgentCheckServlet extends HttpServlet {
    
    private static final Logger LOGGER = MELoggerHandler.getMeHostAgentLogger();
    
    /**
     * Both values are sent back as recovery_status. getImageResponse uses -1 for failure, which
     * doPost turns into a 500.
     */
    private static final int IMG_ACTIVATE = 1;
    private static final int IMG_RETRY = 2;
    
    /**
     * 24*60*60 = 86,400 s, one day, in the seconds that MEHostAgentContact.LAST_CONTACT_TIME holds.
     */
    private static final int IMG_ACTIVATE_INTERVAL = 24*60*60;
    
    @Override
    protected void doPost(HttpServletRequest request,HttpServletResponse response)
            throws IOException {
                StringBuffer sb= new StringBuffer();   
                BufferedReader reader = request.getReader();
                JSONObject msg = new JSONObject();
                MEAgentResponsePayload meAgentResponse = new MEAgentResponsePayload();
                
                String line;
                // readLine strips line terminators, so the body is rebuilt as a single line. That
                // same text is later queued unchanged.
                while((line = reader.readLine())!= null){
                    sb.append(line);
                }
                Long resourceSno = null;
                MEHostImageStatusPayloadProcessor meImageReqProc = new MEHostImageStatusPayloadProcessor();
                JSONObject requestJson = MEApplicationUtil.getInstance().convertStringToJSONObject(sb.toString());
                // Parsing fills deviceIdentity, me_resource_id and imageDetailsBean, and the lines
                // below read those fields directly.
                meImageReqProc.parseHostAgentImageDetails(requestJson);
                String deviceName = meImageReqProc.deviceIdentity.getDevice_name();
                String domainName = meImageReqProc.deviceIdentity.getDomain_name();
                Long tenantId = meImageReqProc.deviceIdentity.getMe_tenant_id();
                LOGGER.log(Level.INFO,"-----------------------------------START OF IMAGED MACHINE CHECK--------------------------------------------");
                // The "--" placeholder counts as missing, and this check returns 403 before any
                // database lookup.
                if(deviceName == null || deviceName.equalsIgnoreCase("--") || domainName == null || domainName.equalsIgnoreCase("--") || tenantId == null ){
                    LOGGER.log(Level.INFO,"Unable to retrieve resource id due to missing details - deviceName, domainName and tenant ID.");
                    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                    meAgentResponse.generateErrorMessageJSON("0", "403", "Unable to process request due to missing parameters");
                    meAgentResponse.writeResponseOutputStream(response);
                    return;
                }
                // This is epoch seconds, the same unit as the stored contact time that
                // getImageResponse subtracts from it.
                long postTime = System.currentTimeMillis() / 1000;
                String resourceKey = meImageReqProc.me_resource_id;
                // getImageResponse compares this against the exact string "false", so only that
                // lowercase value selects the physical-machine window.
                String isVM = meImageReqProc.imageDetailsBean.getIs_virtual_machine();
                LOGGER.log(Level.INFO,"Device name: {0} Domain name: {1}  ME Tenant ID: {2} ME Resource ID: {3} Is Virutual Machine: {4} ",
                                        new String[]{deviceName,domainName, String.valueOf(tenantId),resourceKey,isVM});
                
                try {
                    // If this yields null, getLastContactTime returns null and getImageResponse
                    // falls back to IMG_ACTIVATE.
                    resourceSno = ResourceDataPopulator.getResourceSno(resourceKey);
                    int imageResponse = getImageResponse(postTime,resourceSno,isVM);
                    if(imageResponse == -1){
                        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        meAgentResponse.generateErrorMessageJSON("0", "500", "Failed to process image machine check");
                        meAgentResponse.writeResponseOutputStream(response);
                        return;
                    }
                    // Only an activation stores postTime as the new contact. After IMG_RETRY the
                    // older stored time stays, so the next check still measures from it.
                    if(imageResponse == IMG_ACTIVATE){
                        MEHostAgentStatusUpdateHandler.getInstance().updateHostAgentLastContact("Image Activate", postTime, resourceSno);
                    }
                    // The queued entry is named from the device name, domain and current epoch
                    // milliseconds, joined by hyphens.
                    String qFileName = meImageReqProc.deviceIdentity.getDevice_name()  + "-" 
							+ meImageReqProc.deviceIdentity.getDomain_name()     + "-"
							+ System.currentTimeMillis() + ".txt";
                    // The queue post time is in milliseconds, whereas postTime above is in
                    // seconds.
                    addAgentStatusDataToQueue(qFileName, System.currentTimeMillis(), sb.toString(), MEHostAgentStatusConstants.QDATA_IMAGE_CHECK);
                    msg.put("recovery_status", String.valueOf(imageResponse));
                    meAgentResponse.setValues("1", msg);
                    meAgentResponse.writeResponseOutputStream(response);
                } catch(Exception e){
                    LOGGER.log(Level.WARNING,"Error in Image machine check servlet",e);
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    meAgentResponse.generateErrorMessageJSON("0", "500", "Failed to process image machine check");
                    meAgentResponse.writeResponseOutputStream(response);
                }
                // This line is reached after success or after the catch, but not after the early
                // 403 and -1 returns.
                LOGGER.log(Level.INFO,"-----------------------------------END OF IMAGED MACHINE CHECK--------------------------------------------");
            }
        
    /**
     * Returns IMG_ACTIVATE when no contact row exists or when the gap since the stored contact
     * reaches the detection window. Returns IMG_RETRY when the gap is shorter, and -1 on an
     * exception.
     */
    public int getImageResponse(Long imageLastContactTime,Long resourceSno,String isVMware) throws Exception {
        int response = IMG_ACTIVATE; // By Default, Agent will be Activated

        try {
            Long lastContactTime = null;
            lastContactTime = getLastContactTime(resourceSno);
            if(lastContactTime != null) {
                Long imageDiffTime = 0L;
                Long imageDetectDuration = 1L;
                
                // Any value other than "false" keeps the one-day window. Physical machines use the
                // configured agentImageDetectDuration, counted in days because it is multiplied by
                // IMG_ACTIVATE_INTERVAL.
                if(isVMware.equals("false")) {
                   LOGGER.log(Level.INFO, "Physical machine requested at agent side.");
                   imageDetectDuration = MEAgentServerConstants.getInstance().agentImageDetectDuration;
                }
                // imageDetectDuration is a Long, so the product is computed in long arithmetic.
                // For example, 3 days gives 3 * 86,400 = 259,200 s.
                imageDiffTime = imageDetectDuration*IMG_ACTIVATE_INTERVAL;
               
                // Stored contact 30 hours ago with a one-day window: 108,000 >= 86,400, so
                // the agent activates. At 20 hours it gets IMG_RETRY.
                long imageReceivedDiffTime = imageLastContactTime - lastContactTime;
                if(imageReceivedDiffTime>= imageDiffTime) {
                    response = IMG_ACTIVATE;
                    LOGGER.log(Level.INFO,"ImagedComputerCheckServlet : Activating Agent ");
                } else {
                    response = IMG_RETRY;
                    LOGGER.log(Level.INFO,"ImagedComputerCheckServlet : Agent is an image - stopping further status");
                }
            } else {
                LOGGER.log(Level.INFO,"ImagedComputerCheckServlet : Activating Agent since parent machine is not in managed state");
                // Recovering Agent as parent machine is not in managed state irrespective of last stored contact time.
            }
        } catch(Exception ex) {
            LOGGER.log(Level.WARNING,"getImageResponse : Exception occured : {0}", ex);
            // The -1 sentinel tells doPost to answer with 500 instead of activating.
            response = -1;
        }
        return response;
    } 

    /**
     * Returns null for a null serial number, for an absent MEHostAgentContact row, or for any
     * query error. The caller treats each of these as activation.
     */
    private Long getLastContactTime(Long resourceSno){
        try{
            if(resourceSno == null){
                    throw new Exception("Resource Id not available");
            }
            Criteria criteria = new Criteria(Column.getColumn("MEHostAgentContact", "ME_RESOURCE_ID"), resourceSno,QueryConstants.EQUAL);
            DataObject resultDO = ASApiFactoryProvider.getPersistenceAPI().getPersistence().get("MEHostAgentContact", criteria);
            if(resultDO.isEmpty()){
                    return null;
            }
            Iterator it = resultDO.getRows("MEHostAgentContact");
            Row acRow;
            // Only the first matching row is read, and its LAST_CONTACT_TIME is cast directly to
            // Long.
            acRow = (Row)it.next();
            return (Long) acRow.get("LAST_CONTACT_TIME");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING,"getLastContactTime : Exception occured : {0}",ex);
        }
       return null;
    }
    
    /**
     * Wraps one status record with its file name, post time and type constant, then adds it to the
     * named queue. Any exception propagates to the catch in doPost.
     */
    private void addAgentStatusDataToQueue(String qFileName, long postTime, String qData, int qDataType) throws Exception{
        ASQueue queue = ASQueueHandler.getQueue("host-agent-status-data");

        ASQueueData queueData = new ASQueueData();
        queueData.fileName      = qFileName;
        queueData.postTime      = postTime;
        queueData.queueData     = qData;
        queueData.queueDataType = qDataType;

        queue.addToQueue(queueData);
    }
}
