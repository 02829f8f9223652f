/*
 * Finds or creates a computer's rows across MEResource, MEResourcePrimaryIdentifier and
 * MEResourceComputerIdentifier when it registers with a tenant. checkDBForResourceIdentity first
 * tries an exact match on name, tenant and the configured primary parameters. Next it tries a
 * same-name computer in the tenant, writing back its changed values and rebuilding its resource
 * JSON. Failing both, it adds primary rows and then a computer identifier row. The query, mapping
 * and update overrides extend the base versions with MEResourceComputerIdentifier, and failures
 * surface as RuntimeException.
 */
package com.calvodex.meagent.deviceregistration.resource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.deviceregistration.DeviceIdentityBean;
import com.calvodex.meagent.deviceregistration.MEDeviceRegistrationConfiguration;
import com.calvodex.meagent.deviceregistration.MEHostAgentResourceHandler;
import com.calvodex.meagent.deviceregistration.ResourceDataPopulator;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Child Identifier Populator Default implementation
 * 
 * Performs following operations. 
 * 
 * 1. checks for device existence in DB using the computer identity parameters
 *    configured for the tenant. 
 * 2. adds new DeviceIdentity info to DB, if not available.
 * 
 */
public class ComputerIdentifierPopulator extends PrimaryIdentifierPopulator {

	/**
	 * Static, so one lock object is shared by every instance; addComputerIdentifierToDB holds it
	 * while it builds and adds the computer identifier row.
	 */
	protected static final Integer RESOURCE_TABLE_LOCK = new Integer(1);
	Logger logger = MELoggerHandler.getServerLogger();
	
	/**
	 * Tests only MEResourceComputerIdentifier columns: FULL_NAME must equal dIb.getName(), and
	 * DOMAIN_NAME is added when the tenant's computer identity parameters include domain_name and
	 * the domain is not "--". For example, name PC1 and domain corp give FULL_NAME = PC1 AND
	 * DOMAIN_NAME = corp, while domain "--" leaves only the FULL_NAME test. There is no tenant
	 * filter here, so checkDBForChildIdentity adds one.
	 */
	@Override
	public Criteria getResourceIdentifyCriteria(final DeviceIdentityBean dIb) {
		Criteria criteria = null;
		String[] uniqueParams = MEDeviceRegistrationConfiguration.getInstance().getCompIdParamsForTenant(dIb.getMeTenantID());
		String domainName = dIb.getComputer_Identifier().getDomain_name();
		
		criteria = new Criteria(Column.getColumn("MEResourceComputerIdentifier", "FULL_NAME"), dIb.getName(), QueryConstants.EQUAL);
		
		if (uniqueParams != null) {
			// uniqueDeviceMetadata validation .. domain_name must not be --
			for (String up : uniqueParams) {
				// A domain reported as "--" adds no domain test, so such devices match on full
				// name alone.
				if (up.equals("domain_name") && !domainName.equalsIgnoreCase("--")) {
					Column dnCol = Column.getColumn("MEResourceComputerIdentifier","DOMAIN_NAME");
					criteria = criteria.and(new Criteria(dnCol, domainName, QueryConstants.EQUAL, false));
				}
			}
		}
		return criteria;
	}	
	
	/**
	 * Any failure, checked or not, reaches the caller as a RuntimeException.
	 */
	@Override
	public DataObject checkDBForResourceIdentity(final DeviceIdentityBean dIb) {
		// Calls the base criteria explicitly; a plain call would dispatch to this class's
		// override, which tests only computer identifier columns.
		Criteria criteria = super.getResourceIdentifyCriteria(dIb);			
		Join comp = new Join("MEResourcePrimaryIdentifier", "MEResourceComputerIdentifier", new String[] { "ME_PRIMARY_ID" },
				new String[] { "ME_PRIMARY_ID" }, 2);		
		DataObject dObj=ResourceDataPopulator.getInstance().checkRegisteredComputerInfo(criteria, comp);
		DataObject res = null;
		
		try{
			if ( (dObj !=null) && (!dObj.isEmpty()) ) {
				res = dObj;
			} else {
				// Fallback match by full name (and domain if configured) within the tenant, so a
				// known computer whose serial number or device UUID changed is still found here
				// rather than added again.
				DataObject child = checkDBForChildIdentity(dIb);			
				if (!child.isEmpty()) {
					// device name already exists, so update its changed unique parameters
					res = checkDeviceIdentityChangeByUniqueParams(child, dIb);
				} else {
					// The object from addToPrimaryTables must hold an MEResourcePrimaryIdentifier
					// row, because addComputerIdentifierToDB copies ME_PRIMARY_ID from its first
					// row.
					res=ResourceDataPopulator.getInstance().addToPrimaryTables(dIb);
					res=addComputerIdentifierToDB(res, dIb);
				}
			} return res;		
		} catch (Exception e) {
			   throw new RuntimeException(e);
			}
	}

