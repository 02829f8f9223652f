/*
 * Parses a host agent status request. The parent class parses the common request data, and each
 * optional section found inside it is then mapped into its own bean. Callers read me_resource_id,
 * deviceIdentity and the beans straight from the fields after calling parseHostAgentStatusDetails.
 */
package com.calvodex.meagent.hostagent.healthcheck;

import com.calvodex.meagent.hostagent.beans.MEDeviceIdentityChangeBean;
import com.calvodex.meagent.hostagent.beans.MEHostAgentImageDetailsBean;
import com.calvodex.meagent.hostagent.beans.MEHostAgentStatusDetailsBean;
import com.calvodex.meagent.util.payload.MEAgentRequestPayloadProcessor;

import org.json.JSONObject;

public class MEHostAgentStatusPayloadParser extends MEAgentRequestPayloadProcessor {

    /**
     * Each bean stays null unless its section appeared in the parsed request, so callers must
     * allow for null.
     */
    MEHostAgentStatusDetailsBean hostAgentStatusDetails = null;
    MEHostAgentImageDetailsBean hostAgentImageDetailsBean = null;
    MEDeviceIdentityChangeBean deviceIdentityChangeBean = null;

    public void parseHostAgentStatusDetails(JSONObject request) {
        // Must run first, because it fills the inherited data object that the checks below read.
        super.parseAgentRequestData(request);

        if(data.has(MEHostAgentStatusConstants.HOST_AGENT_DEVICE_PARAM_CHANGE)) {
            // A bean is created on first use and reused after that. Parsing again on the same
            // instance maps the new values onto the existing bean.
            if (deviceIdentityChangeBean == null) {
                deviceIdentityChangeBean = new MEDeviceIdentityChangeBean();
            }
            deviceIdentityChangeBean.jsonMapper(data.getJSONObject(MEHostAgentStatusConstants.HOST_AGENT_DEVICE_PARAM_CHANGE));
        }

        if(data.has(MEHostAgentStatusConstants.HOST_AGENT_STATUS_DETAILS)) {
            if (hostAgentStatusDetails == null) {
                hostAgentStatusDetails = new MEHostAgentStatusDetailsBean();
            }
            hostAgentStatusDetails.jsonMapper(data.getJSONObject(MEHostAgentStatusConstants.HOST_AGENT_STATUS_DETAILS));
        }

        if(data.has(MEHostAgentStatusConstants.HOST_AGENT_IMAGE_DETAILS)) {
            if (hostAgentImageDetailsBean == null) {
                hostAgentImageDetailsBean = new MEHostAgentImageDetailsBean();
            }
            hostAgentImageDetailsBean.jsonMapper(data.getJSONObject(MEHostAgentStatusConstants.HOST_AGENT_IMAGE_DETAILS));
        }
    }
}
