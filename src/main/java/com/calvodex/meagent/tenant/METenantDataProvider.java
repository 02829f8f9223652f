/*
 * Reads, creates and deletes rows of the MeTenantDetails table through the platform Persistence
 * API, mapping a tenant's name and type to its ME_TENANT_ID and TENANT_UUID. Every lookup builds
 * equality criteria and goes through getTenantDetails, which turns any query failure into null, so
 * lookups return null both when no row matches and when the query fails. addMETenant checks for an
 * existing name and type pair before inserting a row with a freshly generated random UUID. Each
 * getInstance call builds a new provider, and its constructor fetches the Persistence handle.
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
	 * Set once by the constructor; every query and write in this class goes through it.
	 */
	Persistence persistence = null;
	private final Logger logger = MELoggerHandler.getServerLogger();


	private METenantDataProvider() {
		persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
	}

	public static METenantDataProvider getInstance() {
		// Not cached: every call constructs a new provider and looks up Persistence again.
		return new METenantDataProvider();
	}

	/**
	 * A null criteria leaves the query unfiltered, so the result holds every MeTenantDetails row;
	 * a query failure is logged and yields null rather than an exception.
	 */
	public DataObject getTenantDetails(Criteria criteria) {
		DataObject tenantDetails = null;
		try {
			logger.log(Level.FINE, "Fetching METenantDetails" + criteria);
			SelectQuery meTenantDetailsSelectQuery = new SelectQueryImpl(Table.getTable("MeTenantDetails"));
			// A null table name with "*" selects all columns of the table.
			meTenantDetailsSelectQuery.addSelectColumn(new Column(null, "*"));
			if (criteria != null) {
				meTenantDetailsSelectQuery.setCriteria(criteria);
			}
			tenantDetails = persistence.get(meTenantDetailsSelectQuery);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Caught exception while getTenantDetails: " + e);
		}
		return tenantDetails;
	}

	/**
	 * Matches on both name and type; when several rows match, only the first row's id is used,
	 * converted to a String.
	 */
	public String getTenantId(final String meTenantName, final String meTenantType) {
		try {
			Criteria criteria = new Criteria(new Column("MeTenantDetails", "TENANT_NAME"), (meTenantName), QueryConstants.EQUAL);
			Criteria typeCriteria = new Criteria(new Column("MeTenantDetails", "TENANT_TYPE"), (meTenantType), QueryConstants.EQUAL);
			final DataObject tenantDetails = getTenantDetails(criteria.and(typeCriteria));
			if (tenantDetails == null || tenantDetails.isEmpty()) {
				return null;
			}
			return String.valueOf(tenantDetails.getFirstRow("MeTenantDetails").get("ME_TENANT_ID"));
		} catch (final Exception e) {
			logger.log(Level.SEVERE, "Caught exception while getTenantDetails: " + e);
		}
		return null;
	}

	/**
	 * Same lookup keyed on TENANT_UUID, returning the id as a Long; if ME_TENANT_ID came back as
	 * another type, the ClassCastException would be caught and null returned.
	 */
	public Long getTenantId(final String meTenantUUID) {

		try {
			Criteria criteria = new Criteria(new Column("MeTenantDetails", "TENANT_UUID"), (meTenantUUID), QueryConstants.EQUAL);
			final DataObject tenantDetails = getTenantDetails(criteria);
			if (tenantDetails == null || tenantDetails.isEmpty()) {
				return null;
			}
			return (Long) tenantDetails.getFirstRow("MeTenantDetails").get("ME_TENANT_ID");
		} catch (final Exception e) {
			logger.log(Level.SEVERE, "Caught exception while getTenantDetails: " + e);
		}
		return null;
	}

	/**
	 * Reverse of the UUID lookup: finds the row by ME_TENANT_ID and returns its TENANT_UUID, or
	 * null when absent or on failure.
	 */
	public String getTenantUUID(final Long meTenantID) {
		try {
			Criteria criteria = new Criteria(new Column("MeTenantDetails", "ME_TENANT_ID"), (meTenantID), QueryConstants.EQUAL);
			final DataObject tenantDetails = getTenantDetails(criteria);
			if (tenantDetails == null || tenantDetails.isEmpty()) {
				return null;
			}
			return (String) tenantDetails.getFirstRow("MeTenantDetails").get("TENANT_UUID");
		} catch (final Exception e) {
			logger.log(Level.SEVERE, "Caught exception while getTenantDetails: " + e);
		}
		return null;
	}

	/**
	 * Returns the UUID of an exisiting Tenant or null if tenant does not exist
	 * 
	 * @param String meTenantName
	 * @param String tenantType
	 * @return String
	 */
	public String getTenantUUID(final String meTenantName, final String tenantType) {
		try {
			Criteria criteria = new Criteria(new Column("MeTenantDetails", "TENANT_NAME"), (meTenantName), QueryConstants.EQUAL);
			Criteria typeCriteria = new Criteria(new Column("MeTenantDetails", "TENANT_TYPE"), (tenantType), QueryConstants.EQUAL);
			final DataObject tenantDetails = getTenantDetails(criteria.and(typeCriteria));
			if (tenantDetails == null || tenantDetails.isEmpty()) {
				return null;
			}
			return (String) tenantDetails.getFirstRow("MeTenantDetails").get("TENANT_UUID");
		} catch (final Exception e) {
			logger.log(Level.SEVERE, "Caught exception while getTenantDetails: " + e);
		}
		return null;
	}

	/**
	 * Unlike the lookups, failures here propagate: a duplicate name and type pair throws
	 * MEAgentException with INVALID_OBJECT, and persistence errors surface as DataAccessException.
	 */
	public String addMETenant(final String tenantName, final String tenantType) throws DataAccessException, MEAgentException {
		Criteria tenantNameCriteria = new Criteria(new Column("MeTenantDetails", "TENANT_NAME"), (tenantName), QueryConstants.EQUAL);
		Criteria tenantTypeCriteria = new Criteria(new Column("MeTenantDetails", "TENANT_TYPE"), (tenantType), QueryConstants.EQUAL);
		DataObject tenantDetails = getTenantDetails(tenantNameCriteria.and(tenantTypeCriteria));
		if (tenantDetails != null && !tenantDetails.isEmpty()) {
			logger.log(Level.WARNING, "ME Tenant Name is not unique {0}", tenantName);
			throw new MEAgentException("ME Tenant Name is not unique:" + tenantName, MEAgentErrorCodes.INVALID_OBJECT);
		}
		// getTenantDetails returns null on a failed query, so a fresh WritableDataObject is needed
		// to hold the new row; otherwise the empty result object is reused.
		if (tenantDetails == null) {
			tenantDetails = new WritableDataObject();
		}
		Row row = new Row("MeTenantDetails");
		row.set("TENANT_TYPE", tenantType);
		row.set("TENANT_NAME", tenantName);
		// The UUID is generated here in Java, and it is the value handed back to the caller.
		String newUUID = UUID.randomUUID().toString();
		row.set("TENANT_UUID", newUUID);
		tenantDetails.addRow(row);
		tenantDetails = persistence.add(tenantDetails);
		// The new row is found in the returned object by name alone, which works because the
		// object held no rows before the add.
		final Row tenantPostRow = tenantDetails.getRow("MeTenantDetails", tenantNameCriteria);
		final String meTenantUUID = (String) tenantPostRow.get("TENANT_UUID");
		return meTenantUUID;

	}

	/**
	 * Returns true whenever the delete runs without a DataAccessException, including when no row
	 * had that UUID; false only for that exception.
	 */
	public boolean deleteTenantDetails(String tenantUUID) {
		try {
			DeleteQuery deleteQuery = new DeleteQueryImpl("MeTenantDetails");
			Criteria tenantuuidCriteria = new Criteria(new Column("MeTenantDetails", "TENANT_UUID"), (tenantUUID),
					QueryConstants.EQUAL);
			deleteQuery.setCriteria(tenantuuidCriteria);
			persistence.delete(deleteQuery);
			return true;
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Caught exception while deleting tenant details in DB.", e);
			return false;
		}

	}

}
