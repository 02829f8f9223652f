/*
 * Resolves a device description to its resource UUID: the populator for the device's type produces
 * a resource data object, which is persisted, and the UUID is read back from the stored result.
 */
package com.calvodex.meagent.deviceregistration;

import com.adventnet.persistence.DataObject;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

public class MEResourceHandler {

    public static MEResourceHandler meResourceHandler = null;

    public static synchronized MEResourceHandler getInstance() {
        return new MEResourceHandler();
    }

    /**
     * The first MEResource row of the persisted data object supplies the UUID.
     */
    public String getResourceIDFromDeviceIdentifier(DeviceIdentityBean deviceIdentityBean) throws Exception {
        MEResourcePopulator res = ResourceBuilder.getInstance(deviceIdentityBean.getType());
        DataObject resObj = res.checkDBForResourceIdentity(deviceIdentityBean);
        DataObject dataObject = ASApiFactoryProvider.getPersistenceAPI().getPersistence().update(resObj);
        String resId = (String) dataObject.getFirstRow("MEResource").get("ME_RESOURCE_UUID");
        return resId;
    }
}
