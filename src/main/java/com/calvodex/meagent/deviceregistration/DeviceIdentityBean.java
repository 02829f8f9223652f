/*
 * Holds one device's identity as read from a registration request: name, tenant UUID and ID, agent
 * UID, device type, and optional resource and timestamp values. It also holds three nested
 * identifier groups for hardware, computer and mobile details. jsonMapper fills these from a JSON
 * object, sending each known key to either a top-level field or a nested identifier, and leaves
 * alone any field whose key is absent. The nested groups are inner classes reached only through
 * getters that create them on first use, so readers after mapping always get an object and see the
 * same instance the mapper wrote to. Unset hardware strings and the agent UID read "--" rather
 * than null.
 */
package com.calvodex.meagent.deviceregistration;

import org.json.JSONObject;

/**
 * The type Device identity bean.
 */
public class DeviceIdentityBean {
    /**
     * The Name.
     */
    private String name;
    /**
     * The Me uuid.
     */
    private String meUUID = "--";
    /**
     * The Me tenant uuid.
     */
    private String meTenantUUID;
    /**
     * The Me resource uuid.
     */
    private String meResourceUUID;
    /**
     * The Type.
     */
    private int type;
    /**
     * The Me tenant id.
     */
    private Long meTenantID;
    /**
     * The Resource id.
     */
    private Long resourceID = null;
    /**
     * The Added time.
     */
    private Long addedTime = null;
    /**
     * The Updated time.
     */
    private Long updatedTime = null;
    /**
     * The Primary id.
     */
    private PrimaryIdentifier primaryID = null;
    /**
     * The Computer id.
     */
    private ComputerIdentifier computerID = null;
    /**
     * The Mobile id.
     */
    private MobileIdentifier mobileID = null;

    /**
     * Gets added time.
     *
     * @return the added time
     */
    public Long getAddedTime() {
        return addedTime;
    }

    /**
     * Sets added time.
     *
     * @param addedTime the added time
     */
    public void setAddedTime(Long addedTime) {
        this.addedTime = addedTime;
    }

    /**
     * Gets updated time.
     *
     * @return the updated time
     */
    public Long getUpdatedTime() {
        return updatedTime;
    }

    /**
     * Sets updated time.
     *
     * @param updatedTime the updated time
     */
    public void setUpdatedTime(Long updatedTime) {
        this.updatedTime = updatedTime;
    }

    /**
     * Gets me resource uuid.
     *
     * @return the me resource uuid
     */
    public String getMeResourceUUID() {
        return meResourceUUID;
    }

    /**
     * Sets me resource uuid.
     *
     * @param meResourceUUID the me resource uuid
     */
    public void setMeResourceUUID(String meResourceUUID) {
        this.meResourceUUID = meResourceUUID;
    }

    /**
     * Sets name.
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets me uuid.
     *
     * @param meUUID the me uuid
     */
    public void setMeUUID(String meUUID) {
        this.meUUID = meUUID;
    }

    /**
     * Sets type.
     *
     * @param type the type
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Sets me tenant id.
     *
     * @param meTenantID the me tenant id
     */
    public void setMeTenantID(Long meTenantID) {
        this.meTenantID = meTenantID;
    }

    /**
     * Sets me tenant uuid.
     *
     * @param meTenantUUID the me tenant uuid
     */
    public void setMeTenantUUID(String meTenantUUID) {
        this.meTenantUUID = meTenantUUID;
    }

    /**
     * Sets resource id.
     *
     * @param resourceID the resource id
     */
    public void setResourceID(Long resourceID) {
        this.resourceID = resourceID;
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        // Null until jsonMapper sees "device_name" or setName is called; the name has no default.
        return name;
    }

    /**
     * Gets type.
     *
     * @return the type
     */
    public int getType() {
        // Zero before jsonMapper runs, which equals DeviceIdentityConstants.PRIMARY; after mapping
        // it is the sent type or COMPUTER.
        return type;
    }

