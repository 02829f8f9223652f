/*
 * Exposes tenant records as JSON and coordinates tenant creation and removal on top of
 * METenantDataProvider. Lookups by UUID, numeric id or name/type fetch rows and convert the first
 * match with parseTenantJSON; getAllTenantDetails converts every row into a JSONArray.
 * addTenantDetails inserts a tenant, resolves its numeric id from the new UUID, then republishes
 * agent settings and provisioning metadata for that id. deleteTenantDirectory removes the tenant's
 * metadata folder before deleting its row.
 */
package com.calvodex.meagent.tenant;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.server.MEAgentServerFilesHandler;
import com.calvodex.meagent.util.MEAgentApiFactoryProvider;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class METenantHandler {

    private final Logger logger = MELoggerHandler.getServerLogger();
    private final Logger activityLogger = MELoggerHandler.getActivityLogger();
    public static METenantHandler getInstance()
    {
        return new METenantHandler();
    }

    public JSONArray getAllTenantDetails()
    {
        // Stays null when there are no tenants or the fetch failed; an empty array is not
        // returned.
        JSONArray meTenantArray = null;
        try {
            DataObject meDataObject = METenantDataProvider.getInstance().getTenantDetails(null);
            if (meDataObject != null && !meDataObject.isEmpty()) {
                meTenantArray = new JSONArray();
                // A null criteria was passed above, so this walks every tenant row in the table.
                for (Iterator meTenantDetails = meDataObject.getRows("MeTenantDetails"); meTenantDetails.hasNext(); ) {
                    Row tenantRow = (Row) meTenantDetails.next();
                    meTenantArray.put(parseTenantJSON(tenantRow));
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE,"getAllTenantDetails(): Caught exception while getAllTenantDetails: ",e);
        }
        return meTenantArray;
    }

    private JSONObject parseTenantJSON(Row tenantRow){
        JSONObject tenantObj = new  JSONObject();
        // The JSON keys are the column names, so consumers read the same four names as the table.
        tenantObj.put("ME_TENANT_ID", tenantRow.get("ME_TENANT_ID"));
        tenantObj.put("TENANT_TYPE", tenantRow.get("TENANT_TYPE"));
        tenantObj.put("TENANT_NAME", tenantRow.get("TENANT_NAME"));
        tenantObj.put("TENANT_UUID", tenantRow.get("TENANT_UUID"));
        return tenantObj;
    }

    public JSONObject getTenantDetailsByUUID(String tenantUUID){
        JSONObject jsonObject = null;
        try {
            Criteria tenantUUIDCriteria = new Criteria(new Column("MeTenantDetails","TENANT_UUID"), tenantUUID, QueryConstants.EQUAL);
            DataObject meDataObject = METenantDataProvider.getInstance().getTenantDetails(tenantUUIDCriteria);
            if (meDataObject != null && !meDataObject.isEmpty()) {
                // Only the first matching row is converted.
                Row row = meDataObject.getFirstRow("MeTenantDetails");
                jsonObject = parseTenantJSON(row);
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE,"getAllTenantDetails(): Caught exception while getAllTenantDetails: ",e);
        }
        return jsonObject;
    }

    public JSONObject getTenantDetailsByID(Long tenantID) {
        JSONObject jsonObject = null;
        try {
            // Same conversion as the UUID lookup, keyed on the numeric ME_TENANT_ID.
            Criteria tenantIDCriteria = new Criteria(new Column("MeTenantDetails","ME_TENANT_ID"), tenantID, QueryConstants.EQUAL);
            DataObject meDataObject = METenantDataProvider.getInstance().getTenantDetails(tenantIDCriteria);
            if (meDataObject != null && !meDataObject.isEmpty()) {
                Row row = meDataObject.getFirstRow("MeTenantDetails");
                jsonObject = parseTenantJSON(row);
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE,"getAllTenantDetails(): Caught exception while getAllTenantDetails: ",e);
        }
        return jsonObject;
    }

    public JSONObject getTenantDetailsByName(String tenantName, String tenantType)
    {
        JSONObject jsonObject = null;
        try {
            Criteria tenantNameCriteria  = new Criteria(new Column("MeTenantDetails", "TENANT_NAME"), tenantName, QueryConstants.EQUAL);
            Criteria tenantTypeCriteria = new Criteria(new Column("MeTenantDetails", "TENANT_TYPE"), tenantType, QueryConstants.EQUAL);
            // Name alone is not enough; the type must match too, as in addMETenant's uniqueness
            // check.
            Criteria allCriteria = tenantNameCriteria.and(tenantTypeCriteria);
            DataObject meDataObject = METenantDataProvider.getInstance().getTenantDetails(allCriteria);
            if (meDataObject != null && !meDataObject.isEmpty()) {
                Row row = meDataObject.getFirstRow("MeTenantDetails");
                jsonObject = parseTenantJSON(row);
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE,"getAllTenantDetails(): Caught exception while getAllTenantDetails: ",e);
        }
        return jsonObject;
    }

    /**
     * Returns the new tenant's UUID; an MEAgentException for a duplicate name/type is rethrown
     * unchanged.
     */
    public String addTenantDetails(String tenantName, String tenantType) throws MEAgentException {
        try {
            String meTenantUUID = METenantDataProvider.getInstance().addMETenant(tenantName,tenantType);
            // The numeric id is fetched again by UUID because addMETenant returns only the UUID;
            // if that lookup fails, null is passed to both publish calls.
            Long  tenantID = METenantDataProvider.getInstance().getTenantId(meTenantUUID);
            // Publishing runs after the insert, so a failure here is reported as EXTERNAL_ERROR
            // while the new row stays in the table.
            MEAgentServerFilesHandler.getInstance().updateAndPublishAgentSettingsJson(tenantID);
            MEAgentServerFilesHandler.getInstance().publishServerProvisioningMeta(tenantID);
            logger.log(Level.INFO, "METenant UUID {0} generated for tenantName {1} and ME tenant type {2} ",new Object[]{meTenantUUID,tenantName,tenantType});
            activityLogger.log(Level.INFO, "METenant UUID {0} generated for tenantName {1} and ME tenant type {2} ",new Object[]{meTenantUUID,tenantName,tenantType});
            return meTenantUUID;
        } catch (MEAgentException e) {
           throw e;
        } catch(Exception e) {
            logger.log(Level.SEVERE,"Caught exception while adding tenant details in DB.",e);
            // Any other exception is wrapped as EXTERNAL_ERROR, keeping only its message.
            throw new MEAgentException(e.getMessage(),MEAgentErrorCodes.EXTERNAL_ERROR);
        }
    }

    /**
     * Returns true only when both the folder deletion and the row deletion complete without an
     * exception.
     */
    public boolean deleteTenantDirectory(String tenantUUID) {
        try {
            // Delete Tenant folder
            String folderPath = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath("tenants" + File.separator + tenantUUID);
            ASApiFactoryProvider.getFileAccessAPI().deleteDirectory(folderPath);
            // Delete Tenant Data from DB
            return METenantDataProvider.getInstance().deleteTenantDetails(tenantUUID);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in deleting files from directory ",e);
        }
        return false;
    }
}
