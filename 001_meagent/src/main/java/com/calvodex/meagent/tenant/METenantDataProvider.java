/*
 * Reads, adds and deletes rows of the MeTenantDetails table, where each tenant has a numeric
 * ME_TENANT_ID, a generated TENANT_UUID and a name/type pair. Every lookup goes through
 * getTenantDetails, which selects all columns with an optional criteria. The getters take the
 * first matching row and return one column, or null when nothing matches or anything fails.
 * addMETenant rejects an existing name/type pair, inserts a row with a random UUID and reads that
 * UUID back. getInstance builds a new object on each call, and each object fetches its persistence
 * handle in the constructor.
 */
package com.calvodex.meagent.tenant;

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
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class METenantDataProvider {

    /**
     * Set once per instance by the constructor and used by every query and write below.
     */
    Persistence persistence = null;
    private final Logger logger = MELoggerHandler.getServerLogger();
    private METenantDataProvider() {
        persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
    }

    /**
     * No caching: each call builds a new provider, so METenantHandler gets a fresh one for every
     * operation.
     */
    public static METenantDataProvider getInstance() {
        return new METenantDataProvider();
    }

    public DataObject getTenantDetails(Criteria criteria) {
        DataObject tenantDetails = null;
        try {
            logger.log(Level.FINE, "Fetching METenantDetails" + criteria);
            SelectQuery meTenantDetailsSelectQuery = new SelectQueryImpl(Table.getTable("MeTenantDetails"));
            meTenantDetailsSelectQuery.addSelectColumn(new Column(null, "*"));
            // A null criteria selects every tenant row; METenantHandler.getAllTenantDetails
            // depends on this.
            if (criteria != null) {
                meTenantDetailsSelectQuery.setCriteria(criteria);
            }
            tenantDetails = persistence.get(meTenantDetailsSelectQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Caught exception while getTenantDetails: "+e);
        }
        return tenantDetails;
    }

    public String getTenantId(String meTenantName, String meTenantType){
        try {
            Criteria criteria = new Criteria(new Column("MeTenantDetails","TENANT_NAME"), meTenantName, QueryConstants.EQUAL);
            Criteria typeCriteria = new Criteria(new Column("MeTenantDetails","TENANT_TYPE"), meTenantType, QueryConstants.EQUAL);
            // Name and type must both match, so the same name can exist under different tenant
            // types.
            DataObject tenantDetails = getTenantDetails(criteria.and(typeCriteria));
            if (tenantDetails == null ||tenantDetails.isEmpty()) {
                return null;
            }
            // The id is returned as text here, while the UUID overload below returns it as a Long.
            return String.valueOf(tenantDetails.getFirstRow("MeTenantDetails").get("ME_TENANT_ID"));
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Caught exception while getTenantDetails: "+e);
        }
        return null;
    }

    public Long getTenantId(String meTenantUUID){
        try {
            Criteria criteria = new Criteria(new Column("MeTenantDetails","TENANT_UUID"), meTenantUUID, QueryConstants.EQUAL);
            DataObject tenantDetails = getTenantDetails(criteria);
            if (tenantDetails == null ||tenantDetails.isEmpty()) {
                return null;
            }
            // A value that is not a Long would throw ClassCastException, which the catch turns
            // into null.
            return (Long)tenantDetails.getFirstRow("MeTenantDetails").get("ME_TENANT_ID");
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Caught exception while getTenantDetails: "+e);
        }
        return null;
    }

    public String getTenantUUID(Long meTenantID){
        try {
            // Reverse lookup of getTenantId(String): from numeric id to UUID.
            Criteria criteria = new Criteria(new Column("MeTenantDetails","ME_TENANT_ID"), meTenantID, QueryConstants.EQUAL);
            DataObject tenantDetails = getTenantDetails(criteria);
            if (tenantDetails == null ||tenantDetails.isEmpty()) {
                return null;
            }
            return (String) tenantDetails.getFirstRow("MeTenantDetails").get("TENANT_UUID");
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Caught exception while getTenantDetails: "+e);
        }
        return null;
    }

    public String getTenantUUID(String meTenantName,String tenantType){
        try {
            Criteria criteria = new Criteria(new Column("MeTenantDetails","TENANT_NAME"), meTenantName, QueryConstants.EQUAL);
            Criteria typeCriteria = new Criteria(new Column("MeTenantDetails","TENANT_TYPE"), tenantType, QueryConstants.EQUAL);
            Criteria allCriteria = criteria.and(typeCriteria);
            DataObject tenantDetails = getTenantDetails(allCriteria);
            if (tenantDetails == null ||tenantDetails.isEmpty()) {
                return null;
            }
            return (String) tenantDetails.getFirstRow("MeTenantDetails").get("TENANT_UUID");
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Caught exception while getTenantDetails: "+e);
        }
        return null;
    }

    /**
     * Unlike the getters, failures here are thrown to the caller instead of being turned into
     * null.
     */
    public String addMETenant(String tenantName, String tenantType) throws DataAccessException,MEAgentException {
        Criteria tenantNameCriteria = new Criteria(new Column("MeTenantDetails", "TENANT_NAME"), tenantName, QueryConstants.EQUAL);
        Criteria tenantTypeCriteria = new Criteria(new Column("MeTenantDetails", "TENANT_TYPE"), tenantType, QueryConstants.EQUAL);
        DataObject tenantDetails = getTenantDetails(tenantNameCriteria.and(tenantTypeCriteria));
        // The name/type pair is checked for uniqueness here by a query before the insert.
        if (tenantDetails != null && !tenantDetails.isEmpty()) {
            logger.log(Level.WARNING, "ME Tenant Name is not unique {0}",tenantName);
            throw new MEAgentException("ME Tenant Name is not unique:"+tenantName,MEAgentErrorCodes.INVALID_OBJECT);
        }
        // getTenantDetails gives null on failure, so a fresh WritableDataObject is used; otherwise
        // the empty query result carries the new row.
        if(tenantDetails==null) {
            tenantDetails = new WritableDataObject();
        }
        Row row = new Row("MeTenantDetails");
        row.set("TENANT_TYPE",tenantType);
        row.set("TENANT_NAME", tenantName);
        // Only the UUID is generated here; ME_TENANT_ID is not set in this row.
        String newUUID = UUID.randomUUID().toString();
        row.set("TENANT_UUID", newUUID);
        tenantDetails.addRow(row);
        // The DataObject returned by add holds only the new row, so matching on the name alone
        // finds it.
        tenantDetails = persistence.add(tenantDetails);
        Row tenantPostRow = tenantDetails.getRow("MeTenantDetails",tenantNameCriteria);
        String meTenantUUID = (String)tenantPostRow.get("TENANT_UUID");
        return meTenantUUID;
    }

    /**
     * True means the delete ran without DataAccessException; the code does not check whether any
     * row matched tenantUUID.
     */
    public boolean deleteTenantDetails(String tenantUUID){
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("MeTenantDetails");
            Criteria tenantuuidCriteria = new Criteria(new Column("MeTenantDetails","TENANT_UUID"),tenantUUID,QueryConstants.EQUAL);
            deleteQuery.setCriteria(tenantuuidCriteria);
            persistence.delete(deleteQuery);
            return true;
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE,"Caught exception while deleting tenant details in DB.",e);
        }
        return false;
    }
}
