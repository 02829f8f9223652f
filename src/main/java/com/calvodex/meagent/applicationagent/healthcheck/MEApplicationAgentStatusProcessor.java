/*
 * Handles one queued application agent status update. It unwraps the payload with
 * MEAgentRequestPayloadProcessor and maps each entry of application_agent_status_details into an
 * MEApplicationAgentComponentStatus. The resulting list goes to any registered listeners on a
 * separate thread and to MEApplicationAgentStatusUpdator, keyed by the resource serial number.
 * Timing is recorded around the whole run and written as one padded line to the
 * MEQueueOneLineLogger.
 */
package com.calvodex.meagent.applicationagent.healthcheck;

import com.calvodex.meagent.deviceregistration.ResourceDataPopulator;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.util.payload.MEAgentRequestPayloadProcessor;
import com.me.as.framework.server.queue.ASQueueData;
import com.me.as.framework.server.queue.ASQueueDataProcessor;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MEApplicationAgentStatusProcessor extends ASQueueDataProcessor {

    private final Logger appAgentProcessorLogger = MELoggerHandler.getMEApplicationAgentStatusProcessor();
    private final Logger oneLineQueueLogger = Logger.getLogger("MEQueueOneLineLogger");

    public void processData(ASQueueData qData) {
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        appAgentProcessorLogger.log(Level.INFO, "Queue Data received @ " + System.currentTimeMillis() + " by " + Thread.currentThread().getName());
        Long startTime = System.currentTimeMillis();
        JSONObject queueDataJsonObject = new JSONObject(qData.queueData.toString());
        appAgentProcessorLogger.log(Level.INFO, "ME Application Status Update for resource ID" + queueDataJsonObject.opt("me_resource_UUID"));
        MEAgentRequestPayloadProcessor requestPayloadProcessor = new MEAgentRequestPayloadProcessor();
        try {
            // A parse failure is only logged; processing continues with whatever data and
            // me_resource_id the payload processor holds.
            requestPayloadProcessor.parseAgentRequestData(queueDataJsonObject);
        } catch (Exception e) {
            appAgentProcessorLogger.log(Level.SEVERE, "Exception when creating json\n", e);
        }
        JSONObject queueData = requestPayloadProcessor.data;
        String me_resource_UUID = requestPayloadProcessor.me_resource_id;
        JSONArray componentArray = queueData.getJSONArray(MEApplicationAgentConstants.APPLICATION_AGENT_STATUS_DETAILS);
        try {
            List<MEApplicationAgentComponentStatus> meApplAgentCompStat = new ArrayList<MEApplicationAgentComponentStatus>();
            // An entry that fails jsonMapper aborts the whole batch through the outer catch, so
            // neither the listeners nor the updater see partial results.
            for (int i = 0; i < componentArray.length(); i++) {
                MEApplicationAgentComponentStatus applicationAgentComponentStatus = new MEApplicationAgentComponentStatus();
                applicationAgentComponentStatus.jsonMapper(componentArray.getJSONObject(i));
                meApplAgentCompStat.add(applicationAgentComponentStatus);
            }
            Future<?> future = null;
            if (MEApplicationAgentProcessorInvoker.getInstance().isMEApplicationAgentStatusProcessor()) {
                // A new single-thread executor per message runs the listeners at the same time as
                // the database update below. Shutdown lets the submitted task finish while
                // refusing new ones, and both paths share the same status list object.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                future = executor.submit(() -> {
                    appAgentProcessorLogger.log(Level.FINE, "Invoking the APplicationTeam listeners in separate thread");
                    MEApplicationAgentProcessorInvoker.getInstance().invokeListener(me_resource_UUID, meApplAgentCompStat);
                });
                executor.shutdown();
            }
            // Converts the UUID from the payload into the resource serial number that the updater
            // takes.
            Long resourcesno = ResourceDataPopulator.getResourceSno(me_resource_UUID);
            MEApplicationAgentStatusUpdator.getInstance().setApplicationAgentStatus(resourcesno, meApplAgentCompStat);
            // isDone is checked once without waiting, so this line is logged only if the listeners
            // happened to finish first.
            if (future != null && future.isDone()) {
                appAgentProcessorLogger.log(Level.INFO, "INVOKER COMPLETED THE JOB");
            }
        } catch (Exception e) {
            appAgentProcessorLogger.log(Level.SEVERE, "Exception when mapping json with object\n", e);
        }
        Long endTime = System.currentTimeMillis();
        DecimalFormat df = new DecimalFormat("#.###");
        // Columns are padded to fixed widths of 30, 60, 25, 25 and 15, and the duration is in
        // seconds with at most three decimals; for example, 1500 ms prints as 1.5.
        oneLineQueueLogger.log(Level.INFO, "||{0}||{1}||{2}||{3}||{4}||", new Object[]{String.format("%-30s", queueName), String.format("%-60s", qData.fileName), String.format("%-25s", simpleDateFormat.format(new Date(startTime))), String.format("%-25s", simpleDateFormat.format(new Date(endTime))), String.format("%-15s", df.format((endTime - startTime) / 1000.0))});
    }
}
