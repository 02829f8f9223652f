/*
 * Parses an agent request JSON into public fields: the resource id, the data object, and a device
 * identity bean enriched with a tenant id and the device properties.
 */
package com.calvodex.meagent.util.payload;

import com.calvodex.meagent.hostagent.beans.MEDeviceIdentityBean;
import com.calvodex.meagent.tenant.METenantDataProvider;

import java.util.Iterator;

import org.json.JSONObject;

public class MEAgentRequestPayloadProcessor {

    /**
     * Stays null when the request has no me_resource_id.
     */
    public String me_resource_id = null;
    public MEDeviceIdentityBean deviceIdentity = new MEDeviceIdentityBean();
    public JSONObject data;


    public MEAgentRequestPayloadProcessor() {

    }


    public void parseAgentRequestData(JSONObject request) {
        this.me_resource_id = request.optString(MEAgentPayloadConstants.ME_RES_ID, null);
        // Throws JSONException if data is missing or is not an object, after me_resource_id has
        // already been set.
        this.data = request.getJSONObject(MEAgentPayloadConstants.DATA);
        if (request.has(MEAgentPayloadConstants.DEVICE_IDENTITY)) {
            deviceIdentity.jsonMapper(request.getJSONObject((MEAgentPayloadConstants.DEVICE_IDENTITY)));
            if(deviceIdentity != null && deviceIdentity.getMe_tenant_uuid() != null) {
                // Looks up the tenant id from the UUID the identity carries.
                deviceIdentity.setMe_tenant_id(METenantDataProvider.getInstance().getTenantId(deviceIdentity.getMe_tenant_uuid()));
            }
            // Device properties are copied only when a device_identity is present; otherwise they
            // are ignored.
            if(data !=null && data.has(MEAgentPayloadConstants.DEVICE_PROPERTIES)) {
                JSONObject deviceProp = data.getJSONObject(MEAgentPayloadConstants.DEVICE_PROPERTIES);
                Iterator<String> keys = deviceProp.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = deviceProp.get(key);
                    deviceIdentity.addToDevice_propertiesMap(key, value);
                }
            }
        }
    }
}
