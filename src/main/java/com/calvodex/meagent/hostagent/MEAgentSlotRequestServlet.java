/*
 * Slot allocation endpoint for host agents. POST resolves the resource ID from the last URI path
 * segment and replies with the slot offset, refresh interval, reset time and expiry interval from
 * the listener's shared bean. PUT reads new policy values from a "data" object, passes them to
 * ASAgentSlotProvider and echoes them back. Bad resource IDs give a 400 payload and other failures
 * a 500 payload.
 */
package com.calvodex.meagent.hostagent;

import com.calvodex.meagent.deviceregistration.ResourceDataPopulator;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.calvodex.meagent.util.payload.MEAgentResponsePayload;
import com.me.as.framework.server.agent.slot.ASAgentSlotProvider;
import com.me.as.framework.server.agent.slot.bean.ASAgentSlotInfoBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MEAgentSlotRequestServlet extends HttpServlet {

    Logger logger = MELoggerHandler.getMeHostAgentLogger();
    @Override

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        MEAgentResponsePayload meAgentResponse = new MEAgentResponsePayload();
        Map<String, Object> msg = new HashMap<String, Object>();
        StringBuffer sb = new StringBuffer();
        String line;
        // Stays -1 in the reply when slot allocation is inactive.
        long actualOffset = -1;
        BufferedReader reader = req.getReader();
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        String resId = req.getRequestURI();
        // Takes the text after the last "/". A URI ending in "/" yields an empty ID, which is
        // rejected below.
        resId = resId.substring(resId.lastIndexOf("/") + 1);
        Long resourceSno = null;
        try {
            // The lookup runs before the checks, so "--" or blank IDs are looked up too. Any of
            // these conditions, or an unknown ID, gives 400.
            resourceSno = ResourceDataPopulator.getResourceSno(resId);
            if (resId == null || resId.equalsIgnoreCase("--") || resId.trim().equalsIgnoreCase("") || resourceSno == null) {
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                logger.log(Level.WARNING, "Failed to process AgentSlot allocation request due to invalid resource ID.");
                meAgentResponse.generateErrorMessageJSON("0", "400", "Failed to process AgentSlot allocation request due to invalid resource ID");
                meAgentResponse.writeResponseOutputStream(resp);
                return;
            }
            // Null if the listener has never fired; the dereference below then throws and gives
            // the 500 payload.
            ASAgentSlotInfoBean bean = MEAgentSlotListenerImpl.SLOTLISTENERIMPL.slotInfoBean;
            long slotModTime= bean.getAgentSlotModTime();
            // a slot mod time of -1 means slot allocation is not active
            boolean status = slotModTime != -1;
            // When inactive, reset time and expiry become -1, but refresh_interval is still read
            // from the bean.
            Long slotResetTime = status ? bean.getMinuteSlotResetTime() : -1L;
            int expiryInterval = status ? bean.getSlotExpiryInterval() : -1;

            if(status) {
                // Offset is computed per resource serial number, only when allocation is active.
                actualOffset= ASAgentSlotProvider.getInstance().getRefreshOfset(resourceSno);
                logger.log(Level.INFO, "Agent Slot allocation for Resource ID: "+resId);
            }
            // Every value is sent as a string, for example "-1" for an inactive offset.
            msg.put("slot_offset", String.valueOf(actualOffset));
            msg.put("refresh_interval", String.valueOf(bean.getMinuteSlotCount()));
            msg.put("slot_reset_time",String.valueOf(slotResetTime));
            msg.put("slot_expiry_interval",String.valueOf(expiryInterval));
            meAgentResponse.generateMessageJSON("1", msg);
            meAgentResponse.writeResponseOutputStream(resp);

        } catch (Exception e) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            logger.log(Level.WARNING, "Failed to process AgentSlot allocation request.");
            meAgentResponse.generateErrorMessageJSON("0", "500", "Failed to process AgentSlot allocation request");
            meAgentResponse.writeResponseOutputStream(resp);
        }
    }

    /**
     * Expects a body shaped like {"data": {...}}. The parse and the "data" lookup sit before the
     * try, so a failure there does not produce the JSON 500 reply.
     */
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        StringBuffer sb = new StringBuffer();
        String line;
        Map<String, Object> msg = new HashMap<String, Object>();
        BufferedReader reader = req.getReader();
        while ((line = reader.readLine()) != null) {
            sb.append(line);

        }
        MEAgentResponsePayload meAgentResponse = new MEAgentResponsePayload();
        JSONObject reqJSON = MEApplicationUtil.getInstance().convertStringToJSONObject(sb.toString());
        reqJSON = reqJSON.getJSONObject("data");

        try {
            // A missing refresh_interval is passed on as null. optString also accepts a numeric
            // JSON value, so 15 or "15" both give 15.
            Integer refInt = reqJSON.optString("refresh_interval", null) == null ? null : Integer.valueOf(Integer.parseInt(reqJSON.optString("refresh_interval")));
            // slot_status must be present as a JSON string, and slot_expiry_interval too when
            // given. get() throws on a missing key and a numeric value fails the String cast; both
            // end in the 500 response.
            Integer sltExpInt = reqJSON.optString("slot_expiry_interval", null) == null ? null : Integer.valueOf(Integer.parseInt((String) reqJSON.get("slot_expiry_interval")));
            // A slot_status of "0" is passed as null; any other value is parsed as a long mod
            // time.
            Long agentModTime = "0".equals(reqJSON.optString("slot_status", null)) ? null : Long.valueOf(Long.parseLong((String) reqJSON.get("slot_status")));

            ASAgentSlotProvider.getInstance().updateASAgentSlotPolicySettings(refInt, sltExpInt, agentModTime);
            // Echoes the raw request strings. Absent optional keys go back as null entries.
            msg.put("refresh_interval", reqJSON.optString("refresh_interval", null));
            msg.put("slot_expiry_interval", reqJSON.optString("slot_expiry_interval", null));
            msg.put("slot_status",(String) reqJSON.get("slot_status"));
            meAgentResponse.generateMessageJSON("1", msg);
            meAgentResponse.writeResponseOutputStream(resp);

        } catch (Exception e) {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            logger.log(Level.WARNING, "Failed to process AgentSlot allocation request.{0}", e);
            meAgentResponse.generateErrorMessageJSON("0", "500", "Failed to process AgentSlot policy info update request");
            meAgentResponse.writeResponseOutputStream(resp);
        }
    }
}
