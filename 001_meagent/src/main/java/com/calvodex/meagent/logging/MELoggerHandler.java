/*
 * Hands out java.util.logging loggers by fixed name, one static getter per name, with no state of
 * its own. Each call goes through Logger.getLogger, which returns the already registered logger
 * for a name when there is one, so every class using the same getter writes to one logger and
 * shares its level and handlers.
 */
package com.calvodex.meagent.logging;

import java.util.logging.Logger;

public class MELoggerHandler {
	
	/**
	 * These string constants are the only link between a getter and the logging configuration, so
	 * renaming one sends its output to a different logger name.
	 */
	private static final String ME_AGENT_SERVER_LOGGER="MEAgentServerLogger";
	private static final String ME_AGENT_ACTIVITY_LOGGER="MEAgentActivityLogger";
	private static final String APPLICATION_AGENT_DATA_PROVIDER="ApplicationAgentDataProvider";
	private static final String ME_APPLICATION_AGENT_STATUS_PROCESSOR="MEApplicationAgentStatusProcessor";
	private static final String APPLICATION_AGENT_STATUS_LOGGER="ApplicationAgentStatusLogger";
	private static final String ME_APPLICATION_AGENT_STATUS_UPDATOR="MEApplicationAgentStatusUpdator";
	private static final String ME_HOST_AGENT_ACTIVITY = "MEHostAgentActivityLogger";
	private static final String ME_HOST_AGENT_LOGGER = "MEHostAgentLogger";
	private static final String ME_AGENT_BUILD_HISTORY = "MEAgentBuildHistory";
	
	/**
	 * ListenerHandler takes its logger from this getter.
	 */
	public static Logger getServerLogger(){
		Logger logger=Logger.getLogger(ME_AGENT_SERVER_LOGGER);
		return logger;
	}
	
	public static Logger getActivityLogger(){
		Logger logger=Logger.getLogger(ME_AGENT_ACTIVITY_LOGGER);
		return logger;
	}
	
	public static Logger getApplicationAgentDataProvider(){
		Logger logger=Logger.getLogger(APPLICATION_AGENT_DATA_PROVIDER);
		return logger;
	}
	
	public static Logger getMEApplicationAgentStatusProcessor(){
		Logger logger=Logger.getLogger(ME_APPLICATION_AGENT_STATUS_PROCESSOR);
		return logger;
	}
	
	public static Logger getApplicationAgentStatusLogger(){
		Logger logger=Logger.getLogger(APPLICATION_AGENT_STATUS_LOGGER);
		return logger;
	}
	
	public static Logger getMEApplicationAgentStatusUpdator(){
		Logger logger=Logger.getLogger(ME_APPLICATION_AGENT_STATUS_UPDATOR);
		return logger;
	}
		
	public static Logger getMeHostAgentActivityLogger(){
		Logger logger=Logger.getLogger(ME_HOST_AGENT_ACTIVITY);
		return logger;
	}
	
	public static Logger getMeHostAgentLogger(){
		Logger logger=Logger.getLogger(ME_HOST_AGENT_LOGGER);
		return logger;
	}
	
	public static Logger getMEAgentBuildHistory(){
		Logger logger=Logger.getLogger(ME_AGENT_BUILD_HISTORY);
		return logger;
	}
}
