/*
 * Generates the per-tenant agent settings file and the per-platform server-provisioning files,
 * writes them through the framework's file access API and records metadata rows for them. Rows of
 * MeTenantDetails drive the loops. For each tenant, the settings JSON is built from
 * device-registration options, sync and modification times and slot info. Provisioning files for
 * Windows, Linux and Mac are then built by merging global, platform and tenant metadata. After
 * each provisioning file is written, a file-update message is dispatched to the listener under
 * ME_FILE_UPDATE_LISTENER, which the constructor creates if it is absent.
 */
package com.calvodex.meagent.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.deviceregistration.MEDeviceRegistrationConfiguration;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.hostagent.MEAgentSlotListenerImpl;
import com.calvodex.meagent.listeners.ListenerDispatch;
import com.calvodex.meagent.listeners.ListenerHandler;
import com.calvodex.meagent.listeners.ListenerMessage;
import com.calvodex.meagent.listeners.ListenerName;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.server.listeners.MEFileUpdateMessage;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.calvodex.meagent.tenant.METenantDataProvider;
import com.calvodex.meagent.util.MEAgentApiFactoryProvider;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.me.as.framework.server.agent.slot.bean.ASAgentSlotInfoBean;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.util.ASSystemPropertiesHandler;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-call state beyond loggers and constant keys, so instances returned by getInstance
 * are interchangeable.
 */
public class MEAgentServerFilesHandler {
    private final Logger logger = MELoggerHandler.getServerLogger();
    private final Logger activityLogger = MELoggerHandler.getActivityLogger();
    private static final String FORWARD_SLASH = "/";
    /**
     * Listener name under which file-update messages are both registered, by the constructor and
     * addListeners, and dispatched.
     */
    private final String listenerName = ListenerName.ME_FILE_UPDATE_LISTENER.getListenerName();
    /**
     * Sent as the file key in every MEFileUpdateMessage, so listeners see this one name for the
     * Windows, Linux and Mac files alike.
     */
    private final String serverProvisionFileKey = "server-provisioning.json";

    /**
     * Makes sure the file-update listener exists before anything is dispatched; a failure is only
     * logged, so construction still succeeds.
     */
    MEAgentServerFilesHandler() {
        ListenerHandler listenerHandler = new ListenerHandler();
        try {
            if (!listenerHandler.isListenerPresent(listenerName)) {
                listenerHandler.createListener(listenerName);
            }
        } catch (MEAgentException e) {
            logger.log(Level.SEVERE, "Exception when initializing MEAgentServerFilesHandler", e);
        }
    }

    /**
     * Builds a new instance on every call, so each call repeats the listener existence check done
     * in the constructor.
     */
    public static MEAgentServerFilesHandler getInstance() {
        return new MEAgentServerFilesHandler();
    }

    public void publishAgentSettingsJson() {
        publishAgentSettingsJson(false);
    }

    /**
     * With isServerStartup true, a tenant whose settings file already exists is skipped entirely,
     * including its provisioning files; otherwise both are regenerated. Unlike
     * updateAndPublishAgentSettingsJson, this does not record the settings modification time.
     */
    public void publishAgentSettingsJson(boolean isServerStartup) {
        DataObject tenantObj = METenantDataProvider.getInstance().getTenantDetails(null);

        // No tenant rows means there is nothing to publish.
        if (tenantObj == null || tenantObj.isEmpty()) {
            return;
        }

        Iterator meMappingIterator = null;

        try {
            meMappingIterator = tenantObj.getRows("MeTenantDetails");

            while (meMappingIterator.hasNext()) {
                Row tenantRow = (Row) meMappingIterator.next();
                // ME_TENANT_ID is read through toString, so any numeric column type parses to a
                // Long.
                Long tenantId = Long.parseLong(tenantRow.get("ME_TENANT_ID").toString());
                if (isServerStartup) {
                    logger.log(Level.INFO, "Publishing hostagent-settings.json file during server startup for Tenant ID {0}", tenantId);

                    String tenantUUID = METenantDataProvider.getInstance().getTenantUUID(tenantId);
                    String filePath = MEAgentServerConstants.getFullClientDataDirByTargetId(tenantUUID)
                            + File.separator + MEAgentServerConstants.meAgentSettings;
                    // This existence check tests the same path that publishAgentSettingsJson(Long)
                    // writes to.
                    if (ASApiFactoryProvider.getFileAccessAPI().isFileExists(filePath)) {
                        continue;
                    }
                }
                // The boolean result is ignored here, so provisioning is generated even when the
                // settings write failed.
                publishAgentSettingsJson(tenantId);
                // generate server-provisioning file.
                publishServerProvisioningMeta(tenantId);
            }
        } catch (DataAccessException | MEAgentException e) {
            // An exception from the row iteration ends the loop, leaving the later tenants
            // unprocessed.
            logger.log(Level.SEVERE, "Exception in publishing hostagent-settings.json file {0}", e);
        }
    }

