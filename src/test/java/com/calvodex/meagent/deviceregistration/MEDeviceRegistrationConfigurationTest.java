package com.calvodex.meagent.deviceregistration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.meagent.LaunchedServer;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MEDeviceRegistrationConfigurationTest {

    private static final String TENANT = "tenants/" + LaunchedServer.TENANT_UUID + "/";

    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start();
    }

    /** J23: per-tenant unique parameters are stored, the resource files renamed and the settings republished. */
    @Test
    void tenantUniqueParamsRenameResourceFiles() throws Exception {
        HttpResponse<String> response = LaunchedServer.send("POST", "/me-agent/device-onboard/register",
                "{\"device_identity\":{\"device_name\":\"pc1\",\"domain_name\":\"corp\",\"device_uuid\":\"U1\",\"service_tag\":\"ST1\","
                        + "\"me_tenant_uuid\":\"" + LaunchedServer.TENANT_UUID + "\",\"me_uid\":\"uid1\",\"type\":\"1\"}}");
        assertEquals(200, response.statusCode(), response.body());
        Path full = LaunchedServer.published(TENANT + "domains/corp/pc1-ST1-U1.json");
        Path tagOnly = LaunchedServer.published(TENANT + "domains/corp/pc1-ST1.json");
        assertTrue(Files.exists(full));

        MEDeviceRegistrationConfiguration.getInstance().setMeHostAgentDeviceConfigurationParam(" Service_Tag, mac", 1L);
        Criteria param = new Criteria(new Column("METenantParams", "ME_TENANT_ID"), 1L, 0)
                .and(new Criteria(new Column("METenantParams", "PARAM_NAME"), "DEVICE_UNIQUE_PARAMS", 0));
        assertEquals("service_tag", LaunchedServer.rows("METenantParams", param).get(0).get("PARAM_VALUE"));
        assertTrue(Files.exists(tagOnly));
        assertFalse(Files.exists(full));
        String resourceId = new JSONObject(response.body()).getJSONObject("message").getString("me_resource_id");
        assertEquals(resourceId, new JSONObject(Files.readString(tagOnly)).getString("me_resource_id"));
        JSONObject settings = new JSONObject(Files.readString(LaunchedServer.published(TENANT + "hostagent-settings.json")))
                .getJSONObject("hostagent_settings");
        assertEquals("[\"service_tag\"]", settings.getJSONArray("device_unique_params").toString());

        // null drops the tenant row: the server-wide parameters apply again
        MEDeviceRegistrationConfiguration.getInstance().setMeHostAgentDeviceConfigurationParam(null, 1L);
        assertTrue(LaunchedServer.rows("METenantParams", param).isEmpty());
        assertTrue(Files.exists(full));
        assertFalse(Files.exists(tagOnly));
    }

    /** J23 error path: the tenant id is required. */
    @Test
    void tenantIdIsRequired() {
        Exception error = assertThrows(Exception.class,
                () -> MEDeviceRegistrationConfiguration.getInstance().setMeHostAgentDeviceConfigurationParam("service_tag", null));
        assertEquals("Tenant ID is mandatory", error.getMessage());
    }
}
