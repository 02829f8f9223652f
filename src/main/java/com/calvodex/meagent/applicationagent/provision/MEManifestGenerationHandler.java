/*
 * Loads application-agent and host-agent metadata through configuration parsers, records which
 * metadata entries changed, and republishes the affected manifests and the tenant application
 * agent store. manifestParser is the full pass. It stops on a dependency cycle, then runs
 * application agents before host agents, and each kind goes from its parser to its own
 * add-or-update helper and then to the publish calls on MEMetadataHandler and MEAgentHandler.
 * copyAppAgentFiles and updateChecksumForAppAgents share one filtering pattern: they walk a map of
 * agent beans keyed by agent id and return a new map that keeps only the metadata entries that got
 * a publish URL or a checksum. The checksum helpers either trust the configured value, check it
 * against a SHA-256 of the file under the server home, or compute a fresh SHA-256.
 */
package com.calvodex.meagent.applicationagent.provision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.applicationagent.activation.MEAgentActivationHandler;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.hostagent.provision.MEHostAgentMetadataBean;
import com.calvodex.meagent.hostagent.provision.MEHostAgentMetadataProvider;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.calvodex.meagent.service.MEAgentServerSettings;
import com.calvodex.meagent.util.MEAgentApiFactoryProvider;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.util.ASSystemPropertiesHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEManifestGenerationHandler {

    /**
     * The server logger gets technical detail and the activity logger gets short operator-facing
     * lines, so most steps below log to both.
     */
    private final Logger logger = MELoggerHandler.getServerLogger();
    private final Logger activityLogger = MELoggerHandler.getActivityLogger();
    private static final String FORWARD_SLASH = "/";

    /**
     * Each call builds a new handler; the only state is the two loggers, so instances are
     * interchangeable.
     */
    public static MEManifestGenerationHandler getInstance() {
        return new MEManifestGenerationHandler();
    }

    /**
     * Passes a null criteria to the host agent lookup and lets the metadata provider merge the
     * parsed beans into that DataObject; the provider returns the ids that changed. The modified
     * time is updated before provisioning is published for those ids, and nothing is published
     * when the list is empty. An MEAgentException is logged and swallowed, so manifestParser still
     * finishes.
     */
    private void addOrUpdateHostApplicationAgentVersion(List<MEHostAgentMetadataBean> configurationMetaDataList) {
        DataObject meApplicationAgentDo = MEHostAgentMetadataProvider.getInstance().getMeHostAgent(null);
        List<Long> metadataToUpdate=null;
        try {
            metadataToUpdate=MEHostAgentMetadataProvider.getInstance().addOrUpdatedHostAgentMetadataToDo(meApplicationAgentDo, configurationMetaDataList);
            logger.log(Level.INFO, "Host Agent metadata update count: {0} ", metadataToUpdate.size());
            activityLogger.log(Level.INFO, "HostAgent metadata update for count: {0} ", metadataToUpdate.size());

            if (metadataToUpdate != null && metadataToUpdate.size() > 0) {
                MEMetadataHandler.getInstance().updateHostManifestModifiedTime(metadataToUpdate);
                MEMetadataHandler.getInstance().publishHostAgentProvisioning(metadataToUpdate);

            }
        } catch (MEAgentException ex) {
            logger.log(Level.SEVERE, "Caught exception addOrUpdateHostApplicationAgentVersion", ex);
        }
    }
    /**
     * Null beans and beans without a metadata id are skipped, so for example three beans with ids
     * 4, null and 9 give the list [4, 9]. Metadata publishing and store timestamps run only when
     * at least one id is collected. The tenant store is republished whenever the input list is
     * non-null, even if it is empty, and a null list does nothing.
     */
    private void addOrUpdateApplicationAgentVersion(List<MEApplicationMetadataBean> meAppMetadata) {
        List<Long> metadataToUpdate = new ArrayList<Long>();
        if(meAppMetadata!=null){
            for(MEApplicationMetadataBean meApp :meAppMetadata){
                if(meApp!=null){
                    Long metadataId=meApp.getMeAppMetadataId();
                    if(metadataId!=null){
                        metadataToUpdate.add(metadataId);
                    }
                }
            }
            logger.log(Level.INFO, "AppAgent metadata update count: {0}", metadataToUpdate.size());
            activityLogger.log(Level.INFO, "AppAgent metadata update for count: {0}", metadataToUpdate.size());
            if (metadataToUpdate != null && !(metadataToUpdate.isEmpty())) {
                MEMetadataHandler.getInstance().publishApplicationAgentMetadata(metadataToUpdate);
                MEAgentHandler.getInstance().updateAgentStoreModifiedTime(metadataToUpdate);
            }
            MEAgentActivationHandler.getInstance().publishTenantApplicationAgentStore();
        }

    }

    /**
     * Same publish, timestamp and store steps as the list-based path, but it calls the no-argument
     * overloads instead of passing a list of changed ids.
     */
    public void regenerateManifestFromDB(){
        MEMetadataHandler.getInstance().publishApplicationAgentMetadata();
        MEAgentHandler.getInstance().updateAgentStoreModifiedTime();
        MEAgentActivationHandler.getInstance().publishTenantApplicationAgentStore();
    }
    /**
     * Returns the OS types of the given application agent metadata ids.
     */
    public Set<String> getAppAgentMetadataOsTypes(List<Long> metadataIds) throws DataAccessException {
        // Builds an IN criteria over the given ids, so metadataIds must not be null. The HashSet
        // removes duplicates, so ids 5, 6 and 7 with OS types linux, linux and windows give
        // {linux, windows}.
        Set<String> osTypes = new HashSet<String>();
        Criteria metadataCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "METADATA_ID"), metadataIds.toArray(), QueryConstants.IN);
        Iterator<?> metadataRows = MEAgentMetadataProvider.getInstance().getMeApplicationAgentMetaData(metadataCriteria, null).getRows("MeApplicationAgentMetadata");
        while (metadataRows.hasNext()) {
            osTypes.add((String) ((Row) metadataRows.next()).get("OS_TYPE"));
        }
        return osTypes;
    }

    /**
     * Looks up metadata by application tag; when no row matches, nothing is written and null is
     * returned. The version row is matched on both metadata id and application type, so one
     * metadata entry can hold one version row per type.
     */
    private Long addOrUpdateApplicationAgentVersion(MEApplicationMetadataBean meApp) {
        Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
        boolean change = false;
        Long agentMetadataId=null;
        String appTag, appChecksum, appPublishUrl, appVersion;
        Integer appType;
        appTag = meApp.getApplicationTag();
        appType = meApp.getApplicationType();
        appVersion = meApp.getApplicationVersion();
        appChecksum = meApp.getApplicationChecksum();
        appPublishUrl = meApp.getApplicationPublishUrl();

        try {
            Criteria tagCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"), appTag, QueryConstants.EQUAL);
            DataObject meApplicationAgentDo = MEHostAgentMetadataProvider.getInstance().getMeHostAgent(tagCriteria);
            if (!meApplicationAgentDo.isEmpty()) {
                Row metadataRow = meApplicationAgentDo.getRow("MeApplicationAgentMetadata");
                agentMetadataId = (Long) metadataRow.get("METADATA_ID");
                Criteria versionCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), agentMetadataId, QueryConstants.EQUAL);
                Criteria versionTypeCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), appType, QueryConstants.EQUAL);
                Row meAgentVersionRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", versionCriteria.and(versionTypeCriteria));
                // With no version row for this metadata id and type, a new one is inserted with
                // the current time as PUBLISHED_TIME and counts as a change.
                if (meAgentVersionRow == null) {
                    meAgentVersionRow = new Row("MeApplicationAgentVersion");
                    meAgentVersionRow.set("PUBLISHED_TIME", System.currentTimeMillis());
                    meAgentVersionRow.set("APPLICATION_CHECKSUM", appChecksum);
                    meAgentVersionRow.set("PUBLISH_URL", appPublishUrl);
                    meAgentVersionRow.set("APPLICATION_VERSION", appVersion);
                    meAgentVersionRow.set("APPLICATION_TYPE", appType);
                    meAgentVersionRow.set("METADATA_ID", agentMetadataId);
                    meApplicationAgentDo.addRow(meAgentVersionRow);
                    change = true;
                    logger.log(Level.INFO, "Added metadata to DB:  {0}", appTag);
                    activityLogger.log(Level.INFO, "Application Agent Information added to DB:  " + appTag);
                } else {
                    // The checksum, URL and version comparisons ignore case, so a stored checksum
                    // "ABC12" and an incoming "abc12" count as unchanged.
                    if (!meApp.getApplicationChecksum().equalsIgnoreCase((String) meAgentVersionRow.get("APPLICATION_CHECKSUM"))) {
                        meAgentVersionRow.set("APPLICATION_CHECKSUM", appChecksum);
                        change = true;
                    }
                    if (!meApp.getApplicationPublishUrl().equalsIgnoreCase((String) meAgentVersionRow.get("PUBLISH_URL"))) {
                        meAgentVersionRow.set("PUBLISH_URL", appPublishUrl);
                        change = true;
                    }
                    if (!meApp.getApplicationVersion().equalsIgnoreCase((String) meAgentVersionRow.get("APPLICATION_VERSION"))) {
                        meAgentVersionRow.set("APPLICATION_VERSION", appVersion);
                        change = true;
                    }
                    // PUBLISHED_TIME is refreshed once, only when at least one of the three fields
                    // differed.
                    if (change) {
                        meAgentVersionRow.set("PUBLISHED_TIME", System.currentTimeMillis());
                        meApplicationAgentDo.updateRow(meAgentVersionRow);
                        logger.log(Level.INFO, "Updated metadata to DB:   "+appTag);
                        activityLogger.log(Level.INFO, "Application Agent Information updated in DB:  "+appTag);
                    }
                }
                // Writes the DataObject back whenever a metadata row was found, whether or not a
                // change was made.
                persistence.update(meApplicationAgentDo);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception addOrUpdateApplicationAgentVersion", ex);
        }
        // The caller gets the metadata id only when a row was inserted or a field changed;
        // otherwise it gets null.
        return (change)?agentMetadataId:null;
    }

    /**
     * The dependency check runs first, and a true result aborts the whole pass with
     * PRECONDITION_FAILED before any parsing or publishing.
     */
    public void manifestParser() throws DataAccessException, MEAgentException {
        logger.log(Level.INFO, "------------------------------------ START OF ME AGENT MANIFEST PARSER ------------------------------------");
        if(MEAgentHandler.getInstance().meAgentDependenciesCheck()){
            logger.log(Level.SEVERE, "Application Agent has cyclic dependencies");
            activityLogger.log(Level.SEVERE, "Application Agent has cyclic dependencies");
            throw new MEAgentException("Application Agents has cyclic dependencies", MEAgentErrorCodes.PRECONDITION_FAILED);
        }
        // A null criteria is passed here, while applicationAgentManifestParser passes an id filter
        // to the same parser.
        List<MEApplicationMetadataBean> appAgent = MEAgentApiFactoryProvider.getAgentMetaDataConfigParserAPI().applicationAgentProvisioning(null);
        addOrUpdateApplicationAgentVersion(appAgent);
        List<MEHostAgentMetadataBean> hostAgent = MEAgentApiFactoryProvider.getHostAgentMetaDataConfigParserAPI().hostAgentProvisioning();
        addOrUpdateHostApplicationAgentVersion(hostAgent);
        logger.log(Level.INFO, "------------------------------------ END OF ME AGENT MANIFEST PARSER ------------------------------------");
    }
    /**
     * Restricts parsing to the given application agent ids through an IN criteria, and leaves host
     * agents untouched. applicationAgentIds must not be null.
     */
    public void applicationAgentManifestParser(List<Long> applicationAgentIds) {
        Criteria criteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), applicationAgentIds.toArray(),QueryConstants.IN);
        List<MEApplicationMetadataBean> appAgent = MEAgentApiFactoryProvider.getAgentMetaDataConfigParserAPI().applicationAgentProvisioning(criteria);
        addOrUpdateApplicationAgentVersion(appAgent);
    }


    /**
     * For each metadata bean, finds its metadata row in meAppDo by id, then the agent row through
     * that row's APPLICATION_AGENT_ID to get the agent name. Beans whose rows are missing, or that
     * end with no publish URL, are left out. The publish URL is set on the incoming bean itself,
     * so callers see it in the input map too. The result is keyed by the input agent ids, and
     * agents with no surviving entry are absent. Null or empty inputs give an empty map.
     */
    public Map<Long, MEApplicationAgentBean>  copyAppAgentFiles(DataObject meAppDo, Map<Long, MEApplicationAgentBean> configMetadataMap) throws Exception {
        Map<Long, MEApplicationAgentBean> updatedApplicationAgentMap = new HashMap();
        if (meAppDo != null && !meAppDo.isEmpty() && configMetadataMap != null && !configMetadataMap.isEmpty()) {

            // Read once before the loop, so every entry in this call uses the same copy mode.
            Boolean iscopy = MEAgentServerSettings.getInstance().getBinaryCopyEnable();
            for (Map.Entry<Long, MEApplicationAgentBean> entry : configMetadataMap.entrySet()) {
                MEApplicationAgentBean applicationAgentBean = entry.getValue();
                Long appAgentId = entry.getKey();
                for (Map.Entry<String, MEApplicationMetadataBean> updatedMetadataEntry : applicationAgentBean.getMeApplicationMetadataMap().entrySet()) {
                    MEApplicationMetadataBean updatedMetadata = updatedMetadataEntry.getValue();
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
                        if (meAppRow != null) {
                            String appName = (String) meAppRow.get("APPLICATION_AGENT_NAME");
                            String publishUrl;
                            // With copying enabled, the file is copied and a URL is derived from
                            // the agent name, OS type and architecture; with copying disabled, the
                            // bean's existing publish URL is used as it is.
                            if (iscopy) {
                                publishUrl = copyAppAgentFiles(appName, sysArch, osType, localUrl);
                            } else {
                                publishUrl = updatedMetadata.getApplicationPublishUrl();
                            }
                            if (publishUrl != null) {
                                logger.log(Level.INFO, "Generating Publish URL for {0} after copying file to ME Agent root dir", appName);
                                updatedMetadata.setApplicationPublishUrl(publishUrl);
                                MEApplicationAgentBean appAgentTemp = null;
                                // The first surviving entry for an agent creates a copy of the
                                // agent bean with a fresh, empty metadata map, so the result holds
                                // only the entries added here; later entries for the same agent go
                                // into that copy.
                                if (!updatedApplicationAgentMap.containsKey(appAgentId)) {
                                    appAgentTemp = new MEApplicationAgentBean(applicationAgentBean);
                                    appAgentTemp.setMeApplicationMetadataMap(new HashMap<String, MEApplicationMetadataBean>());
                                    appAgentTemp.addMEApplicationMetadata(updatedMetadata);
                                    updatedApplicationAgentMap.put(appAgentId, appAgentTemp);
                                } else {
                                    appAgentTemp = updatedApplicationAgentMap.get(appAgentId);
                                    appAgentTemp.addMEApplicationMetadata(updatedMetadata);
                                }
                                updatedApplicationAgentMap.put(appAgentId, appAgentTemp);

                            } else {
                                // The warning is logged only in no-copy mode; a failed copy in
                                // copy mode is dropped without a message here.
                                if(!iscopy) {
                                    logger.log(Level.WARNING, "Copy flag disabled. Publish URL for {0} not available given, Hence failed to add Metadata details to DB", updatedMetadata.getApplicationTag());
                                }
                            }
                        }
                    }
                }
            }
        }
        return updatedApplicationAgentMap;
    }

    /**
     * Returns null when localUrl is empty or the copy reports failure. Example: localUrl
     * "bin/agent.zip", appName "A", osType "linux", sysArch "x64" give publishUrl contextPath +
     * "/agent-data/A/linux/x64/agent.zip" and a target of server home + "/" +
     * publishedDirRelativeUrl + "/agent-data/A/linux/x64/agent.zip". With a null sysArch the
     * "x64/" segment disappears.
     */
    public String copyAppAgentFiles(String appName, String sysArch, String osType, String localUrl) throws Exception {
        if (!MEApplicationUtil.isEmptyString(localUrl)) {
            // This File is used only for its file name; the copy call itself receives the raw
            // localUrl.
            File file = new File(ASSystemPropertiesHandler.getServerHome() + FORWARD_SLASH+localUrl);
            String publishUrlSuffix = "agent-data/" + appName + FORWARD_SLASH + osType;
            sysArch = sysArch == null ? FORWARD_SLASH : FORWARD_SLASH + sysArch + FORWARD_SLASH;
            String publishUrl = MEAgentServerConstants.getInstance().contextPath + FORWARD_SLASH + publishUrlSuffix + sysArch + file.getName();
            String publishUrlRelative = MEAgentServerConstants.getInstance().publishedDirRelativeUrl + FORWARD_SLASH + publishUrlSuffix + sysArch + file.getName();
            String targetFile = ASSystemPropertiesHandler.getServerHome() + FORWARD_SLASH+publishUrlRelative;
            boolean updateFileCreateStatus = MEApplicationUtil.copyFileToMeAgentRootDir(localUrl, targetFile);
            if (updateFileCreateStatus) {
                logger.log(Level.FINE, "Create publish url for ME Application Agent {0} as {1} after copying file into ME Agent root file", new Object[]{appName, publishUrl});
                return publishUrl;
            }
        }
        return null;
    }

    /**
     * Delegates with the bean's local URL and configured checksum.
     */
    public String getChecksumBased(boolean isBuildChecksum, boolean isValidateChecksum, MEApplicationMetadataBean applicationMetadata) throws Exception {
        return getChecksumBased(isBuildChecksum, isValidateChecksum, applicationMetadata.getApplicationLocalUrl(), applicationMetadata.getApplicationChecksum());

    }

    /**
     * Chooses one of three modes. Build and validate returns the computed hash only when it
     * matches the configured value, otherwise null. Build without validation returns the
     * configured value unchanged, with no file read. Without build, it returns a fresh SHA-256 of
     * the file under the server home.
     */
    public String getChecksumBased(boolean isBuildChecksum, boolean isValidateChecksum, String filePath, String checksumFromConf) throws Exception {
        if (isBuildChecksum) {
            if (isValidateChecksum) {
                return genAndValidateChecksum(filePath, checksumFromConf);
            } else {
                return checksumFromConf;
            }
        } else {
            // This path uses File.separator, while copyAppAgentFiles joins paths with "/".
            String localFilePath = ASSystemPropertiesHandler.getServerHome() + File.separator + filePath;
            return MEApplicationUtil.getInstance().getSHA256CheckSum(localFilePath);
        }
    }

    /**
     * A null or empty path returns null without reading any file. A mismatch also returns null, so
     * callers cannot tell a missing path from a failed check by the return value alone.
     */
    private String genAndValidateChecksum(String localPath, String checksumConf) throws Exception {
        String checksum = null;
        if (localPath != null && !localPath.isEmpty()) {
            String localFilePath = ASSystemPropertiesHandler.getServerHome() + File.separator + localPath;
            checksum = MEApplicationUtil.getInstance().getSHA256CheckSum(localFilePath);
            // The comparison ignores case, so an upper-case hex checksum in the configuration
            // still matches the computed one.
            if (!checksumConf.equalsIgnoreCase(checksum)) {
                checksum = null;
                logger.log(Level.WARNING, "Checksum verification failed for file: {0}", localPath);
            }
        }
        return checksum;
    }

    /**
     * Sets the checksum on each metadata bean in place, then builds a filtered copy of the map in
     * the same way as copyAppAgentFiles. An exception for one entry is logged and treated as a
     * null checksum, so the remaining entries are still processed. Agents with no entry that got a
     * checksum are absent from the result.
     */
    public Map<Long, MEApplicationAgentBean> updateChecksumForAppAgents(Map<Long, MEApplicationAgentBean> applicationAgentBeanMap, boolean isBuildChecksum, boolean isValidateChecksum) {
        Map<Long, MEApplicationAgentBean> updatedAgentBeanMap = new HashMap();
        for (Map.Entry<Long, MEApplicationAgentBean> entry : applicationAgentBeanMap.entrySet()) {
            MEApplicationAgentBean bean = entry.getValue();
            Long appAgentId = entry.getKey();
            for (Map.Entry<String, MEApplicationMetadataBean> metadataEntry : bean.getMeApplicationMetadataMap().entrySet()) {
                MEApplicationMetadataBean metadataBean = metadataEntry.getValue();
                logger.log(Level.INFO, "Process Checksum for ME Application Metadata tag {0}", metadataBean.getApplicationTag());
                String checksum = null;
                try {
                    checksum = getChecksumBased(isBuildChecksum, isValidateChecksum, metadataBean);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Checksum Error for ME Metadata tag: {0} {1}", new Object[]{metadataBean.getApplicationTag(), ex});
                }
                if (checksum == null) {
                    logger.log(Level.WARNING, "Checksum Error for ME Metadata tag: {0}", metadataBean.getApplicationTag());
                } else {
                    metadataBean.setApplicationChecksum(checksum);
                    MEApplicationAgentBean agentTemp = null;
                    // The first good entry for an agent creates a copy of the bean with an empty
                    // metadata map; later good entries are added to that copy.
                    if(!updatedAgentBeanMap.containsKey(appAgentId)){
                        agentTemp = new MEApplicationAgentBean(bean);
                        agentTemp.setMeApplicationMetadataMap(new HashMap<String,MEApplicationMetadataBean>());
                        agentTemp.addMEApplicationMetadata(metadataBean);
                    }
                    else{
                       agentTemp = updatedAgentBeanMap.get(appAgentId);
                       agentTemp.addMEApplicationMetadata(metadataBean);
                    }
                    updatedAgentBeanMap.put(appAgentId, agentTemp);
                }
            }
        }
        return updatedAgentBeanMap;
    }


}
