/*
 * Builds JSON manifest files that describe application agents and host agents, one file per
 * operating system (windows, linux, mac), from metadata, dependency and version rows. It also
 * records in server metadata where the host agent manifests live. publishApplicationAgentMetadata
 * walks each agent, orders its dependencies, and joins each metadata row with its version row and
 * optional custom configuration into an "agents" array per OS. publishHostAgentProvisioning does
 * the same for host agent binaries and upgraders, then hands the set of platforms it wrote to the
 * server-files publisher. Both use getDetachedSignature to Base64-encode the stored signature.
 * Every public method catches its own exceptions and only logs them.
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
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
 * Holds no state besides the two loggers, so separate instances behave the same and share nothing
 * but the loggers they fetch.
 */
public class MEMetadataHandler {
    /**
     * Diagnostic log for progress and failures; the activity logger below records each manifest
     * written or metadata updated.
     */
    private final Logger logger = MELoggerHandler.getServerLogger();
    private final Logger activityLogger = MELoggerHandler.getActivityLogger();
    /**
     * Used to turn File.separator in stored publish URLs into '/', so URLs read the same whatever
     * OS the server runs on; on a server whose separator is already '/' the replace changes
     * nothing.
     */
    private static final String FORWARD_SLASH = "/";

    /**
     * Creates a new object on each call rather than returning a shared one.
     */
    public static MEMetadataHandler getInstance() {
        return new MEMetadataHandler();
    }

    /**
     * Passing null publishes every agent with no metadata-id filter, and since no requested OS is
     * then collected, every non-empty OS manifest is written.
     */
    public void publishApplicationAgentMetadata() {
        publishApplicationAgentMetadata(null);
    }

