/*
 * Reads and writes per-tenant status rows for application agents. getMeApplicationAgentStatusDo
 * loads MeApplicationAgentStatus rows joined to MeTenantDetails. meApplicationStatusUpdate first
 * resolves the given agent IDs and tenant UUIDs. It then loads every status row for those tenants
 * into one DataObject and edits it in memory for each bean: addOrUpdateStatusDO sets the bean's
 * own status, and addOnlyStatusRowToDO adds a status 0 row for each parent in the dependency
 * mapping. One persistence.update writes the result, and any errors collected along the way are
 * thrown afterwards.
 */
package com.calvodex.meagent.applicationagent.activation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.meagent.applicationagent.provision.MEAgentHandler;
import com.calvodex.meagent.applicationagent.provision.MEAgentMetadataProvider;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.tenant.METenantDataProvider;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEAgentActivationDataProvider {

    /**
     * Set once in the constructor from ASApiFactoryProvider and used for every read and write in
     * this class.
     */
    Persistence persistence = null;
    private final Logger logger = MELoggerHandler.getServerLogger();
    private final Logger activityLogger = MELoggerHandler.getActivityLogger();

    private MEAgentActivationDataProvider() {
        persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
    }

    /**
     * Builds a new instance on every call rather than sharing one, so each caller repeats the
     * persistence lookup in the constructor.
     */
    public static MEAgentActivationDataProvider getInstance() {
        return new MEAgentActivationDataProvider();
    }

    /**
     * Returns null, not an empty DataObject, when the query throws, so callers must handle null. A
     * null criteria leaves the query unfiltered.
     */
    public DataObject getMeApplicationAgentStatusDo(Criteria criteria) {
        DataObject meApplicationStatusDo = null;
        try {
            logger.log(Level.FINE, "getMeApplicationAgentStatusDo(): Fetching Status details for " + criteria);
            SelectQuery meApplicationAgentStatusSelectQuery = new SelectQueryImpl(Table.getTable("MeApplicationAgentStatus"));
            meApplicationAgentStatusSelectQuery.addSelectColumn(new Column(null, "*"));
            meApplicationAgentStatusSelectQuery.addJoin(new Join("MeApplicationAgentStatus", "MeTenantDetails", new String[]{"ME_TENANT_ID"}, new String[]{"ME_TENANT_ID"}, 1));
            if (criteria != null) {
                meApplicationAgentStatusSelectQuery.setCriteria(criteria);
            }
            meApplicationStatusDo = persistence.get(meApplicationAgentStatusSelectQuery);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "getMeApplicationAgentStatusDo(): Caught exception while retrieving AppAgent Status DO", ex);
        }
        return meApplicationStatusDo;
    }

    /**
     * Returns true or throws; it never returns false. When meAppStatusList is non-empty,
     * meApplicationAgentIds and meTenantUUIDs are turned into IN lists. Each bean's agent ID and
     * tenant UUID are then looked up only in the rows those lists fetched.
     */
    protected boolean meApplicationStatusUpdate(List<MEApplicationAgentStatusBean> meAppStatusList, List<Long> meApplicationAgentIds, List<String> meTenantUUIDs) throws MEAgentException {
        // Holds the first per-bean validation error. Later errors are attached to it through
        // addMeAgentExceptionList, so one exception carries them all.
        MEAgentException exception  = null;
        try {
            logger.log(Level.INFO, "--------------------- START OF ME APPLICATION STATUS UPDATE FLOW ---------------------");
            // A null or empty bean list skips all queries and the update, and the method returns
            // true.
            if (meAppStatusList != null && !meAppStatusList.isEmpty()) {
                Criteria meAppCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), meApplicationAgentIds.toArray(), QueryConstants.IN);
                DataObject meApplicationDO = MEAgentMetadataProvider.getInstance().getMeApplicationAgent(meAppCriteria);
                Criteria meTenantCriteria = new Criteria(Column.getColumn("MeTenantDetails", "TENANT_UUID"), meTenantUUIDs.toArray(), QueryConstants.IN);
                DataObject meTenantDO = METenantDataProvider.getInstance().getTenantDetails(meTenantCriteria);
                // Stays empty when no tenant row matches the UUIDs, so the status query below is
                // then built from an empty IN list.
                List meTenantIds = new ArrayList();
                if (meTenantDO != null && !meTenantDO.isEmpty()) {
                    meTenantIds = MEApplicationUtil.getColumnValuesAsList(meTenantDO.getRows("MeTenantDetails"), "ME_TENANT_ID");
                }
                Criteria meStatusTenantIdsCriteria = new Criteria(Column.getColumn("MeApplicationAgentStatus", "ME_TENANT_ID"), meTenantIds.toArray(), QueryConstants.IN);
                
                // All existing status rows for the resolved tenants are loaded once, so the loop
                // can find and edit them in memory instead of querying per bean.
                DataObject meStatusForAllAppsInTenantDO = getMeApplicationAgentStatusDo(meStatusTenantIdsCriteria);
                
                for (MEApplicationAgentStatusBean statusBean : meAppStatusList) {
                    Long appId = statusBean.getMeApplicationAgentId();
                    Criteria meAppIdCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), appId, QueryConstants.EQUAL);
                    // The row is looked up in the preloaded agent DataObject. An agent ID missing
                    // from meApplicationAgentIds is reported as invalid even if it exists in the
                    // table.
                    Row meAppRow = meApplicationDO.getRow("MeApplicationAgent", meAppIdCriteria);
                    String appName = "--";
                    // An unknown agent ID or tenant UUID is recorded and skips the bean, so no row
                    // is keyed on it.
                    if (meAppRow == null) {
                        String errorMsg = "ME ApplicationAgent ID :" + appId + "is not valid";
                        logger.log(Level.WARNING, "ME Application Agent ID {0} is not valid", appId);
                        MEAgentException ex = new MEAgentException(errorMsg, MEAgentErrorCodes.INVALID_OBJECT);
                        if (exception == null) {
                            exception = ex;
                        } else {
                            exception.addMeAgentExceptionList(ex);
                        }
                        continue;
                    } else {
                        appName = (String) meAppRow.get("APPLICATION_AGENT_NAME");
                    }
                    // Tenant lookup works like the agent lookup: an unmatched UUID adds an
                    // INVALID_OBJECT error and skips the bean.
                    String tenantUUID = statusBean.getMeTenantUUID();
                    Criteria tenantIdCriteria = new Criteria(Column.getColumn("MeTenantDetails", "TENANT_UUID"), tenantUUID, QueryConstants.EQUAL);
                    Row meTenantRow = meTenantDO.getRow("MeTenantDetails", tenantIdCriteria);
                    Long tenantId = null;
                    if (meTenantRow == null) {
                        String errorMsg = "ME Tenant Details UUID :" + tenantUUID + "is not valid";
                        logger.log(Level.WARNING, "ME Tenant Details ID {0} is not valid", tenantUUID);
                        MEAgentException ex = new MEAgentException(errorMsg, MEAgentErrorCodes.INVALID_OBJECT);
                        if (exception == null) {
                            exception = ex;
                            continue;
                        } else {
                            exception.addMeAgentExceptionList(ex);
                            continue;
                        }
                    } else {
                        tenantId = (Long) meTenantRow.get("ME_TENANT_ID");
                        // The result is reassigned because addOrUpdateStatusDO returns a new
                        // WritableDataObject when the loaded one is null or empty. Later beans
                        // must then edit that same object.
                        meStatusForAllAppsInTenantDO = addOrUpdateStatusDO(meStatusForAllAppsInTenantDO, appId, tenantId, statusBean.getStatus()); //Dependency Updation starts here
                        logger.log(Level.INFO, "Set Status {0} of ME Application Agent {1} for ME Tenant ID {2}", new Object[]{statusBean.getStatus(), appName, tenantId});
                        activityLogger.log(Level.INFO, "Set Status {0} of ME Application Agent {1} for ME Tenant ID {2}", new Object[]{statusBean.getStatus(), appName, tenantId});
                        // Maps an agent ID to the parent agent IDs it depends on. For example, if
                        // agent 5 maps to [2, 3] and tenant 10 already has a row for agent 2, only
                        // a row (3, 10, status 0) is added, and agent 2's existing row keeps its
                        // status.
                        HashMap<Long,List<Long>> depMaps = MEAgentHandler.getInstance().getDependentMapping();
                        if (depMaps.containsKey(appId)) {
                            logger.log(Level.FINE, "Add Application Dependencies for {0}", appId);
                            List<Long> parentList = depMaps.get(appId);
                            if(!parentList.isEmpty()){
                                for (Long parentAppId : parentList) {
                                    meStatusForAllAppsInTenantDO = addOnlyStatusRowToDO(meStatusForAllAppsInTenantDO, parentAppId, tenantId, 0);
                                }
                            }
                        }
                    }
                }
                // A single update writes every added and changed row. It still runs when some
                // beans were skipped as invalid, so the valid ones are saved before the collected
                // exception is thrown.
                persistence.update(meStatusForAllAppsInTenantDO);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "meApplicationStatusUpdate(): Caught exception while Application Status Update ", e);
            // Errors already collected take precedence. The caught exception is wrapped as
            // EXTERNAL_ERROR only when no validation error was recorded.
            if(exception == null){
                exception  = new MEAgentException(e.getMessage(), MEAgentErrorCodes.EXTERNAL_ERROR);
            }
            throw exception;
        } finally {
            // Also reached after a normal try, so collected validation errors are thrown here even
            // though the update succeeded. The END log line is written only when no exception is
            // pending.
            if(exception != null) {
                throw exception;
            }
            logger.log(Level.INFO, "--------------------- END OF ME APPLICATION STATUS UPDATE FLOW ---------------------");
        }
        return true;
    }

    /**
     * Finds the status row by the pair of agent ID and tenant ID. If the row exists, STATUS and
     * UPDATED_TIME are overwritten and updateRow is called. Otherwise a new row is added with the
     * current time in milliseconds. Rows are only changed in memory; the caller persists them.
     */
    private DataObject addOrUpdateStatusDO(DataObject statusDO, Long appAgentId, Long meTenantId, Integer status) throws DataAccessException {
        Criteria meStatusAppIdCriteria = new Criteria(Column.getColumn("MeApplicationAgentStatus", "APPLICATION_AGENT_ID"), appAgentId, QueryConstants.EQUAL);
        Criteria meStatusTenantIdCriteria = new Criteria(Column.getColumn("MeApplicationAgentStatus", "ME_TENANT_ID"), meTenantId, QueryConstants.EQUAL);
        // Both a null DataObject and a fetched but empty one are replaced, because status rows can
        // only be added to a writable object.
        if (statusDO == null || statusDO.isEmpty()) {
            statusDO = new WritableDataObject();
        }
        // The two criteria are combined with AND, so a row for the same agent under another tenant
        // does not match.
        Row meStatusRow = statusDO.getRow("MeApplicationAgentStatus", meStatusAppIdCriteria.and(meStatusTenantIdCriteria));
        if (meStatusRow == null) {
            meStatusRow = new Row("MeApplicationAgentStatus");
            meStatusRow.set("APPLICATION_AGENT_ID", appAgentId);
            meStatusRow.set("ME_TENANT_ID", meTenantId);
            meStatusRow.set("STATUS", status);
            meStatusRow.set("UPDATED_TIME", System.currentTimeMillis());
            
            statusDO.addRow(meStatusRow);
        } else {
            meStatusRow.set("STATUS", status);
            meStatusRow.set("UPDATED_TIME", System.currentTimeMillis());
            
            statusDO.updateRow(meStatusRow);
        }
        logger.log(Level.FINE, "Add MEAPPLICATIONAGENTSTATUS : {0}" ,meStatusRow);
        return statusDO;
    }

    /**
     * Adds a row only when no (agent, tenant) row exists and never changes an existing one, so a
     * parent's current status is kept. statusDO must be non-null. In the loop this holds because
     * addOrUpdateStatusDO has just returned a non-null object.
     */
    private DataObject addOnlyStatusRowToDO(DataObject statusDO, Long appAgentId, Long meTenantId, Integer status) throws DataAccessException {
        Criteria meStatusAppIdCriteria = new Criteria(Column.getColumn("MeApplicationAgentStatus", "APPLICATION_AGENT_ID"), appAgentId, QueryConstants.EQUAL);
        Criteria meStatusTenantIdCriteria = new Criteria(Column.getColumn("MeApplicationAgentStatus", "ME_TENANT_ID"), meTenantId, QueryConstants.EQUAL);
        Row meStatusRow = statusDO.getRow("MeApplicationAgentStatus", meStatusAppIdCriteria.and(meStatusTenantIdCriteria));
        if (meStatusRow == null) {
            meStatusRow = new Row("MeApplicationAgentStatus");
            meStatusRow.set("APPLICATION_AGENT_ID", appAgentId);
            meStatusRow.set("ME_TENANT_ID", meTenantId);
            meStatusRow.set("STATUS", status);
            meStatusRow.set("UPDATED_TIME", System.currentTimeMillis());
            logger.log(Level.FINE, "Add MEAPPLICATIONAGENTSTATUS : {0}" ,meStatusRow);
            statusDO.addRow(meStatusRow);
        }
        return statusDO;
    }
}
