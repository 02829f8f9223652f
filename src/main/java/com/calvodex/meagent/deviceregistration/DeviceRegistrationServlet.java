/*
 * Handles a device registration POST: it reads the whole body, parses it into a DRSPayload, and
 * checks that the identity has a name, a domain and a tenant UUID. It then looks up the tenant by
 * UUID and asks MEResourceHandler for a resource ID for the identity. On success,
 * MEHostAgentResourceHandler builds the resource JSON before the reply carries the ID. Each
 * failure ends in an early return after writing a JSON error reply through MEAgentResponsePayload,
 * with 400, 403 or 500 as the HTTP status.
 */
package com.calvodex.meagent.deviceregistration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.tenant.METenantDataProvider;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.calvodex.meagent.util.payload.MEAgentResponsePayload;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * DeviceRegistrationServlet registers a host agent device and returns its resource ID.
 */
public class DeviceRegistrationServlet extends HttpServlet {

    /**
     * The Activity logger.
     */
    Logger activityLogger = MELoggerHandler.getMeHostAgentActivityLogger();
    /**
     * Detailed flow logging; activityLogger gets one line per registration attempt and one per
     * success.
     */
    Logger logger = MELoggerHandler.getMeHostAgentLogger();

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        StringBuffer received = new StringBuffer();
        BufferedReader reader = req.getReader();
        MEAgentResponsePayload meAgentResponse = new MEAgentResponsePayload();
        Map<String, Object> msg = new HashMap<>();
        String line;
        // Read the request body
        while ((line = reader.readLine()) != null) {
            // readLine strips line terminators, so the body is rebuilt with its lines joined
            // directly, e.g. lines "{" and "}" give "{}".
            received.append(line);
        }
        DRSPayload meAgentReqProc = new DRSPayload();
        JSONObject requestJson = MEApplicationUtil.getInstance().convertStringToJSONObject(received.toString());
        // Parsing happens before the try block, so an exception thrown here is not caught by the
        // handler below and leaves doPost without a JSON reply.
        meAgentReqProc.parseAgentRequestData(requestJson);
        try {
            logger.log(Level.INFO, "----------------------------------- START OF DEVICE REGISTRATION --------------------------------------------");
            activityLogger.log(Level.INFO, "ME HostAgent Device for deviceProps : " + meAgentReqProc.deviceIdentity.toString() + " invoked");
            logger.log(Level.INFO, "Device Properties: " + meAgentReqProc.deviceIdentity.toString());
            Criteria tenantCrit;
            Row tenantRow;
            String deviceName = meAgentReqProc.deviceIdentity.getName();
            // The getters create the nested identifiers on demand, so these reads never hit null;
            // an unsent service tag or device UUID reads as "--".
            String domainName = meAgentReqProc.deviceIdentity.getComputer_Identifier().getDomain_name();
            String serviceTag = meAgentReqProc.deviceIdentity.getPrimary_Identifier().getSerial_number();
            String deviceUUID = meAgentReqProc.deviceIdentity.getPrimary_Identifier().getHardware_uuid();
            String tenantUUID = meAgentReqProc.deviceIdentity.getMeTenantUUID();
            // Not validated here; whatever DRSPayload resolved is passed on to
            // generateResourceJSON.
            Long tenantId = meAgentReqProc.deviceIdentity.getMeTenantID();
            // A device name or domain that is null or "--" (any case), or a missing tenant UUID,
            // ends with 400; the service tag and device UUID are not required.
            if (deviceName == null || deviceName.equalsIgnoreCase("--") || domainName == null || domainName.equalsIgnoreCase("--") || tenantUUID == null) {
                logger.log(Level.INFO, "Unable to retrieve resource id due to missing details - deviceName or domainName or tenant ID.");
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST, "Unable to process request due to missing parameters");
                meAgentResponse.generateErrorMessageJSON("0", "400", "Unable to process request due to missing parameters");
                meAgentResponse.writeResponseOutputStream(resp);
                return;
            }
            tenantCrit = new Criteria(Column.getColumn("MeTenantDetails", "TENANT_UUID"), tenantUUID, QueryConstants.EQUAL);
            tenantRow = METenantDataProvider.getInstance().getTenantDetails(tenantCrit).getRow("MeTenantDetails");
            // No MeTenantDetails row with this TENANT_UUID means the tenant is unknown, which is
            // answered with 403.
            if (tenantRow == null) {
                logger.log(Level.INFO, "Rejecting request due to invalid ME Tenant ID");
                resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
                meAgentResponse.generateErrorMessageJSON("0", "403", "Unable to process request due to invalid tenant id");
                meAgentResponse.writeResponseOutputStream(resp);
                return;
            }
            String resId = MEResourceHandler.getInstance().getResourceIDFromDeviceIdentifier(meAgentReqProc.deviceIdentity);

            // The resource JSON is generated, with false as its last argument, only when an ID was
            // found; the null case is handled just below.
            if(resId != null)
                MEHostAgentResourceHandler.getInstance().generateResourceJSON(deviceName, domainName, serviceTag, deviceUUID, tenantUUID, tenantId, resId, false);

            if (resId == null) {
                logger.log(Level.SEVERE, "Resource ID is null. Unable to fetch resource ID due to internal error");
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                meAgentResponse.generateErrorMessageJSON("0", "500", "Unable to retrieve ResourceID");
                meAgentResponse.writeResponseOutputStream(resp);
                return;
            }
            activityLogger.log(Level.INFO, "ME HostAgent Device Registered for: " + meAgentReqProc.deviceIdentity.toString() + " resource ID: " + resId);
            logger.log(Level.INFO, "Allocated Resource ID: " + resId);
            logger.log(Level.INFO, "----------------------------------- END OF DEVICE REGISTRATION --------------------------------------------");
            // Success replies carry status "1" and the ID under "me_resource_id"; error replies
            // use "0" with the HTTP code as a string.
            msg.put("me_resource_id", resId);
            meAgentResponse.generateMessageJSON("1", msg);
            meAgentResponse.writeResponseOutputStream(resp);
        } catch (Exception e) {
            // Any exception inside the try, from the tenant lookup, the resource handlers or
            // writing the reply, becomes a 500 with a fixed message.
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            logger.log(Level.INFO, "Failed to process Device registration request.");
            meAgentResponse.generateErrorMessageJSON("0", "500", "Failed to process Device registration request");
            meAgentResponse.writeResponseOutputStream(resp);
        }
    }
}
