/*
 * Reads and writes agent-server configuration rows in four tables through the framework
 * Persistence API: server-wide name/value params (MEServerParams), per-tenant params
 * (METenantParams), per-platform file metadata (MEServerMetadata) and per-tenant file metadata
 * (MeTenantMetadata). Most writers follow one upsert pattern: query by the row's key columns,
 * update the first matching row if one is found, otherwise build a new Row and add it. Readers
 * build a SelectQuery over all columns and either return the DataObject or pull PARAM_VALUE from
 * its first row. Caught failures are logged to the server logger, so callers see null, false or no
 * effect instead of an exception.
 */
package com.calvodex.meagent.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MEAgentServerDataProvider {

    /**
     * Set once in the constructor and used by getLastSynchTime, deleteServerMetadata and
     * getTenantParams; the other methods fetch their own Persistence from the factory on each
     * call.
     */
    Persistence persistence = null;
    private final Logger logger = MELoggerHandler.getServerLogger();
    private MEAgentServerDataProvider() {
        persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
    }

    /**
     * Builds a new provider on every call, so each caller gets its own instance with its own
     * Persistence reference; nothing is shared between instances.
     */
    public static MEAgentServerDataProvider getInstance() {
        return new MEAgentServerDataProvider();
    } 
    
      /**
       * Returns the stored agentserver_sync_time value. When no row exists it seeds one: the
       * current time, as a string, becomes both the return value and the stored PARAM_VALUE.
       * Returns null if the lookup throws; if only the seeding write throws, the error is logged
       * and the fresh time already assigned is still returned.
       */
      protected String getLastSynchTime() {

        String lastSynchTime = null;

        try {
            // A Row with only PARAM_NAME set is the key handed to persistence.get for the lookup
            // below.
            Row metadataParam = new Row("MEServerParams");
            metadataParam.set("PARAM_NAME", "agentserver_sync_time");
            DataObject dataObject = persistence.get("MEServerParams", metadataParam);

            if (!dataObject.isEmpty()) {
                metadataParam = dataObject.getFirstRow("MEServerParams");
                lastSynchTime = (String) metadataParam.get("PARAM_VALUE");
            } else {
                lastSynchTime = MEApplicationUtil.getCurrentTime().toString();
                // The probe row is reused as the new record, so it carries PARAM_NAME together
                // with the freshly set PARAM_VALUE when it is added.
                metadataParam.set("PARAM_NAME", "agentserver_sync_time");
                metadataParam.set("PARAM_VALUE", lastSynchTime);
                dataObject.addRow(metadataParam);
                persistence.update(dataObject);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving Last Sync time Info from DB.", ex);
        }

        return lastSynchTime;
    }
     
    /**
     * Upserts the file path for one (FILE_KEY, PLATFORM_TYPE) pair, so the same key can hold a
     * different path per platform; MODIFIED_TIME is refreshed on both branches. Only the first
     * matching row is changed. Errors are logged and not reported to the caller.
     */
    public void addorUpdateServerMetadata(String fileKey, String filePath, Integer platformType) {
        try {
            Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
            Criteria criteria = new Criteria(Column.getColumn("MEServerMetadata", "FILE_KEY"), fileKey, QueryConstants.EQUAL);   
            Criteria platformCriteria = new Criteria(Column.getColumn("MEServerMetadata", "PLATFORM_TYPE"), platformType, QueryConstants.EQUAL);
            DataObject dataObject = persistence.get("MEServerMetadata", criteria.and(platformCriteria));

            if (!dataObject.isEmpty()) {
                Row metadataParam = dataObject.getFirstRow("MEServerMetadata");
                metadataParam.set("FILE_PATH", filePath);
                metadataParam.set("MODIFIED_TIME", MEApplicationUtil.getCurrentTime());
                dataObject.updateRow(metadataParam);
                persistence.update(dataObject);
                 logger.log(Level.INFO, "{0} updated in MESERVERMETADATA table",fileKey);
            } else {
                Row metadataParam = new Row("MEServerMetadata");
                metadataParam.set("FILE_KEY", fileKey);
                metadataParam.set("FILE_PATH", filePath);
                metadataParam.set("PLATFORM_TYPE", platformType);
                metadataParam.set("MODIFIED_TIME", MEApplicationUtil.getCurrentTime());
                dataObject.addRow(metadataParam);
                persistence.add(dataObject);
                logger.log(Level.INFO, "{0} added in MESERVERMETADATA table",fileKey);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving ME Server provisioning Info from DB.", ex);
        }
    }

    /**
     * Removes every MEServerMetadata row with this FILE_KEY across all platforms, unlike the
     * upsert above, which is scoped to one platform. Returns true once the delete call completes
     * and false on DataAccessException; other exceptions reach the caller.
     */
    public boolean deleteServerMetadata(String fileKey) {
        try {
        DeleteQuery deleteQuery = new DeleteQueryImpl("MEServerMetadata");
        Criteria deleteCriteria = new Criteria(new Column("MEServerMetadata", "FILE_KEY"), fileKey, QueryConstants.EQUAL);
        deleteQuery.setCriteria(deleteCriteria);
        persistence.delete(deleteQuery);
        return true;
        }catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Caught exception while deleting server metadata details in DB.", e);
                        return false;
        }
    }
    
    /**
     * Upserts a server-wide name/value pair keyed only by PARAM_NAME;
     * getServerMetadataParams(String) and getSingleServerMetadataParams read the value back.
     */
    public void addorUpdateMetadataParams(String paramName, String paramValue) {
        try {
            Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
            Criteria criteria = new Criteria(Column.getColumn("MEServerParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
            DataObject dataObject = persistence.get("MEServerParams", criteria);

            if (!dataObject.isEmpty()) {
                Row metadataParam = dataObject.getFirstRow("MEServerParams");
                metadataParam.set("PARAM_VALUE", paramValue);
                dataObject.updateRow(metadataParam);
                persistence.update(dataObject);
            } else {
                Row metadataParam = new Row("MEServerParams");
                metadataParam.set("PARAM_NAME", paramName);
                metadataParam.set("PARAM_VALUE", paramValue);
                dataObject.addRow(metadataParam);
                persistence.add(dataObject);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving ME Server provisioning Info from DB.", ex);
        }
    }
    
      /**
       * Same upsert as addorUpdateMetadataParams but keyed by PARAM_NAME and ME_TENANT_ID
       * together, so each tenant keeps its own value for a name. ME_TENANT_ID is set on new rows
       * so that the next lookup by the same pair finds them; getTenantParams reads the value back.
       */
      public void addorUpdateTenantParams(String paramName, String paramValue, Long tenantID) {
        try {
            Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
            Criteria criteria = new Criteria(Column.getColumn("METenantParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("METenantParams", "ME_TENANT_ID"), tenantID, QueryConstants.EQUAL));
            DataObject dataObject = persistence.get("METenantParams", criteria);
            if (!dataObject.isEmpty()) {
                Row metadataParam = dataObject.getFirstRow("METenantParams");
                metadataParam.set("PARAM_VALUE", paramValue);
                dataObject.updateRow(metadataParam);
                persistence.update(dataObject);
            } else {
                Row metadataParam = new Row("METenantParams");
                metadataParam.set("PARAM_NAME", paramName);
                metadataParam.set("PARAM_VALUE", paramValue);
                 metadataParam.set("ME_TENANT_ID", tenantID);
                dataObject.addRow(metadataParam);
                persistence.add(dataObject);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving ME Server provisioning Info from DB.", ex);
        }
    }

    /**
     * Selects all MeTenantMetadata columns matching criteria; null criteria leaves the query
     * unfiltered, so every row is returned. Returns null when the query throws, otherwise the
     * resulting DataObject, which may be empty.
     */
    public DataObject getServerProvisioning(Criteria criteria) {

        DataObject meServerProvisioningMetadata = null;
        try {
            SelectQuery meServerProvisionSelectQuery = new SelectQueryImpl(Table.getTable("MeTenantMetadata"));
            // Column(null, "*") selects every column of the table, so the returned rows carry all
            // fields for later updates.
            meServerProvisionSelectQuery.addSelectColumn(new Column(null, "*"));
            if (criteria != null) {
                meServerProvisionSelectQuery.setCriteria(criteria);
            }
            Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();

            meServerProvisioningMetadata = persistence.get(meServerProvisionSelectQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving ME Server provisioning Info from DB.", ex);
        }
        return meServerProvisioningMetadata;
    }

    /**
     * Upserts a tenant's file path keyed by FILE_KEY, ME_TENANT_ID and PLATFORM_TYPE together and
     * reuses getServerProvisioning for the lookup. Example: tenant 5, key "k", platform 1 gives
     * FILE_KEY = "k" AND ME_TENANT_ID = 5 AND PLATFORM_TYPE = 1. If the lookup fails it returns
     * null, the isEmpty call then throws, the catch logs it and nothing is written.
     */
    public void addOrUpdateServerProvisioning(Long tenantID, String fileKey, String filePath, Integer platform) {
        DataObject serverProvisioning = null;
        try {
            logger.log(Level.INFO, "Add or update METENANTMETADATA for key {0}",fileKey);
            Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
            Criteria criteriaFileKey = new Criteria(Column.getColumn("MeTenantMetadata", "FILE_KEY"), fileKey, QueryConstants.EQUAL);
            Criteria criteriaTenantId = new Criteria(Column.getColumn("MeTenantMetadata", "ME_TENANT_ID"), tenantID, QueryConstants.EQUAL);
            Criteria criteriaPlatformType = new Criteria(Column.getColumn("MeTenantMetadata", "PLATFORM_TYPE"), platform, QueryConstants.EQUAL);
            Criteria criteria = criteriaFileKey.and(criteriaTenantId).and(criteriaPlatformType);
            serverProvisioning = getServerProvisioning(criteria);
            if (!serverProvisioning.isEmpty()) {
                Row metadataRow = serverProvisioning.getRow("MeTenantMetadata");
                metadataRow.set("FILE_PATH", filePath);
                metadataRow.set("MODIFIED_TIME", MEApplicationUtil.getCurrentTime());
                serverProvisioning.updateRow(metadataRow);
                persistence.update(serverProvisioning);
                logger.log(Level.INFO, " updated METENANTMETADATA for key {0}",fileKey);
            } else {
                Row metadataRow = new Row("MeTenantMetadata");
                metadataRow.set("ME_TENANT_ID", tenantID);
                metadataRow.set("FILE_KEY", fileKey);
                metadataRow.set("FILE_PATH", filePath);
                metadataRow.set("PLATFORM_TYPE", platform);
                metadataRow.set("MODIFIED_TIME", MEApplicationUtil.getCurrentTime());
                // serverProvisioning is the empty DataObject returned by the lookup; the new row
                // is added to it and persisted with add.
                serverProvisioning.addRow(metadataRow);
                persistence.add(serverProvisioning);
               logger.log(Level.INFO, "Addded METENANTMETADATA for key {0}",fileKey);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while updating ME Server provisioning Info from DB.", ex);
        }
    }

    /**
     * Returns PARAM_VALUE of the first row for this name and tenant, or null when no row exists or
     * the query fails; callers cannot tell those two cases apart.
     */
    public String getTenantParams(String paramName, Long tenantID) {
        DataObject meServerParams = null;
        String paramValue = null;
        try {
            SelectQuery meServerProvisionSelectQuery = new SelectQueryImpl(Table.getTable("METenantParams"));
            Criteria criteria = new Criteria(Column.getColumn("METenantParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("METenantParams", "ME_TENANT_ID"), tenantID, QueryConstants.EQUAL));
            meServerProvisionSelectQuery.addSelectColumn(new Column(null, "*"));
            meServerProvisionSelectQuery.setCriteria(criteria);
            meServerParams = persistence.get(meServerProvisionSelectQuery);

           
            if (!meServerParams.isEmpty()) {
                paramValue = (String) meServerParams.getFirstRow("METenantParams").get("PARAM_VALUE");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving ME Tenant Params Info from DB.", ex);
        }
        return paramValue;
    }

    /**
     * Returns PARAM_VALUE of the first MEServerParams row named paramName, or null when the name
     * is absent or the query throws, which gives the same result as getSingleServerMetadataParams.
     */
    public String getServerMetadataParams(String paramName) {
        DataObject meServerParams = null;
        try {
            SelectQuery meServerProvisionSelectQuery = new SelectQueryImpl(Table.getTable("MEServerParams"));
            meServerProvisionSelectQuery.addSelectColumn(new Column(null, "*"));

            Criteria criteria = new Criteria(Column.getColumn("MEServerParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
            meServerProvisionSelectQuery.setCriteria(criteria);
            Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();

            meServerParams = persistence.get(meServerProvisionSelectQuery);

            if (meServerParams.isEmpty()) {
                return null;
            }

            return (String) meServerParams.getFirstRow("MEServerParams").get("PARAM_VALUE");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving ME Server Params Info from DB.", ex);
            return null;
        }
    }

    /**
     * Overload that returns the raw DataObject so callers can read several params at once; null
     * criteria selects the whole table, and a failed query yields null.
     */
    public DataObject getServerMetadataParams(Criteria criteria) {
        DataObject meServerParams = null;
        try {
            SelectQuery meServerProvisionSelectQuery = new SelectQueryImpl(Table.getTable("MEServerParams"));
            meServerProvisionSelectQuery.addSelectColumn(new Column(null, "*"));

            if (criteria != null) {
                meServerProvisionSelectQuery.setCriteria(criteria);
            }
            Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();

            meServerParams = persistence.get(meServerProvisionSelectQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving ME Server Params Info from DB.", ex);
        }
        return meServerParams;
    }
    
    /**
     * The platform filter is always applied, with any caller criteria ANDed in front of it.
     * Example: criteria FILE_KEY = "x" with platform 2 gives FILE_KEY = "x" AND PLATFORM_TYPE = 2,
     * while null criteria gives PLATFORM_TYPE = 2 alone. Returns null on failure.
     */
    public DataObject getServerMetadata(Integer platform, Criteria criteria) {
        DataObject meServerParams = null;
        try {
            SelectQuery meServerProvisionSelectQuery = new SelectQueryImpl(Table.getTable("MEServerMetadata"));
            meServerProvisionSelectQuery.addSelectColumn(new Column(null, "*"));
            Criteria platformCriteria = new Criteria(new Column("MEServerMetadata", "PLATFORM_TYPE"), platform, QueryConstants.EQUAL);
            if (criteria != null) {
                platformCriteria = criteria.and(platformCriteria);
            }
            meServerProvisionSelectQuery.setCriteria(platformCriteria);
            Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();

            meServerParams = persistence.get(meServerProvisionSelectQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving ME Server Params Info from DB.", ex);
        }
        return meServerParams;
    }
    /**
     * Same lookup and result as getServerMetadataParams(String), written with a single return:
     * null when the name is absent or the query throws.
     */
    public String getSingleServerMetadataParams(String paramName) {
        DataObject meServerParams = null;
        String paramValue = null;
        try {
            SelectQuery meServerProvisionSelectQuery = new SelectQueryImpl(Table.getTable("MEServerParams"));
            meServerProvisionSelectQuery.addSelectColumn(new Column(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("MEServerParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
            meServerProvisionSelectQuery.setCriteria(criteria);
            Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();

            meServerParams = persistence.get(meServerProvisionSelectQuery);
            if (!meServerParams.isEmpty()) {
                paramValue = (String) meServerParams.getFirstRow("MEServerParams").get("PARAM_VALUE");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving ME Server provisioning Info from DB.", ex);
        }
        return paramValue;
    }

    /**
     * Removes the tenant's row whose FILE_KEY is the fixed value "meserverprovisioning", whatever
     * its platform. Only the row returned by getRow is deleted. A failed lookup, which returns
     * null, or a failed delete is logged rather than thrown.
     */
    public void deleteServerProvisioning(Long tenantID) {
        DataObject serverProvisioning = null;
        try {
            Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
            Criteria criteriaFileKey = new Criteria(Column.getColumn("MeTenantMetadata", "FILE_KEY"), "meserverprovisioning", QueryConstants.EQUAL);
            Criteria criteriaTenantId = new Criteria(Column.getColumn("MeTenantMetadata", "ME_TENANT_ID"), tenantID, QueryConstants.EQUAL);
            Criteria criteria = criteriaFileKey.and(criteriaTenantId);
            serverProvisioning = getServerProvisioning(criteria);
            if (!serverProvisioning.isEmpty()) {
                Row metadataRow = serverProvisioning.getRow("MeTenantMetadata");
                persistence.delete(metadataRow);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while updating ME Server provisioning Info from DB.", ex);
        }
    }
}
