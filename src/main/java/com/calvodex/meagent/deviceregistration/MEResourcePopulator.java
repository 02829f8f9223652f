/*
 * Contract for the type-specific populators that ResourceBuilder returns by device type: they
 * build identification criteria, look up or prepare resource DataObjects from a
 * DeviceIdentityBean, load resource rows with their identifier and tenant rows, and convert
 * between beans and DataObjects.
 */
package com.calvodex.meagent.deviceregistration;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

public interface MEResourcePopulator {
	
	
	  public Criteria getResourceIdentifyCriteria(DeviceIdentityBean deviceIdentityBean);
	  
	  public DataObject checkDBForResourceIdentity(DeviceIdentityBean deviceIdentityBean);
	  
	  public DataObject checkDBForChildIdentity(DeviceIdentityBean deviceIdentityBean);
	  
	  /**
	   * Every call shown passes true for isTenantDetails.
	   */
	  public DataObject getMEResourceDataObject(Criteria criteria, boolean isTenantDetails);
	  
	  public DeviceIdentityBean getResourceBean(DataObject dataObject);
	  
	  public DataObject updateResourceParamsToDO(DeviceIdentityBean deviceIdentityBean, DataObject dataObject);

}