    /**
     * For each agent, resolves ordered dependency UUIDs, builds per-OS entry arrays and writes up
     * to three manifest files. A non-empty id list narrows which agent rows are read and which OS
     * files are rewritten; null or empty means all.
     */
    public void publishApplicationAgentMetadata(List<Long> applicationAgentMetadataIds) {
        try {
            logger.log(Level.FINE, "inside publishApplicationAgentMetadata method");
            // Sort on the metadata ORDER column, used for both loads below so the metadata rows
            // that drive the entry loop come back in that order.
            SortColumn metadataOrder = new SortColumn(Column.getColumn("MeApplicationAgentMetadata", "ORDER"), true);
            // One data object holding agents, dependency mappings, metadata and version rows; all
            // later lookups filter it in memory with criteria instead of querying again.
            DataObject meApplicationAgentDo = MEAgentMetadataProvider.getInstance().getMEApplicationAgentWithDependencies(null, metadataOrder);

            // When nothing is loaded, no file is written and nothing is logged beyond the FINE
            // entry.
            if (!meApplicationAgentDo.isEmpty()) {
                Criteria metadataIdsCriteria = null;
                // An empty list is treated like null: no criteria, so all agent rows are read.
                if (applicationAgentMetadataIds != null && !applicationAgentMetadataIds.isEmpty()) {
                    metadataIdsCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "METADATA_ID"), applicationAgentMetadataIds.toArray(), QueryConstants.IN);
                }
                Iterator<?> meAgents = meApplicationAgentDo.getRows("MeApplicationAgent", metadataIdsCriteria);
                // Declared outside the loop and set from the current agent row inside the metadata
                // loop; it names the output folder and file.
                String agentName = null;
                while (meAgents.hasNext()) {
                    Row meAgent = (Row) meAgents.next();
                    String agentUuid = (String) meAgent.get("APPLICATION_AGENT_UUID");
                    // Optional class name; when present it is instantiated reflectively per
                    // metadata row to supply a "configuration" object for that tag.
                    String clsHandler = (String) meAgent.get("META_HANDLER_CLASS");

                    // Mapping rows that list the agents this agent depends on.
                    Iterator<?> meDependenciesIterator = meApplicationAgentDo.getRows("MeAplAgentDependenciesMapping", new Criteria(Column.getColumn("MeAplAgentDependenciesMapping", "APPLICATION_AGENT_ID"), meAgent.get("APPLICATION_AGENT_ID"), QueryConstants.EQUAL));

                    // Keyed by DEPENDENCIES_ORDER so the UUIDs come out ascending; two mappings
                    // with the same order keep only the later one. Example: orders 2→"b" and 1→"a"
                    // give the list ["a","b"].
                    TreeMap<Integer, String> dependencies = new TreeMap<>();
                    while (meDependenciesIterator.hasNext()) {
                        Row dependenciesRow = (Row) meDependenciesIterator.next();

                        int order = (int) dependenciesRow.get("DEPENDENCIES_ORDER");
                        // A dependency whose agent row is absent is logged and left out, so the
                        // publish goes on for this and the remaining agents.
                        Row meAgentDependentRow = meApplicationAgentDo.getRow("MeApplicationAgent", new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"),
                                dependenciesRow.get("DEPENDENCIES_APPLICATION_ID"), QueryConstants.EQUAL));
                        if (meAgentDependentRow == null) {
                            logger.log(Level.WARNING, "No application agent found for the dependency id {0}", dependenciesRow.get("DEPENDENCIES_APPLICATION_ID"));
                            continue;
                        }
                        String agentUUID = (String) meAgentDependentRow.get("APPLICATION_AGENT_UUID");
                        dependencies.put(order, agentUUID);
                    }

                    // Flattens the ordered map into the plain list written as "dependencies".
                    ArrayList<String> depString = new ArrayList<>();
                    for (Map.Entry<Integer, String> entry : dependencies.entrySet()) {
                        depString.add(entry.getValue());
                    }

                    // Loaded for each agent with no filter; its rows only supply tag names in
                    // ORDER sequence. For each tag, the current agent's own metadata rows with
                    // that tag are then looked up in meApplicationAgentDo.
                    DataObject meAppDO = MEAgentMetadataProvider.getInstance().getMeApplicationAgentMetaData(null, metadataOrder);
                    Iterator<?> orderedMetadataRows = meAppDO.getRows("MeApplicationAgentMetadata");

                    JSONArray windowsMetadataArray = new JSONArray();
                    JSONArray macMetadataArray = new JSONArray();
                    JSONArray linuxMetadataArray = new JSONArray();

                    // OS types of this agent's rows whose METADATA_ID was requested; it may hold
                    // repeats but is only checked with isEmpty and contains.
                    ArrayList<String> osToWrite = new ArrayList<>();
                    while (orderedMetadataRows.hasNext()) {
                        Row meAppMetaData = (Row) orderedMetadataRows.next();
                        String tag = meAppMetaData.getString("APPLICATION_TAG_NAME");
                        agentName = (String) meAgent.get("APPLICATION_AGENT_NAME");

                        Long appAgentId = (Long) meAgent.get("APPLICATION_AGENT_ID");
                        Criteria agentIdCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_AGENT_ID"), appAgentId, QueryConstants.EQUAL);
                        agentIdCriteria = agentIdCriteria.and(new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"), tag, QueryConstants.EQUAL));
                        Iterator<?> iterator = meApplicationAgentDo.getRows("MeApplicationAgentMetadata", agentIdCriteria);
                        while (iterator.hasNext()) {
                            Row agentMetadata = (Row) iterator.next();
                            String osType = (String) agentMetadata.get("OS_TYPE");
                            Long metadataId = (Long) agentMetadata.get("METADATA_ID");
                            String meMetaTag = (String) agentMetadata.get("APPLICATION_TAG_NAME");
                            // With a null id list nothing is added here, so every OS stays
                            // eligible for writing.
                            if (applicationAgentMetadataIds != null && applicationAgentMetadataIds.contains(metadataId)) {
                                osToWrite.add(osType);
                            }
                            //Retrieve custom json object value
                            JSONObject customMetadataObject = null;
                            if (clsHandler != null) {
                                // A new handler instance for every metadata row; the class needs
                                // an accessible no-argument constructor. A load or cast failure
                                // throws to the outer catch and stops the publish for all
                                // remaining agents.
                                MEApplicationAgentInterface meApplicationMetadataInterface = (MEApplicationAgentInterface) (Class.forName(clsHandler).newInstance());
                                customMetadataObject = meApplicationMetadataInterface.getCustomMetadataObject(meMetaTag);
                            }

                            JSONObject metadataJson = new JSONObject();

                            // The version row supplies URL, version, checksum and signature;
                            // without one metadataJson stays empty and the OS checks below drop
                            // the row.
                            Criteria criteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), metadataId, QueryConstants.EQUAL);
                            Row versionRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", criteria);

                            if (versionRow != null) {
                                String publishUrl = (String) versionRow.get("PUBLISH_URL");
                                // Example on a Windows server: "agents\x\a.zip" becomes
                                // "agents/x/a.zip".
                                metadataJson.put("agent_url", publishUrl.replace(File.separator, FORWARD_SLASH));
                                metadataJson.put("agent_version", versionRow.get("APPLICATION_VERSION"));
                                String checksum = (String) versionRow.get("APPLICATION_CHECKSUM");
                                // Null when the column is empty, of an unhandled type or
                                // unreadable; org.json's put with a null value stores no key, so
                                // "detached_signature" is then absent. The same holds for the
                                // metadata columns below that read null.
                                String detachedSign = getDetachedSignature(versionRow);
                                // The checksum is nested under "signed_data" rather than placed at
                                // the top level.
                                JSONObject signedData = new JSONObject();
                                signedData.put("checksum_value", checksum);
                                metadataJson.put("signed_data", signedData);
                                metadataJson.put("detached_signature", detachedSign);
                                metadataJson.put("agent_register", agentMetadata.get("REGISTER_LIB"));
                                metadataJson.put("agent_notification", agentMetadata.get("NOTIFICATION_LIB"));
                                metadataJson.put("install_dir", agentMetadata.get("INSTALLATION_DIR"));
                                metadataJson.put("min_os_version", agentMetadata.get("MIN_OS_VERSION"));
                                metadataJson.put("evaluator_lib", agentMetadata.get("EVALUATOR_LIB"));
                                metadataJson.put("system_architecture", agentMetadata.get("SYSTEM_ARCHITECTURE"));
                                metadataJson.put("application_tag", agentMetadata.get("APPLICATION_TAG_NAME"));
                                metadataJson.put("application_name", agentName);
                                metadataJson.put("application_uuid", agentUuid);
                                metadataJson.put("order", agentMetadata.get("ORDER"));
                                if (customMetadataObject != null) {
                                    metadataJson.put("configuration", customMetadataObject);
                                }


                            }

                            // Only the three known OS values are kept; rows with any other
                            // OS_TYPE, or with no version row, are dropped.
                            if (osType.equals("windows") && metadataJson.length() != 0) {
                                windowsMetadataArray.put(metadataJson);
                            } else if (osType.equals("linux") && metadataJson.length() != 0) {
                                linuxMetadataArray.put(metadataJson);
                            } else if (osType.equals("mac") && metadataJson.length() != 0) {
                                macMetadataArray.put(metadataJson);
                            }
                        }
                    }

