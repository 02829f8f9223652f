package com.calvodex.meagent.util;

import com.calvodex.meagent.applicationagent.provision.MEAgentProvisionAPI;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.me.as.framework.server.util.ASSystemPropertiesHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resolves metadata file paths under the server's published directory.
 */
public class MEAgentProvisionOp implements MEAgentProvisionAPI {
    private final Logger logger = Logger.getLogger("MEAgentServerLogger");
    private static final String FORWARD_SLASH = "/";

    /**
     * Returns the full server path of the given metadata file.
     * @param path The data file path relative to the published directory
     * @return the full path of the data file, or null if it cannot be resolved.
     * @throws IOException The errors that can occur when reading or writing.
     */
    @Override
    public String getMetadataFilePath(String path) throws IOException {
        try {
            // Joined with plain "/" and no normalisation. For example, home "/srv", dir "pub" and
            // path "a.json" give "/srv/pub/a.json", while a path starting with "/" yields "//".
            return ASSystemPropertiesHandler.getServerHome() + FORWARD_SLASH + MEAgentServerConstants.getInstance().publishedDirRelativeUrl + FORWARD_SLASH + path;
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception caught getMetadataFilePath: ", e);
        }
        return null;
    }
}
