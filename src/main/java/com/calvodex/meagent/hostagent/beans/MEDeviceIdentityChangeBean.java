/*
 * Carries a device's previous identity values together with the names of the parameters that
 * changed. jsonMapper fills the bean from JSON and overwrites a field only when its key is
 * present. The old UUID and service tag start as "--", while the other old values start as null,
 * so a missing key shows up differently depending on the field.
 */
package com.calvodex.meagent.hostagent.beans;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class MEDeviceIdentityChangeBean {
    /**
     * Stays null until set or mapped; mapping an empty JSON array makes it a zero-length array,
     * not null.
     */
    private String[] param_change = null;
    private String old_device_name = null;
    private String old_domain_name = null;
    private String old_device_uuid = "--";
    private String old_service_tag = "--";
    private String old_me_uid = null;

    public void setOld_device_name(String old_device_name) {
        this.old_device_name = old_device_name;
    }

    public void setOld_device_uuid(String old_device_uuid) {
        this.old_device_uuid = old_device_uuid;
    }

    public void setOld_domain_name(String old_domain_name) {
        this.old_domain_name = old_domain_name;
    }

    public void setOld_service_tag(String old_service_tag) {
        this.old_service_tag = old_service_tag;
    }

    public void setParam_change(String[] param_change) {
        this.param_change = param_change;
    }

    public void setOld_me_uid(String old_me_uid) {
        this.old_me_uid = old_me_uid;
    }

    public String[] getParam_change() {
        return param_change;
    }

    public String getOld_device_name() {
        return old_device_name;
    }

    public String getOld_device_uuid() {
        return old_device_uuid;
    }

    public String getOld_domain_name() {
        return old_domain_name;
    }

    public String getOld_service_tag() {
        return old_service_tag;
    }

    public String getOld_me_uid() {
        return old_me_uid;
    }

    @Override
    public String toString() {
        return "MEDeviceIdentityChangeBean{" +
                "param_change=" + Arrays.toString(param_change) +
                ", old_device_name='" + old_device_name + '\'' +
                ", old_domain_name='" + old_domain_name + '\'' +
                ", old_device_uuid='" + old_device_uuid + '\'' +
                ", old_service_tag='" + old_service_tag + '\'' +
                ", old_me_uid='" + old_me_uid + '\'' +
                '}';
    }

    /**
     * Each value must be absent or a JSON string; any other type fails the String cast with
     * ClassCastException.
     */
    public void jsonMapper(JSONObject jsonObject) {
        String val = (String) jsonObject.opt("old_device_name");
        if (val != null) {
            this.old_device_name = val;
        }
        val = (String) jsonObject.opt("old_domain_name");
        if (val != null) {
            this.old_domain_name = val;
        }
        val = (String) jsonObject.opt("old_device_uuid");
        if (val != null) {
            this.old_device_uuid = val;
        }
        val = (String) jsonObject.opt("old_service_tag");
        if (val != null) {
            this.old_service_tag = val;
        }
        val = (String) jsonObject.opt("old_me_uid");
        if (val != null) {
            this.old_me_uid = val;
        }
        // Unlike MEDeviceIdentityBean, this replaces the field even for an empty array, e.g. []
        // gives a zero-length array.
        JSONArray arr = jsonObject.optJSONArray("param_change");
        if(arr != null){
            this.param_change = new String[arr.length()];
            for(int i=0; i < arr.length(); i++){
                // Elements are cast directly, so a non-string element throws ClassCastException.
                this.param_change[i] = (String) arr.opt(i);
            }
        }
    }
}
