package com.calvodex.meagent.hostagent.provision;

import java.util.List;
import java.util.Map;

public interface MEHostAgentMetadataConfigParser {

    /**
     * Returns the host-agent metadata beans to provision.
     */
    List<MEHostAgentMetadataBean> hostAgentProvisioning();

    /**
     * Returns the host-agent metadata beans upgraded from the given beans, keyed by tag.
     */
    List<MEHostAgentMetadataBean> hostAgentUpgrade(Map<String, MEHostAgentMetadataBean> metadataBeans);
}
