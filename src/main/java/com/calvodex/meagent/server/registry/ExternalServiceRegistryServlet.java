/*
 * Answers HTTP GET by asking DynamicVariableHandler for its current dynamic variables. It wraps
 * them under "dynamic_variables" in a JSON object and writes that through MEAgentResponsePayload
 * with the value "1".
 */
package com.calvodex.meagent.server.registry;

import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.server.dynamicresolver.DynamicVariableHandler;
import com.calvodex.meagent.util.payload.MEAgentResponsePayload;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ExternalServiceRegistryServlet extends HttpServlet {

    private Logger logger = MELoggerHandler.getServerLogger();

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        JSONObject res = new JSONObject();
        try{
            JSONObject dynamicVariables = DynamicVariableHandler.getInstance().getDynamicVariables();
            res.put("dynamic_variables", dynamicVariables);

        }catch(MEAgentException e){
            logger.log(Level.SEVERE, "Error while fetching dynamic variables servlet", e);
            // Rethrown unchecked, so no payload is written and the servlet container handles the
            // failure.
            throw new RuntimeException(e);
        }
        MEAgentResponsePayload payload = new MEAgentResponsePayload();
        payload.setValues("1", res);
        payload.writeResponseOutputStream(response);
    }

}
