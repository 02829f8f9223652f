/*
 * Builds per-OS JSON manifest files (windows, linux, mac) for application agents and for the host
 * agent, and records where the host manifests live as server metadata. Each publish method loads
 * one DataObject from a metadata provider and walks its agent rows. For each agent it reads a JSON
 * file whose entries carry an application_tag, matches each tag to metadata and version rows, and
 * sorts the resulting JSON objects into one array per OS. Each non-empty array is written through
 * the file access API. The host path then passes the set of platforms it wrote to the server files
 * handler. The third method maps metadata ids to OS types and upserts manifest paths as server
 * metadata. Every public method catches and logs all exceptions, so a failure stops the remaining
 * work but leaves files already written in place.
 */
package com.calvodex.meagent.applicationagent.provision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.hostagent.provision.MEHostAgentMetadataProvider;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.server.MEAgentServerDataProvider;
import com.calvodex.meagent.server.MEAgentServerFilesHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.calvodex.meagent.util.MEAgentApiFactoryProvider;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.fileaccess.ASFileAccessAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-call state apart from the two loggers, so instances can be created freely and
 * nothing is shared between publish calls.
 */
public class MEMetadataHandler {

    /**
     * The server logger takes tracing and caught exceptions; the activity logger below records
     * each manifest that is generated or registered.
     */
    private final Logger logger = MELoggerHandler.getServerLogger();
    private final Logger activityLogger = MELoggerHandler.getActivityLogger();
    /**
     * Publish URLs may hold the platform file separator; it is rewritten to this so manifest URLs
     * use '/', e.g. "x\y\z.zip" on Windows becomes "x/y/z.zip".
     */
    private static final String FORWARD_SLASH="/";

    /**
     * Returns a fresh instance on every call rather than a shared singleton, which works because
     * the class keeps no mutable state.
     */
    public static MEMetadataHandler getInstance() {
        return new MEMetadataHandler();
    }

    /**
     * Passing null applies no metadata filter, so every agent row is processed, osToWrite stays
     * empty, and every OS array that has entries is written.
     */
    public void publishApplicationAgentMetadata(){
        publishApplicationAgentMetadata(null);
    }

    /**
     * For each agent row, this resolves its dependencies in order, builds one manifest per OS from
     * its addon file and the matching metadata and version rows, and writes the OS files the
     * filter allows. A null or empty id list means a full publish.
     */
    public void publishApplicationAgentMetadata(List<Long> applicationAgentMetadataIds) {
        try {
            logger.log(Level.FINE, "inside publishApplicationAgentMetadata method");
            // Passed to the provider to request the loaded metadata rows sorted ascending by their
            // ORDER column.
            SortColumn metadataOrder = new SortColumn(Column.getColumn("MeApplicationAgentMetadata", "ORDER"), true);
            DataObject meApplicationAgentDo = MEAgentMetadataProvider.getInstance().
                    getMEApplicationAgentWithDependencies(null, metadataOrder);
            // An empty DataObject writes nothing and raises no error.
            if (!meApplicationAgentDo.isEmpty()) {

                Criteria metadataIdsCriteria = null;
                // With no ids the criteria stays null, and getRows below then returns every
                // MeApplicationAgent row.
                if (applicationAgentMetadataIds != null && !applicationAgentMetadataIds.isEmpty()) {
                    metadataIdsCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "METADATA_ID"), applicationAgentMetadataIds.toArray(), QueryConstants.IN);
                }
                // The same DataObject is queried again for dependency, metadata and version rows,
                // so no further database load happens per agent.
                Iterator meAgents = meApplicationAgentDo.getRows("MeApplicationAgent",metadataIdsCriteria);

                String agentName = null;
                while (meAgents.hasNext()) {

                    Row meAgent = (Row) meAgents.next();
                    String agentUuid = (String) meAgent.get("APPLICATION_AGENT_UUID");
                    String clsHandler = (String) meAgent.get("META_HANDLER_CLASS");

                    Iterator meDependenciesIterator = meApplicationAgentDo.getRows("MeAplAgentDependenciesMapping", new Criteria(Column.getColumn("MeAplAgentDependenciesMapping", "APPLICATION_AGENT_ID"), meAgent.get("APPLICATION_AGENT_ID"), QueryConstants.EQUAL));
                    // Keyed by DEPENDENCIES_ORDER so that iteration is ascending. For example,
                    // rows (2,"b") and (1,"a") give ["a","b"]. A repeated order value keeps only
                    // the UUID put last.
                    TreeMap<Integer, String> dependencies = new TreeMap<>();
                    while (meDependenciesIterator.hasNext()) {
                        Row dependenciesRow = (Row) meDependenciesIterator.next();
                        int order = (Integer) dependenciesRow.get("DEPENDENCIES_ORDER");
                        // A dependency with no MeApplicationAgent row in the same DataObject is
                        // logged and left out, so publishing goes on for the remaining agents.
                        Row meAgentDependentRow = meApplicationAgentDo.getRow("MeApplicationAgent", new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), dependenciesRow.get("DEPENDENCIES_APPLICATION_ID"), QueryConstants.EQUAL));
                        if (meAgentDependentRow == null) {
                            logger.log(Level.WARNING, "No application agent found for the dependency id {0}", dependenciesRow.get("DEPENDENCIES_APPLICATION_ID"));
                            continue;
                        }
                        String agentUUID = (String) meAgentDependentRow.get("APPLICATION_AGENT_UUID");
                        dependencies.put(order, agentUUID);
                    }