    /**
     * Update and publish the agent settings json for the given tenant ID
     *
     * @param tenantId tenant ID, or null for all tenants
     */

    public void updateAndPublishAgentSettingsJson(Long tenantId) {
        // Per the Javadoc, a null tenantId selects all tenants; the criteria then stays null.
        Criteria tenantCrit = null;
        if (tenantId != null) {
            tenantCrit = new Criteria(Column.getColumn("MeTenantDetails", "ME_TENANT_ID"), tenantId, QueryConstants.EQUAL);
        }
        DataObject tenantObj = METenantDataProvider.getInstance().getTenantDetails(tenantCrit);

        if (tenantObj == null || tenantObj.isEmpty()) {
            return;
        }

        Iterator meMappingIterator = null;

        try {
            meMappingIterator = tenantObj.getRows("MeTenantDetails");

            logger.log(Level.INFO, "Updating and publishing hostagent-settings.json file for Tenant ID {0}", tenantId);
            while (meMappingIterator.hasNext()) {
                Row tenantRow = (Row) meMappingIterator.next();
                Long tenantIdFromDB = Long.parseLong(tenantRow.get("ME_TENANT_ID").toString());

                // The modification time is recorded only after a successful write, so the
                // provisioning row reflects only files that were actually written.
                if (publishAgentSettingsJson(tenantIdFromDB)) {
                    updateLastModTimeForAgentSettings(tenantIdFromDB);
                }
            }

            // With no tenant given, provisioning is regenerated for every tenant through a second
            // tenant lookup; otherwise it is regenerated only for this tenant, across all three
            // platforms.
            if (tenantId == null) {
                publishServerProvisioningMetaForAllCustomers(null);
            } else {
                publishServerProvisioningMeta(tenantId);
            }
        } catch (DataAccessException | MEAgentException e) {
            logger.log(Level.SEVERE, "Exception in updating and publishing hostagent-settings.json file {0}", e);
        }
    }

