/*
 * Runs two tenant data migrations inside one transaction with a 300-second timeout. The first
 * gives every MeTenantDetails row a freshly generated random TENANT_UUID. The second copies each
 * ME_TENANT_ID from MeApplicationAgentTargetMapping onto the linked MeApplicationAgentStatus row.
 * postPPMPatch is the entry point: it begins the transaction, runs the two steps in that order,
 * and commits. On any failure it logs, rolls back and does not rethrow. The two steps touch
 * different tables and share nothing but the transaction.
 */
package com.calvodex.meagent.service.patch;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PPM10214501TO31252801 {
	private static final Logger LOGGER =  Logger.getLogger(PPM10214501TO31252801.class.getName());

	public static void postPPMPatch() {
		try {
			// The timeout is set before begin() so that it applies to this transaction, and both
			// migrations together must finish within these 300 seconds.
			int transactionTimeOut=300;
			LOGGER.info("Setting MEAgent post Install transactionTimeOut in seconds :: "+transactionTimeOut);
			DataAccess.getTransactionManager().setTransactionTimeout(transactionTimeOut);
			DataAccess.getTransactionManager().begin();
			// Both steps share one transaction. Any exception that escapes either step skips the
			// commit and triggers the rollback. Exceptions inside addTenantUUIDToTenantTable are
			// logged there and passed on to this rollback.
			addTenantUUIDToTenantTable();
			migrateTenantIDtoStatusTable();
			DataAccess.getTransactionManager().commit();
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Error occurred during handlePreRevert :: Exception is :: ",e);
			try {
				DataAccess.getTransactionManager().rollback();
			}catch (Exception se) {
				LOGGER.log(Level.SEVERE,"Error occurred while rolling back transaction :: Exception is :: ",se);
			}
		}
	}
	
	/**
	 * Issues one update per tenant row, keyed on that row's ME_TENANT_ID, each with its own random
	 * UUID. Every row is updated whatever TENANT_UUID already holds, so running this again
	 * replaces existing UUIDs. Any exception, including one from an update, is logged and rethrown
	 * wrapped in a DataAccessException.
	 */
	public static void addTenantUUIDToTenantTable() throws DataAccessException{		
		LOGGER.info("start of tenant UUID migration");
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		DataSet dataSet = null;		
		Connection conn = null;
		try {			
			conn = relationalAPI.getConnection();					
			Table tenantTable=new Table("MeTenantDetails");
			SelectQuery selectQuery=new SelectQueryImpl(tenantTable);
			selectQuery.addSelectColumn(new Column(null, "*"));
			dataSet=relationalAPI.executeQuery(selectQuery, conn);
			// The first next() both detects an empty table and positions on the first row, which
			// is why a do-while follows: it handles that row before advancing again.
			if(dataSet!=null && dataSet.next()){
				do {
					UUID uuid=UUID.randomUUID();
					String uuidAsString=uuid.toString();
					UpdateQuery updateQuery = new UpdateQueryImpl("MeTenantDetails");
					Criteria criteria = new Criteria(new Column("MeTenantDetails", "ME_TENANT_ID"),dataSet.getValue("ME_TENANT_ID"), QueryConstants.EQUAL);
					updateQuery.setCriteria(criteria);
					updateQuery.setUpdateColumn("TENANT_UUID", uuidAsString);				
					DataAccess.update(updateQuery);	
				} while(dataSet.next());
				LOGGER.info("End of tenant UUID  migration");
			}else {
				LOGGER.info("No tenant details found in MeTenantDetails table");
			}
		}catch(Exception e) {			
			LOGGER.severe("Exception for executing query to get tenant details :: "+e);			
			throw new DataAccessException("Exception for executing query to get tenant details", e);
		}finally {				
			// The result set is closed before its connection. A close failure is only logged, so
			// it never replaces the exception already thrown from the catch block.
			try {
				if(dataSet!=null) {
					dataSet.close();
				}
				if(conn!=null) {
					conn.close();
				}
			}catch(SQLException e) {
				LOGGER.severe("Exception for clossing query to get tenant details :: "+e);
			}		
		}
	}
	

	/**
	 * The join loads each mapping row together with its status row, matched on
	 * ME_APPLICATION_AGENT_STATUS_ID, into one DataObject. Each status row receives its mapping
	 * row's tenant ID in memory, and a single DataAccess.update then writes all of them.
	 * Exceptions are not caught here, so they reach the rollback in postPPMPatch.
	 */
	public static void migrateTenantIDtoStatusTable() throws DataAccessException{
		LOGGER.info("Start of status update migration");
		Table mappingTable = new Table("MeApplicationAgentTargetMapping");
		Table statusTable = new Table("MeApplicationAgentStatus");
        String colName = "ME_APPLICATION_AGENT_STATUS_ID";
        SelectQuery selectQuery = new SelectQueryImpl(mappingTable);
        selectQuery.addSelectColumn(new Column(null, "*"));
        selectQuery.addJoin(new Join(mappingTable,statusTable,new String[]{colName},new String[]{colName},2));
        DataObject dao = DataAccess.get(selectQuery);
		if(dao != null && !dao.isEmpty()) {
		Iterator rows = dao.getRows(mappingTable.getTableName());
			if(rows!= null) {
				LOGGER.info("Starting status update migration");
				while(rows.hasNext()) {
					Row row = (Row)rows.next();
					Long tenantID = (Long) row.get("ME_TENANT_ID");
					Long statusId = (Long) row.get(colName);
					Criteria secCri = new Criteria(Column.getColumn(statusTable.getTableName(),colName), statusId, QueryConstants.EQUAL);
			    	// The status row is found inside the same DataObject that the join filled, so
			    	// no extra query runs per mapping row. If two mapping rows share one status
			    	// ID, the tenant ID of the later one in iteration order is the one saved.
			    	Row sRow= dao.getRow(statusTable.getTableName(), secCri);
			    	sRow.set("ME_TENANT_ID",tenantID);
					dao.updateRow(sRow);
				}
				// Changes only accumulate in dao until this call, which runs only when the join
				// returned rows.
				DataAccess.update(dao);
				LOGGER.info("End of status update migration");
		    }
		}
	}	
	 
}
