package com.calvodex.meagent.deviceregistration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.meagent.LaunchedServer;
import com.calvodex.meagent.applicationagent.healthcheck.MEApplicationAgentComponentStatus;
import com.calvodex.meagent.applicationagent.healthcheck.MEApplicationAgentComponentStatusDataProvider;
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
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J24 resource deletions and J25 managed-resource queries, on devices registered and reported through HTTP. */
class MEHostAgentManagedResourceHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start();
    }

    private static String identity(String device) {
        return "{\"device_name\":\"" + device + "\",\"domain_name\":\"corp\",\"device_uuid\":\"U-" + device + "\",\"service_tag\":\"ST-" + device
                + "\",\"me_tenant_uuid\":\"" + LaunchedServer.TENANT_UUID + "\",\"me_uid\":\"uid-" + device + "\",\"type\":\"1\"}";
    }

    private static Path resourceFile(String device) {
        return LaunchedServer.published("tenants/" + LaunchedServer.TENANT_UUID + "/domains/corp/" + device + "-ST-" + device + "-U-" + device + ".json");
    }

    private static Criteria resource(String uuid) {
        return new Criteria(new Column("MEResource", "ME_RESOURCE_UUID"), uuid, 0);
    }

    /** Registers the device, returns its resource UUID. */
    private static String register(String device) throws Exception {
        HttpResponse<String> response = LaunchedServer.send("POST", "/me-agent/device-onboard/register", "{\"device_identity\":" + identity(device) + "}");
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body()).getJSONObject("message").getString("me_resource_id");
    }

    /** Reports a successful host-agent install for the device and waits for its managed-component row; returns the resource id. */
    private static Long registerManaged(String device) throws Exception {
        String uuid = register(device);
        HttpResponse<String> response = LaunchedServer.send("POST", "/me-agent/host-agent/status", "{\"me_resource_id\":\"" + uuid + "\",\"device_identity\":"
                + identity(device) + ",\"data\":{\"host_agent_status_details\":{\"host_agent_status\":\"2\",\"host_agent_version\":\"1.0\","
                + "\"host_agent_tag\":\"mehostagent-win-neutral\",\"host_agent_time\":\"" + System.currentTimeMillis() / 1000 + "\",\"policy_type\":\"Install\"}}}");
        assertEquals(202, response.statusCode());
        Long id = (Long) LaunchedServer.rows("MEResource", resource(uuid)).get(0).get("ME_RESOURCE_ID");
        LaunchedServer.await("managed row of " + device, () -> !tags(id).isEmpty());
        return id;
    }

    private static List<?> tags(Long resourceId) {
        try {
            return LaunchedServer.rows("MEManagedComponentTag", new Criteria(new Column("MEManagedComponentTag", "ME_RESOURCE_ID"), resourceId, 0));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** J24: deleting a registered resource removes its row and its resource file. */
    @Test
    void deleteRegisteredResourceRemovesRowAndFile() throws Exception {
        String uuid = register("gone1");
        assertTrue(Files.exists(resourceFile("gone1")));
        Long id = (Long) LaunchedServer.rows("MEResource", resource(uuid)).get(0).get("ME_RESOURCE_ID");

        assertTrue(MEHostAgentResourceHandler.getInstance().deleteRegisteredResource(id));
        assertTrue(LaunchedServer.rows("MEResource", resource(uuid)).isEmpty());
        assertFalse(Files.exists(resourceFile("gone1")));
    }

    /** J24: deleting a managed resource removes its component rows, keeps the resource and rewrites its file. */
    @Test
    void deleteManagedResourceDropsTagsAndRewritesFile() throws Exception {
        Long id = registerManaged("unmanaged1");
        Files.delete(resourceFile("unmanaged1"));

        assertTrue(MEHostAgentManagedResourceHandler.getInstance().deleteManagedResource(id));
        assertTrue(tags(id).isEmpty());
        assertEquals(1, LaunchedServer.rows("MEResource", new Criteria(new Column("MEResource", "ME_RESOURCE_ID"), id, 0)).size());
        assertTrue(Files.exists(resourceFile("unmanaged1")));
    }

    /** J25: the managed-resource and component-status queries give back what the status report stored. */
    @Test
    void queriesReturnReportedStatus() throws Exception {
        Long id = registerManaged("managed1");
        String uuid = (String) LaunchedServer.rows("MEResource", new Criteria(new Column("MEResource", "ME_RESOURCE_ID"), id, 0)).get(0).get("ME_RESOURCE_UUID");

        JSONArray managed = MEHostAgentManagedResourceHandler.getInstance().getManagedResourceDetails(1L);
        JSONObject row = null;
        for (int i = 0; i < managed.length(); i++) {
            if (id.equals(managed.getJSONObject(i).getLong("ME_RESOURCE_ID"))) {
                row = managed.getJSONObject(i);
            }
        }
        assertEquals(2, row.getInt("STATUS"));
        assertEquals("1.0", row.getString("VERSION"));
        assertEquals(1L, row.getLong("TAG_METADATA_ID"));

        MEApplicationAgentComponentStatusDataProvider provider = MEApplicationAgentComponentStatusDataProvider.getInstance();
        for (List<MEApplicationAgentComponentStatus> found : List.of(provider.getApplicationAgentStatusByResource(uuid),
                provider.getApplicationAgentStatusByMachineName("managed1", "corp"), provider.getApplicationAgentStatusByMEUID("uid-managed1", List.of("mehostagent-win-neutral")))) {
            assertEquals(1, found.size());
            assertEquals("mehostagent-win-neutral", found.get(0).getApplication_tag());
            assertEquals(2, found.get(0).getStatus());
            assertEquals("1.0", found.get(0).getVersion());
            assertEquals(id, found.get(0).getMe_resource_id());
        }
        assertEquals(1, provider.getApplicationAgentStatus(String.valueOf(id), "MeHostAgent").size());
        assertEquals(id, provider.getApplicationAgentStatus(uuid, "mehostagent-win-neutral", "1.0").getMe_resource_id());
    }

    /** J25 error paths: unknown tenant, blank names and unknown resource give empty answers. */
    @Test
    void queriesOnUnknownInputAreEmpty() {
        MEApplicationAgentComponentStatusDataProvider provider = MEApplicationAgentComponentStatusDataProvider.getInstance();
        assertEquals(0, MEHostAgentManagedResourceHandler.getInstance().getManagedResourceDetails(999L).length());
        assertTrue(provider.getApplicationAgentStatusByMachineName("", "corp").isEmpty());
        assertTrue(provider.getApplicationAgentStatusByMEUID(null).isEmpty());
        assertTrue(provider.getApplicationAgentStatusByResource("no-such-resource").isEmpty());
    }
}
