/*
 * Drives the device registration and slot endpoints over HTTP against the launched server, then
 * checks the answers, the database rows and the published resource files. Each test registers a
 * device under a name no other test here uses, because registering a known device again returns
 * its existing id. The helpers build the device_identity JSON from one name, post it, and hand
 * back the answer's me_resource_id. That id matches MEResource.ME_RESOURCE_UUID, while the numeric
 * ME_RESOURCE_ID is what the identifier and tenant mapping tables refer to.
 */
package com.calvodex.meagent.deviceregistration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.LaunchedServer;
import com.calvodex.meagent.hostagent.MEAgentSlotListenerImpl;
import com.calvodex.meagent.server.MEAgentServerDataProvider;
import com.calvodex.meagent.tenant.METenantHandler;
import com.me.as.framework.server.agent.slot.bean.ASAgentSlotInfoBean;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/** Device registration, slot offset and slot policy update, through HTTP. */
class DeviceRegistrationServletTest {

    /**
     * Runs once before the tests of this class; every test needs the server and its database up,
     * so start must come first.
     */
    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start();
    }

    /**
     * identity is the inner list of key-value pairs without braces; the helper wraps it as the
     * device_identity object, so a caller can leave out a field, such as device_name, to test
     * rejection.
     */
    private static HttpResponse<String> register(String identity) throws Exception {
        return LaunchedServer.send("POST", "/me-agent/device-onboard/register", "{\"device_identity\":{" + identity + "}}");
    }

    /**
     * Derives every identifier from the name, so pc1 registers as device_uuid u-pc1 and
     * service_tag st-pc1 in domain corp of the default tenant. It fails the test unless the answer
     * is 200 with status 1, and returns the string me_resource_id.
     */
    private static String registeredId(String device) throws Exception {
        HttpResponse<String> response = register("\"device_name\":\"" + device + "\",\"domain_name\":\"corp\",\"device_uuid\":\"u-" + device
                + "\",\"service_tag\":\"st-" + device + "\",\"me_tenant_uuid\":\"" + LaunchedServer.TENANT_UUID + "\"");
        assertEquals(200, response.statusCode(), response.body());
        JSONObject answer = new JSONObject(response.body());
        assertEquals("1", answer.getString("status"));
        return answer.getJSONObject("message").getString("me_resource_id");
    }

    /**
     * Builds a one-column Criteria on the given table, column and value; every row lookup in this
     * class goes through it.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, 0);
    }

    /** Rows, resource file and answer; the same device again gets the same id. */
    @Test
    void registersDeviceOnce() throws Exception {
        String id = registeredId("pc1");
        List<Row> resources = LaunchedServer.rows("MEResource", eq("MEResource", "ME_RESOURCE_UUID", id));
        assertEquals(1, resources.size());
        assertEquals("pc1", resources.get(0).get("NAME"));
        // The numeric ME_RESOURCE_ID, not the returned UUID, is what the identifier and tenant
        // mapping tables refer to.
        Long sno = (Long) resources.get(0).get("ME_RESOURCE_ID");
        List<Row> primary = LaunchedServer.rows("MEResourcePrimaryIdentifier", eq("MEResourcePrimaryIdentifier", "ME_RESOURCE_ID", sno));
        assertEquals("st-pc1", primary.get(0).get("SERIAL_NUMBER"));
        assertEquals("u-pc1", primary.get(0).get("DEVICE_UUID"));
        // The computer identifier hangs off the primary identifier row, so the chain runs from
        // resource to primary identifier to computer identifier.
        List<Row> computer = LaunchedServer.rows("MEResourceComputerIdentifier",
                eq("MEResourceComputerIdentifier", "ME_PRIMARY_ID", primary.get(0).get("ME_PRIMARY_ID")));
        assertEquals("corp", computer.get(0).get("DOMAIN_NAME"));
        List<Row> mapping = LaunchedServer.rows("MEResourceToTenantMapping", eq("MEResourceToTenantMapping", "ME_RESOURCE_ID", sno));
        // Expects the default tenant to have tenant id 1.
        assertEquals(1L, mapping.get(0).get("ME_TENANT_ID"));
        // The published file sits under the tenant UUID and the domain, and is named
        // name-service_tag-device_uuid, here pc1-st-pc1-u-pc1.json.
        String file = Files.readString(LaunchedServer.published("tenants/" + LaunchedServer.TENANT_UUID + "/domains/corp/pc1-st-pc1-u-pc1.json"));
        assertEquals(id, new JSONObject(file).getString("me_resource_id"));

        // Registering pc1 again must return the same id and leave a single MEResource row named
        // pc1.
        assertEquals(id, registeredId("pc1"));
        assertEquals(1, LaunchedServer.rows("MEResource", eq("MEResource", "NAME", "pc1")).size());
    }

    /** A known device whose service tag and device UUID changed keeps its id; its rows and its file follow. */
    @Test
    void knownDeviceWithChangedUniqueParamsKeepsItsId() throws Exception {
        String id = registeredId("pcx");
        // Same name and domain but a new service tag and UUID: the device is still matched to its
        // existing resource.
        HttpResponse<String> response = register("\"device_name\":\"pcx\",\"domain_name\":\"corp\",\"device_uuid\":\"u-x2\",\"service_tag\":\"st-x2\",\"me_tenant_uuid\":\""
                + LaunchedServer.TENANT_UUID + "\"");
        assertEquals(200, response.statusCode(), response.body());
        assertEquals(id, new JSONObject(response.body()).getJSONObject("message").getString("me_resource_id"));
        Long sno = (Long) LaunchedServer.rows("MEResource", eq("MEResource", "ME_RESOURCE_UUID", id)).get(0).get("ME_RESOURCE_ID");
        Row primary = LaunchedServer.rows("MEResourcePrimaryIdentifier", eq("MEResourcePrimaryIdentifier", "ME_RESOURCE_ID", sno)).get(0);
        assertEquals("st-x2", primary.get("SERIAL_NUMBER"));
        assertEquals("u-x2", primary.get("DEVICE_UUID"));
        String domain = "tenants/" + LaunchedServer.TENANT_UUID + "/domains/corp/";
        // The file name follows the identifiers, so the old pcx-st-pcx-u-pcx.json must be gone and
        // the new name must hold the same id.
        assertFalse(Files.exists(LaunchedServer.published(domain + "pcx-st-pcx-u-pcx.json")));
        assertEquals(id, new JSONObject(Files.readString(LaunchedServer.published(domain + "pcx-st-x2-u-x2.json"))).getString("me_resource_id"));
    }

    /** The same device name in a second tenant gets a resource of its own; the first tenant's device keeps its identity. */
    @Test
    void sameNameInAnotherTenantGetsItsOwnResource() throws Exception {
        String id = registeredId("pcm");
        // addTenantDetails returns the new tenant's UUID, which is sent here as me_tenant_uuid.
        String tenant = METenantHandler.getInstance().addTenantDetails("second", "customer");
        HttpResponse<String> response = register("\"device_name\":\"pcm\",\"domain_name\":\"corp\",\"device_uuid\":\"u-m2\",\"service_tag\":\"st-m2\",\"me_tenant_uuid\":\"" + tenant + "\"");
        assertEquals(200, response.statusCode(), response.body());
        assertNotEquals(id, new JSONObject(response.body()).getJSONObject("message").getString("me_resource_id"));
        // The first tenant's resource still carries its own service tag st-pcm, not st-m2 from the
        // second registration.
        Long sno = (Long) LaunchedServer.rows("MEResource", eq("MEResource", "ME_RESOURCE_UUID", id)).get(0).get("ME_RESOURCE_ID");
        assertEquals("st-pcm", LaunchedServer.rows("MEResourcePrimaryIdentifier", eq("MEResourcePrimaryIdentifier", "ME_RESOURCE_ID", sno)).get(0).get("SERIAL_NUMBER"));
    }

    /** Errors: a missing device name answers 400, an unknown tenant 403. */
    @Test
    void rejectsMissingNameAndUnknownTenant() throws Exception {
        // Leaves out device_name; the error code comes back both as the HTTP status and as a
        // string in message.error_code.
        HttpResponse<String> missing = register("\"domain_name\":\"corp\",\"me_tenant_uuid\":\"" + LaunchedServer.TENANT_UUID + "\"");
        assertEquals(400, missing.statusCode());
        assertEquals("400", new JSONObject(missing.body()).getJSONObject("message").getString("error_code"));
        // A tenant UUID that matches no tenant answers 403 rather than 400.
        HttpResponse<String> unknown = register("\"device_name\":\"pc9\",\"domain_name\":\"corp\",\"me_tenant_uuid\":\"no-such-tenant\"");
        assertEquals(403, unknown.statusCode());
        assertEquals("403", new JSONObject(unknown.body()).getJSONObject("message").getString("error_code"));
    }

    /** The slot offset of a registered resource, then a policy update seen by the next query. */
    @Test
    void slotOffsetFollowsPolicyUpdate() throws Exception {
        String id = registeredId("pc2");
        // An empty POST body is enough to query the slot; the answer gives slot_offset as a
        // string, and the test only requires it to differ from -1.
        HttpResponse<String> slot = LaunchedServer.send("POST", "/me-agent/slot/" + id, "");
        assertEquals(200, slot.statusCode(), slot.body());
        JSONObject message = new JSONObject(slot.body()).getJSONObject("message");
        assertNotEquals("-1", message.getString("slot_offset"));

        // The policy fields go as strings inside data; the next slot query must return 45 and 90.
        HttpResponse<String> put = LaunchedServer.send("PUT", "/me-agent/slot/" + id,
                "{\"data\":{\"refresh_interval\":\"45\",\"slot_expiry_interval\":\"90\",\"slot_status\":\"1\"}}");
        assertEquals(200, put.statusCode(), put.body());
        JSONObject after = new JSONObject(LaunchedServer.send("POST", "/me-agent/slot/" + id, "").body()).getJSONObject("message");
        assertEquals("45", after.getString("refresh_interval"));
        assertEquals("90", after.getString("slot_expiry_interval"));

        // A PUT carrying only refresh_interval is accepted, and its own answer already holds the
        // new value 50.
        put = LaunchedServer.send("PUT", "/me-agent/slot/" + id, "{\"data\":{\"refresh_interval\":\"50\",\"slot_status\":\"1\"}}");
        assertEquals(200, put.statusCode(), put.body());
        assertEquals("50", new JSONObject(put.body()).getJSONObject("message").getString("refresh_interval"));
    }

    /** From the slot provider: a notification with a new policy bean is stored and served. */
    @Test
    void newSlotPolicyBeanIsStoredAndServed() throws Exception {
        String id = registeredId("pc3");
        // Feeds the slot listener directly, as the slot provider would. A minute slot count of 35
        // becomes the server-wide REFRESH_INTERVAL, and the expiry of 70 shows in the next slot
        // query of a registered resource.
        ASAgentSlotInfoBean bean = new ASAgentSlotInfoBean();
        bean.setMinuteSlotCount(35);
        bean.setSlotExpiryInterval(70);
        bean.setAgentSlotModTime(1L);
        MEAgentSlotListenerImpl.SLOTLISTENERIMPL.metadataInfoModified(bean);
        assertEquals("35", MEAgentServerDataProvider.getInstance().getServerMetadataParams("REFRESH_INTERVAL"));
        JSONObject slot = new JSONObject(LaunchedServer.send("POST", "/me-agent/slot/" + id, "").body()).getJSONObject("message");
        assertEquals("70", slot.getString("slot_expiry_interval"));
    }

    /** Error: an unknown resource answers 400. */
    @Test
    void slotRejectsUnknownResource() throws Exception {
        // An id that matches no MEResource row answers 400, with the code repeated in
        // message.error_code.
        HttpResponse<String> slot = LaunchedServer.send("POST", "/me-agent/slot/no-such-resource", "");
        assertEquals(400, slot.statusCode());
        assertEquals("400", new JSONObject(slot.body()).getJSONObject("message").getString("error_code"));
    }
}