                    // Copies the UUIDs out in key order into a plain list, which is later stored
                    // under "dependencies".
                    ArrayList<String> depString = new ArrayList<>();
                    for (Map.Entry<Integer, String> entry : dependencies.entrySet()) {
                        depString.add(entry.getValue());
                    }

                    String filePath = (String) meAgent.get("AGENT_METADATA_FILE");
                    // Each entry in this file is one addon, and get("application_tag") below
                    // throws if an entry has no tag. The outer catch then ends the whole publish
                    // run.
                    JSONArray agentMeAddonsArray = MEApplicationUtil.getInstance().readJSONArray(filePath);
                    JSONArray windowsMetadataArray = new JSONArray();
                    JSONArray macMetadataArray = new JSONArray();
                    JSONArray linuxMetadataArray = new JSONArray();
                    // Collects the OS types of metadata rows whose ids were requested. It is
                    // filled only when a filter is given and decides which OS files get rewritten.
                    ArrayList<String> osToWrite = new ArrayList<>();
                    for (int i = 0; i < agentMeAddonsArray.length(); i++) {
                        JSONObject agentObj = agentMeAddonsArray.getJSONObject(i);
                        String tag = (String) agentObj.get("application_tag");
                        agentName=(String) meAgent.get("APPLICATION_AGENT_NAME");

                        Long appAgentId=(Long) meAgent.get("APPLICATION_AGENT_ID");
                        // Matching on both agent id and tag can select several metadata rows, for
                        // instance one per OS, and each of them becomes its own manifest entry.
                        Criteria agentIdCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata","APPLICATION_AGENT_ID"), appAgentId, QueryConstants.EQUAL);
                        agentIdCriteria=agentIdCriteria.and(new Criteria(Column.getColumn("MeApplicationAgentMetadata","APPLICATION_TAG_NAME"), tag, QueryConstants.EQUAL));
                        Iterator iterator=meApplicationAgentDo.getRows("MeApplicationAgentMetadata",agentIdCriteria );
                        while (iterator.hasNext()){
                            Row agentMetadata = (Row)iterator.next();
                            String osType = (String) agentMetadata.get("OS_TYPE");
                            Long metadataId = (Long)agentMetadata.get("METADATA_ID");
                            String meMetaTag=(String) agentMetadata.get("APPLICATION_TAG_NAME");

                            // Without a filter nothing is added here, which later means every OS
                            // with entries is written.
                            if(applicationAgentMetadataIds!=null && applicationAgentMetadataIds.contains(metadataId)){
                                osToWrite.add(osType);
                            }

                            JSONObject customMetadataObject=null;
                            // The handler class is loaded by reflection for each metadata row. It
                            // must implement MEApplicationAgentInterface and have a public no-arg
                            // constructor, or the exception aborts the run.
                            if(clsHandler!=null){
                                MEApplicationAgentInterface meApplicationMetadataInterface=(MEApplicationAgentInterface)Class.forName(clsHandler).newInstance();
                                customMetadataObject = meApplicationMetadataInterface.getCustomMetadataObject(meMetaTag);
                            }
                            JSONObject metadataJson = new JSONObject();
                            // The version row is looked up by metadata id. When there is none,
                            // metadataJson stays empty and the OS checks below leave the row out.
                            Criteria criteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), metadataId, QueryConstants.EQUAL);
                            Row versionRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", criteria);
                            if (versionRow != null) {
                                String publishUrl = (String) versionRow.get("PUBLISH_URL");
                                // Applies the separator rewrite described at FORWARD_SLASH.
                                metadataJson.put("agent_url", publishUrl.replace(File.separator,FORWARD_SLASH));
                                metadataJson.put("agent_version", versionRow.get("APPLICATION_VERSION"));

                                // The checksum is nested inside a signed_data object rather than
                                // placed at the top level of the entry.
                                String checksum = (String)versionRow.get("APPLICATION_CHECKSUM");
                                JSONObject signedData = new JSONObject();
                                signedData.put("checksum_value",checksum);
                                metadataJson.put("signed_data",signedData);
                                // As in the host agent path, a file entry with no
                                // detached_signature is published without one.
                                metadataJson.put("detached_signature", agentObj.opt("detached_signature"));
                                metadataJson.put("agent_register", agentMetadata.get("REGISTER_LIB"));
                                metadataJson.put("agent_notification", agentMetadata.get("NOTIFICATION_LIB"));
                                metadataJson.put("install_dir",agentMetadata.get("INSTALLATION_DIR"));
                                metadataJson.put("min_os_version",agentMetadata.get("MIN_OS_VERSION"));
                                metadataJson.put("evaluator_lib",agentMetadata.get("EVALUATOR_LIB"));
                                metadataJson.put("system_architecture",agentMetadata.get("SYSTEM_ARCHITECTURE"));
                                metadataJson.put("application_tag",agentMetadata.get("APPLICATION_TAG_NAME"));
                                metadataJson.put("application_name",agentName);
                                metadataJson.put("application_uuid",agentUuid);
                                metadataJson.put("order", agentMetadata.get("ORDER"));

                                // The configuration key appears only when a handler class is set
                                // and returns a non-null object for this tag.
                                if(customMetadataObject!=null){
                                    metadataJson.put("configuration", customMetadataObject);
                                }
                            }

