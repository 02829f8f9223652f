/*
 * Maps each agent subsystem to a fixed java.util.logging logger name and hands out the matching
 * Logger through static getters. Callers never build names themselves, so every class that asks
 * through the same getter writes to the same named logger and shares whatever handlers and levels
 * are configured for that name.
 */
package com.calvodex.meagent.logging;

import java.util.logging.Logger;

public class MELoggerHandler {

    /**
     * Each constant is passed unchanged to Logger.getLogger, so renaming one detaches its callers
     * from any handler or level configured under the old name.
     */
    private static final String ME_AGENT_SERVER_LOGGER = "MEAgentServerLogger";
    private static final String ME_AGENT_ACTIVITY_LOGGER = "MEAgentActivityLogger";
    private static final String APPLICATION_AGENT_DATA_PROVIDER = "ApplicationAgentDataProvider";
    private static final String ME_APPLICATION_AGENT_STATUS_PROCESSOR = "MEApplicationAgentStatusProcessor";
    private static final String APPLICATION_AGENT_STATUS_LOGGER = "ApplicationAgentStatusLogger";
    private static final String ME_APPLICATION_AGENT_STATUS_UPDATOR = "MEApplicationAgentStatusUpdator";
    private static final String ME_HOST_AGENT_ACTIVITY = "MeHostAgentActivityLogger";
    private static final String ME_HOST_AGENT_LOGGER = "MeHostAgentLogger";
    private static final String ME_AGENT_BUILD_HISTORY = "MEAgentBuildHistory";


    /**
     * Logger.getLogger returns the already registered logger when one exists for the name, so
     * repeated calls are cheap and give back the shared instance.
     */
    public static Logger getServerLogger() {
        return Logger.getLogger(ME_AGENT_SERVER_LOGGER);
    }

    public static Logger getActivityLogger() {
        return Logger.getLogger(ME_AGENT_ACTIVITY_LOGGER);
    }
    public static Logger getApplicationAgentDataProvider() {
        return Logger.getLogger(APPLICATION_AGENT_DATA_PROVIDER);
    }
    
    public static Logger getMEApplicationAgentStatusProcessor() {
        return Logger.getLogger(ME_APPLICATION_AGENT_STATUS_PROCESSOR);
    }
    
    public static Logger getApplicationAgentStatusLogger() {
        return Logger.getLogger(APPLICATION_AGENT_STATUS_LOGGER);
    }
    
    public static Logger getMEApplicationAgentStatusUpdator() {
        return Logger.getLogger(ME_APPLICATION_AGENT_STATUS_UPDATOR);
    }
    
    public static Logger getMeHostAgentActivityLogger() {
        return Logger.getLogger(ME_HOST_AGENT_ACTIVITY);
    }
    
    public static Logger getMeHostAgentLogger() {
        return Logger.getLogger(ME_HOST_AGENT_LOGGER);
    }
    public static Logger getMEAgentBuildHistory(){
       return Logger.getLogger(ME_AGENT_BUILD_HISTORY);
    }
}
