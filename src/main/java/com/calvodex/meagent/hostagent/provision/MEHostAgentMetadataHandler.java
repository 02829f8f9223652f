/*
 * Works out which host-agent binaries and upgraders need provisioning by comparing metadata beans
 * with rows of a DataObject holding the MeApplicationAgent, MeApplicationAgentMetadata and
 * MeApplicationAgentVersion tables. readMetadataInfoFromFile builds a map from agent id to
 * MEHostAgentConfigProcessor. getUpdatedHostAgentMetadata or getUpdatedHostAgentMetadataByBeanMap
 * narrows it to changed tags. updateChecksumForHostAgents fills in checksums, and
 * copyHostAgentFiles copies files and records publish URLs. Each step returns a new map keyed by
 * agent id but holds the same bean objects, which are changed in place. copyHostAgentFiles finds
 * rows by the metadata id that the getUpdated methods stamp onto each bean, so one of those must
 * run first on the same beans.
 */
package com.calvodex.meagent.hostagent.provision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.applicationagent.provision.MEManifestGenerationHandler;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.calvodex.meagent.service.MEAgentServerSettings;
import com.calvodex.meagent.util.MEAgentApiFactoryProvider;
import com.calvodex.meagent.util.MEApplicationUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no state beyond its two loggers, so any instance behaves like any other.
 */
public class MEHostAgentMetadataHandler {
    /**
     * Server log for per-field comparison and copy details; the activity logger below receives
     * only the one-line notices for binaries and upgraders found changed.
     */
    private final Logger logger = MELoggerHandler.getServerLogger();
    private final Logger activityLogger = MELoggerHandler.getActivityLogger();
    /**
     * Creates a fresh instance on every call rather than sharing one, which works because the
     * handler keeps nothing between calls.
     */
    public static MEHostAgentMetadataHandler getInstance() {
        return new MEHostAgentMetadataHandler();
    }
    /**
     * Builds one config processor per MeApplicationAgent row, keyed by APPLICATION_AGENT_ID, from
     * either a configured parser class or the agent and server metadata file paths stored on the
     * row.
     */
    public Map<Long, MEHostAgentConfigProcessor> readMetadataInfoFromFile ( DataObject meApplicationAgentDo ) throws Exception{
        Map<Long, MEHostAgentConfigProcessor> configurationMetaDataMap = new HashMap<Long, MEHostAgentConfigProcessor>();
        // An empty DataObject yields an empty map; the object itself must not be null, as isEmpty
        // is called on it directly.
        if (!meApplicationAgentDo.isEmpty()) {
            Iterator meAgentDoRows = meApplicationAgentDo.getRows("MeApplicationAgent");
            while(meAgentDoRows.hasNext()) {
                Row meAgentRow = (Row) meAgentDoRows.next();
                logger.log(Level.INFO,"Reading metadata files for: {0} ",meAgentRow.get("APPLICATION_AGENT_NAME"));
                String agentMetadata_file_path = (String) meAgentRow.get("AGENT_METADATA_FILE");
                String serverMetadata_file_path = (String) meAgentRow.get("SERVER_METADATA_FILE");
                // The agent id becomes the map key, so a second row with the same id replaces the
                // first row's processor.
                Long appId = (Long) meAgentRow.get("APPLICATION_AGENT_ID");
                String customMetaHandler = (String) meAgentRow.get("META_HANDLER_CLASS");
                MEHostAgentConfigProcessor metaData = null;
                // A configured handler class takes precedence, and the row's two metadata file
                // paths are then not used; otherwise the processor is built from those files.
                if (!MEApplicationUtil.isEmptyString(customMetaHandler) ) {
                    metaData = getMetadataFromCustomMetaHandler(customMetaHandler);
                }else {
                    metaData = new MEHostAgentConfigProcessor(agentMetadata_file_path, serverMetadata_file_path);
                }
                configurationMetaDataMap.put(appId, metaData);
            }
        }
        return configurationMetaDataMap;
    }

