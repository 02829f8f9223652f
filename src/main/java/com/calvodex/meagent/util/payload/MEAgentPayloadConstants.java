/*
 * String constants for the status values and JSON keys that the agent request parser and the
 * response payload share, so both sides use the same field names.
 */
package com.calvodex.meagent.util.payload;

public class MEAgentPayloadConstants {

    /**
     * Status codes are the text "1" and "0", not numbers.
     */
    public static final String SUCCESS = "1";
    public static final String FAILURE = "0";
    public static final String DATA = "data";
    public static final String DEVICE_IDENTITY = "device_identity";
    public static final String DEVICE_PROPERTIES = "device_properties";

    public static final String DEVICE_NAME = "device_name";
    public static final String DOMAIN_NAME = "domain_name";
    public static final String UUID = "device_uuid";
    public static final String SERVICE_TAG = "service_tag";
    public static final String ME_RES_ID = "me_resource_id";
    public static final String ME_UID = "me_uid";
    public static final String ME_TENANT_ID = "me_tenant_id";
    public static final String REMARKS = "remarks";
}
