/*
 * Keeps one small JSON file per registered device under its tenant's domains metadata folder,
 * holding the device's resource id, and keeps the tenant's agent settings in step with those
 * files. Every write and delete goes through one path builder, which names the file from device
 * name, domain and, depending on tenant configuration, service tag and UUID, then checks that the
 * path stays inside the domain folder. Single-device writes stamp a tenant modified time and
 * republish settings. Bulk regeneration first wipes each tenant's domains folder and rewrites
 * every file. Deletion reads a device's identifiers before removing rows, so it can rebuild the
 * same path that was written.
 */
package com.calvodex.meagent.deviceregistration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.deviceregistration.resource.ComputerIdentifierPopulator;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.server.MEAgentServerDataProvider;
import com.calvodex.meagent.server.MEAgentServerFilesHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.calvodex.meagent.tenant.METenantDataProvider;
import com.calvodex.meagent.util.MEAgentApiFactoryProvider;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.fileaccess.ASFileAccessAPI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MEHostAgentResourceHandler {

    static Logger logger = MELoggerHandler.getMeHostAgentLogger();
    /**
     * Tenant parameter key whose value is the epoch time in seconds of the last resource-file
     * change; both single writes and regeneration update it.
     */
    public static final String ME_RESOURCE_DATA_MODIFIED_TIME = "me_resource_data_modified_time";
    public static final String ME_RESOURCE_DATA = "me-resource-data";

    /**
     * Returns a new object on every call; the class holds no instance state, so any instance
     * behaves the same.
     */
    public static synchronized MEHostAgentResourceHandler getInstance() {
        return new MEHostAgentResourceHandler();
    }

    /**
     * Builds <domains>/<domainName>/<deviceName>[-serviceTag][-uuid].json and returns null when
     * the canonical path escapes the domain folder; exceptions are logged, not thrown.
     */
    public String getResourceJSONFilePathtoGenerate(String deviceName, String domainName, String serviceTag, String uuid, String tenantUUID) {
        String filePath = null;
        StringBuilder uniqParams = new StringBuilder();
        try {
            // The parent domains folder is resolved separately so the containment check can
            // confirm the domain folder itself sits under it.
            String domainsDirPath = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath("tenants" + File.separator + tenantUUID + File.separator + "domains" + File.separator);
            String domainDirPath = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath("tenants" + File.separator + tenantUUID + File.separator + "domains" + File.separator + domainName + File.separator);
            filePath = domainDirPath + deviceName;
            Long tenantIDNo = METenantDataProvider.getInstance().getTenantId(tenantUUID);
            // Per-tenant list of which identifiers make a file name unique; when it is null, only
            // the device name is used.
            String[] deviceParamsConfig = MEDeviceRegistrationConfiguration.getInstance().getMeHostAgentDeviceConfigurationParam(tenantIDNo);
            if (deviceParamsConfig != null) {
                List<String> deviceParams = Arrays.asList(deviceParamsConfig);
                // Null, blank and the literal "--" all count as absent, so they never add a
                // suffix.
                serviceTag = (serviceTag != null && !serviceTag.trim().isEmpty() && !serviceTag.trim().equals("--")) ? serviceTag : "";
                uuid = (uuid != null && !uuid.trim().isEmpty() && !uuid.trim().equals("--")) ? uuid : "";
                if (deviceParams != null) {
                    // Service tag is always appended before UUID, so the same inputs always give
                    // the same name; removeResourceJSON depends on this to find the file it
                    // deletes.
                    if (deviceParams.contains("service_tag") && !serviceTag.equals("")) {
                        uniqParams.append("-").append(serviceTag);
                    }
                    if (deviceParams.contains("device_uuid") && !uuid.equals("")) {
                        uniqParams.append("-").append(uuid);
                    }
                }
            }
            // Example: device "PC1", service tag "ABC", uuid "--", config with both params gives
            // ".../PC1-ABC.json"; with a null config it is ".../PC1.json".
            filePath += uniqParams + ".json";
            // A domain or device name containing ".." or a separator can resolve outside the
            // domain folder; such a path is dropped rather than written or deleted.
            if (!isInsideDomainFolder(filePath, domainDirPath, domainsDirPath)) {
                logger.log(Level.WARNING, "Resource JSON file path is outside the domains folder: " + filePath);
                filePath = null;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting resourceJSON file. File path : " + filePath, e);
        }
        return filePath;
    }

    /**
     * Canonical forms resolve ".." and symbolic links. The file's parent must be exactly the
     * domain folder, and the domain folder must lie under the domains folder. Any IOException
     * while resolving counts as outside.
     */
    private static boolean isInsideDomainFolder(String filePath, String domainDirPath, String domainsDirPath) {
        try {
            File file = new File(filePath).getCanonicalFile();
            File domainDir = new File(domainDirPath).getCanonicalFile();
            File domainsDir = new File(domainsDirPath).getCanonicalFile();
            return domainDir.equals(file.getParentFile()) && domainDir.toPath().startsWith(domainsDir.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Recomputes the path from the given identifiers, so they must match the values used when the
     * file was written. Any other combination names a different file and nothing is removed.
     * Failures are logged only.
     */
    public void removeResourceJSON(String deviceName, String domainName, String serviceTag, String deviceUuid, String tenantUUID) {
        ASFileAccessAPI fileAccessAPI = ASApiFactoryProvider.getFileAccessAPI();
        String filePath = "";
        try {
            filePath = getResourceJSONFilePathtoGenerate(deviceName, domainName, serviceTag, deviceUuid, tenantUUID);
            if (fileAccessAPI.isFileExists(filePath)) {
                boolean res = fileAccessAPI.deleteFile(filePath);
                logger.log(Level.INFO, "Deleted file: " + filePath + " Result: " + res);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while removing resourceJSON file. File path : " + filePath, e);
        }
    }

    /**
     * Writes {"me_resource_id": resId} to the computed path and rethrows any failure, so callers
     * can skip the metadata updates that follow a successful write.
     */
    private void generateResourceJSONAlone(String deviceName, String domainName, String serviceTag, String uuid, String tenantUUID, String resId, boolean isDeleted) throws Exception {
        ASFileAccessAPI fileAccessAPI = ASApiFactoryProvider.getFileAccessAPI();
        JSONObject resourceJson = new JSONObject();
        resourceJson.put("me_resource_id", resId);
        String filePath = "";
        try {
            filePath = getResourceJSONFilePathtoGenerate(deviceName, domainName, serviceTag, uuid, tenantUUID);
            // String.getBytes() here encodes with the platform default charset.
            fileAccessAPI.writeFile(filePath, String.valueOf(resourceJson).getBytes());
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while generating resourceJSON file alone. File path : " + filePath, e);
            throw e;
        }
    }

    /**
     * The order matters: file first, then the tenant's modified time, then republishing settings.
     * A failed write is logged and skips both later steps, so agents are not told of a change that
     * did not happen.
     */
    public void generateResourceJSON(String deviceName, String domainName, String serviceTag, String uuid, String tenantUUID, Long tenantID, String resId, boolean isDeleted) {
        try {
            generateResourceJSONAlone(deviceName, domainName, serviceTag, uuid, tenantUUID, resId, isDeleted);
            // Milliseconds divided by 1000 give whole seconds, e.g. 1700000000123 becomes
            // "1700000000".
            MEAgentServerDataProvider.getInstance().addorUpdateTenantParams(ME_RESOURCE_DATA_MODIFIED_TIME, String.valueOf(System.currentTimeMillis() / 1000), tenantID);
            MEAgentServerFilesHandler.getInstance().updateAndPublishAgentSettingsJson(tenantID);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while generating resourceJSON file. Skipping ME_RESOURCE_DATA_MODIFIED_TIME metainfo update ", e);
        }
    }

    /**
     * A null tenantID regenerates files for every tenant; otherwise only resources mapped to that
     * tenant are loaded.
     */
    public void regenerateResourceJSONForUniqueParams(Long tenantID) {
        logger.log(Level.INFO, "-------------------------------------------START OF REGENERATION OF RESOURCE JSONs-------------------------------------------");
        int count = 0;
        try {
            MEResourcePopulator res = ResourceBuilder.getInstance(DeviceIdentityConstants.COMPUTER);
            Criteria tenantCriteria = null;
            if (tenantID != null) {
                tenantCriteria = new Criteria(Column.getColumn("MEResourceToTenantMapping", "ME_TENANT_ID"), tenantID, QueryConstants.EQUAL);
            }
            // Everything below is read from this one data object (resources, identifier rows,
            // tenant mappings and tenant details), with no further queries per resource.
            DataObject dobj = res.getMEResourceDataObject(tenantCriteria, true);
            Set<Long> tenantIDsToUpdate = new HashSet<>();
            if (dobj != null && !dobj.isEmpty()) {
                // Each tenant's whole domains folder is deleted before rewriting, so files named
                // under an older unique-parameter configuration do not linger beside the new ones.
                Iterator resItr = dobj.getRows("MeTenantDetails");
                while (resItr.hasNext()) {
                    Row tenantRow = (Row) resItr.next();
                    String tenantUUIDFromDB = (String) tenantRow.get("TENANT_UUID");
                    logger.log(Level.INFO, "Deleting directory {0}" + File.separator + "domains", tenantUUIDFromDB);
                    ASApiFactoryProvider.getFileAccessAPI().deleteDirectory(MEAgentServerConstants.getFullClientDataDirByTargetId(tenantUUIDFromDB) + File.separator + "domains");
                }
                resItr = dobj.getRows("MEResource");
                tenantIDsToUpdate = new HashSet<>();
                while (resItr.hasNext()) {
                    // Counts resources attempted, including those whose file write failed.
                    count++;
                    Row meResourceRow = (Row) resItr.next();
                    Long resourceID = (Long) meResourceRow.get("ME_RESOURCE_ID");
                    Criteria primaryRowCriteria = new Criteria(Column.getColumn("MEResourcePrimaryIdentifier", "ME_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
                    // Each resource is expected to have a primary identifier row, a computer
                    // identifier row and a tenant mapping row in the data object; the chain goes
                    // resource id, then primary id, then computer row.
                    Row primaryIdRow = dobj.getRow("MEResourcePrimaryIdentifier", primaryRowCriteria);
                    Long mePrimaryID = (Long) primaryIdRow.get("ME_PRIMARY_ID");
                    Criteria computerRowCriteria = new Criteria(Column.getColumn("MEResourceComputerIdentifier", "ME_PRIMARY_ID"), mePrimaryID, QueryConstants.EQUAL);
                    Row computerIdRow = dobj.getRow("MEResourceComputerIdentifier", computerRowCriteria);

                    String deviceName = (String) meResourceRow.get("NAME");
                    String domainName = (String) computerIdRow.get("DOMAIN_NAME");
                    String serviceTag = (String) primaryIdRow.get("SERIAL_NUMBER");
                    String deviceUUID = (String) primaryIdRow.get("DEVICE_UUID");
                    String resUUID = (String) meResourceRow.get("ME_RESOURCE_UUID");

                    Criteria resourceTenantMappingCriteria = new Criteria(Column.getColumn("MEResourceToTenantMapping", "ME_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
                    Row teanantMappingRow = dobj.getRow("MEResourceToTenantMapping", resourceTenantMappingCriteria);
                    Long tenantIDFromDB = (Long) teanantMappingRow.get("ME_TENANT_ID");

                    Criteria resourceTenantDetailsCriteria = new Criteria(Column.getColumn("MeTenantDetails", "ME_TENANT_ID"), tenantIDFromDB, QueryConstants.EQUAL);
                    Row teanantDetailsRow = dobj.getRow("MeTenantDetails", resourceTenantDetailsCriteria);
                    String tenantUUID = (String) teanantDetailsRow.get("TENANT_UUID");
                    // A file that cannot be written stops neither the other resources nor the
                    // tenant updates below.
                    try {
                        generateResourceJSONAlone(deviceName, domainName, serviceTag, deviceUUID, tenantUUID, resUUID, false);
                    } catch (Exception e) {
                        // Logged by generateResourceJSONAlone
                    }
                    // The tenant is recorded even when its file failed, so its timestamp and
                    // settings are still refreshed.
                    tenantIDsToUpdate.add(tenantIDFromDB);
                }
            }
            // The set gives each affected tenant one timestamp and one settings modified-time
            // update, however many resources it has.
            for (Long tenID : tenantIDsToUpdate) {
                MEAgentServerDataProvider.getInstance().addorUpdateTenantParams(ME_RESOURCE_DATA_MODIFIED_TIME, String.valueOf(System.currentTimeMillis() / 1000), tenID);
                MEAgentServerFilesHandler.getInstance().updateLastModTimeForAgentSettings(tenID);
            }
            // For a full run, the settings are updated and published with null. For a single
            // tenant, its modified time is already updated above, so only publishing remains.
            if (tenantID == null) {
                MEAgentServerFilesHandler.getInstance().updateAndPublishAgentSettingsJson(null);
            } else {
                MEAgentServerFilesHandler.getInstance().publishAgentSettingsJson();
            }
            logger.log(Level.INFO, "Regenerated all <resourceName>.json files. Total no of files regenerated: " + count);
            logger.log(Level.INFO, "-------------------------------------------END OF REGENERATION OF RESOURCE JSONs-------------------------------------------");
        } catch (Exception e) {
            // The tenant and exception text are passed as log parameters; the stack trace is not
            // logged.
            logger.log(Level.WARNING, "Exception while regenerating resourceJSON file for {0}  {1} ", new String[]{String.valueOf(tenantID), e.toString()});
        }
    }

    /**
     * Identifiers are read before the MEResource rows are deleted, because the file paths cannot
     * be rebuilt once the rows are gone. Only DataAccessException is caught and turned into false.
     */
    public boolean deleteRegisteredHostAgents(List<Long> meResourceId) {
        try {
            String deviceName = null;
            String domainName = null;
            String deviceUuid = null;
            String serviceTag = null;
            Long meTenantId = -1L;
            Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
            // One IN query loads all requested resources with their related rows in a single data
            // object.
            Criteria criteria = new Criteria(new Column("MEResource", "ME_RESOURCE_ID"), meResourceId.toArray(), QueryConstants.IN);
            ComputerIdentifierPopulator computerIdentifierPopulator = new ComputerIdentifierPopulator();
            DataObject dataObject = computerIdentifierPopulator.getMEResourceDataObject(criteria, true);
            Iterator rs = dataObject.getRows("MEResource");
            while (rs.hasNext()) {
                Row r = (Row) rs.next();
                if (r != null) {
                    Long resourceID = (Long) r.get("ME_RESOURCE_ID");
                    Criteria ResSNOcriteria = new Criteria(new Column("MEResourcePrimaryIdentifier", "ME_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
                    Row primaryRow = dataObject.getRow("MEResourcePrimaryIdentifier", ResSNOcriteria);
                    Long mePrimaryID = (Long) primaryRow.get("ME_PRIMARY_ID");
                    Criteria primaryIDcriteria = new Criteria(new Column("MEResourceComputerIdentifier", "ME_PRIMARY_ID"), mePrimaryID, QueryConstants.EQUAL);
                    Row computerRow = dataObject.getRow("MEResourceComputerIdentifier", primaryIDcriteria);
                    Criteria tenantCriteria = new Criteria(new Column("MEResourceToTenantMapping", "ME_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
                    Row tenantRow = dataObject.getRow("MEResourceToTenantMapping", tenantCriteria);

                    deviceName = (String) r.get("NAME");
                    domainName = (String) computerRow.get("DOMAIN_NAME");
                    deviceUuid = (String) primaryRow.get("DEVICE_UUID");
                    serviceTag = (String) primaryRow.get("SERIAL_NUMBER");
                    meTenantId = (Long) tenantRow.get("ME_TENANT_ID");
                    // Paths are keyed by tenant UUID, while the mapping row stores the numeric
                    // tenant id, so each resource needs a lookup.
                    String tenatUUID = METenantDataProvider.getInstance().getTenantUUID(meTenantId);
                    // File removal happens per resource; a failure here is logged and does not
                    // stop the database delete below.
                    removeResourceJSON(deviceName, domainName, serviceTag, deviceUuid, tenatUUID);
                }
            }
            // A single delete with the same IN criteria removes all requested MEResource rows
            // after every file has been handled.
            DeleteQuery deleteQuery = new DeleteQueryImpl("MEResource");
            Criteria resIdCriteria = new Criteria(new Column("MEResource", "ME_RESOURCE_ID"), meResourceId.toArray(), QueryConstants.IN);
            deleteQuery.setCriteria(resIdCriteria);
            persistence.delete(deleteQuery);
            return true;
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Caught exception while deleting resource details in DB.", e);
            return false;
        }
    }

    /**
     * Removes the managed component tag rows for the given resources and then rewrites each
     * resource's file through generateResourceJSON. The resource rows stay in place. The data
     * object is loaded before the tag delete.
     */
    public boolean deleteManagedHostAgent(List<Long> meResourceId) {
        try {
            String deviceName = null;
            String domainName = null;
            String deviceUuid = null;
            String serviceTag = null;
            Long meTenantId = -1L;
            Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
            Criteria criteria = new Criteria(new Column("MEResource", "ME_RESOURCE_ID"), meResourceId.toArray(), QueryConstants.IN);
            ComputerIdentifierPopulator computerIdentifierPopulator = new ComputerIdentifierPopulator();
            DataObject dataObject = computerIdentifierPopulator.getMEResourceDataObject(criteria, true);
            DeleteQuery deleteQuery = new DeleteQueryImpl("MEManagedComponentTag");
            Criteria resIdCriteria = new Criteria(new Column("MEManagedComponentTag", "ME_RESOURCE_ID"), meResourceId.toArray(), QueryConstants.IN);
            deleteQuery.setCriteria(resIdCriteria);
            // Tags for all ids go in one delete, before any file is rewritten.
            persistence.delete(deleteQuery);
            Iterator rs = dataObject.getRows("MEResource");
            while (rs.hasNext()) {
                Row r = (Row) rs.next();

                if (r != null) {
                    Long resourceSno = (Long) r.get("ME_RESOURCE_ID");
                    Criteria ResSNOcriteria = new Criteria(new Column("MEResourcePrimaryIdentifier", "ME_RESOURCE_ID"), resourceSno, QueryConstants.EQUAL);
                    Row primaryRow = dataObject.getRow("MEResourcePrimaryIdentifier", ResSNOcriteria);
                    Long mePrimaryID = (Long) primaryRow.get("ME_PRIMARY_ID");
                    Criteria primaryIDcriteria = new Criteria(new Column("MEResourceComputerIdentifier", "ME_PRIMARY_ID"), mePrimaryID, QueryConstants.EQUAL);
                    Row computerRow = dataObject.getRow("MEResourceComputerIdentifier", primaryIDcriteria);
                    Criteria tenantCriteria = new Criteria(new Column("MEResourceToTenantMapping", "ME_RESOURCE_ID"), resourceSno, QueryConstants.EQUAL);
                    Row tenantRow = dataObject.getRow("MEResourceToTenantMapping", tenantCriteria);

                    deviceName = (String) r.get("NAME");
                    domainName = (String) computerRow.get("DOMAIN_NAME");
                    deviceUuid = (String) primaryRow.get("DEVICE_UUID");
                    serviceTag = (String) primaryRow.get("SERIAL_NUMBER");
                    meTenantId = (Long) tenantRow.get("ME_TENANT_ID");
                    String tenatUUID = METenantDataProvider.getInstance().getTenantUUID(meTenantId);
                    // Each resource triggers its own timestamp update and settings publish, so n
                    // resources cause n publishes.
                    generateResourceJSON(deviceName, domainName, serviceTag, deviceUuid, tenatUUID, meTenantId, (String) r.get("ME_RESOURCE_UUID"), true);

                }
            }
            return true;
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Caught exception while deleting resource details in DB.", e);
            return false;
        }

    }

    /**
     * Wraps the single id in a list so it follows the same bulk deletion path.
     */
    public boolean deleteRegisteredResource(Long resourceId) {
        List<Long> list = new ArrayList<>();
        list.add(resourceId);
        return deleteRegisteredResourcesBasedOnIds(list);
    }

    public boolean deleteRegisteredResourcesBasedOnIds(List<Long> resourceId) {
        // Delegates through a fresh instance; with no instance state, this matches calling
        // deleteRegisteredHostAgents directly.
        return getInstance().deleteRegisteredHostAgents(resourceId);
    }
}
