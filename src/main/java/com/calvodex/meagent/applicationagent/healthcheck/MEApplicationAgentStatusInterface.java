package com.calvodex.meagent.applicationagent.healthcheck;

import java.util.List;

/**
 * Implemented by listener classes loaded by name. The same list instance also goes to the status
 * updater.
 */
public interface MEApplicationAgentStatusInterface {

    /**
     * Processes the application agent status payload
     *
     * @param meResourceUUID      resource UUID of the ME target
     * @param componentStatusList list of application agent component statuses
     */
    void processApplicationAgentStatus(String meResourceUUID, List<MEApplicationAgentComponentStatus> componentStatusList);
}
