/*
 * Calls the resource handlers directly in Java, after setting devices up through the HTTP
 * registration and host-agent status endpoints. It then checks rows in the database and files
 * published under the default tenant's corp domain. register is the shared setup: it registers a
 * device and, when asked, reports an Install status. Because that report is stored only after the
 * 202 answer, it then waits until a MEManagedComponentTag row exists. Tests use distinct device
 * names, since registration matches known devices, and the unique-parameter test resets its tenant
 * setting so the others keep the full file names.
 */
package com.calvodex.meagent.deviceregistration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.LaunchedServer;
import com.calvodex.meagent.deviceregistration.resource.PrimaryIdentifierPopulator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Unique parameters, resource deletions and managed-resource queries, on devices registered and reported through HTTP. */
class MEHostAgentManagedResourceHandlerTest {

    /**
     * Folder of the default tenant's corp domain, where a device's file is named
     * name-service_tag-device_uuid.json.
     */
    private static final String DOMAIN = "tenants/" + LaunchedServer.TENANT_UUID + "/domains/corp/";

    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start();
    }

    /**
     * Builds a whole device_identity object. Device gone gets device_uuid Ugone, service_tag
     * Sgone, me_uid uid-gone and type 1, so its file is gone-Sgone-Ugone.json.
     */
    private static String identity(String device) {
        return "{\"device_name\":\"" + device + "\",\"domain_name\":\"corp\",\"device_uuid\":\"U" + device + "\",\"service_tag\":\"S" + device + "\",\"me_tenant_uuid\":\""
                + LaunchedServer.TENANT_UUID + "\",\"me_uid\":\"uid-" + device + "\",\"type\":\"1\"}";
    }

    /**
     * Finds a resource by name and gives null when none exists, which the delete test relies on.
     */
    private static Row resource(String device) throws Exception {
        return LaunchedServer.rows("MEResource", new Criteria(new Column("MEResource", "NAME"), device, 0)).stream().findFirst().orElse(null);
    }

    /**
     * Component tag rows of one resource, looked up by its numeric ME_RESOURCE_ID.
     */
    private static List<Row> tags(Object resourceId) throws Exception {
        return LaunchedServer.rows("MEManagedComponentTag", new Criteria(new Column("MEManagedComponentTag", "ME_RESOURCE_ID"), resourceId, 0));
    }

    /** Registers the device; with managed, also reports a host-agent install and waits for its component row. Returns the resource id. */
    private static Long register(String device, boolean managed) throws Exception {
        HttpResponse<String> response = LaunchedServer.send("POST", "/me-agent/device-onboard/register", "{\"device_identity\":" + identity(device) + "}");
        assertEquals(200, response.statusCode(), response.body());
        Long id = (Long) resource(device).get("ME_RESOURCE_ID");
        if (managed) {
            // host_agent_time is in seconds, hence the millisecond clock divided by 1000; 202
            // means the report was accepted, not that it is stored yet.
            assertEquals(202, LaunchedServer.send("POST", "/me-agent/host-agent/status", "{\"device_identity\":" + identity(device)
                    + ",\"data\":{\"host_agent_status_details\":{\"host_agent_status\":\"2\",\"host_agent_version\":\"1.0\",\"host_agent_tag\":\"mehostagent-win-neutral\","
                    + "\"host_agent_time\":\"" + System.currentTimeMillis() / 1000 + "\",\"policy_type\":\"Install\"}}}").statusCode());
            // A failing lookup is rethrown unchecked so the wait condition stays a plain lambda.
            LaunchedServer.await("managed row of " + device, () -> {
                try {
                    return !tags(id).isEmpty();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        return id;
    }

    /** Per-tenant unique parameters are stored, the resource files renamed and the settings republished; null restores the server-wide ones. */
    @Test
    void tenantUniqueParamsRenameResourceFiles() throws Exception {
        register("named", false);
        Path full = LaunchedServer.published(DOMAIN + "named-Snamed-Unamed.json");
        Path tagOnly = LaunchedServer.published(DOMAIN + "named-Snamed.json");
        assertTrue(Files.exists(full));

        // The value is trimmed and lower-cased and mac is dropped, so only service_tag is stored
        // for tenant 1. The file then loses its device_uuid part and becomes named-Snamed.json.
        MEDeviceRegistrationConfiguration.getInstance().setMeHostAgentDeviceConfigurationParam(" Service_Tag, mac", 1L);
        Criteria param = new Criteria(new Column("METenantParams", "ME_TENANT_ID"), 1L, 0)
                .and(new Criteria(new Column("METenantParams", "PARAM_NAME"), "DEVICE_UNIQUE_PARAMS", 0));
        assertEquals("service_tag", LaunchedServer.rows("METenantParams", param).get(0).get("PARAM_VALUE"));
        assertFalse(Files.exists(full));
        assertEquals(resource("named").get("ME_RESOURCE_UUID"), new JSONObject(Files.readString(tagOnly)).getString("me_resource_id"));
        // The tenant's hostagent-settings.json is republished with the new list of unique
        // parameters.
        JSONObject settings = new JSONObject(Files.readString(LaunchedServer.published("tenants/" + LaunchedServer.TENANT_UUID + "/hostagent-settings.json")));
        assertEquals("[\"service_tag\"]", settings.getJSONObject("hostagent_settings").getJSONArray("device_unique_params").toString());

        // null deletes the tenant row and brings back the full file name, which the other tests in
        // this class expect.
        MEDeviceRegistrationConfiguration.getInstance().setMeHostAgentDeviceConfigurationParam(null, 1L);
        assertTrue(LaunchedServer.rows("METenantParams", param).isEmpty());
        assertTrue(Files.exists(full));
        assertFalse(Files.exists(tagOnly));
        // A null tenant id is rejected with exactly this message.
        assertEquals("Tenant ID is mandatory", assertThrows(Exception.class,
                () -> MEDeviceRegistrationConfiguration.getInstance().setMeHostAgentDeviceConfigurationParam("service_tag", null)).getMessage());
    }

    /** Deleting a registered resource removes its row and its resource file. */
    @Test
    void deleteRegisteredResourceRemovesRowAndFile() throws Exception {
        Long id = register("gone", false);
        assertTrue(Files.exists(LaunchedServer.published(DOMAIN + "gone-Sgone-Ugone.json")));
        assertTrue(MEHostAgentResourceHandler.getInstance().deleteRegisteredResource(id));
        assertEquals(null, resource("gone"));
        assertFalse(Files.exists(LaunchedServer.published(DOMAIN + "gone-Sgone-Ugone.json")));
        // Its identifier rows went with it, so the same device registers again as a new resource.
        assertTrue(LaunchedServer.rows("MEResourcePrimaryIdentifier", new Criteria(new Column("MEResourcePrimaryIdentifier", "ME_RESOURCE_ID"), id, 0)).isEmpty());
        // With the old identifier rows gone, registering gone again yields a different resource
        // id.
        assertFalse(id.equals(register("gone", false)));
    }

    /** Deleting a managed resource removes its component rows, keeps the resource and rewrites its file. */
    @Test
    void deleteManagedResourceDropsTagsAndRewritesFile() throws Exception {
        Long id = register("unmanaged", true);
        // Deleting the file first shows that the handler recreates it rather than leaving an old
        // copy.
        Files.delete(LaunchedServer.published(DOMAIN + "unmanaged-Sunmanaged-Uunmanaged.json"));
        assertTrue(MEHostAgentManagedResourceHandler.getInstance().deleteManagedResource(id));
        assertTrue(tags(id).isEmpty());
        assertEquals(id, resource("unmanaged").get("ME_RESOURCE_ID"));
        assertTrue(Files.exists(LaunchedServer.published(DOMAIN + "unmanaged-Sunmanaged-Uunmanaged.json")));
    }

    /** A primary-identifier lookup with its own criteria, tenant details requested, finds the registered device. */
    @Test
    void primaryIdentifierLookupWithTenantDetailsFindsDevice() throws Exception {
        Long id = register("primary", false);
        // The bean carries the same name, serial number and hardware UUID that register sent for
        // primary, in tenant 1.
        DeviceIdentityBean bean = new DeviceIdentityBean();
        bean.setName("primary");
        bean.setMeTenantID(1L);
        bean.getPrimary_Identifier().setSerial_number("Sprimary");
        bean.getPrimary_Identifier().setHardware_uuid("Uprimary");
        PrimaryIdentifierPopulator populator = new PrimaryIdentifierPopulator();
        // The true flag asks for tenant details along with the resource; the first MEResource row
        // must be the registered one.
        DataObject found = populator.getMEResourceDataObject(populator.getResourceIdentifyCriteria(bean), true);
        assertEquals(id, found.getFirstRow("MEResource").get("ME_RESOURCE_ID"));
    }

    /** The managed-resource query gives back what the status report stored; an unknown tenant gives an empty answer. */
    @Test
    void queriesReturnReportedStatus() throws Exception {
        Long id = register("managed", true);
        JSONArray managed = MEHostAgentManagedResourceHandler.getInstance().getManagedResourceDetails(1L);
        JSONObject row = null;
        // Other tests add managed rows to tenant 1 too, so the loop keeps the row whose
        // ME_RESOURCE_ID matches this device.
        for (int i = 0; i < managed.length(); i++) {
            row = id.equals(managed.getJSONObject(i).getLong("ME_RESOURCE_ID")) ? managed.getJSONObject(i) : row;
        }
        // Status 2 and version 1.0 come from the report that register sent; the tag
        // mehostagent-win-neutral is expected to map to metadata id 1.
        assertEquals(2, row.getInt("STATUS"));
        assertEquals("1.0", row.getString("VERSION"));
        assertEquals(1L, row.getLong("TAG_METADATA_ID"));


        // Tenant 999 has no resources, so the answer is an empty array rather than an error.
        assertEquals(0, MEHostAgentManagedResourceHandler.getInstance().getManagedResourceDetails(999L).length());
    }
}
