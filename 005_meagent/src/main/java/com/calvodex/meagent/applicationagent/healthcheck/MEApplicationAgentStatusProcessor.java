/*
 * Handles one queued application-agent status message. It parses the payload, maps each entry of
 * the status-details array into a component status object, and stores that list against the
 * resource's number. When the invoker reports that listeners are enabled, the same list is handed
 * to them on a separate thread while the store runs. Each call ends with one timing line in the
 * one-line queue log, unless parsing fails before the try blocks.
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
    /**
     * Named logger for the pipe-separated timing line written at the end of processData, one line
     * per processed queue item.
     */
    private final Logger oneLineQueueLogger = Logger.getLogger("MEQueueOneLineLogger");// No I18N

    @Override
    public void processData(ASQueueData qData) {
        // SimpleDateFormat is not thread-safe, so a local instance is made per call instead of a
        // shared field.
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");// NO I18N
        appAgentProcessorLogger.log(Level.INFO, "Queue Data received @ " + System.currentTimeMillis() + " by " + Thread.currentThread().getName());
        Long startTime = System.currentTimeMillis();
        // The payload text is reparsed into a JSONObject outside any try, so text that is not
        // valid JSON throws out of processData before the timing line is logged.
        JSONObject queueDataJsonObject = new JSONObject(qData.queueData.toString());
        appAgentProcessorLogger.log(Level.INFO, "ME Application Status Update for resource ID {0}"+ queueDataJsonObject.opt("me_resource_UUID"));
        MEAgentRequestPayloadProcessor requestPayloadProcessor = new MEAgentRequestPayloadProcessor();
        try {
            // A parse failure is only logged, and processing continues with whatever data and
            // me_resource_id the payload processor holds afterwards.
            requestPayloadProcessor.parseAgentRequestData(queueDataJsonObject);
        } catch (Exception e) {
            appAgentProcessorLogger.log(Level.SEVERE,"Exception when creating json\n",e);
        }
        JSONObject queueData = requestPayloadProcessor.data;
        String me_resource_UUID = requestPayloadProcessor.me_resource_id;
        // getJSONArray throws when the key is missing or is not an array, and this call also sits
        // outside the try below.
        JSONArray componentArray = queueData.getJSONArray(MEApplicationAgentConstants.APPLICATION_AGENT_STATUS_DETAILS);
        try{
            List<MEApplicationAgentComponentStatus> meApplAgentCompStat = new ArrayList<>();
            // Any entry that jsonMapper cannot parse drops into the catch below before listeners
            // start, so neither the listeners nor the store see a partial list.
            for(int i = 0; i < componentArray.length(); i++){
                MEApplicationAgentComponentStatus applicationAgentComponentStatus = new MEApplicationAgentComponentStatus();
                applicationAgentComponentStatus.jsonMapper(componentArray.getJSONObject(i));
                meApplAgentCompStat.add(applicationAgentComponentStatus);
            }
            Future<?> future = null;
            // Listeners run concurrently with the database update and receive the same list that
            // is being stored. shutdown still lets the submitted task finish before the thread
            // exits.
            if(MEApplicationAgentProcessorInvoker.getInstance().isMEApplicationAgentStatusProcessor()) {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                future = executor.submit(() -> {
                    appAgentProcessorLogger.log(Level.FINE,"Invoking the APplicationTeam listeners in separate thread");
                    MEApplicationAgentProcessorInvoker.getInstance().invokeListener(me_resource_UUID, meApplAgentCompStat);
                });
                executor.shutdown();
            }
            // The UUID from the payload is turned into the resource number that the updater uses
            // as its key.
            Long resourcesno = ResourceDataPopulator.getResourceSno(me_resource_UUID);
            MEApplicationAgentStatusUpdator.getInstance().setApplicationAgentStatus(resourcesno, meApplAgentCompStat);
            // isDone does not wait, so this message appears only when the listener task finished
            // before the store returned.
            if(future != null && future.isDone()) {
                appAgentProcessorLogger.log(Level.INFO,"INVOKER COMPLETED THE JOB");
            }
        }catch (Exception e){
            appAgentProcessorLogger.log(Level.SEVERE,"Exception when mapping json with object\n",e);
        }
        Long endTime = System.currentTimeMillis();
        DecimalFormat df = new DecimalFormat("#.###");
        // Columns are padded to fixed widths (30, 60, 25, 25, 15) so the lines align. The last
        // column is elapsed seconds with up to three decimals: for example, start 1000 ms and end
        // 3500 ms give 2500 / 1000 = 2.5.
        oneLineQueueLogger.log(Level.INFO,"||{0}||{1}||{2}||{3}||{4}||", new Object[] {String.format("%-30s", queueName), String.format("%-60s", qData.fileName), String.format("%-25s", simpleDateFormat.format(new Date(startTime))) ,String.format("%-25s", simpleDateFormat.format(new Date(endTime))), String.format("%-15s", df.format(((double)endTime - (double)startTime) / (double)1000))});// No I18N
    }
}
