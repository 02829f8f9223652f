/*
 * Extends the application metadata bean with upgrader URLs and an upgrader checksum for a host
 * agent. These are filled from a JSON entry at construction and later updated through setters by
 * the config processor.
 */
package com.calvodex.meagent.hostagent.provision;

import com.calvodex.meagent.applicationagent.provision.MEApplicationMetadataBean;

import org.json.JSONObject;

public class MEHostAgentMetadataBean extends MEApplicationMetadataBean {

    String applicationUpgraderLocalUrl = null;
    String applicationUpgraderPublishUrl = null;
    String applicationUpgraderChecksum = null;

    public MEHostAgentMetadataBean(JSONObject jsonObject) {
        super(jsonObject);
        // Missing keys leave these null, since opt returns null rather than throwing.
        this.applicationUpgraderPublishUrl= (String) jsonObject.opt("application_upgrader_publish_url");
        this.applicationUpgraderLocalUrl = (String) jsonObject.opt("application_upgrader_local_url");

        // The upgrader checksum and the host-agent zip checksum come only from signed_data.
        // Without signed data, the upgrader checksum stays null and the application checksum keeps
        // whatever the superclass constructor left. With signed data, the application checksum is
        // set after the superclass constructor has run.
        JSONObject signedData = getSignedData();
        if(signedData != null) {
            this.applicationUpgraderChecksum = (String) signedData.opt("host_agent_upgrader_checksum");
            setApplicationChecksum((String) signedData.opt("host_agent_zip_checksum"));
        }
    }

    public void setApplicationUpgraderLocalUrl(String localUrl) {
        this.applicationUpgraderLocalUrl = localUrl;
    }

    public void setApplicationUpgraderPublishUrl(String publishUrl) {
        this.applicationUpgraderPublishUrl = publishUrl;
    }

    public void setApplicationUpgraderChecksum(String applicationUpgraderChecksum) {
        this.applicationUpgraderChecksum = applicationUpgraderChecksum;
    }

    public String getApplicationUpgraderLocalUrl(){
        return this.applicationUpgraderLocalUrl;
    }

    public String getApplicationUpgraderPublishUrl() {
        return this.applicationUpgraderPublishUrl;
    }

    public String getApplicationUpgraderChecksum(){
        return this.applicationUpgraderChecksum;
    }

}
