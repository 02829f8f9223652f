/*
 * Takes application agent status reports sent by HTTP POST and puts them on the
 * "app-agent-status-data" queue rather than handling them inline. doPost reads the whole body with
 * getPayLoadFromRequest. addToQueue then parses the body as JSON to get the resource id and
 * enqueues the JSON text. Either failure ends the request with a 500 JSON error body, and success
 * answers 202. Requests share no state apart from the logger.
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

    private final Logger appAgentStatusLogger = MELoggerHandler.getApplicationAgentStatusLogger();

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {

        appAgentStatusLogger.log(Level.INFO, "Received app agent status update");

        // A null result means reading the body threw. An empty body comes back as an empty string
        // and goes on to addToQueue, where JSON parsing fails and gives the second 500.
        String payLoad = getPayLoadFromRequest(request);

        // error handling
        if (payLoad == null) {
            appAgentStatusLogger.log(Level.INFO, "payload null, skipping request");
            MEAgentResponsePayload errorResponse = new MEAgentResponsePayload();
            errorResponse.generateErrorMessageJSON("0", "500", "Internal Server Error- unable to parse the json");
            // The status is set before the body is written, because once the response output is
            // committed the status can no longer change.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            try {
                errorResponse.writeResponseOutputStream(response);
            } catch (IOException e) {
                appAgentStatusLogger.log(Level.SEVERE, "Unable to parse data", e);
            }
            // Returning here stops the success body from being written after the error body.
            return;
        }

        // add to the queue

        int ret = addToQueue(payLoad);
        // addToQueue returns -1 for any exception, so bad JSON, a parseAgentRequestData failure
        // and a queue failure all reach this branch with the same message.
        if (ret == -1) {
            appAgentStatusLogger.log(Level.INFO, "payload null, skipping request");
            MEAgentResponsePayload errorResponse = new MEAgentResponsePayload();
            errorResponse.generateErrorMessageJSON("0", "500", "Internal Server Error- unable to add to the queue");
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            try {
                errorResponse.writeResponseOutputStream(response);
            } catch (IOException e) {
                appAgentStatusLogger.log(Level.SEVERE, "Unable to add to queue", e);
            }
            return;
        }

        MEAgentResponsePayload successStatus = new MEAgentResponsePayload();
        // The success body reuses the error-message builder with "1" and "200", while the HTTP
        // status is 202 because the payload has only been queued so far.
        successStatus.generateErrorMessageJSON("1", "200", "Success");

        response.setStatus(HttpServletResponse.SC_ACCEPTED);

        try {
            successStatus.writeResponseOutputStream(response);
        } catch (Exception e) {
            appAgentStatusLogger.log(Level.SEVERE, "Unable to add to queue", e);
        }

    }

    // add the request to the queue
    private int addToQueue(String payLoad) {
        try {
            ASQueue appAgentQueue = ASQueueHandler.getQueue("app-agent-status-data");
            // The queued text is this JSONObject serialised again, so its spacing and key order
            // can differ from what the agent sent.
            JSONObject jsonObject = new JSONObject(payLoad);
            MEAgentRequestPayloadProcessor requestPayloadProcessor = new MEAgentRequestPayloadProcessor();
            requestPayloadProcessor.parseAgentRequestData(jsonObject);
            ASQueueData queueData = new ASQueueData();
            // For me_resource_id 42 and a clock of 1700000000000 ms this gives
            // application_agent_status_42_1700000000000.txt. The clock is read again for postTime,
            // so the two values can differ slightly.
            queueData.fileName = "application_agent_status_" + requestPayloadProcessor.me_resource_id + "_" + System.currentTimeMillis() + ".txt";
            queueData.queueDataType = 1;
            queueData.queueData = jsonObject.toString();
            queueData.postTime = System.currentTimeMillis();
            appAgentQueue.addToQueue(queueData);
            // Only -1 is checked by doPost, so any other value counts as queued.
            return 1;
        } catch (Exception e) {
            appAgentStatusLogger.log(Level.SEVERE, "Unable to add to queue", e);
        }
        return -1;

    }

    private String getPayLoadFromRequest(HttpServletRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;
        String line = null;
        try {
            bufferedReader = request.getReader();
            // readLine drops line terminators, so a multi-line body is joined into one line. That
            // still parses as JSON, where newlines are only whitespace.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            appAgentStatusLogger.log(Level.SEVERE, "unable to parse the data, quitting request\n", e);
            return null;
        }
    }
}