	@Override
	public DataObject checkDBForChildIdentity(final DeviceIdentityBean dIb) {
		 
		// Joining primary identifier and then tenant mapping lets the tenant filter test
		// ME_TENANT_ID and brings back the MEResourcePrimaryIdentifier row whose ME_RESOURCE_ID
		// checkDeviceIdentityChangeByUniqueParams reads.
		SelectQuery query= new SelectQueryImpl(Table.getTable("MEResourceComputerIdentifier"));		 
		Join primaryId = new Join("MEResourceComputerIdentifier", "MEResourcePrimaryIdentifier", new String[] { "ME_PRIMARY_ID" },
				new String[] { "ME_PRIMARY_ID" }, 2);
		query.addJoin(primaryId);
		query.addJoin(new Join("MEResourcePrimaryIdentifier", "MEResourceToTenantMapping", new String[] { "ME_RESOURCE_ID" },
				new String[] { "ME_RESOURCE_ID" }, 2));
		query.addSelectColumn(Column.getColumn(null, "*"));
		// Only devices of the registering tenant are matched.
		Criteria criteria = getResourceIdentifyCriteria(dIb).and(new Criteria(Column.getColumn("MEResourceToTenantMapping", "ME_TENANT_ID"), dIb.getMeTenantID(), QueryConstants.EQUAL));
		if (criteria != null) {
			query.setCriteria(criteria);
		}
		try {			
			return ASApiFactoryProvider.getPersistenceAPI().getPersistence().get(query);
		} catch (DataAccessException e1) {
		    throw new RuntimeException(e1);
		}
	}
	
	/**
	 * Adds the row to resourceDO and returns that same object; ADDED_TIME and MODIFIED_TIME get
	 * the same value.
	 */
	public DataObject addComputerIdentifierToDB(DataObject resourceDO,DeviceIdentityBean dIB) {
        try {			
			String sourceMethod = "addToComputerIdentifier";
			// Integer division truncates to whole seconds, e.g. 5,250 ms becomes 5.
			Long crntTime = System.currentTimeMillis() / 1000;
			Row resourceRow = new Row("MEResourceComputerIdentifier");
			try {
				synchronized (RESOURCE_TABLE_LOCK) {
					resourceRow.set("DOMAIN_NAME", dIB.getComputer_Identifier().getDomain_name());
					resourceRow.set("FULL_NAME", dIB.getComputer_Identifier().getFull_name());
					resourceRow.set("ME_PRIMARY_ID", resourceDO.getFirstRow("MEResourcePrimaryIdentifier").get("ME_PRIMARY_ID"));
					resourceRow.set("ADDED_TIME", crntTime);
					resourceRow.set("MODIFIED_TIME", crntTime);					
					resourceDO.addRow(resourceRow);					
					logger.log(Level.INFO, sourceMethod+": Device properties added to DB ");
				}
				return resourceDO;
			} catch (Exception ex) {
				// The failed row is logged, then wrapped in a checked Exception that the outer
				// catch wraps again, so callers get a RuntimeException around an Exception around
				// the original cause.
				logger.log(Level.WARNING, sourceMethod + ": Caught exception while populating resource details in DB: " + resourceRow, ex);
				throw new Exception("Error in add/updating MEResource table", ex);
			}			
		} 
		catch(Exception e){
			 throw new RuntimeException(e);
		}
	}
	
