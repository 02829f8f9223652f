/*
 * Receives application agent status reports over HTTP POST and hands them to a queue instead of
 * processing them inline. doPost reads the body through getPayLoadFromRequest and passes it to
 * addToQueue, which puts it on the queue named "app-agent-status-data". It then answers with a
 * JSON body built by MEAgentResponsePayload. That body carries code 500 and an error message when
 * the body could not be read or queued, and "Success" with code 200 otherwise.
 */
package com.calvodex.meagent.applicationagent.healthcheck;

import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.util.payload.MEAgentRequestPayloadProcessor;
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

public class MEApplicationAgentStatusUpdateServlet extends HttpServlet {
    private final Logger appAgentStatusLogger =MELoggerHandler.getApplicationAgentStatusLogger();

    public MEApplicationAgentStatusUpdateServlet()
    {

    }

    /**
     * Each failure branch returns right after writing its error body, so the success body is never
     * written after it. The success branch sets no status, so the response keeps the servlet
     * default of 200.
     */
    public void doPost(HttpServletRequest request ,HttpServletResponse response)
    {
        appAgentStatusLogger.log(Level.INFO,"Received app agent status update");
        String payLoad =getPayLoadFromRequest(request);
        // Null here means that reading the request body threw. An empty body is not null; it fails
        // later in addToQueue when it is parsed as JSON.
        if(payLoad==null)
        {
            appAgentStatusLogger.log(Level.INFO,"payload null, skipping request");
            MEAgentResponsePayload errorResponse=new MEAgentResponsePayload();
            errorResponse.generateErrorMessageJSON("0","500","Internal Server Error- unable to parse the json");
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            try {
                errorResponse.writeResponseOutputStream(response);
            }catch (IOException e)
            {
                appAgentStatusLogger.log(Level.SEVERE,"Unable to parse data",e);
            }
            return;
        }
        // A return of -1 covers every failure inside addToQueue, from malformed JSON to a failed
        // queue lookup, so the client cannot tell these apart.
        int ret=addToQueue(payLoad);
        if(ret==-1)
        {
            appAgentStatusLogger.log(Level.INFO,"payload null, skipping request");
            MEAgentResponsePayload errorResponse=new MEAgentResponsePayload();
            errorResponse.generateErrorMessageJSON("0","500","Internal Server Error- unable to add to the queue");
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            try {
                errorResponse.writeResponseOutputStream(response);
            }catch (IOException e)
            {
                appAgentStatusLogger.log(Level.SEVERE,"Unable to add to queue",e);
            }
            return;

        }
        MEAgentResponsePayload successStatus=new MEAgentResponsePayload();
        successStatus.generateErrorMessageJSON("1","200","Success");
        try {
            successStatus.writeResponseOutputStream(response);
        }catch (Exception e)
        {
            appAgentStatusLogger.log(Level.SEVERE,"Unable to add to queue",e);
        }
    }

    /**
     * Returns 1 once the payload is queued and -1 on any exception, which is logged here rather
     * than rethrown. The JSON is parsed once, both to extract the resource id and to produce the
     * re-serialised text that is queued in place of the raw string.
     */
    private int addToQueue(String payLoad)
    {
        try {
            ASQueue appAgentQueue = ASQueueHandler.getQueue("app-agent-status-data");
            JSONObject jsonObject = new JSONObject(payLoad);
            MEAgentRequestPayloadProcessor requestPayloadProcessor = new MEAgentRequestPayloadProcessor();
            requestPayloadProcessor.parseAgentRequestData(jsonObject);
            ASQueueData queueData = new ASQueueData();
            // The entry name combines the reporting resource id with the current time in
            // milliseconds. For example, resource 42 at time 5000 gives
            // application_agent_status_42_5000.txt.
            queueData.fileName = "application_agent_status_" + requestPayloadProcessor.me_resource_id + "_" + System.currentTimeMillis() + ".txt";
            queueData.queueDataType = 1;
            queueData.queueData = jsonObject.toString();
            queueData.postTime = System.currentTimeMillis();
            appAgentQueue.addToQueue(queueData);
            return 1;
        }catch(Exception e)
        {
            appAgentStatusLogger.log(Level.SEVERE,"Unable to add to queue",e);
        }
        return -1;
    }

    /**
     * Concatenates the body lines without the terminators that readLine strips. Returns null only
     * when reading throws, never for an empty body.
     */
    private String getPayLoadFromRequest(HttpServletRequest request)
    {
        StringBuilder stringBuilder = new StringBuilder();
        String line = null;
        try {
            BufferedReader bufferedReader = request.getReader();
            while ((line = bufferedReader.readLine()) != null)
            {
                stringBuilder.append(line);
            }
            return stringBuilder.toString();
        }catch (Exception e)
        {
            appAgentStatusLogger.log(Level.SEVERE,"unable to parse the data, quitting request\n",e);
        }
        return null;
    }
}
