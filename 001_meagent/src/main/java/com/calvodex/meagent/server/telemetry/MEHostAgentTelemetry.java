/*
 * Counts, for one tenant, the distinct managed resources tagged with a host agent build that
 * contacted the server within the last 30 days, grouped by tag status and split into Windows,
 * Linux and Mac results. getManagedHostAgentCount resolves the tenant ID, combines it with one
 * platform's tag criteria and passes that to getOSHostAgentCount. getOSHostAgentCount builds the
 * grouped query through selectQueryForHostAgents, runs it on a fresh connection and turns each
 * result row into a small JSON object. Database and lookup errors are logged rather than thrown,
 * so callers get empty or partial results instead of exceptions.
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
     * Returns a new object on every call; instances hold nothing but the logger, so callers need
     * not share one.
     */
    public static MEHostAgentTelemetry getInstance() {
        return new MEHostAgentTelemetry();
    }

    /**
     * Builds a count of distinct ME_RESOURCE_ID values per STATUS. The tenant mapping and contact
     * tables are joined so that the caller's tenant criteria and the contact-time filter can refer
     * to their columns. The metadata table is joined so that tag-name criteria can match on
     * APPLICATION_TAG_NAME. A null criteria leaves only the 30-day filter.
     */
    private SelectQuery selectQueryForHostAgents(Criteria criteria){
        SelectQuery query = new SelectQueryImpl(Table.getTable("MEManagedComponentTag"));
        Column selCol = new Column("MEManagedComponentTag","ME_RESOURCE_ID");
        // The count is distinct, so a resource reached through several joined rows is counted
        // once; the alias is the key getOSHostAgentCount reads back.
        Column countCol = selCol.distinct().count();
        countCol.setColumnAlias("MERESOURCE_COUNT");
        query.addSelectColumn(countCol);
        Join tenantMappingLeftJoin=new Join("MEManagedComponentTag","MEResourceToTenantMapping",new String[]{"ME_RESOURCE_ID"},new String[]{"ME_RESOURCE_ID"},1);
        query.addJoin(tenantMappingLeftJoin);

        Join lastContactJoin=new Join("MEManagedComponentTag","MEHostAgentContact",new String[]{"ME_RESOURCE_ID"},new String[]{"ME_RESOURCE_ID"},1);
        query.addJoin(lastContactJoin);


        // GET 30 Days back from current time for last contact time filter (in seconds)
        Long time = System.currentTimeMillis() - 30L*24*60*60*1000;
        // The subtraction above uses 30L because 30*24*60*60*1000 = 2,592,000,000 would overflow
        // an int; dividing by 1000 puts the cutoff exactly 2,592,000 seconds back from now.
        time = time / 1000;
        // comparator 5: last contact time greater than the cutoff
        Criteria lastContactTime = new Criteria(Column.getColumn("MEHostAgentContact", "LAST_CONTACT_TIME"),time,QueryConstants.GREATER_THAN);
        if(criteria != null){
            query.setCriteria(criteria.and(lastContactTime));
        }
        else{
            query.setCriteria(lastContactTime);
        }

        // Do Join operation for fetch the metadata table
        Join metadataJoin=new Join("MEManagedComponentTag","MeApplicationAgentMetadata",new String[]{"TAG_METADATA_ID"},new String[]{"METADATA_ID"},1);
        query.addJoin(metadataJoin);

        // Group the counts by "STATUS"
        List gbcList = new ArrayList();
        // STATUS is both selected and grouped on, so each row carries one status and its count;
        // the alias lets getOSHostAgentCount read it by name.
        Column groupByCol=new Column("MEManagedComponentTag","STATUS");
        groupByCol. setColumnAlias("STATUS");
        query.addSelectColumn(groupByCol);
        gbcList.add(groupByCol);

        GroupByClause gbc=new GroupByClause(gbcList);

        query.setGroupByClause(gbc);
        return query;
    }

    private Criteria hostAgentWinTagCriteria() {
        return  new Criteria(Column.getColumn("MeApplicationAgentMetadata","APPLICATION_TAG_NAME"),"mehostagent-win-neutral",QueryConstants.EQUAL);

    }

    private Criteria hostAgentMacTagCriteria() {
        return new Criteria(Column.getColumn("MeApplicationAgentMetadata","APPLICATION_TAG_NAME"),"mehostagent-mac-neutral",QueryConstants.EQUAL);
    }

    private Criteria hostAgentLinuxTagCriteria() {
        // Matches any of the four Linux architecture tag names, while the Windows and Mac criteria
        // each match a single tag.
        Criteria c1 = new Criteria(Column.getColumn("MeApplicationAgentMetadata","APPLICATION_TAG_NAME"),"mehostagent-lin-arm-32bit",QueryConstants.EQUAL);
        Criteria c2 = new Criteria(Column.getColumn("MeApplicationAgentMetadata","APPLICATION_TAG_NAME"),"mehostagent-lin-arm-64bit",QueryConstants.EQUAL);
        Criteria c3 = new Criteria(Column.getColumn("MeApplicationAgentMetadata","APPLICATION_TAG_NAME"),"mehostagent-lin-amd-32bit",QueryConstants.EQUAL);
        Criteria c4 = new Criteria(Column.getColumn("MeApplicationAgentMetadata","APPLICATION_TAG_NAME"),"mehostagent-lin-amd-64bit",QueryConstants.EQUAL);
        return c1.or(c2.or(c3.or(c4)));
    }

    /**
     * Returns one JSON object per status row, keyed by the status as text with the count as value;
     * for example, rows (STATUS 1, count 5) and (STATUS 2, count 3) give [{"1":5},{"2":3}]. An
     * exception is logged, and whatever rows were already added, possibly none, are returned.
     */
    private JSONArray getOSHostAgentCount(Criteria criteria) {
        JSONArray jsonArray = new JSONArray();
        DataSet ds = null;
        Connection conn = null;
        try {

            conn = ASApiFactoryProvider.getPersistenceAPI().getConnection();
            RelationalAPI relapi = RelationalAPI.getInstance();
            SelectQuery selectCountQuery = selectQueryForHostAgents(criteria);
            ds = relapi.executeQuery(selectCountQuery, conn);
            while(ds.next()) {
                logger.log(Level.FINE, "Managed Count :: " + ds.getValue("MERESOURCE_COUNT") + ":  :" + ds.getValue("STATUS"));
                JSONObject jsonObject = new JSONObject();
                String status = String.valueOf(ds.getValue("STATUS"));
                jsonObject.put(status, ds.getValue("MERESOURCE_COUNT"));
                jsonArray.put(jsonObject);
            }
        } catch (Exception e) {
          logger.log(Level.SEVERE, "Error while getting the count of managed host agent: ", e);
        }
        finally {
            // Connection and dataset are closed in separate try blocks, so a failure closing one
            // is logged and the other is still closed.
            if(conn != null)
                try {
                    conn.close();
                } catch (SQLException throwable) {
                    logger.log(Level.SEVERE, "Error while closing the connection in ME Hostagent telemetory: ", throwable);
                }
            if(ds != null)
                try {
                    ds.close();
                } catch (SQLException throwable) {
                    logger.log(Level.SEVERE, "Error while closing the dataset in ME Hostagent telemetory: ", throwable);
                }
        }
        return jsonArray;
    }

    /**
     * Keys w, l and m are added only when that platform's query returned at least one row, so an
     * absent key means either no matching agents or a failed query. If the tenant lookup or any
     * later step throws, the error is logged and the object built so far is returned.
     */
    public JSONObject getManagedHostAgentCount(String tenantUUID) {
        JSONObject jsonObj = new JSONObject();
        try {
            Long tenantId = METenantDataProvider.getInstance().getTenantId(tenantUUID);
            Criteria tenantCriteria = new Criteria(Column.getColumn("MEResourceToTenantMapping","ME_TENANT_ID"),tenantId,QueryConstants.EQUAL);
            JSONArray jsonArray=getOSHostAgentCount(tenantCriteria.and(hostAgentWinTagCriteria()));
            if(jsonArray.length()>0)
                jsonObj.put("w", jsonArray);
            jsonArray=getOSHostAgentCount(tenantCriteria.and(hostAgentLinuxTagCriteria()));
            if(jsonArray.length()>0)
                jsonObj.put("l", jsonArray);
            jsonArray=getOSHostAgentCount(tenantCriteria.and(hostAgentMacTagCriteria()));
            if(jsonArray.length()>0)
                jsonObj.put("m", jsonArray);
           logger.log(Level.INFO,"Fetch ME Agent METracking data");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting the count of managed host agent: ", e);
        }
        return jsonObj;
    }
}