    /**
     * Write the agent settings file for the given tenant ID. This is usually {@link MEAgentServerConstants#meAgentSettings} file in the client data directory of the tenant.
     *
     * @param tenantID tenant ID
     * @return false when the file could not be written
     */
    public boolean publishAgentSettingsJson(Long tenantID) {
        logger.log(Level.INFO, "Writing hostagent-settings.json file for Tenant ID {0}", tenantID);
        // The result has the shape {hostagent_settings: {is_unique_param_enabled, optional
        // device_unique_params, agentserver_sync_time, metadata: [...], optional
        // agent_slot_info}}.
        JSONObject agentSettings = new JSONObject();
        JSONArray metadata = new JSONArray();

        // The tenant-level setting is checked first; when it is false the global setting decides,
        // so either one being true enables unique params.
        Boolean upEnable = MEDeviceRegistrationConfiguration.getInstance().getSetDeviceUniqueParamsForTenant(tenantID);
        if (!upEnable) {
            upEnable = MEDeviceRegistrationConfiguration.getInstance().getSetDeviceUniqueParamsForAll();
        }

        // Stored as the string "1" or "0", and device_unique_params is added only when the flag is
        // enabled.
        agentSettings.put("is_unique_param_enabled", upEnable ? "1" : "0");
        if (upEnable) {
            agentSettings.put("device_unique_params", MEDeviceRegistrationConfiguration.getInstance().getMeHostAgentDeviceConfigurationParam(tenantID));
        }
        agentSettings.put("agentserver_sync_time", MEAgentServerDataProvider.getInstance().getLastSynchTime());

        // ME resource data modification time
        String modTime = MEAgentServerDataProvider.getInstance().getTenantParams("me_resource_data_modified_time", tenantID);
        // This entry is added only when a resource-data modification time exists for the tenant;
        // its value points to the domains folder under the tenant's relative client data
        // directory.
        if (modTime != null) {
            String tenantUUID = METenantDataProvider.getInstance().getTenantUUID(tenantID);

            JSONObject agentMetaData = new JSONObject();
            agentMetaData.put("name", "me-resource-data");
            agentMetaData.put("value", MEAgentServerConstants.getRelativeClientDataDir(tenantUUID) + FORWARD_SLASH + "domains");
            agentMetaData.put("modified_time", modTime);
            metadata.put(agentMetaData);
        }

        // VM list JSON modification time
        modTime = MEAgentServerDataProvider.getInstance().getSingleServerMetadataParams("vm_list_last_modified_time");
        String vmFilePath = null;
        // Example: with contextPath "ctx" and no runtime path the value is
        // ctx/agent-data/vm-list.json; with runtime path "rt" it becomes
        // rt/ctx/agent-data/vm-list.json. The path is built even when no modification time exists,
        // but it is used only when one does.
        if (MEApplicationUtil.isEmptyString(MEAgentServerConstants.getInstance().runTimeFilePath)) {
            vmFilePath = MEAgentServerConstants.getInstance().contextPath + FORWARD_SLASH + "agent-data/vm-list.json";
        } else {
            vmFilePath = MEAgentServerConstants.getInstance().runTimeFilePath + FORWARD_SLASH + MEAgentServerConstants.getInstance().contextPath + FORWARD_SLASH + "agent-data/vm-list.json";
        }
        if (modTime != null) {
            JSONObject agentMetaData = new JSONObject();
            agentMetaData.put("name", "vm-list-json");
            agentMetaData.put("value", vmFilePath);
            agentMetaData.put("modified_time", modTime);
            metadata.put(agentMetaData);
        }
        agentSettings.put("metadata", metadata);

        // Slot info comes from a field shared on the slot listener; when it is null,
        // agent_slot_info is omitted.
        ASAgentSlotInfoBean bean = MEAgentSlotListenerImpl.SLOTLISTENERIMPL.slotInfoBean;
        if (bean != null) {
            long slotModTime = bean.getAgentSlotModTime();
            // A slot modification time of -1 marks the slots as inactive. Example: slotModTime -1
            // gives status 0, so slot_reset_time and slot_expiry_interval are both written as
            // "-1". Any other value gives status 1 and the bean's reset time and expiry interval
            // are used.
            int status = slotModTime == -1 ? 0 : 1;
            Long slotResetTime = status == 0 ? -1L : bean.getMinuteSlotResetTime();
            int expiryInterval = status == 0 ? -1 : bean.getSlotExpiryInterval();

            JSONObject agentSlot = new JSONObject();
            // refresh_interval always carries the minute slot count, whatever the status; all
            // three slot values are written as strings.
            agentSlot.put("refresh_interval", String.valueOf(bean.getMinuteSlotCount()));
            agentSlot.put("slot_reset_time", String.valueOf(slotResetTime));
            agentSlot.put("slot_expiry_interval", String.valueOf(expiryInterval));
            agentSettings.put("agent_slot_info", agentSlot);

        }

        // Adding entire agentsettings to hostagent-settings tag
        JSONObject agentSetting = new JSONObject();
        agentSetting.put("hostagent_settings", agentSettings);

        String tenantUUID = METenantDataProvider.getInstance().getTenantUUID(tenantID);
        // This is the same path that the startup check in publishAgentSettingsJson(boolean) tests
        // for existence.
        String filePath = MEAgentServerConstants.getFullClientDataDirByTargetId(tenantUUID) + File.separator + MEAgentServerConstants.meAgentSettings;
        try {
            // getBytes() without arguments encodes with the platform default charset.
            ASApiFactoryProvider.getFileAccessAPI().writeFile(filePath, agentSetting.toString().getBytes());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in writing hostagent-settings.json file", e);
            // Any write failure returns false, so updateAndPublishAgentSettingsJson skips
            // recording the modification time.
            return false;
        }
        return true;
    }

    public void updateLastModTimeForAgentSettings(Long tenantID) {
        String tenantUUID = METenantDataProvider.getInstance().getTenantUUID(tenantID);
        // Records the settings file under key mehostagent-settings as a common-platform tenant
        // row, with a path relative to the tenant's client data dir. fetchTenantParams with
        // COMMON_PLATFORM then merges it into every platform's provisioning file.
        MEAgentServerDataProvider.getInstance().addOrUpdateServerProvisioning(tenantID, "mehostagent-settings", MEAgentServerConstants.getRelativeClientDataDir(tenantUUID) + FORWARD_SLASH + MEAgentServerConstants.meAgentSettings, MEAgentServerConstants.COMMON_PLATFORM);
    }

