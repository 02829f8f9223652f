/*
 * Reports, for one tenant, how many distinct managed resources carry a host-agent tag and were
 * contacted in the last 30 days, counted per status and split by OS. getManagedHostAgentCount
 * turns the tenant UUID into a tenant id and combines it with one tag criteria per OS. It calls
 * getOSHostAgentCount once per OS, which runs the grouped count query from
 * selectQueryForHostAgents and turns each row into a {status: count} object.
 */
package com.calvodex.meagent.server.telemetry;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.tenant.METenantDataProvider;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MEHostAgentTelemetry {
    private Logger logger = MELoggerHandler.getServerLogger();

    /**
     * Returns a fresh object on every call; instances hold only a logger, so nothing is shared
     * between calls.
     */
    public static MEHostAgentTelemetry getInstance() {
        return new MEHostAgentTelemetry();
    }

    /**
     * Builds SELECT COUNT(DISTINCT ME_RESOURCE_ID), STATUS grouped by STATUS. It joins the tenant
     * mapping, contact and metadata tables so the caller's criteria can refer to their columns.
     */
    private SelectQuery selectQueryForHostAgents(Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MEManagedComponentTag"));
        Column selCol = new Column("MEManagedComponentTag", "ME_RESOURCE_ID");
        Column countCol = (selCol.distinct()).count();
        countCol.setColumnAlias("MERESOURCE_COUNT");
        query.addSelectColumn(countCol); //Count Query Column

        Join tenantMappingLeftJoin = new Join("MEManagedComponentTag", "MEResourceToTenantMapping", new String[]{"ME_RESOURCE_ID"}, new String[]{"ME_RESOURCE_ID"}, 1);
        query.addJoin(tenantMappingLeftJoin); //No I18N
        Join lastContactJoin = new Join("MEManagedComponentTag", "MEHostAgentContact", new String[]{"ME_RESOURCE_ID"}, new String[]{"ME_RESOURCE_ID"}, 1);
        query.addJoin(lastContactJoin); //No I18N
        // 2592000000 ms is 30 days. For a current time of 1,700,000,000,000 ms the cutoff becomes
        // 1,697,408,000 seconds, the unit LAST_CONTACT_TIME is compared in.
        Long time = System.currentTimeMillis() - 2592000000L;
        time = time / 1000L;
        Criteria lastContactTime = new Criteria(Column.getColumn("MEHostAgentContact", "LAST_CONTACT_TIME"), time, QueryConstants.GREATER_THAN);
        // The caller's criteria is combined with AND, so the 30-day contact filter applies in
        // every case.
        if(criteria!=null){
            query.setCriteria(criteria.and(lastContactTime));
        }else{
            query.setCriteria(lastContactTime);
        }
        // Needed because the per-OS tag criteria filter on
        // MeApplicationAgentMetadata.APPLICATION_TAG_NAME.
        Join metadataJoin = new Join("MEManagedComponentTag", "MeApplicationAgentMetadata", new String[]{"TAG_METADATA_ID"}, new String[]{"METADATA_ID"}, 1);
        query.addJoin(metadataJoin); //No I18N

        //GroupBy status
        List gbcList = new ArrayList();
        // STATUS is both selected and grouped, so each result row holds one status and the count
        // for it.
        Column groupByCol = new Column("MEManagedComponentTag", "STATUS");
        groupByCol.setColumnAlias("STATUS");
        query.addSelectColumn(groupByCol); //GroupBy Query Column
        gbcList.add(groupByCol);

        GroupByClause gbc = new GroupByClause(gbcList);
        query.setGroupByClause(gbc);

        return query;
    }

    private Criteria hostAgentWinTagCriteria() {
        return new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"), "mehostagent-win-neutral", QueryConstants.EQUAL);
    }

    private Criteria hostAgentMacTagCriteria() {
        return new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"), "mehostagent-mac-neutral", QueryConstants.EQUAL);
    }
    /**
     * Linux counts cover any of four tag names, combined with OR.
     */
    private Criteria hostAgentLinuxTagCriteria() {
        Criteria c1 = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"), "mehostagent-lin-arm-32bit", QueryConstants.EQUAL);
        Criteria c2 = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"), "mehostagent-lin-arm-64bit", QueryConstants.EQUAL);
        Criteria c3 = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"), "mehostagent-lin-amd-32bit", QueryConstants.EQUAL);
        Criteria c4 = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"), "mehostagent-lin-amd-64bit", QueryConstants.EQUAL);
        return c1.or(c2.or(c3.or(c4)));
    }

    /**
     * Each row becomes one object. For example, rows (STATUS 1, count 5) and (STATUS 2, count 3)
     * give [{"1":5},{"2":3}]. On any exception the error is logged and whatever was collected is
     * returned, which may be empty. The connection and dataset are closed in finally.
     */
    private JSONArray getOSHostAgentCount(Criteria criteria){
        JSONArray jsonArray = new JSONArray();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = ASApiFactoryProvider.getPersistenceAPI().getConnection();
            final RelationalAPI relapi = RelationalAPI.getInstance();
            SelectQuery selectCountQuery = selectQueryForHostAgents(criteria);
            ds = relapi.executeQuery(selectCountQuery, conn);

            while (ds.next()){
                logger.log(Level.FINE, "Managed Count :: "+ds.getValue("MERESOURCE_COUNT")+":  :"+ds.getValue("STATUS"));
                JSONObject jsonObject=new JSONObject();
                // Converted with String.valueOf so it can be a JSON key; a null status becomes the
                // key "null".
                String status = String.valueOf(ds.getValue("STATUS"));
                jsonObject.put(status,ds.getValue("MERESOURCE_COUNT"));
                jsonArray.put(jsonObject);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting the count of managed host agent: ", e);
        } finally {
            if(conn != null){
                try {
                    conn.close();
                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Error while closing the connection in ME Hostagent telemetory: ", e);
                }
            }
            if(ds != null){
                try {
                    ds.close();
                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Error while closing the dataset in ME Hostagent telemetory: ", e);
                }
            }
        }
        return jsonArray;
    }

    /**
     * The result has keys "w", "l" and "m" for Windows, Linux and Mac, each added only when that
     * OS query returned rows. A tenant with no recent agents therefore gets {}. An exception in
     * the tenant lookup is logged and whatever was filled so far is returned.
     */
    public JSONObject getManagedHostAgentCount(String tenantUUID){
        JSONObject jsonObj = new JSONObject();
        try{
            Long tenantId = METenantDataProvider.getInstance().getTenantId(tenantUUID);
            Criteria tenantCriteria = new Criteria(Column.getColumn("MEResourceToTenantMapping", "ME_TENANT_ID"), tenantId, QueryConstants.EQUAL);
            JSONArray jsonArray = getOSHostAgentCount(tenantCriteria.and(hostAgentWinTagCriteria()));
            if(jsonArray.length()>0){
                jsonObj.put("w", jsonArray);
            }
            jsonArray = getOSHostAgentCount(tenantCriteria.and(hostAgentLinuxTagCriteria()));
            if(jsonArray.length()>0){
                jsonObj.put("l", jsonArray);
            }
            jsonArray = getOSHostAgentCount(tenantCriteria.and(hostAgentMacTagCriteria()));
            if(jsonArray.length()>0){
                jsonObj.put("m", jsonArray);
            }
            logger.log(Level.INFO, "Fetch ME Agent METracking data");
        }catch (Exception e){
            logger.log(Level.SEVERE, "Error while getting the count of managed host agent: ", e);
        }
        return jsonObj;
    }

}
