/*
 * Describes one host agent status report: numeric status, version, tag, install directory, error
 * code, remarks, report time, and the kind of policy the status belongs to. jsonMapper loads it
 * from a JSON object whose values are all strings, and parses status and time into numbers. Three
 * getters derive a value when none was supplied and store it in the field, so later reads return
 * that first derived value even if the status changes afterwards. Status codes from
 * MEHostAgentStatusConstants drive both the policy type and the default remarks.
 */
package com.calvodex.meagent.hostagent.beans;

import com.calvodex.meagent.hostagent.healthcheck.MEHostAgentStatusConstants;

import org.json.JSONObject;

public class MEHostAgentStatusDetailsBean {
    private String policy_type = null;
    /**
     * -1 means no status was ever set.
     */
    private int host_agent_status = -1;
    private String host_agent_version = null;
    private String host_agent_tag = null;
    private String remarks = null;
    private String error_code = null;
    private String host_agent_install_dir = "--";
    private Long host_agent_time = null;


    /**
     * On first call, derives the policy from the status. Uninstall outcomes give "Uninstall", the
     * four upgrade outcomes give "Upgrade", install outcomes give "Install", and any other value,
     * including an unset status, gives "Refresh". For example, HOST_AGENT_PRE_UPGRADE_FAILURE
     * yields "Upgrade". The result is stored, so a later setHost_agent_status has no effect unless
     * setPolicy_type(null) is called first.
     */
    public String getPolicy_type() {
        if(policy_type == null){
            if(host_agent_status != -1){
                switch(host_agent_status){

                    case MEHostAgentStatusConstants.HOST_AGENT_UNINSTALLED:
                    case MEHostAgentStatusConstants.HOST_AGENT_UNINSTALLATION_FAILURE:
                        policy_type = "Uninstall";
                        break;
                    case MEHostAgentStatusConstants.HOST_AGENT_UPGRADE_FAILURE:
                    case MEHostAgentStatusConstants.HOST_AGENT_PRE_UPGRADE_FAILURE:
                    case MEHostAgentStatusConstants.HOST_AGENT_POST_UPGRADE_FAILURE:
                    case MEHostAgentStatusConstants.HOST_AGENT_UPGRADED:
                        policy_type = "Upgrade";
                        break;
                    case MEHostAgentStatusConstants.HOST_AGENT_INSTALLED:
                    case MEHostAgentStatusConstants.HOST_AGENT_INSTALLATION_FAILURE:
                        policy_type = "Install";
                        break;
                    default:break;
                }
            }
        }
        // The "Refresh" fallback is stored in the field too, so it persists like a derived value.
        if(policy_type == null){
            policy_type = "Refresh";
        }
        return policy_type;
    }

    public int getHost_agent_status() {
        return host_agent_status;
    }

    public String getHost_agent_tag() {
        return host_agent_tag;
    }

    public String getHost_agent_install_dir() {
        return host_agent_install_dir;
    }

    public String getHost_agent_version() {
        return host_agent_version;
    }

    public String getError_code() {
        return error_code;
    }

    /**
     * Derives a default text from the status when no remarks were supplied, and stores it. An
     * unset status or any code not listed gives "No Remarks from agent". Remarks loaded from JSON
     * or set directly are returned unchanged.
     */
    public String getRemarks() {
        if(remarks == null){
            switch(host_agent_status){
                case MEHostAgentStatusConstants.HOST_AGENT_UPGRADED:
                    remarks = "Upgrade Success";
                    break;
                case MEHostAgentStatusConstants.HOST_AGENT_UPGRADE_FAILURE:
                    remarks = "Upgrade failure";
                    break;
                case MEHostAgentStatusConstants.HOST_AGENT_PRE_UPGRADE_FAILURE:
                    remarks = "Pre-Upgrade failure";
                    break;
                case MEHostAgentStatusConstants.HOST_AGENT_POST_UPGRADE_FAILURE:
                    remarks = "Post-Upgrade failure";
                    break;
                case MEHostAgentStatusConstants.HOST_AGENT_INSTALLED:
                    remarks = "Install Success";
                    break;
                case MEHostAgentStatusConstants.HOST_AGENT_INSTALLATION_FAILURE:
                    remarks = "Install failure";
                    break;
                case MEHostAgentStatusConstants.HOST_AGENT_UNINSTALLED:
                    remarks = "Uninstall Success";
                    break;
                case MEHostAgentStatusConstants.HOST_AGENT_UNINSTALLATION_FAILURE:
                    remarks = "Uninstall failure";
                    break;
                default:
                    remarks = "No Remarks from agent";
                    break;
            }
        }
        return remarks;
    }

    /**
     * Stamps the current epoch seconds on the first read when no time was given, so the value
     * reflects when the getter first ran, not when the bean was created.
     */
    public Long getHost_agent_time() {
        if(host_agent_time == null){
            host_agent_time = System.currentTimeMillis() / 1000L;
        }
        return host_agent_time;
    }

    public void setHost_agent_tag(String host_agent_tag) {
        this.host_agent_tag = host_agent_tag;
    }

    public void setHost_agent_status(int host_agent_status) {
        this.host_agent_status = host_agent_status;
    }

    public void setHost_agent_install_dir(String host_agent_install_dir) {
        this.host_agent_install_dir = host_agent_install_dir;
    }

    public void setError_code(String error_code) {
        this.error_code = error_code;
    }

    public void setPolicy_type(String policy_type) {
        this.policy_type = policy_type;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setHost_agent_time(Long host_agent_time) {
        this.host_agent_time = host_agent_time;
    }

    public void setHost_agent_version(String host_agent_version) {
        this.host_agent_version = host_agent_version;
    }

    /**
     * Every value is expected as a JSON string. host_agent_status and host_agent_time are parsed,
     * e.g. "3" gives 3, and non-numeric text throws NumberFormatException. A policy_type or
     * remarks value supplied here stops the getters from deriving one.
     */
    public void jsonMapper(JSONObject jsonObject) {
        String val =(String)jsonObject.opt("error_code");
        if(val != null){
            this.error_code = val;
        }
        val = (String)jsonObject.opt("host_agent_install_dir");
        if(val != null){
            this.host_agent_install_dir = val;
        }
        val = (String)jsonObject.opt("host_agent_status");
        if(val != null){
            this.host_agent_status = Integer.parseInt(val);
        }
        val = (String)jsonObject.opt("host_agent_tag");
        if(val != null){
            this.host_agent_tag = val;
        }
        val = (String)jsonObject.opt("host_agent_time");
        if(val != null){
            this.host_agent_time = Long.valueOf(val);
        }
        val = (String)jsonObject.opt("host_agent_version");
        if(val != null){
            this.host_agent_version = val;
        }
        val = (String)jsonObject.opt("policy_type");
        if(val != null){
            this.policy_type = val;
        }
        val = (String)jsonObject.opt("remarks");
        if(val != null){
            this.remarks = val;
        }
    }
}
