/*
 * Answers a GET with a success payload whose only entry maps "device_registration" to the device
 * registration path.
 */
package com.calvodex.meagent.hostagent;

import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.util.payload.MEAgentResponsePayload;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MEDiscoverServlet extends HttpServlet {
    private final Logger logger= MELoggerHandler.getServerLogger();
    public void doGet(HttpServletRequest request, HttpServletResponse response){
        try {
            logger.log(Level.INFO, "inside MEDiscoverServlet");
            Map<String, Object> msg = new HashMap<String, Object>();
            msg.put("device_registration", "/me-agent/device-onboard/register");
            MEAgentResponsePayload meAgentResponse = new MEAgentResponsePayload();
            meAgentResponse.generateMessageJSON("1", msg);
            meAgentResponse.writeResponseOutputStream(response);

        }catch(IOException e){
            logger.log(Level.INFO, "Error in processing MEDiscoverServlet ",e);
            throw new RuntimeException(e);
        }
    }

}
