/*
 * Holds the identity of one managed device: name, domain, UUID, service tag, tenant ids, a uid, a
 * type code, the list of changed identity fields and a free-form property map. jsonMapper fills it
 * field by field and keeps a field's current value when its key is absent, so fields initialised
 * to "--" keep that placeholder unless the JSON supplies one. deviceType and the property map are
 * never set from JSON. toString prints the main identifiers for logging.
 */
package com.calvodex.meagent.hostagent.beans;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MEDeviceIdentityBean {
    private String device_name;
    private String device_uuid = "--";
    private String service_tag = "--";
    private String me_tenant_uuid;
    private Long me_tenant_id;
    private String me_uid = "--";
    private String domain_name;
    private int deviceType;
    private String[] identity_change;
    /**
     * Created lazily by addToDevice_propertiesMap, so the getter returns null until the first
     * property is added.
     */
    private Map<String, Object> device_properties = null;

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getDevice_name() {
        return device_name;
    }

    public String getMe_tenant_uuid() {
        return me_tenant_uuid;
    }

    public Long getMe_tenant_id() {
        return me_tenant_id;
    }

    public String getDevice_uuid() {
        return device_uuid;
    }


    public String getDomain_name() {
        return domain_name;
    }

    public String getService_tag() {
        return service_tag;
    }

    public String getMe_uid() {
        return me_uid;
    }

    /**
     * Returns the field's own map, so changes made by a caller are seen by this bean.
     */
    public Map getDevice_propertiesMap() {
        return device_properties;
    }

    public String[] getIdentity_change() {
        return identity_change;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public void setDevice_uuid(String device_uuid) {
        this.device_uuid = device_uuid;
    }

    public void setDomain_name(String domain_name) {
        this.domain_name = domain_name;
    }

    public void setIdentity_change(String[] identity_change) {
        this.identity_change = identity_change;
    }

    public void setMe_tenant_id(Long me_tenant_id) {
        this.me_tenant_id = me_tenant_id;
    }

    public void setMe_tenant_uuid(String me_tenant_uuid) {
        this.me_tenant_uuid = me_tenant_uuid;
    }

    public void setService_tag(String service_tag) {
        this.service_tag = service_tag;
    }

    public void setMe_uid(String me_uid) {
        this.me_uid = me_uid;
    }

    /**
     * A repeated key replaces its earlier value, as with any HashMap.
     */
    public void addToDevice_propertiesMap(String key, Object value) {
        if (device_properties == null) {
            device_properties = new HashMap<>();
        }
        device_properties.put(key, value);
    }


    @Override
    public String toString() {
        // Leaves out deviceType, the tenant id, identity_change and the property map.
        return "Device_name: " + device_name + "  Domain_name: " + domain_name + "  Service_Tag: " + service_tag + "  UUID: " + device_uuid + "  ME_UID: " + me_uid +
                "  ME_Tenant_UUID: " + me_tenant_uuid;
    }

    /**
     * Each listed key must be absent or hold a JSON string; a number or boolean under any of them
     * fails the String cast with ClassCastException.
     */
    public void jsonMapper(JSONObject jsonObject) {
        String val = (String)jsonObject.opt("device_name");
        if(val != null){
            this.device_name = val;
        }
        val = (String)jsonObject.opt("domain_name");
        if(val != null){
            this.domain_name = val;
        }
        val = (String)jsonObject.opt("device_uuid");
        if(val != null){
            this.device_uuid = val;
        }
        val = (String)jsonObject.opt("service_tag");
        if(val != null){
            this.service_tag = val;
        }
        val = (String)jsonObject.opt("me_tenant_uuid");
        if(val != null){
            this.me_tenant_uuid = val;
        }
        // me_tenant_id arrives as text and is parsed, e.g. "42" gives 42L; non-numeric text throws
        // NumberFormatException.
        val = (String)jsonObject.opt("me_tenant_id");
        if(val != null){
            this.me_tenant_id = Long.valueOf(val);
        }
        val = (String)jsonObject.opt("me_uid");
        if(val != null){
            this.me_uid = val;
        }
        // An absent or empty array leaves any earlier identity_change in place; otherwise a new
        // array of the same length replaces it.
        JSONArray array = jsonObject.optJSONArray("identity_change");
        if(array != null && array.length() > 0){
            this.identity_change = new String[array.length()];
            for(int i=0;i<this.identity_change.length;i++){
                this.identity_change[i] = array.optString(i);
            }
        }
    }
}
