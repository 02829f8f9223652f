/*
 * Base populator for device registration over MEResource and MEResourcePrimaryIdentifier. It
 * builds identity criteria from device name, tenant and whichever of device UUID, service tag and
 * OS type the tenant configures. It runs joined selects through the persistence handle set in the
 * constructor and maps between DataObject rows and DeviceIdentityBean both ways. Its two lookup
 * methods return null; ComputerIdentifierPopulator overrides them and extends the other methods.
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
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.deviceregistration.DeviceIdentityBean;
import com.calvodex.meagent.deviceregistration.MEDeviceRegistrationConfiguration;
import com.calvodex.meagent.deviceregistration.MEResourcePopulator;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

/*
 * Populator that handles MEResourcePrimaryIdentifier table
 * 
 * Child and Parent class of this populator must override check 
 * db for device identity, if needed.
 * 
 * getResourceIdentifyCriteria will return the criteria depending upon the 
 * unique parameters configured for the tenant
 * 
 */
public class PrimaryIdentifierPopulator implements MEResourcePopulator {

	/**
	 * Set once in the constructor; getMEResourceDataObject in both classes runs its query through
	 * it.
	 */
	public Persistence persistence = null;
	
	public PrimaryIdentifierPopulator() {
		this.persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
	}
	
	/**
	 * ANDs one equality test per recognised parameter name, in configured order, skipping any name
	 * other than device_uuid, service_tag or os_type. For example, {"service_tag", "os_type"}
	 * yields SERIAL_NUMBER = serial AND OS_TYPE = os type. Returns null when nothing is configured
	 * or recognised.
	 */
	private Criteria getPrimaryIdentityCriteria(DeviceIdentityBean deviceIdentityBean) {
		Criteria criteria = null;
		Criteria paramCriteria = null;

		// Reads the host agent device parameter list, not the computer identity list the subclass
		// checks for domain_name.
		String[] uniqueParams = MEDeviceRegistrationConfiguration.getInstance().getMeHostAgentDeviceConfigurationParam(deviceIdentityBean.getMeTenantID());

		if (uniqueParams != null) {
			for (String up : uniqueParams) {
				switch (up) {
				case "device_uuid":
					Column dnCol = Column.getColumn("MEResourcePrimaryIdentifier", "DEVICE_UUID");
					paramCriteria = new Criteria(dnCol, deviceIdentityBean.getPrimary_Identifier().getHardware_uuid(),
							QueryConstants.EQUAL, false);
					// The first recognised parameter starts the chain; later ones are ANDed onto
					// it.
					criteria = criteria == null ? paramCriteria : criteria.and(paramCriteria);
					break;
				case "service_tag":
					dnCol = Column.getColumn("MEResourcePrimaryIdentifier", "SERIAL_NUMBER");
					paramCriteria = new Criteria(dnCol, deviceIdentityBean.getPrimary_Identifier().getSerial_number(),
							QueryConstants.EQUAL, false);
					criteria = criteria == null ? paramCriteria : criteria.and(paramCriteria);
					break;
				case "os_type":
					dnCol = Column.getColumn("MEResourcePrimaryIdentifier", "OS_TYPE");
					paramCriteria = new Criteria(dnCol, deviceIdentityBean.getPrimary_Identifier().getOs_type(),
							QueryConstants.EQUAL, false);
					criteria = criteria == null ? paramCriteria : criteria.and(paramCriteria);
					break;

				}
			}
		}
		return criteria;
	}

