/*
 * Builds a map of host-agent metadata beans keyed by application tag from two JSON arrays: agent
 * entries and server entries. The first entry seen for a tag creates its bean. Any later entry for
 * that tag is merged into the bean's JSON and overwrites selected fields. The path-taking
 * constructor prepares the map before calling the inherited fetchFromFile, and the remaining
 * methods read or replace that same map.
 */
package com.calvodex.meagent.hostagent.provision;

import com.calvodex.meagent.applicationagent.provision.MEApplicationAgentConfigProcessor;
import com.calvodex.meagent.util.MEApplicationUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MEHostAgentConfigProcessor extends MEApplicationAgentConfigProcessor{

    private final Logger logger = Logger.getLogger("MEAgentFrameworkLogger");

    /**
     * Stays null after the no-argument constructor until setHostAgentTags is called. In that state
     * the add methods fail when they write to it, while the lookup and single-tag put tolerate
     * null.
     */
    protected Map<String, MEHostAgentMetadataBean> hostAgentTags = null;

    public MEHostAgentConfigProcessor () {

    }

    public MEHostAgentConfigProcessor (String agentMetadataFilePath, String serverMetadataFilePath) throws Exception {
        // Created before fetchFromFile runs, so any bean insertion made during that call has a map
        // to write into.
        this.hostAgentTags = new HashMap<>();
        fetchFromFile(agentMetadataFilePath, serverMetadataFilePath);
    }

    protected void addAgentMetaObj(JSONArray agentMeAddonsArray) {
        if(agentMeAddonsArray != null) {
            for(int i = 0; i< agentMeAddonsArray.length(); i++) {
                JSONObject agentObj = agentMeAddonsArray.getJSONObject(i);
                // get throws if application_tag is absent, and the cast fails if the value is not
                // a string; either way the rest of the array is not processed.
                String tag = (String) agentObj.get("application_tag");
                MEHostAgentMetadataBean meHostAgentTag = hostAgentTags.get(tag);

                if(meHostAgentTag == null) {
                    meHostAgentTag = new MEHostAgentMetadataBean(agentObj);
                    hostAgentTags.put(tag, meHostAgentTag);
                }
                else {
                    // For a repeated tag, the entry's JSON is merged with the stored JSON and then
                    // the checksums and version are copied onto the bean. The checksums change
                    // only when signed_data is present, but the version is set even when its key
                    // is missing, which leaves it null.
                    meHostAgentTag.setJsonObject(MEApplicationUtil.getInstance().mergeJson(agentObj, meHostAgentTag.getJsonObject()));

                    JSONObject signedData = (JSONObject) agentObj.opt("signed_data");

                    if(signedData != null) {
                        meHostAgentTag.setApplicationChecksum((String) signedData.opt("host_agent_zip_checksum"));
                    }
                    meHostAgentTag.setApplicationVersion((String) agentObj.opt("application_version"));
                    if(signedData != null) {
                        meHostAgentTag.setApplicationUpgraderChecksum((String) signedData.opt("host_agent_upgrader_checksum"));
                    }
                    hostAgentTags.put(tag, meHostAgentTag);
                }
            }
        }
    }

    protected void addServerMetaObj(JSONArray serverMeAddonsArray) {
        if(serverMeAddonsArray != null) {
            for(int i = 0; i< serverMeAddonsArray.length(); i++) {
                JSONObject agentObj = serverMeAddonsArray.getJSONObject(i);
                String tag = (String) agentObj.get("application_tag");
                MEHostAgentMetadataBean meHostAgentTag = hostAgentTags.get(tag);

                if(meHostAgentTag == null) {
                    meHostAgentTag = new MEHostAgentMetadataBean(agentObj);
                    hostAgentTags.put(tag, meHostAgentTag);
                }
                else {
                    meHostAgentTag.setJsonObject(MEApplicationUtil.getInstance()
                            .mergeJson(agentObj, meHostAgentTag.getJsonObject()));

                    // Each URL is overwritten unconditionally, so a server entry lacking a key
                    // clears that URL to null. For example, an agent entry for tag A creates the
                    // bean, and a later server entry for A merges in and sets its four URLs.
                    meHostAgentTag.setApplicationLocalUrl((String) agentObj.opt("application_local_url"));
                    meHostAgentTag.setApplicationPublishUrl((String) agentObj.opt("publish_url"));
                    meHostAgentTag.setApplicationUpgraderPublishUrl((String) agentObj.opt("application_upgrader_publish_url"));
                    meHostAgentTag.setApplicationUpgraderLocalUrl((String) agentObj.opt("application_upgrader_local_url"));
                    hostAgentTags.put(tag, meHostAgentTag);
                }
            }
        }
    }

    public MEHostAgentMetadataBean getConfigForAgentTag (String hostAgentTag) {
        if(hostAgentTags != null && hostAgentTags.containsKey(hostAgentTag)) {
            return hostAgentTags.get(hostAgentTag);
        }
        return null;
    }

    public void setHostAgentTag (String hostAgentTag, MEHostAgentMetadataBean metadataBean) {
        if(hostAgentTags != null) {
            // Silently dropped when the map is null, that is, after the no-argument constructor
            // without setHostAgentTags.
            hostAgentTags.put(hostAgentTag, metadataBean);
        }
    }

    public Map<String, MEHostAgentMetadataBean> getHostAgentTags () {
        // Returns the field itself, so a caller that changes it changes this processor's lookups.
        return hostAgentTags;
    }

    public void setHostAgentTags (Map<String, MEHostAgentMetadataBean> hostAgentTags) {
        this.hostAgentTags = hostAgentTags;
    }
}