                    // Each path is agent-data/<agentName>/<os>/<agentName>-manifest.json, resolved
                    // by the provisioning API; for agent "Foo" on a '/' server the windows one is
                    // agent-data/Foo/windows/Foo-manifest.json.
                    String metadataFileName = agentName + "-manifest.json";
                    String filePathWin = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath("agent-data" + File.separator + agentName + File.separator + "windows" + File.separator + metadataFileName);
                    String filePathLinux = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath("agent-data" + File.separator + agentName + File.separator + "linux" + File.separator + metadataFileName);
                    String filePathMac = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath("agent-data" + File.separator + agentName + File.separator + "mac" + File.separator + metadataFileName);

                    JSONObject metadataObjCollectionWin = new JSONObject();
                    JSONObject metadataObjCollectionLinux = new JSONObject();
                    JSONObject metadataObjCollectionMac = new JSONObject();

                    metadataObjCollectionWin.put("agents", windowsMetadataArray);
                    metadataObjCollectionLinux.put("agents", linuxMetadataArray);
                    metadataObjCollectionMac.put("agents", macMetadataArray);
                    // The same dependency list goes into all three manifests, and the key is
                    // omitted when the agent has none.
                    if (!depString.isEmpty()) {
                        metadataObjCollectionLinux.put("dependencies", depString);
                        metadataObjCollectionWin.put("dependencies", depString);
                        metadataObjCollectionMac.put("dependencies", depString);
                    }
                    // A file is written only if it has entries and either no requested id matched
                    // this agent's rows or a matched row had this OS. Example: ids matching only a
                    // linux row give osToWrite ["linux"], so only the linux file is rewritten and
                    // the windows and mac files stay as they were on disk.
                    if (windowsMetadataArray.length() > 0 && (osToWrite.isEmpty() || osToWrite.contains("windows"))) {
                        ASApiFactoryProvider.getFileAccessAPI().writeFile(filePathWin, metadataObjCollectionWin.toString().getBytes());
                        activityLogger.log(Level.INFO, "Windows Manifest Generated for {0}", agentName);
                    }
                    if (linuxMetadataArray.length() > 0 && (osToWrite.isEmpty() || osToWrite.contains("linux"))) {
                        ASApiFactoryProvider.getFileAccessAPI().writeFile(filePathLinux, metadataObjCollectionLinux.toString().getBytes());
                        activityLogger.log(Level.INFO, "Linux Manifest Generated for {0}", agentName);
                    }
                    if (macMetadataArray.length() > 0 && (osToWrite.isEmpty() || osToWrite.contains("mac"))) {
                        ASApiFactoryProvider.getFileAccessAPI().writeFile(filePathMac, metadataObjCollectionMac.toString().getBytes());
                        activityLogger.log(Level.INFO, "Mac OS Manifest Generated for {0}", agentName);
                    }
                }
            }
        } catch (Exception e) {
            // Manifests written for earlier agents remain; agents after the failing one are not
            // processed.
            logger.log(Level.SEVERE, "Caught exception while publishing agent Metadata ", e);
        }
    }

    /**
     * Returns every non-null metadata bean across all agents as one flat list. Agents with no
     * metadata map, or an empty one, are logged and skipped. On any exception the method returns
     * null rather than an empty list.
     */
    public List<MEApplicationMetadataBean> getApplicationAgentMetaDataBeanMap() {
        try {
            logger.log(Level.INFO, "Reading application agent metadata file path from MEAPPLICATIONAGENT table within getApplicationAgentMetaDataBeanMap method");
            DataObject meApplicationAgentDo = MEAgentMetadataProvider.getInstance().getMeApplicationAgent((Criteria) null);
            // Agent beans keyed by agent id, then filled with their metadata maps keyed by tag.
            Map<Long, MEApplicationAgentBean> applicationAgentBeanMap = MEAgentHandler.getInstance().fetchApplicationAgent(meApplicationAgentDo);
            applicationAgentBeanMap = MEAgentHandler.getInstance().populateApplicationAgentMetadata(applicationAgentBeanMap);

            List<MEApplicationMetadataBean> meApplicationMetadata = new ArrayList<>();
            for (Map.Entry<Long, MEApplicationAgentBean> entry : applicationAgentBeanMap.entrySet()) {
                MEApplicationAgentBean agentBean = entry.getValue();
                if (agentBean == null || agentBean.getMeApplicationMetadataMap() == null || agentBean.getMeApplicationMetadataMap().isEmpty()) {
                    logger.log(Level.SEVERE, "ME Application Agent Bean is null for application agent id: {0}", entry.getKey());
                    continue;
                }
                for (Map.Entry<String, MEApplicationMetadataBean> beanEntry : agentBean.getMeApplicationMetadataMap().entrySet()) {
                    if (beanEntry.getValue() != null) {
                        logger.log(Level.INFO, "Adding application agent metadata for application tag: {0} to the list of metadata to be returned in getApplicationAgentMetaDataBeanMap method", beanEntry.getKey());
                        meApplicationMetadata.add(beanEntry.getValue());
                    }
                }
            }
            return meApplicationMetadata;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in reading host agent metadata file: {0}", e);
        }
        return null;
    }

    /**
     * Passing null publishes all host agent rows, with no metadata-id or OS-type filter.
     */
    public void publishHostAgentProvisioning() {
        publishHostAgentProvisioning(null);
    }

    /**
     * Builds hostagent-manifest.json per OS from the binary and upgrader version rows of each host
     * agent's metadata. The set of platforms written is collected across all agents and is always
     * passed on afterwards unless an exception occurs.
     */
    public void publishHostAgentProvisioning(List<Long> metadataIds) {
        try {
            logger.log(Level.INFO, "ME Host agent Manifest file generation process");
            ASFileAccessAPI fileAccessAPI = ASApiFactoryProvider.getFileAccessAPI();
            // Host agent data object holding agent, metadata and version rows, filtered in memory
            // below.
            DataObject meApplicationAgentDo = MEHostAgentMetadataProvider.getInstance().getMeHostAgent(null);
            // Platform constants for OS manifests written in this run; stays empty when nothing
            // was written.
            Set<Integer> osType = new HashSet<>();
            if (!meApplicationAgentDo.isEmpty()) {
                Criteria metadataIdsCriteria = null;
                if (metadataIds != null && metadataIds.size() > 0) {
                    metadataIdsCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "METADATA_ID"), metadataIds.toArray(), QueryConstants.IN);
                }
                Iterator<?> meAgents = meApplicationAgentDo.getRows("MeApplicationAgent", metadataIdsCriteria);
                while (meAgents.hasNext()) {
                    Row meAgent = (Row) meAgents.next();
                    JSONArray windowsProvisioning = new JSONArray();
                    JSONArray macProvisioning = new JSONArray();
                    JSONArray linuxProvisioning = new JSONArray();
                    SortColumn metadataOrder = new SortColumn(Column.getColumn("MeApplicationAgentMetadata", "ORDER"), true);
                    Criteria appOsTypeCriteria = null;
                    // With ids, only metadata rows of the OS types those ids belong to drive the
                    // loop, so only those manifests get content. Example: ids of a mac row give
                    // {"mac"}, leaving the windows and linux arrays empty and their files
                    // untouched.
                    if (metadataIds != null && !metadataIds.isEmpty()) {
                        Set<String> osTypes = MEManifestGenerationHandler.getInstance().getAppAgentMetadataOsTypes(metadataIds);
                        appOsTypeCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "OS_TYPE"), osTypes.toArray(), QueryConstants.IN);
                    }

                    // Only tag names are taken from these rows; the entries themselves come from
                    // meApplicationAgentDo below.
                    DataObject meAppDO = MEAgentMetadataProvider.getInstance().getMeApplicationAgentMetaData(appOsTypeCriteria, metadataOrder);
                    Iterator<?> orderedMetadataRows = meAppDO.getRows("MeApplicationAgentMetadata");
                    while (orderedMetadataRows.hasNext()) {
                        Row meAppMetaData = (Row) orderedMetadataRows.next();
                        String tag = meAppMetaData.getString("APPLICATION_TAG_NAME");
                        Long appAgentId = (Long) meAgent.get("APPLICATION_AGENT_ID");
                        Criteria agentIdCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_AGENT_ID"), appAgentId, QueryConstants.EQUAL);
                        agentIdCriteria = agentIdCriteria.and(new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"), tag, QueryConstants.EQUAL));
                        Iterator<?> iterator = meApplicationAgentDo.getRows("MeApplicationAgentMetadata", agentIdCriteria);
                        while (iterator.hasNext()) {
                            Row agentMetadata = (Row) iterator.next();
                            JSONObject metadataJson = new JSONObject();
                            String zipChecksum = null;
                            String upgraderChecksum = null;
                            Long metadataId = (Long) agentMetadata.get("METADATA_ID");
                            // The AGENT_BINARY version row yields the tag, version, architecture,
                            // register library, signature, zip URL and zip checksum.
                            Criteria appTypeCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), MEAgentServerConstants.AGENT_BINARY, QueryConstants.EQUAL);
                            Criteria criteriaMetaData = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), metadataId, QueryConstants.EQUAL);
                            Row versionRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", criteriaMetaData.and(appTypeCriteria));
                            if (versionRow != null) {
                                metadataJson.put("application_tag", tag);
                                metadataJson.put("host_agent_version", versionRow.get("APPLICATION_VERSION"));
                                metadataJson.put("system_architecture", agentMetadata.get("SYSTEM_ARCHITECTURE"));
                                metadataJson.put("host_agent_register", agentMetadata.get("REGISTER_LIB"));
                                String detachedSign = getDetachedSignature(versionRow);
                                metadataJson.put("detached_signature", detachedSign);
                                String publishUrl = (String) versionRow.get("PUBLISH_URL");
                                if (publishUrl != null) {
                                    metadataJson.put("host_agent_zip_url", publishUrl.replace(File.separator, FORWARD_SLASH));
                                }
                                zipChecksum = (String) versionRow.get("APPLICATION_CHECKSUM");
                            }

                            // The AGENT_UPGRADER version row for the same metadata id adds the
                            // upgrader URL and checksum. If only this row exists and it has a URL,
                            // the entry is kept holding just the upgrader fields.
                            appTypeCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), MEAgentServerConstants.AGENT_UPGRADER, QueryConstants.EQUAL);
                            criteriaMetaData = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), metadataId, QueryConstants.EQUAL);
                            Row upgraderVersionRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", criteriaMetaData.and(appTypeCriteria));
                            if (upgraderVersionRow != null) {
                                String upgraderUrl = (String) upgraderVersionRow.get("PUBLISH_URL");
                                if (upgraderUrl != null) {
                                    metadataJson.put("host_agent_upgrader_url", upgraderUrl.replace(File.separator, FORWARD_SLASH));
                                }
                                upgraderChecksum = (String) upgraderVersionRow.get("APPLICATION_CHECKSUM");
                            }
                            // A null checksum is not stored, since org.json's put with a null
                            // value adds no key.
                            JSONObject signedData = new JSONObject();
                            signedData.put("host_agent_zip_checksum", zipChecksum);
                            signedData.put("host_agent_upgrader_checksum", upgraderChecksum);
                            // A row with no version row stays empty and is left out below.
                            if (metadataJson.length() != 0) {
                                metadataJson.put("signed_data", signedData);
                            }
                            String osTypeFromDB = (String) agentMetadata.get("OS_TYPE");
                            if (osTypeFromDB.equals("windows") && metadataJson.length() != 0) {
                                windowsProvisioning.put(metadataJson);
                                logger.log(Level.INFO, "ME Host agent Manifest content added for WINDOWS");
                            } else if (osTypeFromDB.equals("linux") && metadataJson.length() != 0) {
                                linuxProvisioning.put(metadataJson);
                                logger.log(Level.INFO, "ME Host agent Manifest content added for LINUX");
                            } else if (osTypeFromDB.equals("mac") && metadataJson.length() != 0) {
                                macProvisioning.put(metadataJson);
                                logger.log(Level.INFO, "ME Host agent Manifest content added for MAC");
                            }
                        }
                    }
                    // The path agent-data/MeHostAgent/<os>/hostagent-manifest.json is the same for
                    // every agent, so when several host agents have entries for one OS, the last
                    // one processed is what stays on disk.
                    if (windowsProvisioning.length() > 0) {
                        JSONObject hostAgentProvisioning = new JSONObject();
                        hostAgentProvisioning.put("hostagent", windowsProvisioning);
                        String filePath = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath("agent-data" + File.separator + "MeHostAgent" + File.separator + "windows" + File.separator + "hostagent-manifest.json");
                        fileAccessAPI.writeFile(filePath, hostAgentProvisioning.toString().getBytes());
                        logger.log(Level.INFO, "ME Host agent Manifest file generated for WINDOWS");
                        osType.add(MEAgentServerConstants.WINDOWS_PLATFORM);
                    }

                    if (linuxProvisioning.length() > 0) {
                        JSONObject hostAgentProvisioning = new JSONObject();
                        hostAgentProvisioning.put("hostagent", linuxProvisioning);
                        String filePath = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath("agent-data" + File.separator + "MeHostAgent" + File.separator + "linux" + File.separator + "hostagent-manifest.json");
                        fileAccessAPI.writeFile(filePath, hostAgentProvisioning.toString().getBytes());
                        logger.log(Level.INFO, "ME Host agent Manifest file generated for LINUX");
                        osType.add(MEAgentServerConstants.LINUX_PLATFORM);
                    }

                    if (macProvisioning.length() > 0) {
                        JSONObject hostAgentProvisioning = new JSONObject();
                        hostAgentProvisioning.put("hostagent", macProvisioning);
                        String filePath = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath("agent-data" + File.separator + "MeHostAgent" + File.separator + "mac" + File.separator + "hostagent-manifest.json");
                        fileAccessAPI.writeFile(filePath, hostAgentProvisioning.toString().getBytes());
                        logger.log(Level.INFO, "ME Host agent Manifest file generated for MAC");
                        osType.add(MEAgentServerConstants.MAC_PLATFORM);
                    }
                }
            }
            // Runs even when the data object was empty, in which case the set passed is empty.
            MEAgentServerFilesHandler.getInstance().publishServerProvisioningMetaForAllCustomers(osType);
            activityLogger.log(Level.INFO, "ME Host agent metadata Update : {0}", MEApplicationUtil.getCurrentTime());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught exception while publishing host agent provisioning ", e);
        }
    }

    /**
     * For each metadata id in the list, stores the host agent manifest path for that row's OS in
     * server metadata, looking only at the agent whose application is "ME Agent Framework". A null
     * list throws at the contains check and is only logged.
     */
    public void updateHostManifestModifiedTime(List<Long> metaDataToUpdate) {
        try {
            logger.log(Level.INFO, "ME Host agent Manifest metadata updation process");
            Criteria criteria = new Criteria(Column.getColumn("MeApplication", "APPLICATION_NAME"), "ME Agent Framework", QueryConstants.EQUAL);
            DataObject meApplicationAgentDo = MEHostAgentMetadataProvider.getInstance().getMeHostAgent(criteria);
            // Declared outside the agent loop, so OS types found for an earlier agent are recorded
            // again for later ones.
            Set<String> osMetaToUpdate = new HashSet<>();
            if (!meApplicationAgentDo.isEmpty()) {
                Iterator<?> meAgents = meApplicationAgentDo.getRows("MeApplicationAgent");
                while (meAgents.hasNext()) {
                    Row meAgent = (Row) meAgents.next();
                    Iterator<?> iterator = meApplicationAgentDo.getRows("MeApplicationAgentMetadata", new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_AGENT_ID"), meAgent.get("APPLICATION_AGENT_ID"), QueryConstants.EQUAL));
                    while (iterator.hasNext()) {
                        Row agentMetadata = (Row) iterator.next();
                        Long metadataId = (Long) agentMetadata.get("METADATA_ID");
                        // Rows not in the requested list add no OS.
                        if (!metaDataToUpdate.contains(metadataId)) {
                            continue;
                        }
                        String osType = (String) agentMetadata.get("OS_TYPE");
                        if (osType.equals("windows")) {
                            osMetaToUpdate.add("windows");
                        } else if (osType.equals("mac")) {
                            osMetaToUpdate.add("mac");
                        } else if (osType.equals("linux")) {
                            osMetaToUpdate.add("linux");
                        }
                    }
                    String key = null;
                    String path = null;
                    // The path uses '/' throughout and gets runTimeFilePath in front only when
                    // that value is non-empty. Example: runTimeFilePath "rt" and contextPath "ctx"
                    // give "rt/ctx/agent-data/MeHostAgent/", and the windows entry becomes
                    // "rt/ctx/agent-data/MeHostAgent/windows/hostagent-manifest.json".
                    if (MEApplicationUtil.isEmptyString(MEAgentServerConstants.getInstance().runTimeFilePath)) {
                        path = new StringBuilder().append(MEAgentServerConstants.getInstance().contextPath).append(FORWARD_SLASH).append("agent-data").append(FORWARD_SLASH).append("MeHostAgent").append(FORWARD_SLASH).toString();
                    } else {
                        path = new StringBuilder().append(MEAgentServerConstants.getInstance().runTimeFilePath).append(FORWARD_SLASH).append(MEAgentServerConstants.getInstance().contextPath).append(FORWARD_SLASH).append("agent-data").append(FORWARD_SLASH).append("MeHostAgent").append(FORWARD_SLASH).toString();
                    }
                    if (osMetaToUpdate.contains("windows")) {
                        key = "mehostagent-manifest-win";
                        // Each OS has a fixed key paired with its platform constant, so repeated
                        // runs write the same key with the same path.
                        MEAgentServerDataProvider.getInstance().addorUpdateServerMetadata(key, new StringBuilder().append(path).append("windows").append(FORWARD_SLASH).append("hostagent-manifest.json").toString(), MEAgentServerConstants.WINDOWS_PLATFORM);
                        activityLogger.log(Level.INFO, "ME Host agent manifest metadata updated in DB for WINDOWS");
                    }
                    if (osMetaToUpdate.contains("linux")) {
                        key = "mehostagent-manifest-linux";
                        MEAgentServerDataProvider.getInstance().addorUpdateServerMetadata(key, new StringBuilder().append(path).append("linux").append(FORWARD_SLASH).append("hostagent-manifest.json").toString(), MEAgentServerConstants.LINUX_PLATFORM);
                        activityLogger.log(Level.INFO, "ME Host agent manifest metadata updated in DB for LINUX");
                    }
                    if (osMetaToUpdate.contains("mac")) {
                        key = "mehostagent-manifest-mac";
                        MEAgentServerDataProvider.getInstance().addorUpdateServerMetadata(key, new StringBuilder().append(path).append("mac").append(FORWARD_SLASH).append("hostagent-manifest.json").toString(), MEAgentServerConstants.MAC_PLATFORM);
                        activityLogger.log(Level.INFO, "ME Host agent manifest metadata updated in DB  for MAC");
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught exception while publishing host agent provisioning" + e);
        }

    }

    /**
     * Base64-encodes the DETACHED_SIGNATURE value when it is a byte array, Blob or InputStream;
     * null or any other type returns null. Read errors are logged and yield null, but a failure
     * while closing the stream or freeing the blob in finally propagates to the caller, which in
     * both publish methods is the outer catch.
     */
    private String getDetachedSignature(Row versionRow) throws SQLException, IOException {
        Object value = versionRow.get("DETACHED_SIGNATURE");
        String detachedSign = null;
        InputStream is = null;
        Blob blob = null;
        try {
            if (value instanceof byte[]) {
                detachedSign = Base64.getEncoder().encodeToString((byte[]) value);
            } else if (value instanceof Blob) {
                blob = (Blob) value;
                // JDBC Blob positions start at 1, so this reads the whole blob from its first
                // byte.
                byte[] bytes = blob.getBytes(1, (int) blob.length());
                detachedSign = Base64.getEncoder().encodeToString(bytes);
            } else if (value instanceof InputStream) {
                is = (InputStream) value;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Reads 1 KB chunks until read returns -1 at end of stream, collecting them in
                // memory before encoding.
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                detachedSign = Base64.getEncoder().encodeToString(baos.toByteArray());
            }
        } catch (Exception e) {
            // The method returns null, so the entry is published without a detached signature.
            logger.log(Level.WARNING, "Exception while reading detached signature from DB for the metadata id " + versionRow.get("METADATA_ID"), e);
        } finally {
            // Runs after success and after a caught error alike, so the stream is closed and the
            // blob freed in both cases.
            if (is != null) {
                is.close();
            }
            if (blob != null) {
                blob.free();
            }
        }
        return detachedSign;
    }
}