    /**
     * Gets resource id.
     *
     * @return the resource id
     */
    public Long getResourceID() {
        return resourceID;
    }

    /**
     * Gets me tenant uuid.
     *
     * @return the me tenant uuid
     */
    public String getMeTenantUUID() {
        return meTenantUUID;
    }

    /**
     * Gets me tenant id.
     *
     * @return the me tenant id
     */
    public Long getMeTenantID() {
        // May be set from "me_tenant_id" by jsonMapper and later replaced by the tenant lookup in
        // DRSPayload.
        return meTenantID;
    }

    /**
     * Gets me uuid.
     *
     * @return the me uuid
     */
    public String getMeUUID() {
        // Returns "--" until a value is set, since the field starts with that placeholder.
        return meUUID;
    }

    /**
     * The type Primary identifier.
     */
    public class PrimaryIdentifier {
        /**
         * The Serial number.
         */
        private String serial_number = "--";
        /**
         * The Hardware uuid.
         */
        private String hardware_uuid = "--";
        /**
         * The Os type.
         */
        private String os_type = "--";
        /**
         * The Primary id sno.
         */
        private Long primaryIDSno = null;

        /**
         * Gets primary id sno.
         *
         * @return the primary id sno
         */
        public Long getPrimaryIDSno() {
            return primaryIDSno;
        }


        /**
         * Sets primary id sno.
         *
         * @param primaryIDSno the primary id sno
         */
        public void setPrimaryIDSno(Long primaryIDSno) {
            this.primaryIDSno = primaryIDSno;
        }


        /**
         * Sets hardware uuid.
         *
         * @param device_uuid the device uuid
         */
        public void setHardware_uuid(String device_uuid) {
            this.hardware_uuid = device_uuid;
        }


        /**
         * Sets serial number.
         *
         * @param serial_number the serial number
         */
        public void setSerial_number(String serial_number) {
            this.serial_number = serial_number;
        }


        /**
         * Sets os type.
         *
         * @param os_type the os type
         */
        public void setOs_type(String os_type) {
            this.os_type = os_type;
        }


        /**
         * Gets serial number.
         *
         * @return the serial number
         */
        public String getSerial_number() {
            // Returns "--" when no "service_tag" was mapped.
            return serial_number;
        }


        /**
         * Gets hardware uuid.
         *
         * @return the hardware uuid
         */
        public String getHardware_uuid() {
            // Returns "--" when no "device_uuid" was mapped.
            return hardware_uuid;
        }


        /**
         * Gets os type.
         *
         * @return the os type
         */
        public String getOs_type() {
            // Stays "--" unless setOs_type is called, because jsonMapper never sets it.
            return os_type;
        }

    }

    /**
     * The type Computer identifier.
     */
    public class ComputerIdentifier {
        /**
         * The Domain name.
         */
        private String domain_name;
        /**
         * The Full name.
         */
        private String full_name;


        /**
         * Gets domain name.
         *
         * @return the domain name
         */
        public String getDomain_name() {
            // Null until a "domain_name" key is mapped; there is no placeholder default.
            return domain_name;
        }


        /**
         * Gets full name.
         *
         * @return the full name
         */
        public String getFull_name() {
            // When set by jsonMapper from "device_name", this holds the same text as the bean's
            // name.
            return full_name;
        }


        /**
         * Sets full name.
         *
         * @param full_name the full name
         */
        public void setFull_name(String full_name) {
            this.full_name = full_name;
        }


        /**
         * Sets domain name.
         *
         * @param domain_name the domain name
         */
        public void setDomain_name(String domain_name) {
            this.domain_name = domain_name;
        }
    }

    /**
     * The type Mobile identifier.
     */
    public class MobileIdentifier {
        /**
         * The Imei number.
         */
        private String imei_number;


