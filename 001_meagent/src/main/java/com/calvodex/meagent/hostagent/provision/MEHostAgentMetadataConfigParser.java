package com.calvodex.meagent.hostagent.provision;

import java.util.List;

public interface MEHostAgentMetadataConfigParser {

    /**
     * Returns the host-agent metadata beans to provision.
     */
    List<MEHostAgentMetadataBean> hostAgentProvisioning();
}