    /**
     * Instantiates the named parser class through the factory, asks it for its host-agent beans
     * and wraps them, keyed by tag, in a fresh processor.
     */
    private MEHostAgentConfigProcessor getMetadataFromCustomMetaHandler(String className) throws Exception {
        if(className!= null) {
            MEHostAgentConfigProcessor configurationMetaData = new MEHostAgentConfigProcessor();
            // The configured class must implement MEHostAgentMetadataConfigParser, or this cast
            // throws ClassCastException.
            MEHostAgentMetadataConfigParser metadataConfigParser = (MEHostAgentMetadataConfigParser) MEAgentApiFactoryProvider.getImplClassInstanceFromConf(className);

            List<MEHostAgentMetadataBean> metaObjList = metadataConfigParser.hostAgentProvisioning();
            Map<String, MEHostAgentMetadataBean> meApplicationMetadataBeanMap = new HashMap<String, MEHostAgentMetadataBean>();
            // Beans are keyed by application tag, so when the parser returns two beans with the
            // same tag, the later one wins.
            for(MEHostAgentMetadataBean metadataBean : metaObjList) {
                meApplicationMetadataBeanMap.put(metadataBean.getApplicationTag(), metadataBean);
            }
            // The processor comes from the no-arg constructor, so it carries only these tags and
            // no metadata file paths.
            configurationMetaData.setHostAgentTags(meApplicationMetadataBeanMap);
            return configurationMetaData;
        }
        return null;
    }

