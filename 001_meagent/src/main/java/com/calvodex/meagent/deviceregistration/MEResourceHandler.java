/*
 * Resolves a device's resource UUID: the populator chosen by the device's type builds a resource
 * DataObject from its identity, the persistence layer updates it, and ME_RESOURCE_UUID is read
 * from the first MEResource row of the result.
 */
package com.calvodex.meagent.deviceregistration;

import com.adventnet.persistence.DataObject;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

public class MEResourceHandler {
	
	public static MEResourceHandler meResourceHandler= null;
	
	public static synchronized MEResourceHandler getInstance() {
		// Returns a new handler on each call.
		return new MEResourceHandler();
	}
    
	public String getResourceIDFromDeviceIdentifier(DeviceIdentityBean deviceIdentityBean) throws Exception {
		MEResourcePopulator res = ResourceBuilder.getInstance(deviceIdentityBean.getType());
		DataObject resObj = res.checkDBForResourceIdentity(deviceIdentityBean);
		DataObject dataObject = ASApiFactoryProvider.getPersistenceAPI().getPersistence().update(resObj);
		String resId = (String)dataObject.getFirstRow("MEResource").get("ME_RESOURCE_UUID");
		return resId;
	}
}