    /**
     * Writes the Windows, Linux and Mac files in that order; the per-platform method logs its own
     * failures, so later platforms still run.
     */
    public void publishServerProvisioningMeta(Long tenantID) throws MEAgentException {

        // Windows Files
        publishServerProvisioningMetaOSSpecific(tenantID, MEAgentServerConstants.WINDOWS_PLATFORM);

        // Linux Files
        publishServerProvisioningMetaOSSpecific(tenantID, MEAgentServerConstants.LINUX_PLATFORM);

        // Mac Files
        publishServerProvisioningMetaOSSpecific(tenantID, MEAgentServerConstants.MAC_PLATFORM);
    }

    public void publishServerProvisioningMeta(Long tenantID, Set<Integer> osType) throws MEAgentException {
        // A null set means all platforms; an empty set writes nothing; otherwise only the
        // platforms contained in the set are written.
        if (osType == null) {
            publishServerProvisioningMeta(tenantID);
        } else {
            // Windows Files
            if (osType.contains(MEAgentServerConstants.WINDOWS_PLATFORM)) {
                publishServerProvisioningMetaOSSpecific(tenantID, MEAgentServerConstants.WINDOWS_PLATFORM);
            }

            // Linux Files
            if (osType.contains(MEAgentServerConstants.LINUX_PLATFORM)) {
                publishServerProvisioningMetaOSSpecific(tenantID, MEAgentServerConstants.LINUX_PLATFORM);
            }

            // Mac Files
            if (osType.contains(MEAgentServerConstants.MAC_PLATFORM)) {
                publishServerProvisioningMetaOSSpecific(tenantID, MEAgentServerConstants.MAC_PLATFORM);
            }

        }
    }

    public void publishServerProvisioningMetaOSSpecific(Long tenantID, Integer platform) throws MEAgentException {
        // Every exception in this block, including the missing-UUID one, is caught and logged at
        // the end, so callers receive no exception from this method.
        try {
            JSONObject serverProvision = new JSONObject();
            String filePath = null;

            // Four sources are gathered: global metadata for this platform, global common
            // metadata, the tenant's common rows and the tenant's rows for this platform. Each
            // fetch returns null when no rows match.
            JSONArray platformSpecific = fetchCommonServerMetadata(platform);

            // Metadata applicable to all platforms
            JSONArray globalCommonPlatform = fetchCommonServerMetadata(MEAgentServerConstants.COMMON_PLATFORM);
            JSONArray commonFiles = fetchTenantParams(tenantID, MEAgentServerConstants.COMMON_PLATFORM);
            JSONArray tenantSpecificParam = fetchTenantParams(tenantID, platform);

            // The merge order is platform, global common, tenant platform, then tenant common; any
            // handling of duplicates or nulls is left to mergeMultiJsonArray.
            platformSpecific = MEApplicationUtil.getInstance().mergeMultiJsonArray(platformSpecific, globalCommonPlatform);
            JSONArray combinedArray = MEApplicationUtil.getInstance().mergeMultiJsonArray(platformSpecific, tenantSpecificParam);
            combinedArray = MEApplicationUtil.getInstance().mergeMultiJsonArray(combinedArray, commonFiles);

            serverProvision.put("metadata", combinedArray);

            String tenantUUID = METenantDataProvider.getInstance().getTenantUUID(tenantID);
            // Without a UUID no tenant folder can be built, so the write is abandoned.
            if (MEApplicationUtil.isEmptyString(tenantUUID)) {
                logger.log(Level.SEVERE, "Exception in writing server-provisioning.json file");
                throw new MEAgentException("Tenant UUID is null", MEAgentErrorCodes.PRECONDITION_FAILED);
            }

            // Example: for UUID u on Windows, filePath becomes tenants/u/windows/ plus the
            // provisioning file name, joined with the OS separator, and relativePath becomes
            // contextPath/tenants/u/windows.
            filePath = "tenants" + File.separator + tenantUUID + File.separator;
            String relativePath = null;
            String platformName = null;

            switch (platform) {
                case MEAgentServerConstants.WINDOWS_PLATFORM:
                    relativePath = MEAgentServerConstants.getInstance().contextPath + FORWARD_SLASH + filePath + "windows";
                    filePath = filePath + "windows" + File.separator + MEAgentServerConstants.meServerProvisioningFile;
                    platformName = "windows";
                    break;
                case MEAgentServerConstants.LINUX_PLATFORM:
                    relativePath = MEAgentServerConstants.getInstance().contextPath + FORWARD_SLASH + filePath + "linux";
                    filePath = filePath + "linux" + File.separator + MEAgentServerConstants.meServerProvisioningFile;
                    platformName = "linux";
                    break;
                case MEAgentServerConstants.MAC_PLATFORM:
                    relativePath = MEAgentServerConstants.getInstance().contextPath + FORWARD_SLASH + filePath + "mac";
                    filePath = filePath + "mac" + File.separator + MEAgentServerConstants.meServerProvisioningFile;
                    platformName = "mac";
                    break;
            }

            // The provisioning API resolves the tenant-relative path to the real storage location
            // before the write.
            filePath = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(filePath);
            ASApiFactoryProvider.getFileAccessAPI().writeFile(filePath, serverProvision.toString().getBytes());
            activityLogger.log(Level.INFO, "server-provisioning.json file generated for tenant UUID ({0}): {1}", new Object[]{platformName, tenantUUID});

            // Listeners are notified only after a successful write, because any earlier exception
            // skips this call.
            dispatchFileUpdateListenerServerProvisioning(relativePath, platformName, tenantUUID);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in writing server-provisioning.json file");
        }
    }