        /**
         * Gets imei number.
         *
         * @return the imei number
         */
        public String getImei_number() {
            // Nothing in jsonMapper sets this, so it stays null unless setImei_number is called.
            return imei_number;
        }


        /**
         * Sets imei number.
         *
         * @param imei_number the imei number
         */
        public void setImei_number(String imei_number) {
            this.imei_number = imei_number;
        }
    }

    /**
     * Gets primary identifier.
     *
     * @return the primary identifier
     */
    public PrimaryIdentifier getPrimary_Identifier() {

        // Created on first access so callers never get null. Later calls return this same
        // instance, which is how values set by jsonMapper stay visible to readers.
        if (primaryID == null) {
            primaryID = new PrimaryIdentifier();
        }
        return primaryID;
    }

    /**
     * Gets computer identifier.
     *
     * @return the computer identifier
     */
    public ComputerIdentifier getComputer_Identifier() {
        // Same lazy creation as the primary identifier; the servlet reads the domain name through
        // this without a null check.
        if (computerID == null) {
            computerID = new ComputerIdentifier();
        }
        return computerID;
    }

    /**
     * Gets mobile identifier.
     *
     * @return the mobile identifier
     */
    public MobileIdentifier getMobile_Identifier() {
        // Created on demand like the other identifiers, though jsonMapper never calls this.
        if (mobileID == null) {
            mobileID = new MobileIdentifier();
        }
        return mobileID;
    }

    @Override
    public String toString() {
        // A name that was never set prints as "null" through string concatenation, e.g.
        // "Device_name: null  ME_UID: --  ME_Tenant_UUID: null" for an empty bean.
        return "Device_name: " + getName() + "  ME_UID: " + meUUID + "  ME_Tenant_UUID: " + meTenantUUID;
    }


    /**
     * Json mapper.
     *
     * @param json the json
     */
    public void jsonMapper(JSONObject json) {

        // opt returns null for a missing key, so each block below runs only when its key is
        // present and otherwise keeps the field's current value.
        Object deviceName = json.opt("device_name");
        if (deviceName != null) {
            this.name = (String) deviceName;
            // The device name fills both the top-level name and the computer identifier's full
            // name.
            this.getComputer_Identifier().setFull_name((String) deviceName);
        }
        Object domainName = json.opt("domain_name");
        if (domainName != null) {
            this.getComputer_Identifier().setDomain_name((String) domainName);
        }

        Object deviceUUID = json.opt("device_uuid");
        if (deviceUUID != null) {
            // Touching the primary identifier creates it, and the sent value replaces the "--"
            // hardware placeholder.
            this.getPrimary_Identifier().setHardware_uuid((String) deviceUUID);
        }

        Object serviceTag = json.opt("service_tag");
        if (serviceTag != null) {
            // The "service_tag" key is stored as the serial number.
            this.getPrimary_Identifier().setSerial_number((String) serviceTag);
        }

        Object tenantUUID = json.opt("me_tenant_uuid");
        if (tenantUUID != null) {
            this.meTenantUUID = (String) tenantUUID;
        }

        Object tenantID = json.opt("me_tenant_id");
        if (tenantID != null) {
            // The tenant ID arrives as a string and is parsed to Long, e.g. "42" becomes 42L; a
            // non-numeric string throws NumberFormatException.
            this.meTenantID = Long.valueOf((String) tenantID);
        }

        Object meUID = json.opt("me_uid");
        if (meUID != null) {
            // Replaces the "--" default only when "me_uid" is sent.
            this.meUUID = (String) meUID;
        }

        Object type = json.opt("type");
        if (type != null) {
            // The type is also sent as a string, e.g. "2" parses to 2, which matches
            // DeviceIdentityConstants.MOBILE.
            this.type = Integer.parseInt((String) type);
        } else {
            // Unlike the other keys, a missing "type" is not left alone: it resets the type to
            // COMPUTER (1).
            this.type = DeviceIdentityConstants.COMPUTER;
        }


    }


}