                            // Empty entries and OS types other than windows, linux or mac are
                            // dropped, so only these three arrays receive entries.
                            if (osType.equals("windows") && metadataJson.length()!=0) {
                                windowsMetadataArray.put(metadataJson);
                            }else if(osType.equals("linux") && metadataJson.length()!=0){
                                linuxMetadataArray.put(metadataJson);
                            }else if(osType.equals("mac") && metadataJson.length()!=0){
                                macMetadataArray.put(metadataJson);
                            }

                        }

                    }

                    // Built from the last agentName set in the loop above. For agent "Foo" the
                    // windows relative path is agent-data/Foo/windows/Foo-manifest.json, and
                    // getMetadataFilePath resolves it.
                    String metadataFileName = agentName + "-manifest.json";
                    String filePathWin = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().
                            getMetadataFilePath("agent-data" + File.separator + agentName + File.separator + "windows" + File.separator + metadataFileName);
                    String filePathLinux = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().
                            getMetadataFilePath("agent-data" + File.separator + agentName + File.separator + "linux" + File.separator + metadataFileName);
                    String filePathMac = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().
                            getMetadataFilePath("agent-data" + File.separator + agentName + File.separator + "mac" + File.separator + metadataFileName);

                    JSONObject metadataObjCollectionWin = new JSONObject();
                    JSONObject metadataObjCollectionLinux = new JSONObject();
                    JSONObject metadataObjCollectionMac = new JSONObject();

                    // Every OS object gets an "agents" array, even an empty one, but an empty
                    // array is never written because of the length checks below.
                    metadataObjCollectionWin.put("agents", windowsMetadataArray);
                    metadataObjCollectionLinux.put("agents", linuxMetadataArray);
                    metadataObjCollectionMac.put("agents", macMetadataArray);
                    // The same ordered dependency list goes into all three OS manifests, and only
                    // when at least one dependency resolved.
                    if(!depString.isEmpty()){
                        metadataObjCollectionLinux.put("dependencies",depString);
                        metadataObjCollectionWin.put("dependencies",depString);
                        metadataObjCollectionMac.put("dependencies",depString);
                    }
                    // Written only when the OS has entries and either there is no filter or a
                    // requested id maps to this OS. For example, if the filter matches only a
                    // linux row, only the linux file is rewritten and the windows file keeps its
                    // old content.
                    if(windowsMetadataArray.length()>0 &&(osToWrite.isEmpty() || osToWrite.contains("windows"))){
                        ASApiFactoryProvider.getFileAccessAPI().writeFile(filePathWin,metadataObjCollectionWin.toString().getBytes());
                        activityLogger.log(Level.INFO, "Windows Manifest Generated for {0}", agentName);
                    }
                    if(linuxMetadataArray.length()>0 &&(osToWrite.isEmpty() || osToWrite.contains("linux"))){
                        ASApiFactoryProvider.getFileAccessAPI().writeFile(filePathLinux,metadataObjCollectionLinux.toString().getBytes());
                        activityLogger.log(Level.INFO, "Linux Manifest Generated for {0}", agentName);
                    }
                    if(macMetadataArray.length()>0 &&(osToWrite.isEmpty() || osToWrite.contains("mac"))){
                        ASApiFactoryProvider.getFileAccessAPI().writeFile(filePathMac,metadataObjCollectionMac.toString().getBytes());
                        activityLogger.log(Level.INFO, "Mac OS Manifest Generated for {0}", agentName);
                    }

                }
            }
        } catch (Exception e) {
            // Any exception ends the loop over agents, so later agents are not published in that
            // run.
            logger.log(Level.SEVERE, "Caught exception while publishing agent Metadata ", e);
        }
    }

    /**
     * The no-arg form processes all host agent rows, as described on the list overload.
     */
    public void publishHostAgentProvisioning(){
        publishHostAgentProvisioning(null);
    }

    /**
     * Null or empty metadataIds means all host agent rows are processed.
     */
    public void publishHostAgentProvisioning(List<Long> metadataIds) {
        try {
            logger.log(Level.INFO, "ME Host agent Manifest file generation process");
            // Fetched once and reused for every OS file written below.
            ASFileAccessAPI fileAccessAPI = ASApiFactoryProvider.getFileAccessAPI();
            DataObject meApplicationAgentDo = MEHostAgentMetadataProvider.getInstance().getMeHostAgent(null);
            // Collects the platform constants of every manifest written in this run, across all
            // agents, for the server notification at the end.
            Set<Integer> osType=new HashSet<>();
            if (!meApplicationAgentDo.isEmpty()) {
                Criteria metadataIdsCriteria = null;
                if (metadataIds != null && metadataIds.size() > 0) {
                    metadataIdsCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "METADATA_ID"), metadataIds.toArray(), QueryConstants.IN);
                }
                Iterator meAgents = meApplicationAgentDo.getRows("MeApplicationAgent",metadataIdsCriteria);
                while (meAgents.hasNext()) {
                    Row meAgent = (Row) meAgents.next();
                    // Each host agent row names its own addon file, and each entry there must
                    // carry an application_tag.
                    String hostFilePath = (String) meAgent.get("AGENT_METADATA_FILE");
                    JSONArray agentMeAddonsArray = MEApplicationUtil.getInstance().readJSONArray(hostFilePath);
                    JSONArray windowsProvisioning = new JSONArray();
                    JSONArray macProvisioning = new JSONArray();
                    JSONArray linuxProvisioning = new JSONArray();
                    for (int i = 0; i < agentMeAddonsArray.length(); i++) {
                        JSONObject agentObj = agentMeAddonsArray.getJSONObject(i);
                        String tag = (String) agentObj.get("application_tag");
                        // The lookup is by tag alone, across all metadata rows in the DataObject,
                        // not limited to the current agent.
                        Criteria agentTag = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"), tag, QueryConstants.EQUAL);
                        Row agentMetadata = meApplicationAgentDo.getRow("MeApplicationAgentMetadata", agentTag);
                        if (agentMetadata == null) {
                            logger.log(Level.WARNING, "No metadata found in DB for the tag {0}", tag);
                            continue;
                        }
                        String appTag = (String) agentMetadata.get("APPLICATION_TAG_NAME");
                        Long metadataId = (Long) agentMetadata.get("METADATA_ID");

                        JSONObject metadataJson = new JSONObject();
                        String zipChecksum = null;
                        String upgraderChecksum = null;
                        // Only the version row of type AGENT_BINARY for this metadata id supplies
                        // the version, architecture, register library, zip URL and zip checksum.
                        Criteria criteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), MEAgentServerConstants.AGENT_BINARY, QueryConstants.EQUAL);
                        Criteria criteriaMetaData = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), metadataId, QueryConstants.EQUAL);
                        Row versionRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", criteriaMetaData.and(criteria));
                        if (versionRow != null) {
                            metadataJson.put("application_tag", tag);
                            metadataJson.put("host_agent_version", versionRow.get("APPLICATION_VERSION"));
                            metadataJson.put("system_architecture", agentMetadata.get("SYSTEM_ARCHITECTURE"));
                            metadataJson.put("host_agent_register", agentMetadata.get("REGISTER_LIB"));
                            String publishUrl = (String) versionRow.get("PUBLISH_URL");
                            // A null publish URL leaves host_agent_zip_url out instead of failing
                            // on the replace.
                            if (publishUrl != null) {
                                metadataJson.put("host_agent_zip_url", publishUrl.replace(File.separator, FORWARD_SLASH));
                            }
                            // Stays null when there is no binary version row. Putting null into an
                            // org.json object leaves the key absent.
                            zipChecksum = (String) versionRow.get("APPLICATION_CHECKSUM");
                        }
                        // A second lookup for the AGENT_UPGRADER row of the same metadata id. It
                        // can add the upgrader URL even when no binary row was found.
                        criteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), MEAgentServerConstants.AGENT_UPGRADER, QueryConstants.EQUAL);
                        criteriaMetaData = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), metadataId, QueryConstants.EQUAL);
                        Row upgraderVersionRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", criteriaMetaData.and(criteria));
                        if(upgraderVersionRow!=null){
                            String upgraderUrl = (String) upgraderVersionRow.get("PUBLISH_URL");
                            if (upgraderUrl != null) {
                                metadataJson.put("host_agent_upgrader_url", upgraderUrl.replace(File.separator, FORWARD_SLASH));
                            }
                            upgraderChecksum=(String) upgraderVersionRow.get("APPLICATION_CHECKSUM");
                        }
                        // signed_data and the signature are added only for a tag with a version
                        // row, so the length checks below leave out a tag with none.
                        JSONObject signedData = new JSONObject();
                        // If either checksum is null, org.json's put leaves that key out of
                        // signed_data.
                        signedData.put("host_agent_zip_checksum",zipChecksum);
                        signedData.put("host_agent_upgrader_checksum",upgraderChecksum);

                        if (metadataJson.length() != 0) {
                            metadataJson.put("signed_data", signedData);
                            metadataJson.put("detached_signature", agentObj.opt("detached_signature"));
                        }
                        // Only the DB OS_TYPE decides which array the entry joins. Tags with other
                        // values are dropped.
                        String osTypeFromDB = (String) agentMetadata.get("OS_TYPE");
                        if (osTypeFromDB.equals("windows") && metadataJson.length()!=0) {
                            windowsProvisioning.put(metadataJson);
                            logger.log(Level.INFO, "ME Host agent Manifest content added for WINDOWS");
                        }else if(osTypeFromDB.equals("linux") && metadataJson.length()!=0){
                            linuxProvisioning.put(metadataJson);
                            logger.log(Level.INFO, "ME Host agent Manifest content added for LINUX");
                        }else if(osTypeFromDB.equals("mac") && metadataJson.length()!=0){
                            macProvisioning.put(metadataJson);
                            logger.log(Level.INFO, "ME Host agent Manifest content added for MAC");
                        }
                    }

                    // Each non-empty OS array is written to a fixed path under
                    // agent-data/MeHostAgent, and its platform constant is recorded for the
                    // notification.
                    if(windowsProvisioning.length()>0){
                        JSONObject hostAgentProvisioning = new JSONObject();
                        hostAgentProvisioning.put("hostagent", windowsProvisioning);
                        String filePath = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath("agent-data" + File.separator + "MeHostAgent" + File.separator + "windows" + File.separator + "hostagent-manifest.json");
                        fileAccessAPI.writeFile(filePath, hostAgentProvisioning.toString().getBytes());
                        logger.log(Level.INFO, "ME Host agent Manifest file generated for WINDOWS");
                        osType.add(MEAgentServerConstants.WINDOWS_PLATFORM);
                    }
                    if(linuxProvisioning.length()>0){
                        JSONObject hostAgentProvisioning = new JSONObject();
                        hostAgentProvisioning.put("hostagent", linuxProvisioning);
                        String filePath = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath("agent-data" + File.separator + "MeHostAgent" + File.separator + "linux" + File.separator + "hostagent-manifest.json");
                        fileAccessAPI.writeFile(filePath, hostAgentProvisioning.toString().getBytes());
                        logger.log(Level.INFO, "ME Host agent Manifest file generated for LINUX");
                        osType.add(MEAgentServerConstants.LINUX_PLATFORM);
                    }
                    if(macProvisioning.length()>0){
                        JSONObject hostAgentProvisioning = new JSONObject();
                        hostAgentProvisioning.put("hostagent", macProvisioning);
                        String filePath = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath("agent-data" + File.separator + "MeHostAgent" + File.separator + "mac" + File.separator + "hostagent-manifest.json");
                        fileAccessAPI.writeFile(filePath, hostAgentProvisioning.toString().getBytes());
                        logger.log(Level.INFO, "ME Host agent Manifest file generated for MAC");
                        osType.add(MEAgentServerConstants.MAC_PLATFORM);
                    }
                }
            }
            // Runs after every agent is processed, and also when the DataObject was empty, in
            // which case the set is empty. It is skipped only when an exception occurred earlier.
            MEAgentServerFilesHandler.getInstance().publishServerProvisioningMetaForAllCustomers(osType);
            // Records completion time in the activity log, so a missing entry points to a run that
            // ended in the catch below.
            activityLogger.log(Level.INFO, "ME Host agent metadata Update : {0}", MEApplicationUtil.getCurrentTime());
        } catch (Exception e) {
            // Errors are logged and swallowed, so callers get no signal that manifests or server
            // metadata were not updated.
            logger.log(Level.SEVERE, "Caught exception while publishing host agent provisioning ", e);
        }
    }

    /**
     * Finds which OS types the given metadata ids belong to, for the application named "ME Agent
     * Framework", and upserts a server metadata entry pointing at the host manifest path for each
     * of those OS types. The list must be non-null, since contains is called on it.
     */
    public void updateHostManifestModifiedTime(List<Long> metaDataToUpdate) {
        try {
            logger.log(Level.INFO, "ME Host agent Manifest metadata updation process");
            // Loads only host agent data for the application with this exact name, so ids
            // belonging to other applications are ignored.
            Criteria criteria = new Criteria(Column.getColumn("MeApplication", "APPLICATION_NAME"), "ME Agent Framework", QueryConstants.EQUAL);
            DataObject meApplicationAgentDo = MEHostAgentMetadataProvider.getInstance().getMeHostAgent(criteria);
            // Declared outside the agent loop, so OS types found for earlier agents carry into
            // later iterations.
            Set<String> osMetaToUpdate=new HashSet<>();
            if (!meApplicationAgentDo.isEmpty()) {
                // Unlike the publish methods, no id filter is applied here. Every agent row is
                // scanned, and the id match happens per metadata row.
                Iterator meAgents = meApplicationAgentDo.getRows("MeApplicationAgent");
                while (meAgents.hasNext()) {
                    Row meAgent = (Row) meAgents.next();
                    Iterator iterator=meApplicationAgentDo.getRows("MeApplicationAgentMetadata",new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_AGENT_ID"),meAgent.get("APPLICATION_AGENT_ID"),QueryConstants.EQUAL));
                    while (iterator.hasNext()){
                        Row agentMetadata = (Row)iterator.next();
                        Long metadataId = (Long)agentMetadata.get("METADATA_ID");
                        // Only metadata rows whose id is in the requested list contribute their OS
                        // type. The set keeps each OS at most once.
                        if(metaDataToUpdate.contains(metadataId)){
                            String osType = (String) agentMetadata.get("OS_TYPE");
                            if(osType.equals("windows")){
                                osMetaToUpdate.add("windows");
                            }else if(osType.equals("mac")){
                                osMetaToUpdate.add("mac");
                            }else if(osType.equals("linux")){
                                osMetaToUpdate.add("linux");
                            }
                        }
                    }

                    String key = null;
                    String path = null;
                    // Paths are joined with "/" regardless of platform. runTimeFilePath is
                    // prefixed only when it is non-empty. For example, contextPath "ctx" gives
                    // "ctx/agent-data/MeHostAgent/".
                    if (MEApplicationUtil.isEmptyString(MEAgentServerConstants.getInstance().runTimeFilePath)) {
                        path = MEAgentServerConstants.getInstance().contextPath + "/" + "agent-data" + "/" + "MeHostAgent" + "/";
                    } else {
                        path = MEAgentServerConstants.getInstance().runTimeFilePath + "/" + MEAgentServerConstants.getInstance().contextPath + "/" + "agent-data" + "/" + "MeHostAgent" + "/";
                    }
                    // Each OS has its own fixed key. The call receives that key, the full manifest
                    // path and the platform constant, e.g.
                    // "ctx/agent-data/MeHostAgent/windows/hostagent-manifest.json".
                    if(osMetaToUpdate.contains("windows")){
                        key = "mehostagent-manifest-win";
                        MEAgentServerDataProvider.getInstance().addorUpdateServerMetadata(key, path + "windows" + "/" + "hostagent-manifest.json", MEAgentServerConstants.WINDOWS_PLATFORM);
                        activityLogger.log(Level.INFO, "ME Host agent manifest metadata updated in DB for WINDOWS");
                    }
                    if(osMetaToUpdate.contains("linux")){
                        key = "mehostagent-manifest-linux";
                        MEAgentServerDataProvider.getInstance().addorUpdateServerMetadata(key, path + "linux" + "/" + "hostagent-manifest.json", MEAgentServerConstants.LINUX_PLATFORM);
                        activityLogger.log(Level.INFO, "ME Host agent manifest metadata updated in DB for LINUX");
                    }
                    if(osMetaToUpdate.contains("mac")){
                        key = "mehostagent-manifest-mac";
                        MEAgentServerDataProvider.getInstance().addorUpdateServerMetadata(key, path + "mac" + "/" + "hostagent-manifest.json", MEAgentServerConstants.MAC_PLATFORM);
                        activityLogger.log(Level.INFO, "ME Host agent manifest metadata updated in DB  for MAC");
                    }
                }
            }
        } catch (Exception e) {
            // The exception is appended to the message text rather than passed as a throwable, so
            // only its string form is logged, not its stack trace.
            logger.log(Level.SEVERE, "Caught exception while publishing host agent provisioning" + e);
        }
    }
}
