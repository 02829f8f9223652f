/*
 * Produces the list of host agent metadata beans through a chain of calls on the host agent
 * metadata handler singleton. Provisioning loads the host agent data object, reads metadata info
 * from file for it, refreshes that metadata against the data object, updates checksums with the
 * server's build and verify settings, and copies host agent files. It then flattens each
 * processor's tag map into one list. Upgrade runs the same chain but starts from a map of beans
 * supplied by the caller instead of reading from file. Each step consumes the map the previous one
 * returned.
 */
package com.calvodex.meagent.hostagent.provision;

import com.adventnet.persistence.DataObject;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.MEAgentServerSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parser implementation for ME Host Agent to read the metadata file and
 * return the metadata bean
 */
public class MEHostAgentConfigParserImpl implements MEHostAgentMetadataConfigParser {
    /**
     * Receives the start and end banners and any SEVERE failure.
     */
    private final Logger logger;
    private final Logger activityLogger;

    /**
     * Creates a new ME Host Agent parser implementation instance.
     */
    public MEHostAgentConfigParserImpl() {
        logger = MELoggerHandler.getServerLogger();
        activityLogger = MELoggerHandler.getActivityLogger();
    }

    /**
     * Returns the metadata for the ME Host Agent Parser.
     *
     * @return the metadata for the ME Host Agent Parser.
     */
    @Override
    public List<MEHostAgentMetadataBean> hostAgentProvisioning() {
        logger.log(Level.INFO, "---------------------------------- Default ME Host Agent Configuration Parser ----------------------------------");
        // A list, so a bean reached through two processors appears twice; it is returned empty
        // when the first step fails.
        List<MEHostAgentMetadataBean> meApplicationMetadata = new ArrayList<>();
        Map<Long, MEHostAgentConfigProcessor> configurationMetaDataMap = new HashMap<>();
        try {
            // Called with null rather than a criteria, and the returned data object is shared by
            // every later step.
            DataObject meApplicationAgentDo = MEHostAgentMetadataProvider.getInstance().getMeHostAgent(null);
            // Only provisioning reads metadata from file; upgrade builds its map from the caller's
            // beans instead.
            configurationMetaDataMap = MEHostAgentMetadataHandler.getInstance().readMetadataInfoFromFile(meApplicationAgentDo);
            configurationMetaDataMap = MEHostAgentMetadataHandler.getInstance().getUpdatedHostAgentMetadata(meApplicationAgentDo, configurationMetaDataMap);
            // The checksum flags come from the server settings singleton at call time, and the
            // returned map replaces the current one.
            configurationMetaDataMap = MEHostAgentMetadataHandler.getInstance().updateChecksumForHostAgents(configurationMetaDataMap,MEAgentServerSettings.getInstance().getBuildChecksum(), MEAgentServerSettings.getInstance().getVerifyChecksum());
            // Copying uses both the data object and the checksum-updated map, so it must follow
            // the checksum step.
            configurationMetaDataMap = MEHostAgentMetadataHandler.getInstance().copyHostAgentFiles(meApplicationAgentDo, configurationMetaDataMap);
            // Flattens two levels: processors keyed by Long, each holding host agent tags keyed by
            // String.
            for (Map.Entry<Long, MEHostAgentConfigProcessor> entry : configurationMetaDataMap.entrySet()) {
                MEHostAgentConfigProcessor metaData = entry.getValue();
                for (Map.Entry<String, MEHostAgentMetadataBean> beanEntry : metaData.getHostAgentTags().entrySet()) {
                    meApplicationMetadata.add(beanEntry.getValue());
                }
            }

            // Logged only when every step succeeds, so its absence in the log marks a failed run.
            logger.log(Level.INFO, "---------------------------------- End of Default ME Host Agent Configuration Parser ----------------------------------");
        } catch(Exception e) {
            // Beans added before the exception stay in the returned list.
            logger.log(Level.SEVERE, "Caught exception while provisioning ME Host Agent in default parser: ", e);
        }
        return meApplicationMetadata;
    }


    /**
     * Returns the upgraded metadata for the ME Host Agent Parser.
     *
     * @return the upgraded metadata for the ME Host Agent Parser.
     */
    @Override
    public List<MEHostAgentMetadataBean> hostAgentUpgrade(Map<String, MEHostAgentMetadataBean> metadataBeans) {
        logger.log(Level.INFO, "---------------------------------- Default ME Host Agent upgrade Configuration Parser ----------------------------------");
        List<MEHostAgentMetadataBean> meApplicationMetadata = new ArrayList<>();
        Map<Long, MEHostAgentConfigProcessor> configurationMetaDataMap = new HashMap<>();
        try {
            DataObject meApplicationAgentDo = MEHostAgentMetadataProvider.getInstance().getMeHostAgent(null);
            // The caller's String-keyed beans take the place of both the file read and the
            // metadata refresh done in provisioning.
            configurationMetaDataMap = MEHostAgentMetadataHandler.getInstance().getUpdatedHostAgentMetadataByBeanMap(meApplicationAgentDo, metadataBeans);
            configurationMetaDataMap = MEHostAgentMetadataHandler.getInstance().updateChecksumForHostAgents(configurationMetaDataMap,MEAgentServerSettings.getInstance().getBuildChecksum(), MEAgentServerSettings.getInstance().getVerifyChecksum());
            configurationMetaDataMap = MEHostAgentMetadataHandler.getInstance().copyHostAgentFiles(meApplicationAgentDo, configurationMetaDataMap);
            for (Map.Entry<Long, MEHostAgentConfigProcessor> entry : configurationMetaDataMap.entrySet()) {
                MEHostAgentConfigProcessor metaData = entry.getValue();
                for (Map.Entry<String, MEHostAgentMetadataBean> beanEntry : metaData.getHostAgentTags().entrySet()) {
                    meApplicationMetadata.add(beanEntry.getValue());
                }
            }

            logger.log(Level.INFO, "---------------------------------- End of Default ME Host Agent upgrade Configuration Parser ----------------------------------");
        } catch(Exception e) {
            // As in provisioning, the exception is logged and whatever beans were collected so far
            // are returned.
            logger.log(Level.SEVERE, "Caught exception while provisioning ME Host Agent in default parser: ", e);
        }
        return meApplicationMetadata;
    }
}
