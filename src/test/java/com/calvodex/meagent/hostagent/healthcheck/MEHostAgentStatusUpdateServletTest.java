/*
 * Sends host-agent traffic over HTTP (image checks, status reports, identity changes and periodic
 * contacts) and checks what the server stores and publishes. Status, identity-change and contact
 * posts answer 202 before their work is stored. So each test waits with LaunchedServer.await until
 * the expected row or file appears before asserting on it. Every device here shares device_uuid
 * u-1 and service_tag st-1, so only the device name tells resources and files apart, and each test
 * uses a name of its own. The helpers turn the returned me_resource_id, a UUID, into the numeric
 * ME_RESOURCE_ID that the contact and component tag tables key on.
 */
package com.calvodex.meagent.hostagent.healthcheck;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.LaunchedServer;
import com.calvodex.meagent.tenant.METenantHandler;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Image check, status report, device identity change and periodic contact, through HTTP and the queues. */
class MEHostAgentStatusUpdateServletTest {

    /**
     * The host-agent tag whose component rows are expected to carry TAG_METADATA_ID 1 in the
     * assertions below.
     */
    private static final String TAG = "mehostagent-win-neutral";

    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start();
    }

    /**
     * Returns the device_identity member without outer braces, so callers can join it with
     * me_resource_id and data inside one JSON object.
     */
    private static String identity(String device) {
        return "\"device_identity\":{\"device_name\":\"" + device + "\",\"domain_name\":\"corp\",\"device_uuid\":\"u-1\",\"service_tag\":\"st-1\",\"me_tenant_uuid\":\""
                + LaunchedServer.TENANT_UUID + "\"}";
    }

    /**
     * Registers the device in the default tenant, fails the test on any answer but 200, and
     * returns the UUID me_resource_id.
     */
    private static String register(String device) throws Exception {
        HttpResponse<String> response = LaunchedServer.send("POST", "/me-agent/device-onboard/register", "{" + identity(device) + "}");
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body()).getJSONObject("message").getString("me_resource_id");
    }

    /**
     * extra is spliced in before the closing brace and must start with a comma, as with the
     * error_code and remarks of the status test. The fixed host_agent_time of 1700000000 seconds
     * is what LAST_CONTACT_TIME is compared with later.
     */
    private static String statusDetails(String status, String extra) {
        return "\"host_agent_status_details\":{\"host_agent_status\":\"" + status + "\",\"host_agent_version\":\"1.0.0\",\"host_agent_tag\":\"" + TAG
                + "\",\"host_agent_time\":\"1700000000\",\"policy_type\":\"Install\"" + extra + "}";
    }

    /**
     * Maps the UUID id to its numeric ME_RESOURCE_ID; it expects the resource row to exist and
     * fails otherwise.
     */
    private static Long sno(String id) throws Exception {
        return (Long) LaunchedServer.rows("MEResource", eq("MEResource", "ME_RESOURCE_UUID", id)).get(0).get("ME_RESOURCE_ID");
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, 0);
    }

    /**
     * Rethrows lookup failures unchecked so the query can sit inside an await condition. Despite
     * the name, it never returns an empty list on error.
     */
    private static List<Row> rowsOrEmpty(String table, Criteria criteria) {
        try {
            return LaunchedServer.rows(table, criteria);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every device here has the same tag and UUID, so the name alone picks the file: img1
     * publishes img1-st-1-u-1.json.
     */
    private static Path resourceFile(String device) {
        return LaunchedServer.published("tenants/" + LaunchedServer.TENANT_UUID + "/domains/corp/" + device + "-st-1-u-1.json");
    }

    /** A first check activates and its details land in MEAgentImagedDetails; after a periodic contact it answers retry. */
    @Test
    void imageCheckActivatesThenRetriesAfterContact() throws Exception {
        String id = register("img1");
        // The check sends me_resource_id, the identity and the image details together;
        // recovery_status 1 is the answer to a first check.
        String body = "{\"me_resource_id\":\"" + id + "\"," + identity("img1")
                + ",\"data\":{\"host_agent_image_details\":{\"mac_address\":\"aa-bb\",\"hdd_sno\":\"h1\",\"is_virtual_machine\":\"false\"}}}";
        HttpResponse<String> response = LaunchedServer.send("POST", "/me-agent/host-agent/image-check", body);
        assertEquals(200, response.statusCode(), response.body());
        assertEquals("1", new JSONObject(response.body()).getJSONObject("message").getString("recovery_status"));
        Criteria byId = eq("MEAgentImagedDetails", "ME_RESOURCE_UUID", id);
        // The image details are stored after the answer, so the row is polled for before its
        // fields are read.
        LaunchedServer.await("image details row", () -> !rowsOrEmpty("MEAgentImagedDetails", byId).isEmpty());
        Row details = LaunchedServer.rows("MEAgentImagedDetails", byId).get(0);
        assertEquals("aa-bb", details.get("MAC_ADDRESS"));
        assertEquals("img1", details.get("DEVICE_NAME"));

        // The contact is stamped with the current time in seconds. The wait lasts until the
        // contact row reads Refresh, and only after that must the same check answer 2.
        LaunchedServer.send("POST", "/me-agent/host-agent/periodic-contact", "{\"me_resource_id\":\"" + id
                + "\",\"data\":{\"host_agent_status_details\":{\"host_agent_time\":\"" + System.currentTimeMillis() / 1000 + "\"}}}");
        Criteria byResource = eq("MEHostAgentContact", "ME_RESOURCE_ID", sno(id));
        LaunchedServer.await("periodic contact", () -> "Refresh".equals(rowsOrEmpty("MEHostAgentContact", byResource).get(0).get("CONTACT_TYPE")));
        response = LaunchedServer.send("POST", "/me-agent/host-agent/image-check", body);
        assertEquals("2", new JSONObject(response.body()).getJSONObject("message").getString("recovery_status"));
    }

    /** Error: without a device name the check answers 403. */
    @Test
    void imageCheckRejectsMissingName() throws Exception {
        // The image check rejects a missing device name with 403, where the status endpoint
        // answers 400 for the same case.
        HttpResponse<String> response = LaunchedServer.send("POST", "/me-agent/host-agent/image-check",
                "{\"device_identity\":{\"domain_name\":\"corp\",\"me_tenant_uuid\":\"" + LaunchedServer.TENANT_UUID + "\"},\"data\":{\"host_agent_image_details\":{}}}");
        assertEquals(403, response.statusCode());
        assertEquals("403", new JSONObject(response.body()).getJSONObject("message").getString("error_code"));
    }

    /** 202, then the component tag row, the error row and the last contact. */
    @Test
    void statusReportRecordsTagErrorAndContact() throws Exception {
        String id = register("st1");
        Long sno = sno(id);
        // Status 21 goes with an error code and a remark, which must land in MEErrorHandling,
        // linked through the component tag row's id.
        HttpResponse<String> response = LaunchedServer.send("POST", "/me-agent/host-agent/status", "{\"me_resource_id\":\"" + id + "\"," + identity("st1")
                + ",\"data\":{" + statusDetails("21", ",\"error_code\":\"1001\",\"remarks\":\"disk full\"") + "}}");
        assertEquals(202, response.statusCode(), response.body());
        Criteria byResource = eq("MEHostAgentContact", "ME_RESOURCE_ID", sno);
        // Only the contact row is waited for; the tag and error rows are then read at once, on the
        // expectation that the same report stored them by then.
        LaunchedServer.await("host agent contact", () -> !rowsOrEmpty("MEHostAgentContact", byResource).isEmpty());
        Row tag = LaunchedServer.rows("MEManagedComponentTag", eq("MEManagedComponentTag", "ME_RESOURCE_ID", sno)).get(0);
        assertEquals(21, tag.get("STATUS"));
        assertEquals(1L, tag.get("TAG_METADATA_ID"));
        Row error = LaunchedServer.rows("MEErrorHandling", eq("MEErrorHandling", "ME_MANAGEDCOMPONENT_TAG_ID", tag.get("ME_MANAGEDCOMPONENT_TAG_ID"))).get(0);
        assertEquals("1001", error.get("ERROR_CODE"));
        Row contact = LaunchedServer.rows("MEHostAgentContact", byResource).get(0);
        // Equals the fixed host_agent_time from statusDetails, and the contact type is the
        // reported policy_type Install.
        assertEquals(1700000000L, contact.get("LAST_CONTACT_TIME"));
        assertEquals("Install", contact.get("CONTACT_TYPE"));
    }

    /** A resource that already has an application agent's component row gets a row of its own for the host agent. */
    @Test
    void statusReportAddsHostAgentRowBesideApplicationAgentRow() throws Exception {
        String id = register("app1");
        Long sno = sno(id);
        Criteria byResource = eq("MEManagedComponentTag", "ME_RESOURCE_ID", sno);
        // An application agent status puts a component row on the resource first. The test waits
        // for it so that the host-agent report below meets an existing row.
        LaunchedServer.send("POST", "/me-agent/application-agent/status", "{\"me_resource_id\":\"" + id
                + "\",\"data\":{\"application_agent_status_details\":[{\"application_tag\":\"mesampleagent-win\",\"version\":\"1.0.0\",\"status\":\"2\",\"updated_time\":\"1700000200\"}]}}");
        LaunchedServer.await("application agent row", () -> !rowsOrEmpty("MEManagedComponentTag", byResource).isEmpty());
        HttpResponse<String> response = LaunchedServer.send("POST", "/me-agent/host-agent/status", "{\"me_resource_id\":\"" + id + "\"," + identity("app1")
                + ",\"data\":{" + statusDetails("2", "") + "}}");
        assertEquals(202, response.statusCode(), response.body());
        // Two rows in all, exactly one of them for the host-agent tag with metadata id 1.
        LaunchedServer.await("host agent row", () -> rowsOrEmpty("MEManagedComponentTag", byResource).size() == 2);
        assertEquals(1, LaunchedServer.rows("MEManagedComponentTag", byResource.and(eq("MEManagedComponentTag", "TAG_METADATA_ID", 1L))).size());
    }

    /** The status of an imaged copy (parent's id, other name, tag and UUID) is filed under a new resource; the parent's rows and file stay. */
    @Test
    void imagedCopyStatusGoesToNewResource() throws Exception {
        String parent = register("pce");
        Long parentSno = sno(parent);
        // The copy reuses the parent's me_resource_id but reports another name, tag and UUID.
        String copy = "\"device_identity\":{\"device_name\":\"pce-clone\",\"domain_name\":\"corp\",\"device_uuid\":\"u-c\",\"service_tag\":\"st-c\",\"me_tenant_uuid\":\""
                + LaunchedServer.TENANT_UUID + "\"}";
        HttpResponse<String> response = LaunchedServer.send("POST", "/me-agent/host-agent/status", "{\"me_resource_id\":\"" + parent + "\"," + copy
                + ",\"data\":{" + statusDetails("2", "") + "}}");
        assertEquals(202, response.statusCode(), response.body());
        Path copyFile = LaunchedServer.published("tenants/" + LaunchedServer.TENANT_UUID + "/domains/corp/pce-clone-st-c-u-c.json");
        // The copy's id is only learned from its published file, so the test waits for that file
        // and reads me_resource_id from it.
        LaunchedServer.await("imaged copy's file", () -> Files.exists(copyFile));
        String copyId = new JSONObject(Files.readString(copyFile)).getString("me_resource_id");
        assertNotEquals(parent, copyId);
        Long copySno = sno(copyId);
        LaunchedServer.await("imaged copy's contact", () -> !rowsOrEmpty("MEHostAgentContact", eq("MEHostAgentContact", "ME_RESOURCE_ID", copySno)).isEmpty());
        assertEquals(1, LaunchedServer.rows("MEManagedComponentTag", eq("MEManagedComponentTag", "ME_RESOURCE_ID", copySno)).size());
        // The parent gets no contact or component row from the copy's report, and its file still
        // holds its own id.
        assertTrue(LaunchedServer.rows("MEHostAgentContact", eq("MEHostAgentContact", "ME_RESOURCE_ID", parentSno)).isEmpty());
        assertTrue(LaunchedServer.rows("MEManagedComponentTag", eq("MEManagedComponentTag", "ME_RESOURCE_ID", parentSno)).isEmpty());
        assertEquals(parent, new JSONObject(Files.readString(resourceFile("pce"))).getString("me_resource_id"));
    }

    /** A status report under a new device name moves the resource file; none is left under the old name. */
    @Test
    void statusReportWithNewNameMovesResourceFile() throws Exception {
        String id = register("ren1");
        // Only the name changes while tag and UUID stay st-1 and u-1. The resource keeps its id
        // and the file moves from ren1-st-1-u-1.json to ren1-new-st-1-u-1.json.
        HttpResponse<String> response = LaunchedServer.send("POST", "/me-agent/host-agent/status", "{\"me_resource_id\":\"" + id + "\"," + identity("ren1-new")
                + ",\"data\":{" + statusDetails("2", "") + "}}");
        assertEquals(202, response.statusCode(), response.body());
        LaunchedServer.await("renamed resource file", () -> Files.exists(resourceFile("ren1-new")));
        assertEquals(id, new JSONObject(Files.readString(resourceFile("ren1-new"))).getString("me_resource_id"));
        assertFalse(Files.exists(resourceFile("ren1")));
    }

    /** Errors: a missing device name or an unknown tenant answers 400. */
    @Test
    void statusReportRejectsMissingNameAndUnknownTenant() throws Exception {
        // Here both a missing name and an unknown tenant answer 400, unlike registration, which
        // answers 403 for an unknown tenant.
        HttpResponse<String> missing = LaunchedServer.send("POST", "/me-agent/host-agent/status", "{\"device_identity\":{\"domain_name\":\"corp\",\"me_tenant_uuid\":\""
                + LaunchedServer.TENANT_UUID + "\"},\"data\":{" + statusDetails("2", "") + "}}");
        assertEquals(400, missing.statusCode());
        HttpResponse<String> unknown = LaunchedServer.send("POST", "/me-agent/host-agent/status",
                "{\"device_identity\":{\"device_name\":\"x\",\"domain_name\":\"corp\",\"me_tenant_uuid\":\"no-such-tenant\"},\"data\":{" + statusDetails("2", "") + "}}");
        assertEquals(400, unknown.statusCode());
        assertEquals("400", new JSONObject(unknown.body()).getJSONObject("message").getString("error_code"));
    }

    /** The resource is renamed and its file rewritten under the new name. */
    @Test
    void identityChangeRenamesResourceAndFile() throws Exception {
        String id = register("old1");
        // The new identity says new1, while device_identity_change lists the old name, domain,
        // UUID and tag, with device_name as the only changed parameter.
        HttpResponse<String> response = LaunchedServer.send("POST", "/me-agent/host-agent/device-identity-change", "{\"me_resource_id\":\"" + id + "\"," + identity("new1")
                + ",\"data\":{" + statusDetails("2", "") + ",\"device_identity_change\":{\"old_device_name\":\"old1\",\"old_domain_name\":\"corp\","
                + "\"old_device_uuid\":\"u-1\",\"old_service_tag\":\"st-1\",\"param_change\":[\"device_name\"]}}}");
        assertEquals(202, response.statusCode(), response.body());
        LaunchedServer.await("renamed resource file", () -> Files.exists(resourceFile("new1")));
        assertEquals(id, new JSONObject(Files.readString(resourceFile("new1"))).getString("me_resource_id"));
        assertFalse(Files.exists(resourceFile("old1")));
        // The MEResource row itself is renamed, not only the published file.
        assertEquals("new1", LaunchedServer.rows("MEResource", eq("MEResource", "ME_RESOURCE_UUID", id)).get(0).get("NAME"));
    }

    /** An identity change reported in a second tenant renames that tenant's device, not the same device of the first tenant. */
    @Test
    void identityChangeStaysInItsTenant() throws Exception {
        String first = register("twin");
        // A second tenant, with a device of the same name, UUID and tag, must get a resource id of
        // its own.
        String tenant = METenantHandler.getInstance().addTenantDetails("second", "customer");
        String device = "\"device_identity\":{\"device_name\":\"%s\",\"domain_name\":\"corp\",\"device_uuid\":\"u-1\",\"service_tag\":\"st-1\",\"me_tenant_uuid\":\"" + tenant + "\"}";
        HttpResponse<String> response = LaunchedServer.send("POST", "/me-agent/device-onboard/register", "{" + String.format(device, "twin") + "}");
        String second = new JSONObject(response.body()).getJSONObject("message").getString("me_resource_id");
        assertNotEquals(first, second);
        // The format slot fills device_name, so the same template gives twin for registration and
        // twin2 for the change.
        response = LaunchedServer.send("POST", "/me-agent/host-agent/device-identity-change", "{\"me_resource_id\":\"" + second + "\"," + String.format(device, "twin2")
                + ",\"data\":{" + statusDetails("2", "") + ",\"device_identity_change\":{\"old_device_name\":\"twin\",\"old_domain_name\":\"corp\","
                + "\"old_device_uuid\":\"u-1\",\"old_service_tag\":\"st-1\",\"param_change\":[\"device_name\"]}}}");
        assertEquals(202, response.statusCode(), response.body());
        LaunchedServer.await("renamed device", () -> "twin2".equals(rowsOrEmpty("MEResource", eq("MEResource", "ME_RESOURCE_UUID", second)).get(0).get("NAME")));
        // The first tenant's twin keeps its name, so the rename was matched only within the
        // reporting tenant.
        assertEquals("twin", LaunchedServer.rows("MEResource", eq("MEResource", "ME_RESOURCE_UUID", first)).get(0).get("NAME"));
    }

    /** A periodic contact updates the last contact time. */
    @Test
    void periodicContactUpdatesLastContact() throws Exception {
        String id = register("pc1");
        Long sno = sno(id);
        // A contact carries only the resource id and a time; 1700000100 becomes LAST_CONTACT_TIME
        // and the contact type becomes Refresh.
        HttpResponse<String> response = LaunchedServer.send("POST", "/me-agent/host-agent/periodic-contact",
                "{\"me_resource_id\":\"" + id + "\",\"data\":{\"host_agent_status_details\":{\"host_agent_time\":\"1700000100\"}}}");
        assertEquals(202, response.statusCode(), response.body());
        Criteria byResource = eq("MEHostAgentContact", "ME_RESOURCE_ID", sno);
        LaunchedServer.await("periodic contact", () -> !rowsOrEmpty("MEHostAgentContact", byResource).isEmpty());
        Row contact = LaunchedServer.rows("MEHostAgentContact", byResource).get(0);
        assertEquals(1700000100L, contact.get("LAST_CONTACT_TIME"));
        assertEquals("Refresh", contact.get("CONTACT_TYPE"));
    }
}
