/*
 * Key names; APPLICATION_AGENT_STATUS_DETAILS names the status array read from queued payloads.
 */
package com.calvodex.meagent.applicationagent.healthcheck;

public class MEApplicationAgentConstants {

    public static final String ME_RESOURCE_ID = "me_resource_id";
    public static final String APPLICATION_AGENT_STATUS_DETAILS = "application_agent_status_details";
}
