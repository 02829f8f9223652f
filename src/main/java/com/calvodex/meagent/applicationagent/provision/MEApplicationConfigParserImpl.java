/*
 * Builds the list of application agent metadata beans by running a fixed chain of singleton
 * handlers. Provisioning loads the agent data object for a criteria, turns it into beans keyed by
 * a Long id and fills in their metadata. It then passes both the beans and the data object to the
 * upgrade step. Upgrade refreshes the metadata against the data object, updates checksums, copies
 * agent files, writes the result back into the data object and flattens every agent's metadata map
 * into one list. Each step consumes the map returned by the previous one, so the order matters,
 * and step timings go to the activity logger at FINE level.
 */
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
 * Parser implementation for ME Application Agent to collect the agent metadata and
 * return the metadata beans
 */
public class MEApplicationConfigParserImpl implements MEApplicationMetadataConfigParser {
    /**
     * Receives the banner and SEVERE failures, while every timing figure in this class goes to the
     * activity logger instead.
     */
    private final Logger logger;
    private final Logger activityLogger;

    /**
     * Creates a new ME Application Agent parser implementation instance.
     */
    public MEApplicationConfigParserImpl() {
        logger = MELoggerHandler.getServerLogger();
        activityLogger = MELoggerHandler.getActivityLogger();
    }

    /**
     * Returns the metadata for the ME Application Agents.
     *
     * @param criteria the criteria used to select the application agents
     * @return the metadata for the ME Application Agents.
     */
    @Override
    public List<MEApplicationMetadataBean> applicationAgentProvisioning(Criteria criteria) {
        long start = System.currentTimeMillis();
        logger.log(Level.INFO, "---------------------------------- Default Application Agent Configuration Parser ----------------------------------");
        // Starts empty, so a failure in any step returns an empty list rather than null; it is
        // replaced only when the upgrade step returns.
        List<MEApplicationMetadataBean> meApplicationMetadata = new ArrayList<>();
        try {
            long getMEAppStart = System.currentTimeMillis();
            // The criteria decides which agents are loaded, and this same data object is later
            // reused by the upgrade step.
            DataObject meApplicationAgentDo = MEAgentMetadataProvider.getInstance().getMeApplicationAgent(criteria);
            long getMEAppEnd = System.currentTimeMillis();
            activityLogger.log(Level.FINE,"get ME Application agent time: {0} ms", getMEAppEnd - getMEAppStart);
            Map<Long, MEApplicationAgentBean> applicationAgentBeanMap = MEAgentHandler.getInstance().fetchApplicationAgent(meApplicationAgentDo);
            long fetchAppAgentEnd = System.currentTimeMillis();
            activityLogger.log(Level.FINE,"fetch app agent time: {0} ms", fetchAppAgentEnd - getMEAppEnd);
            // The reassignment matters: later steps work on whatever map this call returns, not
            // the map fetched above.
            applicationAgentBeanMap = MEAgentHandler.getInstance().populateApplicationAgentMetadata(applicationAgentBeanMap);
            long populateAppAgentMetadataEnd = System.currentTimeMillis();
            activityLogger.log(Level.FINE,"populate application agent metadata time: {0} ms", populateAppAgentMetadataEnd - fetchAppAgentEnd);
            // Passing the already loaded data object means upgrade does not reload it with a null
            // criteria.
            meApplicationMetadata = applicationAgentUpgrade(applicationAgentBeanMap, meApplicationAgentDo);
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Caught exception while provisioningApplicationAgent: ", e);
        } finally {
            // Runs on success and failure alike, so the total provisioning time is always logged.
            long end = System.currentTimeMillis();
            long duration = end - start;
            activityLogger.log(Level.FINE,"Total time of Application provisioning: {0} ms", duration);
        }
        return meApplicationMetadata;
    }

    /**
     * Returns the upgraded metadata for the ME Application Agents.
     *
     * @return the upgraded metadata for the ME Application Agents.
     */
    @Override
    public List<MEApplicationMetadataBean> applicationAgentUpgrade(Map<Long, MEApplicationAgentBean> applicationAgentBeanMap, DataObject meApplicationAgentDo) {
        // A set merges beans that equal each other by equals and hashCode, and the returned list
        // follows the set's iteration order, not the map's.
        Set<MEApplicationMetadataBean> meApplicationMetadata = new HashSet<>();
        // A direct call without a data object loads agents with a null criteria; this happens
        // outside the try, so an exception here reaches the caller.
        if(meApplicationAgentDo == null) {
            meApplicationAgentDo = MEAgentMetadataProvider.getInstance().getMeApplicationAgent((Criteria) null);
        }
        long start = System.currentTimeMillis();
        try {
            applicationAgentBeanMap = MEAgentHandler.getInstance().getUpdatedMetadata(meApplicationAgentDo, applicationAgentBeanMap);
            long updateMetadataEnd = System.currentTimeMillis();
            activityLogger.log(Level.FINE,"Update metadata time: {0} ms", updateMetadataEnd - start);
            // The build and verify checksum flags are read from the server settings singleton at
            // the time of each call.
            applicationAgentBeanMap = MEManifestGenerationHandler.getInstance().updateChecksumForAppAgents(applicationAgentBeanMap, MEAgentServerSettings.getInstance().getBuildChecksum(), MEAgentServerSettings.getInstance().getVerifyChecksum());
            long updateChecksumEnd = System.currentTimeMillis();
            activityLogger.log(Level.FINE,"update check sum time: {0} ms", updateChecksumEnd - updateMetadataEnd);
            applicationAgentBeanMap = MEManifestGenerationHandler.getInstance().copyAppAgentFiles(meApplicationAgentDo, applicationAgentBeanMap);
            long copyEnd = System.currentTimeMillis();
            activityLogger.log(Level.FINE,"Copy app agent time: {0} ms", copyEnd - updateChecksumEnd);
            // Writes the beans back into the data object only after files are copied, and returns
            // the map that the loop below flattens.
            applicationAgentBeanMap = MEAgentMetadataProvider.getInstance().addUpdatedMetadataToDo(meApplicationAgentDo, applicationAgentBeanMap);
            long addUpdatedMetaEnd = System.currentTimeMillis();
            activityLogger.log(Level.FINE,"add updated metadata time: {0} ms", addUpdatedMetaEnd - copyEnd);
            // Flattens two levels: each agent's String-keyed metadata map contributes all of its
            // beans.
            for(Map.Entry<Long, MEApplicationAgentBean> entry : applicationAgentBeanMap.entrySet()) {
                MEApplicationAgentBean agentBean = entry.getValue();
                for (Map.Entry<String, MEApplicationMetadataBean> beanEntry : agentBean.getMeApplicationMetadataMap().entrySet()) {
                    meApplicationMetadata.add(beanEntry.getValue());
                }
            }
        } catch(Exception e) {
            // If the loop itself fails, beans added so far are still returned; a failure in an
            // earlier step returns an empty list.
            logger.log(Level.SEVERE, "Exception in app agent upgrade method: ", e);
        }
        return new ArrayList<>(meApplicationMetadata);
    }
}