    /**
     * For each metadata row, takes the bean for that row's tag from its agent's processor in the
     * supplied map. Returns a new map holding only the beans whose binary or upgrader version row
     * is missing or differs, still grouped by agent id.
     */
    public  Map<Long, MEHostAgentConfigProcessor> getUpdatedHostAgentMetadata( DataObject meApplicationAgentDo, Map<Long, MEHostAgentConfigProcessor> hostConfigMetaDataMap ) throws Exception {
        Map<Long, MEHostAgentConfigProcessor> updatedConfigurationMetaData = new HashMap<Long, MEHostAgentConfigProcessor>();
        if (meApplicationAgentDo != null && !meApplicationAgentDo.isEmpty()) {
            Iterator meAppMetaIterator = meApplicationAgentDo.getRows("MeApplicationAgentMetadata");
            while (meAppMetaIterator.hasNext()) {
                Row meAppMetaRow = (Row) meAppMetaIterator.next();
                // The agent row is resolved through the metadata row's APPLICATION_AGENT_ID. Each
                // metadata row is expected to have its agent row in the same DataObject, and the
                // supplied map must hold a processor for that agent with a bean for the row's tag.
                Criteria appAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), meAppMetaRow.get("APPLICATION_AGENT_ID"), QueryConstants.EQUAL);
                Row meAppAgentRow = meApplicationAgentDo.getRow("MeApplicationAgent", appAgentCriteria);
                Long appAgentId = (Long) meAppAgentRow.get("APPLICATION_AGENT_ID");
                String agentMetaTag = (String) meAppMetaRow.get("APPLICATION_TAG_NAME");
                logger.log(Level.INFO, "Checking for metadata update for {0}", agentMetaTag);
                Long metadataID = (Long) meAppMetaRow.get("METADATA_ID");
                MEHostAgentConfigProcessor configMetaData = hostConfigMetaDataMap.get(appAgentId);
                MEHostAgentMetadataBean metadataBean = configMetaData.getConfigForAgentTag(agentMetaTag);
                // Stamps the database id onto the shared bean before comparing, so the comparison
                // logs can name it and copyHostAgentFiles can later find the metadata row from the
                // bean alone.
                metadataBean.setMeAppMetadataId(metadataID);
                Criteria versionCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), meAppMetaRow.get("METADATA_ID"), QueryConstants.EQUAL);
                // The binary and the upgrader are stored as two version rows for the same metadata
                // id, told apart by APPLICATION_TYPE, and each is checked on its own.
                Criteria versionType = new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), MEAgentServerConstants.AGENT_BINARY, QueryConstants.EQUAL);
                Row meAgentVersionRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", versionCriteria.and(versionType));
                boolean isUpdate = isVersionHostRowUpdated(meAgentVersionRow, metadataBean);
                if (isUpdate) {
                    logger.log(Level.INFO, " AVAILABLE metadata update for {0} Zip", agentMetaTag);
                    activityLogger.log(Level.INFO, "Update Zip binary: {0} ", agentMetaTag);
                    // A tag found changed for both the binary and the upgrader is put twice under
                    // the same tag key, so it still appears only once in the result.
                    if (!updatedConfigurationMetaData.containsKey(appAgentId)) {
                        Map<String, MEHostAgentMetadataBean> metadataBeanMap = new HashMap<String, MEHostAgentMetadataBean>();
                        metadataBeanMap.put(metadataBean.getApplicationTag(), metadataBean);
                        MEHostAgentConfigProcessor configurationMetaData = new MEHostAgentConfigProcessor();
                        configurationMetaData.setHostAgentTags(metadataBeanMap);
                        updatedConfigurationMetaData.put(appAgentId, configurationMetaData);
                    } else {
                        MEHostAgentConfigProcessor configurationMetaData = updatedConfigurationMetaData.get(appAgentId);
                        configurationMetaData.setHostAgentTag(metadataBean.getApplicationTag(), metadataBean);
                        updatedConfigurationMetaData.put(appAgentId, configurationMetaData);
                    }
                }
                // Only the APPLICATION_TYPE part changes from the binary lookup; the METADATA_ID
                // condition is rebuilt with the same value.
                versionCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), meAppMetaRow.get("METADATA_ID"), QueryConstants.EQUAL);
                versionType = new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), MEAgentServerConstants.AGENT_UPGRADER, QueryConstants.EQUAL);
                meAgentVersionRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", versionCriteria.and(versionType));
                isUpdate = isVersionHostRowUpdated(meAgentVersionRow, metadataBean);
                if (isUpdate) {
                    logger.log(Level.INFO, " AVAILABLE metadata update for {0} upgrader", agentMetaTag);
                    activityLogger.log(Level.INFO, "Update upgrader binary: {0} ", agentMetaTag);
                    if (!updatedConfigurationMetaData.containsKey(appAgentId)) {
                        Map<String, MEHostAgentMetadataBean> metadataBeanMap = new HashMap<String, MEHostAgentMetadataBean>();
                        metadataBeanMap.put(metadataBean.getApplicationTag(), metadataBean);
                        MEHostAgentConfigProcessor configurationMetaData = new MEHostAgentConfigProcessor();
                        configurationMetaData.setHostAgentTags(metadataBeanMap);
                        updatedConfigurationMetaData.put(appAgentId, configurationMetaData);
                    } else {
                        MEHostAgentConfigProcessor configurationMetaData = updatedConfigurationMetaData.get(appAgentId);
                        configurationMetaData.setHostAgentTag(metadataBean.getApplicationTag(), metadataBean);
                        updatedConfigurationMetaData.put(appAgentId, configurationMetaData);
                    }
                }
            }
        }
        return updatedConfigurationMetaData;
    }

    /**
     * Returns the given beans, keyed by tag, whose binary or upgrader version rows differ, grouped
     * by the agent id of their metadata rows. Tags with no metadata row are left out.
     */
    public Map<Long, MEHostAgentConfigProcessor> getUpdatedHostAgentMetadataByBeanMap(DataObject meApplicationAgentDo, Map<String, MEHostAgentMetadataBean> metadataBeans) throws Exception {
        Map<Long, MEHostAgentConfigProcessor> updatedConfigurationMetaData = new HashMap<Long, MEHostAgentConfigProcessor>();
        if (meApplicationAgentDo != null && !meApplicationAgentDo.isEmpty() && metadataBeans != null) {
            Iterator meAppMetaIterator = meApplicationAgentDo.getRows("MeApplicationAgentMetadata");
            while (meAppMetaIterator.hasNext()) {
                Row meAppMetaRow = (Row) meAppMetaIterator.next();
                // Metadata rows whose tag is not among the supplied beans are skipped, so only the
                // caller's beans can end up in the result.
                MEHostAgentMetadataBean metadataBean = metadataBeans.get((String) meAppMetaRow.get("APPLICATION_TAG_NAME"));
                if (metadataBean == null) {
                    continue;
                }
                // Sets the metadata id just as getUpdatedHostAgentMetadata does, for the same
                // later lookup by copyHostAgentFiles.
                metadataBean.setMeAppMetadataId((Long) meAppMetaRow.get("METADATA_ID"));
                Criteria versionCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), meAppMetaRow.get("METADATA_ID"), QueryConstants.EQUAL);
                Row binaryRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", versionCriteria.and(new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), MEAgentServerConstants.AGENT_BINARY, QueryConstants.EQUAL)));
                Row upgraderRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", versionCriteria.and(new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), MEAgentServerConstants.AGENT_UPGRADER, QueryConstants.EQUAL)));
                // The single | evaluates both comparisons even when the binary already differs, so
                // the fields that differ in both rows get logged.
                if (isVersionHostRowUpdated(binaryRow, metadataBean) | isVersionHostRowUpdated(upgraderRow, metadataBean)) {
                    // Here the agent id comes straight from the metadata row, with no lookup of
                    // the MeApplicationAgent row.
                    Long appAgentId = (Long) meAppMetaRow.get("APPLICATION_AGENT_ID");
                    if (!updatedConfigurationMetaData.containsKey(appAgentId)) {
                        MEHostAgentConfigProcessor configurationMetaData = new MEHostAgentConfigProcessor();
                        configurationMetaData.setHostAgentTags(new HashMap<String, MEHostAgentMetadataBean>());
                        updatedConfigurationMetaData.put(appAgentId, configurationMetaData);
                    }
                    updatedConfigurationMetaData.get(appAgentId).setHostAgentTag(metadataBean.getApplicationTag(), metadataBean);
                }
            }
        }
        return updatedConfigurationMetaData;
    }

    /**
     * Returns true when the version row is missing or any of its four tracked columns differs from
     * the bean. For example, a bean version 2.1 against a row holding 2.0 gives true, while a bean
     * checksum AbC against a row holding abc counts as unchanged.
     */
    private boolean isVersionHostRowUpdated ( Row meAgentVersionRow, MEHostAgentMetadataBean configData ){
        boolean isUpdate = false;
        Long metadataId = configData.getMeAppMetadataId();
        String tag = configData.getApplicationTag();
        // A missing version row counts as an update because there is nothing stored yet to compare
        // against.
        if (meAgentVersionRow != null) {
            // Only AGENT_BINARY rows are compared against the bean's zip fields; any other type
            // falls to the else branch and uses the upgrader fields. APPLICATION_TYPE must be
            // non-null here.
            if(meAgentVersionRow.get("APPLICATION_TYPE").equals(MEAgentServerConstants.AGENT_BINARY)) {
                String publishUrl = (String) meAgentVersionRow.get("PUBLISH_URL");
                String publishUrlConf = configData.getApplicationPublishUrl();
                // A null bean value skips that field. A non-null value against a null column is a
                // change, because equalsIgnoreCase(null) is false. All four checks run, so each
                // differing field is logged.
                if (publishUrlConf != null && !publishUrlConf.equalsIgnoreCase(publishUrl)) {
                    isUpdate = true;
                    logger.log(Level.FINE, "Update available for publish url for metadata id:{0} {1}", new Object[]{metadataId, tag});
                }
                String agentVersion = (String) meAgentVersionRow.get("APPLICATION_VERSION");
                String agentVersionConf = configData.getApplicationVersion();
                if (agentVersionConf != null && !agentVersionConf.equalsIgnoreCase(agentVersion)) {
                    isUpdate = true;
                    logger.log(Level.FINE, "Update available for agent version for metadata id:{0} {1}", new Object[]{metadataId, tag});
                }
                String checksum = (String) meAgentVersionRow.get("APPLICATION_CHECKSUM");
                String checksumConf = configData.getApplicationChecksum();
                if (checksumConf != null && !checksumConf.equalsIgnoreCase(checksum)) {
                    isUpdate = true;
                    logger.log(Level.FINE, "Update available for Zip checksum for metadata id:{0} {1}", new Object[]{metadataId, tag});
                }
                String localPath = (String) meAgentVersionRow.get("LOCAL_PATH");
                String localPathConf = configData.getApplicationLocalUrl();
                if (localPathConf != null && !localPathConf.equalsIgnoreCase(localPath)) {
                    isUpdate = true;
                    logger.log(Level.FINE, "Update available for Zip local path for metadata id:{0} {1}", new Object[]{metadataId, tag});
                }
            } else {
                String publishUrl = (String) meAgentVersionRow.get("PUBLISH_URL");
                String publishUrlConf = configData.getApplicationUpgraderPublishUrl();
                if (publishUrlConf != null && !publishUrlConf.equalsIgnoreCase(publishUrl)) {
                    isUpdate = true;
                    logger.log(Level.FINE, "Update available for publish url for metadata id:{0} {1}", new Object[]{metadataId, tag});
                }
                String agentVersion = (String) meAgentVersionRow.get("APPLICATION_VERSION");
                // The upgrader row's version is compared with getApplicationVersion, the same bean
                // value used for the binary row.
                String agentVersionConf = configData.getApplicationVersion();
                if (agentVersionConf != null && !agentVersionConf.equalsIgnoreCase(agentVersion)) {
                    isUpdate = true;
                    logger.log(Level.FINE, "Update available for agent version for metadata id:{0} {1}", new Object[]{metadataId, tag});
                }
                String checksum = (String) meAgentVersionRow.get("APPLICATION_CHECKSUM");
                String checksumConf = configData.getApplicationUpgraderChecksum();
                if (checksumConf != null && !checksumConf.equalsIgnoreCase(checksum)) {
                    isUpdate = true;
                    logger.log(Level.FINE, "Update available for Upgrader checksum for metadata id:{0} {1}", new Object[]{metadataId, tag});
                }
                String localPath = (String) meAgentVersionRow.get("LOCAL_PATH");
                String localPathConf = configData.getApplicationUpgraderLocalUrl();
                if (localPathConf != null && !localPathConf.equalsIgnoreCase(localPath)) {
                    isUpdate = true;
                    logger.log(Level.FINE, "Update available for Upgrader local path for metadata id:{0} {1}", new Object[]{metadataId, tag});
                }
            }
        }
        else {
            logger.log(Level.FINE, "New entry available to table MEAPPLICATIONAGENTVERSION for metadata id:{0} {1}", new Object[]{metadataId, tag});
            isUpdate = true;
        }

        return isUpdate;
    }

    /**
     * For every bean of every agent, runs getChecksumBased for the upgrader and then for the zip,
     * passing both flags through, and writes each result back onto the bean. Returns a new map of
     * the beans processed without error. The input map must not be null.
     */
    public Map<Long, MEHostAgentConfigProcessor> updateChecksumForHostAgents(Map<Long, MEHostAgentConfigProcessor> configurationMetaDataMap,boolean isBuildChecksum, boolean isValidateChecksum) {

        Map<Long, MEHostAgentConfigProcessor> updatedConfigurationMetaDataMap = new HashMap<Long, MEHostAgentConfigProcessor>();

        for (Map.Entry<Long, MEHostAgentConfigProcessor> entry : configurationMetaDataMap.entrySet()) {
            MEHostAgentConfigProcessor configurationMetaData = entry.getValue();
            Long appAgentId = entry.getKey();
            for (Map.Entry<String, MEHostAgentMetadataBean> metadataEntry : configurationMetaData.getHostAgentTags().entrySet()) {
                MEHostAgentMetadataBean metadataBean = metadataEntry.getValue();
                // A failure for one bean is logged, and that bean is left out of the result while
                // the loop goes on. If the zip step fails after the upgrader step, the bean
                // already carries its new upgrader checksum.
                try {
                    String upgraderChecksum = metadataBean.getApplicationUpgraderChecksum();
                    String localUrl = metadataBean.getApplicationUpgraderLocalUrl();

                    logger.log(Level.INFO, "Process Checksum for ME Host agent upgrader tag {0}", metadataBean.getApplicationTag());
                    // Whatever getChecksumBased returns, null included, overwrites the stored
                    // checksum; copyHostAgentFiles treats a null checksum as nothing to copy for
                    // that file.
                    String upgraderChecksumCal = MEManifestGenerationHandler.getInstance().getChecksumBased( isBuildChecksum, isValidateChecksum,  localUrl,  upgraderChecksum);
                    metadataBean.setApplicationUpgraderChecksum(upgraderChecksumCal);

                    String checksum = metadataBean.getApplicationChecksum();
                    localUrl = metadataBean.getApplicationLocalUrl();

                    logger.log(Level.INFO, "Process Checksum for ME Host Agent Metadata tag {0}", metadataBean.getApplicationTag());
                    String checksumCal = MEManifestGenerationHandler.getInstance().getChecksumBased( isBuildChecksum, isValidateChecksum,  localUrl,  checksum);
                    metadataBean.setApplicationChecksum(checksumCal);
                    // Agents whose beans all fail, or that have no tags, get no entry in the
                    // result.
                    if (!updatedConfigurationMetaDataMap.containsKey(appAgentId)) {
                        Map<String, MEHostAgentMetadataBean> metadataBeanTemp = new HashMap<String, MEHostAgentMetadataBean>();
                        metadataBeanTemp.put(metadataBean.getApplicationTag(), metadataBean);
                        MEHostAgentConfigProcessor configurationMetaDataTemp = new MEHostAgentConfigProcessor();
                        configurationMetaDataTemp.setHostAgentTags(metadataBeanTemp);
                        updatedConfigurationMetaDataMap.put(appAgentId, configurationMetaDataTemp);
                        logger.log(Level.INFO, "Checksum added for ME Metadata tag: {0}", metadataBean.getApplicationTag());
                    } else {
                        MEHostAgentConfigProcessor configurationMetaDataTemp = updatedConfigurationMetaDataMap.get(appAgentId);
                        configurationMetaDataTemp.setHostAgentTag(metadataBean.getApplicationTag(), metadataBean);
                        updatedConfigurationMetaDataMap.put(appAgentId, configurationMetaDataTemp);
                        logger.log(Level.INFO, "Checksum updated for ME Metadata tag: {0}", metadataBean.getApplicationTag());
                    }
                }catch (Exception e) {
                    logger.log(Level.SEVERE,"Exception in Checksum calculation. Checksum Error for ME Metadata tag: {0} {1}",new Object[]{metadataBean.getApplicationTag(), e});
                }
            }
        }
        return updatedConfigurationMetaDataMap;
    }

    /**
     * For each bean, copies the zip and upgrader files through copyAppAgentFiles, using the agent
     * name and the metadata row's architecture and OS type. It records the resulting publish URLs
     * on the bean and returns, keyed by the input map's agent ids, only the beans that end with
     * both URLs. A null or empty DataObject or map yields an empty result.
     */
    public Map<Long, MEHostAgentConfigProcessor> copyHostAgentFiles( DataObject meAppDo, Map<Long, MEHostAgentConfigProcessor> configMetadataMap ) throws Exception {
        Map<Long, MEHostAgentConfigProcessor> updatedConfigurationMetaDataMap = new HashMap<Long, MEHostAgentConfigProcessor>();
        if (meAppDo != null && !meAppDo.isEmpty() && configMetadataMap != null && !configMetadataMap.isEmpty()) {
            for (Map.Entry<Long, MEHostAgentConfigProcessor> entry : configMetadataMap.entrySet()) {
                MEHostAgentConfigProcessor configurationMetaData = entry.getValue();
                Long appAgentId = entry.getKey();
                for (Map.Entry<String, MEHostAgentMetadataBean> updatedMetadataEntry : configurationMetaData.getHostAgentTags().entrySet()) {
                    MEHostAgentMetadataBean updatedMetadata = updatedMetadataEntry.getValue();
                    // Relies on the metadata id stamped by getUpdatedHostAgentMetadata or
                    // getUpdatedHostAgentMetadataByBeanMap. A bean whose id matches no metadata
                    // row is skipped without logging.
                    Long meMetadataId = updatedMetadata.getMeAppMetadataId();
                    Criteria meAppMetaCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "METADATA_ID"), meMetadataId, QueryConstants.EQUAL);
                    Row meMetadataRow = meAppDo.getRow("MeApplicationAgentMetadata", meAppMetaCriteria);
                    if (meMetadataRow != null) {
                        Long appId = (Long) meMetadataRow.get("APPLICATION_AGENT_ID");
                        Criteria meAppCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), appId, QueryConstants.EQUAL);
                        Row meAppRow = meAppDo.getRow("MeApplicationAgent", meAppCriteria);
                        String sysArch = (String) meMetadataRow.get("SYSTEM_ARCHITECTURE");
                        String osType = (String) meMetadataRow.get("OS_TYPE");
                        String localUrl = updatedMetadata.getApplicationLocalUrl();
                        String upgraderLocal = updatedMetadata.getApplicationUpgraderLocalUrl();
                        String zipChecksum = updatedMetadata.getApplicationChecksum();
                        String upgraderChecksum = updatedMetadata.getApplicationUpgraderChecksum();
                        String publishUrl = null;
                        String upgraderpublishUrl = null;
                        // Read from server settings for each bean. It gates only the zip copy,
                        // since the upgrader below is copied whenever it has a checksum.
                        Boolean iscopy = MEAgentServerSettings.getInstance().getBinaryCopyEnable();
                        if (meAppRow != null) {
                            String appName = (String) meAppRow.get("APPLICATION_AGENT_NAME");
                            // A null zip checksum means no copy and leaves publishUrl null, which
                            // keeps the bean out of the result.
                            if (zipChecksum != null) {
                                if(iscopy) {
                                    publishUrl = MEManifestGenerationHandler.getInstance().copyAppAgentFiles(appName, sysArch, osType, localUrl);
                                    updatedMetadata.setApplicationPublishUrl(publishUrl);
                                }
                                // With copying disabled, the bean's existing publish URL is used
                                // as it is, so it must already be set for the bean to qualify.
                                publishUrl = updatedMetadata.getApplicationPublishUrl();
                            }
                            if (upgraderChecksum != null) {
                                upgraderpublishUrl = MEManifestGenerationHandler.getInstance().copyAppAgentFiles(appName, sysArch, osType, upgraderLocal);
                                updatedMetadata.setApplicationUpgraderPublishUrl(upgraderpublishUrl);
                                upgraderpublishUrl = updatedMetadata.getApplicationUpgraderPublishUrl();
                            }
                            // Both URLs must be non-null. For example, with copying disabled, a
                            // configured zip URL plus a copied upgrader qualifies, while a null
                            // configured zip URL does not.
                            if (publishUrl != null && upgraderpublishUrl != null) {
                                logger.log(Level.INFO, "Generating Publish URL for {0} after copying file to ME Agent root dir ", updatedMetadata.getApplicationTag());
                                if (!updatedConfigurationMetaDataMap.containsKey(appAgentId)) {
                                    Map<String, MEHostAgentMetadataBean> metadataBeanMap = new HashMap<String, MEHostAgentMetadataBean>();
                                    metadataBeanMap.put(updatedMetadata.getApplicationTag(), updatedMetadata);
                                    MEHostAgentConfigProcessor configurationMetaDataTemp = new MEHostAgentConfigProcessor();
                                    configurationMetaDataTemp.setHostAgentTags(metadataBeanMap);
                                    updatedConfigurationMetaDataMap.put(appAgentId, configurationMetaDataTemp);
                                } else {
                                    MEHostAgentConfigProcessor configurationMetaDataTemp = updatedConfigurationMetaDataMap.get(appAgentId);
                                    configurationMetaDataTemp.setHostAgentTag(updatedMetadata.getApplicationTag(), updatedMetadata);
                                    updatedConfigurationMetaDataMap.put(appAgentId, configurationMetaDataTemp);
                                }
                            }
                            else {
                                // Only the disabled-copy case is logged; with copying enabled, a
                                // missing URL drops the bean without a message.
                                if((!iscopy) && (publishUrl == null || upgraderpublishUrl == null)) {
                                    logger.log(Level.WARNING, "Copy flag disabled. Publish URL for {0} not available given, Hence failed to add Metadata details to DB", updatedMetadata.getApplicationTag());
                                    continue;
                                }
                            }
                        }
                    }
                }
            }

        }
        return updatedConfigurationMetaDataMap;
    }

}
