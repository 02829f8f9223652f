package com.calvodex.meagent.applicationagent.provision;

import java.io.IOException;

/**
 * <b>MEAgentProvisionAPI</b>
 *
 * <p>This interface can be implemented by modules where there is requirement to create their custom
 * meta data for Application metadata handling.</p>
 */

public interface MEAgentProvisionAPI {
    /**
     * <p>This method will return the active meta data file path for Application agent provisioning.</p>
     *
     * @param agentMetadata meta data file name
     * @return the meta data file path
     */
    public String getMetadataFilePath(String agentMetadata) throws IOException;
}