	/*
	 * Returns the parent table Criteria combined with the criteria for the
	 * configured unique device parameters.
	 */
	@Override
	public Criteria getResourceIdentifyCriteria(final DeviceIdentityBean dIb) {		
		// Example: name PC1, tenant 7 and no recognised parameters give NAME = PC1 AND
		// ME_TENANT_ID = 7; the query using it must join MEResourceToTenantMapping.
		Column dnCol = Column.getColumn("MEResource","NAME");
		Criteria criteria = new Criteria(dnCol, dIb.getName(),QueryConstants.EQUAL, false);
		dnCol = Column.getColumn("MEResourceToTenantMapping", "ME_TENANT_ID");
		criteria =  criteria.and(new Criteria(dnCol,dIb.getMeTenantID(),QueryConstants.EQUAL));

		Criteria deviceUniqueParam = getPrimaryIdentityCriteria(dIb);
		if (deviceUniqueParam != null) {
			criteria = criteria.and(deviceUniqueParam);
		}
		return criteria;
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

		// Selects MEResource joined to MEResourcePrimaryIdentifier by ME_RESOURCE_ID; a null
		// criteria leaves the query unfiltered, and DataAccessException is rethrown as
		// RuntimeException.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MEResource"));

		// Add all Select Columns from MeResource
		Column selCol = Column.getColumn(null, "*");
		selectQuery.addSelectColumn(selCol);

		Join primaryIdentifierJoin = new Join("MEResource", "MEResourcePrimaryIdentifier",
				new String[] { "ME_RESOURCE_ID" }, new String[] { "ME_RESOURCE_ID" }, 2);

		selectQuery.addJoin(primaryIdentifierJoin);

		// Criteria on tenant columns, such as the tenant filter from getResourceIdentifyCriteria,
		// need isTenantDetails true. Only then are those tables in the query.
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

		// Returns null for a null or empty DataObject or one without an MEResource row. Only the
		// first MEResource row is read, and its primary identifier row is found by the same
		// ME_RESOURCE_ID; if absent, no primary identifier values are set.
		DeviceIdentityBean deviceIdentityBean = null;

		if ((dataObject != null) && (!dataObject.isEmpty())) {
			try{
				Row resourceRow = dataObject.getFirstRow("MEResource");
				

				if (resourceRow != null) {
					Long resourceID = (Long) resourceRow.get("ME_RESOURCE_ID");
					deviceIdentityBean = new DeviceIdentityBean();
					deviceIdentityBean.setName((String) resourceRow.get("NAME"));
					deviceIdentityBean.setResourceID(resourceID);
					deviceIdentityBean.setMeUUID((String) resourceRow.get("ME_UID"));
					deviceIdentityBean.setMeResourceUUID((String) resourceRow.get("ME_RESOURCE_UUID"));
					deviceIdentityBean.setAddedTime((Long) resourceRow.get("ADDED_TIME"));
					deviceIdentityBean.setUpdatedTime((Long) resourceRow.get("UPDATED_TIME"));
					
					Criteria criteria = new Criteria(
							Column.getColumn("MEResourcePrimaryIdentifier", "ME_RESOURCE_ID"), resourceID,
							QueryConstants.EQUAL);
					Row primaryIdentifierRow = dataObject.getRow("MEResourcePrimaryIdentifier", criteria);

					if (primaryIdentifierRow != null) {
						Long primaryID = (Long) primaryIdentifierRow.get("ME_PRIMARY_ID");
						deviceIdentityBean.getPrimary_Identifier().setPrimaryIDSno(primaryID);
						deviceIdentityBean.getPrimary_Identifier()
								.setHardware_uuid((String) primaryIdentifierRow.get("DEVICE_UUID"));
						deviceIdentityBean.getPrimary_Identifier()
								.setOs_type((String) primaryIdentifierRow.get("OS_TYPE"));
						deviceIdentityBean.getPrimary_Identifier()
								.setSerial_number((String) primaryIdentifierRow.get("SERIAL_NUMBER"));
					}				
				} 
			} catch (DataAccessException e) {
				throw new RuntimeException(e);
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
		// For each table present, writes name and ME_UID to MEResource, and serial number and
		// device UUID to the primary identifier row matched by resource ID; OS_TYPE is never
		// written. A null bean or resource ID leaves the DataObject unchanged, and it is returned
		// either way.
		try {
			if (deviceIdentityBean != null && deviceIdentityBean.getResourceID() != null) {

				if (dataObject.containsTable("MEResource")) {
					Row meResourceRow = dataObject.getRow("MEResource");
					meResourceRow.set("NAME", deviceIdentityBean.getName());
					meResourceRow.set("ME_UID", deviceIdentityBean.getMeUUID());
					dataObject.updateRow(meResourceRow);
				}

				if (dataObject.containsTable("MEResourcePrimaryIdentifier")) {
					Criteria criteria = new Criteria(
							Column.getColumn("MEResourcePrimaryIdentifier", "ME_RESOURCE_ID"),
							deviceIdentityBean.getResourceID(), QueryConstants.EQUAL);
					Row mePrimaryRow = dataObject.getRow("MEResourcePrimaryIdentifier", criteria);

					mePrimaryRow.set("SERIAL_NUMBER",
							deviceIdentityBean.getPrimary_Identifier().getSerial_number());
					mePrimaryRow.set("DEVICE_UUID",
							deviceIdentityBean.getPrimary_Identifier().getHardware_uuid());
					dataObject.updateRow(mePrimaryRow);
				}
			}
			return dataObject;
		} catch (DataAccessException e) {
			throw new RuntimeException(e);
		}
	}	
	
	/**
	 * Always null here, so callers using this class directly must handle null;
	 * ComputerIdentifierPopulator supplies the real lookup.
	 */
	@Override
	public DataObject checkDBForResourceIdentity(DeviceIdentityBean dIb) {
		return null;
	}
	
	/**
	 * Always null here, as above; ComputerIdentifierPopulator overrides it.
	 */
	@Override
	public DataObject checkDBForChildIdentity(DeviceIdentityBean dIb){
		return null;
	}
}
