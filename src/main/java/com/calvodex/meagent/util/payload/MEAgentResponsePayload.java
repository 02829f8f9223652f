/*
 * Builds the {"status": ..., "message": {...}} reply for agent requests and writes it to a servlet
 * response as JSON. The generate methods add entries to the shared message object, then setValues
 * stores the status and rebuilds responseObject, which writeResponseOutputStream prints. If none
 * of them has run, the stream gets "{}".
 */
package com.calvodex.meagent.util.payload;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MEAgentResponsePayload {

    private String me_status;
    /**
     * Each generate call adds to this same object, so entries from earlier calls stay in later
     * responses unless setValues replaced it.
     */
    private JSONObject message = new JSONObject();
    private JSONObject responseObject = new JSONObject();

    /**
     * Replaces the message and rebuilds responseObject at once, so getResponseObject reflects the
     * latest call.
     */
    public void setValues(String status, JSONObject message) {
        this.me_status = status;
        this.message = message;
        generateResponse();
    }

    public void generateMessageJSON(String status, Map<String, Object> msg) {
        for(Map.Entry<String, Object> mapEntry: msg.entrySet()) {
            message.put(mapEntry.getKey(), mapEntry.getValue());
        }
        setValues(status, message);
    }

    public void generateErrorMessageJSON(String status, String errCode, String errMsg) {
        // Entries added by earlier calls are kept beside these error fields.
        message.put("error_code", errCode);
        message.put("error_msg", errMsg);
        setValues(status, message);
    }

    private void generateResponse() {
        JSONObject resp = new JSONObject();
        resp.put("status",me_status);
        resp.put("message", message);
        this.responseObject = resp;
    }

    public JSONObject getResponseObject() {
        return responseObject;
    }

    public String getMe_status() {
        return me_status;
    }

    public JSONObject getMessage() {
        return message;
    }

    public void writeResponseOutputStream(HttpServletResponse resp) throws IOException {
        // A null response writes nothing.
        if(resp != null) {
            ServletOutputStream servletStream = resp.getOutputStream();
            resp.setContentType("application/json;charset=UTF-8");
            servletStream.println(responseObject.toString());
        }
    }

}