    // Fetching tenant specific files
    private JSONArray fetchTenantParams(Long tenantID, Integer platform) throws DataAccessException {
        // Returns null rather than an empty array when the tenant has no rows for this platform.
        JSONArray metadata = null;
        Criteria tenantCriteria = new Criteria(Column.getColumn("MeTenantMetadata", "ME_TENANT_ID"), tenantID, QueryConstants.EQUAL);
        Criteria platformCriteria = new Criteria(Column.getColumn("MeTenantMetadata", "PLATFORM_TYPE"), platform, QueryConstants.EQUAL);
        DataObject object = MEAgentServerDataProvider.getInstance().getServerProvisioning(tenantCriteria.and(platformCriteria));
        if (object != null && !object.isEmpty()) {
            metadata = new JSONArray();
            // Rows keyed meserverprovisioning are excluded from the listing.
            Iterator meMappingIterator = object.getRows("MeTenantMetadata", new Criteria(Column.getColumn("MeTenantMetadata", "FILE_KEY"), "meserverprovisioning", QueryConstants.NOT_EQUAL));
            while (meMappingIterator.hasNext()) {
                JSONObject agentMetaData = new JSONObject();
                Row meMappingRow = (Row) meMappingIterator.next();
                String file_key = (String) meMappingRow.get("FILE_KEY");
                String file_path = (String) meMappingRow.get("FILE_PATH");
                // MODIFIED_TIME is converted with toString, so a null value throws and abandons
                // the whole platform write.
                String modified_time = meMappingRow.get("MODIFIED_TIME").toString();
                agentMetaData.put("name", file_key);
                agentMetaData.put("value", file_path);
                agentMetaData.put("modified_time", modified_time);
                metadata.put(agentMetaData);
            }
        }
        return metadata;
    }

    // Fetching Platform specific and General Files
    private JSONArray fetchCommonServerMetadata(Integer platform) throws DataAccessException {
        // Builds entries of the same name/value/modified_time shape as fetchTenantParams, read
        // from MEServerMetadata for one platform; returns null when nothing is stored.
        JSONArray metadata = null;
        DataObject object = MEAgentServerDataProvider.getInstance().getServerMetadata(platform, null);
        if (object != null && !object.isEmpty()) {
            metadata = new JSONArray();
            Iterator meMappingIterator = object.getRows("MEServerMetadata");
            while (meMappingIterator.hasNext()) {
                JSONObject agentMetaData = new JSONObject();
                Row meMappingRow = (Row) meMappingIterator.next();
                String fileKey = (String) meMappingRow.get("FILE_KEY");
                String modifiedTime = meMappingRow.get("MODIFIED_TIME").toString();
                String filePath = (String) meMappingRow.get("FILE_PATH");
                agentMetaData.put("name", fileKey);
                agentMetaData.put("value", filePath);
                agentMetaData.put("modified_time", modifiedTime);
                metadata.put(agentMetaData);
            }
        }
        return metadata;
    }

