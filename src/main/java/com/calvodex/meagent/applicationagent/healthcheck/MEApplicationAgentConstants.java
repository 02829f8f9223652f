/*
 * Shared JSON keys and numeric status codes. Each failure code extends its success code by one
 * digit: install 2 gives 21, uninstall 3 gives 31, and upgrade 4 gives 41, 42 and 43.
 */
package com.calvodex.meagent.applicationagent.healthcheck;

public class MEApplicationAgentConstants {

    public static final String ME_RESOURCE_ID = "me_resource_id";
    public static final String APPLICATION_AGENT_STATUS_DETAILS = "application_agent_status_details";

    public static final int UPGRADE_SUCCESS = 4;
    public static final int UPGRADE_FAILED = 41;
    public static final int PRE_UPGRADE_FAILED = 42;
    public static final int POST_UPGRADE_FAILED = 43;
    public static final int INSTALLATION_SUCCESS = 2;
    public static final int UNINSTALLATION_SUCCESS = 3;
    public static final int INSTALLATION_FAILED = 21;
    public static final int UNINSTALLATION_FAILED = 31;
}
