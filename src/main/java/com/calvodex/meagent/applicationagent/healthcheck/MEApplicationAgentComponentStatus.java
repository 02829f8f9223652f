/*
 * Status record for one application component on a resource. It is filled either from one entry of
 * an agent's status JSON through jsonMapper, or from a database row by the data provider. toString
 * renders it back as JSON for log output.
 */
package com.calvodex.meagent.applicationagent.healthcheck;

import org.json.JSONObject;

public class MEApplicationAgentComponentStatus {
    private Long me_resource_id;
    private String me_resource_uuid;
    private String previous_version;
    private String version;
    private String remarks;
    private String application_tag;
    /**
     * status and error_code are primitives, so they read 0 when neither the JSON nor a row
     * supplied them, while the other fields stay null.
     */
    private int status;
    private String status_message;
    private int error_code;
    private Long updated_time;    

    // JSON string form for logging; null values are left out
    @Override
    public String toString() {
        // me_resource_uuid is not among the keys written, so it never shows in this output.
        JSONObject json = new JSONObject();
        json.put("previous_version", this.previous_version);
        json.put("version", this.version);
        json.put("remarks", this.remarks);
        json.put("application_tag", this.application_tag);
        json.put("status", this.status);
        json.put("me_resource_id", this.me_resource_id);
        json.put("status_message", this.status_message);
        json.put("error_code", this.error_code);
        json.put("updated_time", this.updated_time);
        return json.toString();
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
     * Every value is cast to String, so a key holding a JSON number or boolean throws
     * ClassCastException. Numeric fields are then parsed from text: for example, "status":"41"
     * gives 41 and "error_code":"7" gives 7. Keys that are absent leave the field unchanged.
     * Non-numeric text throws NumberFormatException to the caller, which for the queue processor
     * abandons the whole list.
     */
    public void jsonMapper(JSONObject jsonObject){
        String val = null;
        if ((val=(String)jsonObject.opt("application_agent_name"))!= null);
        if((val=(String)jsonObject.opt("application_tag"))!=null){
            this.application_tag = val;
        }
        if((val=(String)jsonObject.opt("error_code"))!=null){
            this.error_code = Integer.parseInt(val);  
        }//No I18N
        if((val=(String)jsonObject.opt("me_resource_id"))!=null){
            this.me_resource_id =  Long.parseLong(val);
        }//No I18N
        if((val=(String)jsonObject.opt("previous_version"))!=null){
            this.previous_version = val;
        }//No I18N
        if((val=(String)jsonObject.opt("remarks"))!=null){
            this.remarks = val;
        }//No I18N
        if((val=(String)jsonObject.opt("status"))!=null){
            this.status = Integer.parseInt(val);
        }//No I18N
        if((val=(String)jsonObject.opt("status_message"))!=null){
            this.status_message = val;
        }//No I18N
        if((val=(String)jsonObject.opt("updated_time"))!=null){
            this.updated_time = Long.valueOf(val);
        }//No I18N
        if((val=(String)jsonObject.opt("version"))!=null){
            this.version = val;
        }//No I18N
    }

}