    /**
     * Republishes provisioning for each tenant, limited to the platforms in osType, with null
     * meaning all. A failure in the tenant lookup or iteration is logged and stops the remaining
     * tenants.
     */
    public void publishServerProvisioningMetaForAllCustomers(Set<Integer> osType) {
        try {
            DataObject tenantObj = METenantDataProvider.getInstance().getTenantDetails(null);

            if (tenantObj != null && !tenantObj.isEmpty()) {
                Iterator meMappingIterator = tenantObj.getRows("MeTenantDetails");
                while (meMappingIterator.hasNext()) {
                    Row tenantRow = (Row) meMappingIterator.next();
                    Long tenantId = Long.parseLong(tenantRow.get("ME_TENANT_ID").toString());
                    publishServerProvisioningMeta(tenantId, osType);
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in writing server-provisioning.json file");
        }
    }

    /**
     * Writes a global file under agent-data, optionally mirrors it into the published agent
     * folder, records it as common-platform server metadata and then republishes provisioning for
     * every tenant. When the content is null or the key or file name is empty, nothing happens and
     * no error is raised.
     */
    public void addCommonServerProvision(String fileKey, String fileName, Object fileContent, boolean copyToLiteFlow) throws Exception {
        logger.log(Level.INFO, "Writing file {0}: {1}", new Object[]{fileKey, fileName});
        try {
            if (fileContent != null && !MEApplicationUtil.isEmptyString(fileKey) && !MEApplicationUtil.isEmptyString(fileName)) {
                String filePath = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath("agent-data" + File.separator + fileName);
                // Content is written in its toString form, so a JSONObject or a String produces
                // its text.
                ASApiFactoryProvider.getFileAccessAPI().writeFile(filePath, fileContent.toString().getBytes());
                if (copyToLiteFlow) {
                    writeFileForLiteUpgrade(fileName, fileContent);
                }
                // The stored path is context-relative and uses forward slashes, unlike the
                // resolved write path above.
                filePath = MEAgentServerConstants.getInstance().contextPath + FORWARD_SLASH + "agent-data" + FORWARD_SLASH + fileName;
                MEAgentServerDataProvider.getInstance().addorUpdateServerMetadata(fileKey, filePath, MEAgentServerConstants.COMMON_PLATFORM);
                publishServerProvisioningMetaForAllCustomers(null);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in writing ME Agent global file {0}", e);
            // Write and metadata failures are rethrown wrapped; republishing errors never reach
            // here because that method logs its own.
            throw new Exception("Error in writing file ", e);

        }
    }

    public boolean deleteServerMetadata(String key) {
        logger.log(Level.INFO, "Deleting server metadata {0}", new Object[]{key});
        boolean deleted = MEAgentServerDataProvider.getInstance().deleteServerMetadata(key);
        // Provisioning is republished whether or not a row was deleted; the return value only
        // reports the deletion.
        publishServerProvisioningMetaForAllCustomers(null);
        return deleted;
    }

    private void writeFileForLiteUpgrade(String fileName, Object payload) throws Exception {
        // The target is serverHome/publishedDir/agent/MeHostAgent/fileName, outside the metadata
        // storage used by the main write.
        String filePath = ASSystemPropertiesHandler.getServerHome() + File.separator + MEAgentServerConstants.getInstance().publisedDirwocontext + File.separator + "agent" + File.separator + "MeHostAgent" + File.separator + fileName;
        ASApiFactoryProvider.getFileAccessAPI().writeFile(filePath, payload.toString().getBytes());
    }

    public void addListeners(List<String> fileUpdateListener) {
        ListenerHandler listenerHandler = new ListenerHandler();
        try {
            // Adds the given names to the file-update listener's list; failures are logged, not
            // thrown.
            listenerHandler.addAllListenerList(listenerName, fileUpdateListener);
        } catch (MEAgentException e) {
            logger.log(Level.SEVERE, "Exception when addListener MEApplicationAgentProcessorInvoker", e);
        }
    }

    private void dispatchFileUpdateListenerServerProvisioning(String filePath, String osName, String meTenantUUID) {
        // Separators are normalised to forward slashes, so the dispatched path has the same form
        // on every OS.
        filePath = filePath.replace(File.separator, FORWARD_SLASH);
        MEFileUpdateMessage message = new MEFileUpdateMessage(serverProvisionFileKey, filePath, osName, meTenantUUID);
        ListenerMessage<MEFileUpdateMessage> listenerMessage = new ListenerMessage<MEFileUpdateMessage>(ListenerName.ME_FILE_UPDATE_LISTENER, message);
        logger.log(Level.INFO, "Dispatching FileUpdateListener for server-provisioning.json file for Tenant UUID: {0} and OS Type: {1}", new Object[]{meTenantUUID, osName});
        ListenerDispatch.getInstance().dispatchMessage(listenerMessage);
    }

}
