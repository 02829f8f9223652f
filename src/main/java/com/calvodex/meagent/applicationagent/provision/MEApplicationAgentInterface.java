/*
 * Contract for supplying a custom metadata JSON object per application tag; the metadata list
 * defaults to null unless an implementation overrides it.
 */
package com.calvodex.meagent.applicationagent.provision;

import java.util.List;

import org.json.JSONObject;

public interface MEApplicationAgentInterface {

    public JSONObject getCustomMetadataObject(String applicationTag) throws Exception;

    public default List<MEApplicationMetadataBean> applicationAgentMetadata(){
        return null;
    }
}