	/**
	 * Reloads the whole resource by the matched row's ME_RESOURCE_ID, compares name, ME_UID,
	 * serial number, device UUID and domain with the incoming values ignoring case, and sets any
	 * that differ on the reloaded rows. When the reload yields null, nothing is updated and null
	 * is returned.
	 */
	private DataObject checkDeviceIdentityChangeByUniqueParams(DataObject dataObject, DeviceIdentityBean dIb) throws Exception {
		boolean change = false;
		Long resSno =(Long) dataObject.getRow("MEResourcePrimaryIdentifier").get("ME_RESOURCE_ID");		
		Criteria criteria = new Criteria(Column.getColumn("MEResource", "ME_RESOURCE_ID"),resSno, QueryConstants.EQUAL);
		DataObject res = ResourceDataPopulator.getInstance().checkRegisteredComputerInfo(criteria, new Join("MEResourcePrimaryIdentifier", "MEResourceComputerIdentifier",
				new String[] { "ME_PRIMARY_ID" }, new String[] { "ME_PRIMARY_ID" }, 2));
		String deviceName = dIb.getName();
		String domainName = dIb.getComputer_Identifier().getDomain_name();
		String serviceTag = dIb.getPrimary_Identifier().getSerial_number();
		String uuid = dIb.getPrimary_Identifier().getHardware_uuid();
		String meUID = dIb.getMeUUID();
		String tenantUUID = dIb.getMeTenantUUID();
		Long tenantID = dIb.getMeTenantID();
		if (res != null) {
			Row row = res.getRow("MEResource");
			// check with ME_RESOURCE: deviceName
			String resNameInDB = (String) row.get("NAME");
			String meUIDInDB = (String) row.get("ME_UID");
			String resourceId = (String) row.get("ME_RESOURCE_UUID");
			// Case is ignored, so a stored PC-01 and an incoming pc-01 count as unchanged.
			boolean computerRenamed = !deviceName.equalsIgnoreCase(resNameInDB);
			boolean meUIDChanged = !meUID.equalsIgnoreCase(meUIDInDB);
			if (computerRenamed) {
				row.set("NAME", deviceName);
				change = true;
				logger.log(Level.INFO,"Device name Change - Existing resource name in DB= {0}",new Object[] { resNameInDB });
			}
			// An ME_UID change is written but does not set change, so alone it does not rebuild
			// the resource JSON.
			if (meUIDChanged) {
				row.set("ME_UID", meUID);
				logger.log(Level.INFO,"MEUID change - Resource name in DB= {0}",new Object[] { resNameInDB });
			}
			res.updateRow(row);

			// check with MEResourcePrimaryIdentifier : service tag, device_uuid
			row = res.getRow("MEResourcePrimaryIdentifier");
			String stInDB = (String) row.get("SERIAL_NUMBER");
			String dUUIDInDB = (String) row.get("DEVICE_UUID");
			boolean serviceTagChanged = !serviceTag.equalsIgnoreCase(stInDB);
			boolean deviceUUIDChanged = !uuid.equalsIgnoreCase(dUUIDInDB);
			if (serviceTagChanged) {
				row.set("SERIAL_NUMBER", serviceTag);
				change = true;
				logger.log(Level.INFO,"Service Tag change - Resource name in DB= {0}",new Object[] { resNameInDB });
			}
			if (deviceUUIDChanged) {
				row.set("DEVICE_UUID", uuid);
				change = true;
				logger.log(Level.INFO,"Device UUID change - Resource name in DB= {0}",new Object[] { resNameInDB });
			}
			res.updateRow(row);
			// domain name
			row = res.getRow("MEResourceComputerIdentifier");
			String domainNameInDB = (String) row.get("DOMAIN_NAME");			
			boolean domainRenamed = !domainName.equalsIgnoreCase(domainNameInDB);
			if (domainRenamed) {
				row.set("DOMAIN_NAME", domainName);
				change = true;
				logger.log(Level.INFO, "Domain name change - Existing domain Name in DB= {0}", new Object[] {domainNameInDB });
			}
			res.updateRow(row);
			if (change) {
				logger.log(Level.INFO, "Regenerating resourceJSON since there is a change in device unique property");
				// The old entry is removed using the values read from the database before the set
				// calls, then rebuilt from the incoming values; both use the bean's tenant UUID.
				MEHostAgentResourceHandler.getInstance().removeResourceJSON(resNameInDB, domainNameInDB, stInDB, dUUIDInDB, tenantUUID);
				MEHostAgentResourceHandler.getInstance().generateResourceJSON(deviceName, domainName, serviceTag, uuid,
						tenantUUID, tenantID, resourceId,false);
			}
		}
		return res;
	}
	
