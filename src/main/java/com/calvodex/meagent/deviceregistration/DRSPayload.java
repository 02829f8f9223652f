/*
 * Turns an agent's registration JSON into fields: the optional resource id, the raw "data" object,
 * and a DeviceIdentityBean filled from "device_identity". The bean's tenant ID is then resolved
 * from its tenant UUID.
 */
package com.calvodex.meagent.deviceregistration;

import com.calvodex.meagent.tenant.METenantDataProvider;

import org.json.JSONObject;

/**
 * Payload of a device registration request sent by the agent.
 */
public class DRSPayload {
    /**
     * The Data.
     */
    public JSONObject data;

    /**
     * The Me resource id.
     */
//Main objects
    public String me_resource_id = null;
    /**
     * The Device identity.
     */
    public DeviceIdentityBean deviceIdentity = new DeviceIdentityBean();

    /**
     * Parse agent request data.
     *
     * @param requestJson the request json
     */
    public void parseAgentRequestData(JSONObject requestJson) {
        // Yields null when the key is absent.
        this.me_resource_id = requestJson.optString("me_resource_id", null);
        if (requestJson.has("data")) {
            this.data = requestJson.getJSONObject("data");
        }
        if (requestJson.has("device_identity")) {
            this.deviceIdentity.jsonMapper(requestJson.getJSONObject("device_identity"));
            if (null != this.deviceIdentity && null != this.deviceIdentity.getMeTenantUUID()) {
                // Runs after jsonMapper, so a resolved tenant ID replaces any "me_tenant_id" the
                // agent sent.
                this.deviceIdentity.setMeTenantID(METenantDataProvider.getInstance().getTenantId(this.deviceIdentity.getMeTenantUUID()));
            }
        }
    }


}
