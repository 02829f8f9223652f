/*
 * Parses an image-check request. The common request data is parsed first, then the
 * host_agent_image_details section is mapped into imageDetailsBean, which callers read afterwards.
 */
package com.calvodex.meagent.hostagent.healthcheck;

import com.calvodex.meagent.hostagent.beans.MEHostAgentImageDetailsBean;
import com.calvodex.meagent.util.payload.MEAgentRequestPayloadProcessor;

import org.json.JSONObject;

public class MEHostImageStatusPayloadProcessor extends MEAgentRequestPayloadProcessor {
    public MEHostAgentImageDetailsBean imageDetailsBean = null;

    public void parseHostAgentImageDetails(JSONObject request) {
        super.parseAgentRequestData(request);

        if (imageDetailsBean == null) {
            imageDetailsBean = new MEHostAgentImageDetailsBean();
        }

        // Unlike the status parser, this does not check for the section first. org.json's
        // getJSONObject throws a JSONException when the key is missing.
        imageDetailsBean.jsonMapper(data.getJSONObject(MEHostAgentStatusConstants.HOST_AGENT_IMAGE_DETAILS));
    }
}