	/**
	 * This method returns the DataObject from DB by using the criteria passed
	 * 
	 * @param criteria
	 * @param isTenantDetails
	 * @return
	 */
	@Override
	public DataObject getMEResourceDataObject(Criteria criteria, boolean isTenantDetails) {

		// Same query as the base version plus the join to MEResourceComputerIdentifier, so results
		// carry that table and criteria may test its columns.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MEResource"));

		// Add all Select Columns from MeResource
		Column selCol = Column.getColumn(null, "*");
		selectQuery.addSelectColumn(selCol);

		Join primaryIdentifierJoin = new Join("MEResource", "MEResourcePrimaryIdentifier",
				new String[] { "ME_RESOURCE_ID" }, new String[] { "ME_RESOURCE_ID" }, 2);
		
		Join computerIdentifierJoin = new Join("MEResourcePrimaryIdentifier", "MEResourceComputerIdentifier",
				new String[] { "ME_PRIMARY_ID" }, new String[] { "ME_PRIMARY_ID" }, 2);

		selectQuery.addJoin(primaryIdentifierJoin);
		selectQuery.addJoin(computerIdentifierJoin);

		if (isTenantDetails) {
			Join resourceTenantMappingJoin = new Join("MEResource", "MEResourceToTenantMapping",
					new String[] { "ME_RESOURCE_ID" }, new String[] { "ME_RESOURCE_ID" }, 2);
			Join tenantInnerJoin = new Join("MEResourceToTenantMapping", "MeTenantDetails",
					new String[] { "ME_TENANT_ID" }, new String[] { "ME_TENANT_ID" }, 2);

			selectQuery.addJoin(resourceTenantMappingJoin);
			selectQuery.addJoin(tenantInnerJoin);
		}

		if (criteria != null) {
			selectQuery.setCriteria(criteria);
		}

		try {
			return persistence.get(selectQuery);
		} catch (DataAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Takes a DataObject and converts it to DeviceIdentityBean
	 * 
	 * @param dataObject
	 * @return
	 */
	@Override
	public DeviceIdentityBean getResourceBean(DataObject dataObject) {
		// The base class fills the bean from MEResource and MEResourcePrimaryIdentifier; the
		// computer identifier row is then found by that primary ID. Domain and full name are left
		// unset here when that row is absent, and null comes back when the base returns null.
		DeviceIdentityBean deviceIdentityBean = super.getResourceBean(dataObject);

		if ((deviceIdentityBean != null) && (deviceIdentityBean.getPrimary_Identifier() != null)) {
			Long primaryID = deviceIdentityBean.getPrimary_Identifier().getPrimaryIDSno();
			Criteria criteria = new Criteria(Column.getColumn("MEResourceComputerIdentifier", "ME_PRIMARY_ID"),
					primaryID, QueryConstants.EQUAL);
			Row computerIdentifierRow = null;
			try {
				computerIdentifierRow = dataObject.getRow("MEResourceComputerIdentifier", criteria);
			} catch (DataAccessException e) {
				throw new RuntimeException(e);
			}
			if (computerIdentifierRow != null) {
				deviceIdentityBean.getComputer_Identifier()
						.setDomain_name((String) computerIdentifierRow.get("DOMAIN_NAME"));
				deviceIdentityBean.getComputer_Identifier().setFull_name((String) computerIdentifierRow.get("FULL_NAME"));
			}
		}
		return deviceIdentityBean;
	}
	
	/**
	 * Updates ResourceParams Given DeviceIdentityBean object and DataObject
	 * 
	 * @param deviceIdentityBean
	 * @param dataObject
	 * @return
	 */
	@Override
	public DataObject updateResourceParamsToDO(DeviceIdentityBean deviceIdentityBean, DataObject dataObject) {
		// Runs the base update first, then copies full name and domain into the computer
		// identifier row matching the bean's primary ID; without that table only the base changes
		// apply.
		try {
			dataObject=super.updateResourceParamsToDO(deviceIdentityBean, dataObject);
			if (dataObject.containsTable("MEResourceComputerIdentifier")) {
				Criteria criteria = new Criteria(Column.getColumn("MEResourceComputerIdentifier", "ME_PRIMARY_ID"),
						deviceIdentityBean.getPrimary_Identifier().getPrimaryIDSno(), QueryConstants.EQUAL);
				Row meComputerRow = dataObject.getRow("MEResourceComputerIdentifier", criteria);
				meComputerRow.set("FULL_NAME", deviceIdentityBean.getComputer_Identifier().getFull_name());
				meComputerRow.set("DOMAIN_NAME", deviceIdentityBean.getComputer_Identifier().getDomain_name());
				dataObject.updateRow(meComputerRow);
			}
			return dataObject;
		} catch (DataAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
