/*
 * Holds one application agent component's install, uninstall or upgrade outcome on a managed
 * resource as a plain mutable bean. It is filled either from a status payload entry through
 * jsonMapper or from a database row by the data provider. toString prints every field for logging.
 * The getters and setters only read and write fields, so nothing is validated or derived inside
 * the class.
 */
package com.calvodex.meagent.applicationagent.healthcheck;

import org.json.JSONObject;

public class MEApplicationAgentComponentStatus {

    private String application_agent_name;
    private String previous_version;
    private String version;
    private String remarks;
    private String application_tag;
    /**
     * Numeric outcome code. The data provider maps 1 to 6 onto install, uninstall and upgrade
     * success or failure text, but jsonMapper copies the number without setting status_message.
     */
    private int status;
    private Long me_resource_id;
    private String status_message;
    private int error_code;
    /**
     * Boxed, so it stays null until set; when read from the database it carries the row's
     * MODIFIED_TIME.
     */
    private Long updated_time;

    @Override
    public String toString() {
        return "MEApplicationAgentComponentStatus{" +
                "application_agent_name='" + application_agent_name + '\'' +
                ", previous_version='" + previous_version + '\'' +
                ", version='" + version + '\'' +
                ", remarks='" + remarks + '\'' +
                ", application_tag='" + application_tag + '\'' +
                ", status=" + status +
                ", me_resource_id=" + me_resource_id +
                ", status_message='" + status_message + '\'' +
                ", error_code=" + error_code +
                ", updated_time=" + updated_time +
                '}';
    }

    public Long getMe_resource_id() {
        return me_resource_id;
    }

    public void setMe_resource_id(Long me_resource_id) {
        this.me_resource_id = me_resource_id;
    }

    public String getStatus_message() {
        return status_message;
    }

    public void setStatus_message(String status_message) {
        this.status_message = status_message;
    }

    public Long getUpdated_time() {
        return updated_time;
    }

    public void setUpdated_time(Long updated_time) {
        this.updated_time = updated_time;
    }

    public String getApplication_agent_name() {
        return application_agent_name;
    }

    public void setApplication_agent_name(String application_agent_name) {
        this.application_agent_name = application_agent_name;
    }

    public String getPrevious_version() {
        return previous_version;
    }

    public void setPrevious_version(String previous_version) {
        this.previous_version = previous_version;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getApplication_tag() {
        return application_tag;
    }

    public void setApplication_tag(String application_tag) {
        this.application_tag = application_tag;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getError_code() {
        return error_code;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    /**
     * Overlays fields from one payload entry: an absent key leaves the current value untouched, so
     * on a fresh object missing keys keep their defaults (null, or 0 for status and error_code).
     * Every present value is cast to String, so numeric fields must arrive as quoted text; for
     * example {"status":"2","me_resource_id":"900"} sets status to 2 and me_resource_id to 900L
     * and changes nothing else.
     */
    public void jsonMapper(JSONObject jsonObject) {
        String val = null;

        val = (String) jsonObject.opt("application_agent_name");
        if (val != null) {
            this.application_agent_name = val;
        }
        val = (String) jsonObject.opt("application_tag");
        if (val != null) {
            this.application_tag = val;
        }
        val = (String) jsonObject.opt("error_code");
        if (val != null) {
            // parseInt throws NumberFormatException on non-numeric text, which stops the mapping
            // midway with the fields before it already set.
            this.error_code = Integer.parseInt(val);
        }
        val = (String) jsonObject.opt("me_resource_id");
        if (val != null) {
            this.me_resource_id = Long.parseLong(val);
        }
        val = (String) jsonObject.opt("previous_version");
        if (val != null) {
            this.previous_version = val;
        }
        val = (String) jsonObject.opt("remarks");
        if (val != null) {
            this.remarks = val;
        }
        val = (String) jsonObject.opt("status");
        if (val != null) {
            this.status = Integer.parseInt(val);
        }
        val = (String) jsonObject.opt("status_message");
        if (val != null) {
            this.status_message = val;
        }
        val = (String) jsonObject.opt("updated_time");
        if (val != null) {
            this.updated_time = Long.valueOf(val);
        }
        val = (String) jsonObject.opt("version");
        if (val != null) {
            this.version = val;
        }
    }
}
