package com.calvodex.meagent.applicationagent.provision;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.MEAgentServerSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default Implementation of Configuration Parser to get information of application agents.
 * Checksum for application agent files is generated/updated after collecting the information.
 */
public class MEApplicationConfigParserImpl implements MEApplicationMetadataConfigParser {
    private final Logger logger = MELoggerHandler.getServerLogger();

    /**
     * Method to process application agent information.
     * @param criteria to fetch the respective data objects in the database to parse the information.
     */
    @Override
    public List<MEApplicationMetadataBean> applicationAgentProvisioning(Criteria criteria) {
        logger.log(Level.INFO, "---------------------------------- Default Application Agent Configuration Parser ----------------------------------");

        // A set, so beans equal under MEApplicationMetadataBean's equals and hashCode are returned
        // only once. The order of the returned list is whatever the set yields.
        Set<MEApplicationMetadataBean> meApplicationMetadata = new HashSet<>();
        try {
            DataObject meApplicationAgentDo = MEAgentMetadataProvider.getInstance().getMeApplicationAgent(criteria);
            Map<Long, MEApplicationAgentBean> applicationAgentBeanMap = MEAgentHandler.getInstance().fetchApplicationAgent(meApplicationAgentDo);                          // fetch application agent tags and its attributes.
            applicationAgentBeanMap = MEAgentHandler.getInstance().populateApplicationAgentMetadata(applicationAgentBeanMap);                                             // populate application agent metadata.
            applicationAgentBeanMap = MEAgentHandler.getInstance().getUpdatedMetadata(meApplicationAgentDo, applicationAgentBeanMap);                                    // get updated application agent metadata
            // Each step takes the map returned by the one before it, and the same DataObject is
            // passed throughout. Moving a step changes what the later steps receive. Checksums are
            // refreshed before the files are copied.
            applicationAgentBeanMap = MEManifestGenerationHandler.getInstance().updateChecksumForAppAgents(applicationAgentBeanMap
                    , MEAgentServerSettings.getInstance().getBuildChecksum(), MEAgentServerSettings.getInstance().getVerifyChecksum());                       // update checksum for updated application agent files.
            applicationAgentBeanMap = MEManifestGenerationHandler.getInstance().copyAppAgentFiles(meApplicationAgentDo, applicationAgentBeanMap);            // copy application binary files
            applicationAgentBeanMap = MEAgentMetadataProvider.getInstance().addUpdatedMetadataToDo(meApplicationAgentDo, applicationAgentBeanMap);

            // Beans are collected only after every step above has succeeded.
            for(Map.Entry<Long, MEApplicationAgentBean> entry : applicationAgentBeanMap.entrySet()){
                MEApplicationAgentBean agentBean = entry.getValue();

                for(Map.Entry<String, MEApplicationMetadataBean> beanEntry : agentBean.getMeApplicationMetadataMap().entrySet()){
                    meApplicationMetadata.add(beanEntry.getValue());
                }
            }
        } catch (Exception e){
            logger.log(Level.SEVERE, "Caught exception while provisioningApplicationAgent: ",e);
        }

        return new ArrayList<>(meApplicationMetadata);
    }
}
