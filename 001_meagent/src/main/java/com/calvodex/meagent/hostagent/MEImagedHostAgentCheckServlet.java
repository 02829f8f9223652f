/*
 * Handles a host agent's POST asking whether it runs on an imaged (cloned) machine that should
 * hold off or should be activated. doPost reads the body, parses it with
 * MEHostImageStatusPayloadProcessor and rejects missing identity with 403. It then resolves the
 * resource serial number and calls getImageResponse, which compares the post time in seconds
 * against LAST_CONTACT_TIME in MEHostAgentContact. On activation the last contact time is updated.
 * The raw body is then queued on "host-agent-status-data" and the reply carries recovery_status.
 * Failures in the lookup or the queueing give a 500 payload.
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

public class MEImagedHostAgentCheckServlet extends HttpServlet{
    private static final Logger LOGGER = MELoggerHandler.getMeHostAgentLogger();
    /**
     * IMG_ACTIVATE and IMG_RETRY are the codes sent back as recovery_status. getImageResponse uses
     * -1 for failure, which is turned into a 500 instead of being sent.
     */
    private static final int IMG_ACTIVATE=1;
    private static final int IMG_RETRY=2;
    /**
     * One day in the seconds that MEHostAgentContact.LAST_CONTACT_TIME holds: 24*60*60 = 86,400.
     */
    private static final int IMG_ACTIVATE_INTERVAL = 24 * 60 * 60;
    @Override
        
    protected void doPost( HttpServletRequest request, HttpServletResponse response) throws IOException{
        
        // Lines are joined without separators, so line breaks in the body are dropped. The same
        // joined text is later queued unchanged.
        StringBuffer sb = new StringBuffer();
        String line;
        BufferedReader reader = request.getReader();
        JSONObject msg = new JSONObject();
        MEAgentResponsePayload meAgentResponse = new MEAgentResponsePayload();
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        Long resourceSno=null;
        MEHostImageStatusPayloadProcessor meImageReqProc = new MEHostImageStatusPayloadProcessor();
        JSONObject requestJson = MEApplicationUtil.getInstance().convertStringToJSONObject(sb.toString());
        meImageReqProc.parseHostAgentImageDetails(requestJson);
        String deviceName = meImageReqProc.deviceIdentity.getDevice_name();
        String domainName = meImageReqProc.deviceIdentity.getDomain_name();
        Long tenantId = meImageReqProc.deviceIdentity.getMe_tenant_id();
        LOGGER.log(Level.INFO,"-----------------------------------START OF IMAGED MACHINE CHECK--------------------------------------------");
        // The literal "--" counts as missing, like null, for device and domain names. Only the
        // tenant ID is null-checked. This 403 path returns before any database lookup and skips
        // the end log line.
        if (deviceName == null || deviceName.equalsIgnoreCase("--") || domainName == null || domainName.equalsIgnoreCase("--") || tenantId == null) {
            LOGGER.log(Level.INFO, "Unable to retrieve resource id due to missing details - deviceName, domainName and tenant ID.");
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            meAgentResponse.generateErrorMessageJSON("0", "403", "Unable to process request due to missing parameters");
            meAgentResponse.writeResponseOutputStream(response);
            return;
        };
        // Seconds, to match LAST_CONTACT_TIME: it is compared against the stored value and becomes
        // the new last contact on activation.
        long postTime = System.currentTimeMillis() / 1000;
        String resourceKey = meImageReqProc.me_resource_id;
        String isVM=meImageReqProc.imageDetailsBean.getIs_virtual_machine();
        
        LOGGER.log(Level.INFO, "Device name: {0} Domain name: {1}  ME Tenant ID: {2} ME Resource ID: {3} Is Virutual Machine: {4} ", new String[]{deviceName,domainName, String.valueOf(tenantId),resourceKey,isVM});
        try {
            // A null serial number is not rejected here. getLastContactTime then logs and returns
            // null, so getImageResponse treats the device as unmanaged and answers IMG_ACTIVATE.
            resourceSno = ResourceDataPopulator.getResourceSno(resourceKey);
            int imageResponse = getImageResponse(postTime, resourceSno,isVM);
            // -1 comes only from the catch in getImageResponse. The early return also skips the
            // end log line.
            if(imageResponse==-1){
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                meAgentResponse.generateErrorMessageJSON("0", "500", "Failed to process image machine check");
                meAgentResponse.writeResponseOutputStream(response);
                return;
            }
            // Only activation refreshes the last contact time. A retry leaves it alone, so the gap
            // keeps growing on later checks until it reaches the threshold.
            if(imageResponse == IMG_ACTIVATE){
                MEHostAgentStatusUpdateHandler.getInstance().updateHostAgentLastContact("Image Activate", postTime, resourceSno);
            } 
            // Named device-domain-millis.txt. The queue post time passed next is in milliseconds,
            // unlike postTime, which is in seconds.
            String qFileName = meImageReqProc.deviceIdentity.getDevice_name() + "-" + meImageReqProc.deviceIdentity.getDomain_name() + "-" + System.currentTimeMillis() + ".txt";
            // The body is queued for both outcomes. If queueing throws, no success payload has
            // been written yet, so the catch can still send the 500.
            addAgentStatusDataToQueue(qFileName, System.currentTimeMillis(), sb.toString(), MEHostAgentStatusConstants.QDATA_IMAGE_CHECK);
            // recovery_status is sent as the string "1" (activate) or "2" (retry).
            msg.put("recovery_status", String.valueOf(imageResponse));
            meAgentResponse.setValues("1", msg);
            meAgentResponse.writeResponseOutputStream(response);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error in Image machine check servlet", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            meAgentResponse.generateErrorMessageJSON("0", "500", "Failed to process image machine check");
            meAgentResponse.writeResponseOutputStream(response);
        }
        LOGGER.log(Level.INFO,"-----------------------------------END OF IMAGED MACHINE CHECK--------------------------------------------");
        
    }
    
    /**
     * imageLastContactTime is the request's post time in seconds. Only the exact string "false"
     * selects the configured physical-machine duration. Any other value keeps a one-day threshold,
     * and a null isVMware throws inside the try and yields -1. Example: physical machine, duration
     * 3, stored contact 1,000,000 and post time 1,200,000 gives a gap of 200,000 < 259,200, so
     * IMG_RETRY.
     */
    public int getImageResponse(Long imageLastContactTime, Long resourceSno,String isVMware) throws Exception{
        try{
            Long lastContactTime = null;
            lastContactTime = getLastContactTime(resourceSno);
            // Null means no contact row, a null serial number or a failed lookup;
            // getLastContactTime does not tell these apart.
            if (lastContactTime != null){
                Long imageDetectDuration = 1l;
                if(isVMware.equals("false")){
                    LOGGER.log(Level.INFO,"Physical machine requested at agent side.");
                    imageDetectDuration = MEAgentServerConstants.getInstance().agentImageDetectDuration;
                }
                // Computed in long, e.g. duration 3 gives 3 * 86,400 = 259,200 s.
                Long imageDiffTime = imageDetectDuration * IMG_ACTIVATE_INTERVAL;
                // A stored time later than the post time gives a negative gap and therefore
                // IMG_RETRY.
                if (imageLastContactTime - lastContactTime >= imageDiffTime) {
                    LOGGER.log(Level.INFO, "ImagedComputerCheckServlet : Activating Agent ");
                    return IMG_ACTIVATE;
                } else {
                    LOGGER.log(Level.INFO, "ImagedComputerCheckServlet : Agent is an image - stopping further status");
                    return IMG_RETRY;
                }
            }
            else{
                LOGGER.log(Level.INFO, "ImagedComputerCheckServlet : Activating Agent since parent machine is not in managed state");
                return IMG_ACTIVATE;
            }
        }catch(Exception ex){
            LOGGER.log(Level.WARNING, "getImageResponse : Exception occured : {0}", ex);
        }
        return -1;
    }

    /**
     * Returns LAST_CONTACT_TIME of the MEHostAgentContact row matching ME_RESOURCE_ID. It returns
     * null for a null id, no matching row, or any exception.
     */
    private Long getLastContactTime(Long resourceSno){
        try {
            if (resourceSno == null) {
                throw new Exception("Resource Id not available");
            }
            Criteria criteria = new Criteria(Column.getColumn("MEHostAgentContact", "ME_RESOURCE_ID"), resourceSno, QueryConstants.EQUAL);
            DataObject resultDO = ASApiFactoryProvider.getPersistenceAPI().getPersistence().get("MEHostAgentContact", criteria);
            if (resultDO.isEmpty()) {
                return null;
            }
            Iterator it = resultDO.getRows("MEHostAgentContact");
            // Only the first matching row is read, even if several share the resource ID.
            Row acRow = (Row) it.next();
            return (Long) acRow.get("LAST_CONTACT_TIME");
        }
        catch(Exception ex){
            LOGGER.log(Level.WARNING, "getLastContactTime : Exception occured : {0}", ex);
        }
        return null;
    }

    /**
     * Fills one ASQueueData and adds it to the named queue. Exceptions propagate to doPost's
     * catch, which answers 500.
     */
    private void addAgentStatusDataToQueue(String qFileName, long postTime, String qData, int qDataType) throws Exception {
        ASQueue queue = ASQueueHandler.getQueue("host-agent-status-data");
        ASQueueData queueData = new ASQueueData();
        queueData.fileName = qFileName;
        queueData.postTime = postTime;
        queueData.queueData = qData;
        queueData.queueDataType = qDataType;
        queue.addToQueue(queueData);
    }
    
    
     
}
