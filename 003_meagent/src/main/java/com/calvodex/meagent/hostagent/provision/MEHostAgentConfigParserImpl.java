/*
 * Collects host agent metadata beans by passing one map of host agent config processors through a
 * fixed chain of handler calls. The chain reads metadata from file for the host agent data object,
 * gets updated metadata, updates checksums and copies binary files. Each step takes the map
 * returned by the one before it, so the steps must stay in this order. The tag maps of all
 * processors are then flattened into one list. Any exception is logged and ends the run.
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
 * Default Implementation of Configuration Parser to get information of host agents.
 */
public class MEHostAgentConfigParserImpl implements MEHostAgentMetadataConfigParser {
    private final Logger logger = MELoggerHandler.getServerLogger();
    private final Logger activityLogger = MELoggerHandler.getActivityLogger();

    /**
     * Method to process host agent information.
     */
    @Override
    public List<MEHostAgentMetadataBean> hostAgentProvisioning() {
        logger.log(Level.INFO, "---------------------------------- Default ME Host Agent Configuration Parser ----------------------------------");

        List<MEHostAgentMetadataBean> meApplicationMetadata = new ArrayList<>();
        Map<Long, MEHostAgentConfigProcessor> configurationMetaDataMap = new HashMap<>();
        try {
            // Null is passed as the argument here, and the resulting data object is shared by the
            // read, update and copy steps below.
            DataObject meApplicationAgentDo = MEHostAgentMetadataProvider.getInstance().getMeHostAgent(null);
            configurationMetaDataMap = MEHostAgentMetadataHandler.getInstance().readMetadataInfoFromFile(meApplicationAgentDo);                                                          // read metadata information from file.
            configurationMetaDataMap = MEHostAgentMetadataHandler.getInstance().getUpdatedHostAgentMetadata(meApplicationAgentDo, configurationMetaDataMap);                            // get updated host agent files metadata
            // The server's build and verify checksum settings decide how checksums are handled for
            // the updated files.
            configurationMetaDataMap = MEHostAgentMetadataHandler.getInstance().updateChecksumForHostAgents(configurationMetaDataMap
                    , MEAgentServerSettings.getInstance().getBuildChecksum(), MEAgentServerSettings.getInstance().getVerifyChecksum());                       // update checksum for updated host agent files.
            configurationMetaDataMap = MEHostAgentMetadataHandler.getInstance().copyHostAgentFiles(meApplicationAgentDo, configurationMetaDataMap);                            // copy host agent binary files

            // Beans are appended with no de-duplication, so the same bean reached through two
            // entries is added twice.
            for(Map.Entry<Long, MEHostAgentConfigProcessor> entry : configurationMetaDataMap.entrySet()){
                MEHostAgentConfigProcessor metaData = entry.getValue();

                for(Map.Entry<String, MEHostAgentMetadataBean> beanEntry : metaData.getHostAgentTags().entrySet()){
                    meApplicationMetadata.add(beanEntry.getValue());
                }
            }

            // Logged only when every step finished without throwing.
            logger.log(Level.INFO, "---------------------------------- End of Default ME Host Agent Configuration Parser ----------------------------------");
        } catch (Exception e){
            logger.log(Level.SEVERE, "Caught exception while provisioning ME Host Agent in default parser: ",e);
        }
        // If an exception occurs before the loop, the returned list is empty.
        return meApplicationMetadata;
    }

}
