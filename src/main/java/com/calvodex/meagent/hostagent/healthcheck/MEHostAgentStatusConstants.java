/*
 * Shared keys and codes for the host-agent status flow: JSON section names read by the payload
 * parsers, install-state codes, queue names, and the queueDataType values that link the servlet to
 * the processors.
 */
package com.calvodex.meagent.hostagent.healthcheck;

public class MEHostAgentStatusConstants {
    /**
     * Names of optional sections inside the request's data object. Each one is parsed only if
     * present.
     */
    public final static String HOST_AGENT_STATUS_DETAILS = "host_agent_status_details";
    public final static String HOST_AGENT_IMAGE_DETAILS = "host_agent_image_details";
    public final static String HOST_AGENT_DEVICE_PARAM_CHANGE = "device_identity_change";
    /**
     * Each failure code follows its operation's code: installed 2 has failure 21, uninstalled 3
     * has 31, and upgraded 4 has 41, 42 and 43.
     */
    public final static int HOST_AGENT_YET_TO_INSTALL = 1;
    public final static int HOST_AGENT_INSTALLED = 2;
    public final static int HOST_AGENT_UNINSTALLED = 3;
    public final static int HOST_AGENT_UPGRADED = 4;
    public final static int HOST_AGENT_INSTALLATION_FAILURE = 21;
    public final static int HOST_AGENT_UNINSTALLATION_FAILURE = 31;
    public final static int HOST_AGENT_UPGRADE_FAILURE = 41;
    public final static int HOST_AGENT_PRE_UPGRADE_FAILURE = 42;
    public final static int HOST_AGENT_POST_UPGRADE_FAILURE = 43;

    /**
     * Queue names passed to ASQueueHandler.getQueue. Producer and consumer must use the same
     * string.
     */
    public final static String QUEUE_HOST_AGENT_DATA = "host-agent-status-data";
    public final static String QUEUE_APP_AGENT_DATA = "app-agent-status-data";
    public final static String QUEUE_PERIODIC_CONTACT_DATA = "host-agent-periodic-contact";

    /**
     * Set by the servlet as queueDataType and read by the provision processor's switch. Changing a
     * value changes the routing.
     */
    public final static int QDATA_PROVISION = 1;
    public final static int QDATA_PERIODIC_CONTACT = 2;
    public final static int QDATA_DEVICE_IDENTITY_CHANGE = 3;
    public final static int QDATA_IMAGE_CHECK = 4;
}
