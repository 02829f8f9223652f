/*
 * Verifies what the launcher's start-up sequence leaves behind. That covers build history, server
 * params, the published VM list and tenant settings, and the manifests of the application and host
 * agents with their version rows and copied binaries. It also covers the registered status
 * listener. The server starts with two extra settings that name the nested classes below, so
 * start-up registers StatusListener and calls ProvisioningHooks around manifest generation. Some
 * tests add rows to provoke an extra tag or a dependency cycle, then remove them in finally. They
 * republish where needed so the shared published files return to their start-up state.
 */
package com.calvodex.meagent.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.LaunchedServer;
import com.calvodex.meagent.applicationagent.healthcheck.MEApplicationAgentComponentStatus;
import com.calvodex.meagent.applicationagent.healthcheck.MEApplicationAgentStatusInterface;
import com.calvodex.meagent.applicationagent.provision.MEManifestGenerationHandler;
import com.calvodex.meagent.applicationagent.provision.MEMetadataHandler;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.hostagent.MEVMManager;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start-up steps, run once by the launcher's own start. */
class MEAgentServiceStartupTest {

    /**
     * The seeded tenant's published folder, with a trailing slash so file names can be appended.
     */
    private static final String TENANT = "tenants/" + LaunchedServer.TENANT_UUID + "/";
    private static final String EMPTY_SHA256 = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";
    /**
     * The windows host-agent manifest, written by the manifest parser, so whether it exists shows
     * whether that step has run.
     */
    private static final String HOST_WIN_MANIFEST = "agent-data/MeHostAgent/windows/hostagent-manifest.json";

    /** Named in APPLICATION_STATUS_PROCESSOR, so the start-up registers it. */
    public static class StatusListener implements MEApplicationAgentStatusInterface {
        /**
         * This does nothing; the tests only look for its class name in MEListenerList.
         */
        @Override
        public void processApplicationAgentStatus(String meResourceUUID, List<MEApplicationAgentComponentStatus> componentStatusList) {
        }
    }

    /** Named in PROVISIONING_CLASS; notes what was published when each hook ran. */
    public static class ProvisioningHooks implements MEAgentServerInterface {
        /**
         * These are volatile because the hooks may run on the start-up thread while the tests read
         * them elsewhere. null means a hook never ran, which fails the equality checks.
         */
        static volatile Boolean settingsBeforePre;
        static volatile Boolean manifestBeforePre;
        static volatile Boolean manifestBeforePost;

        @Override
        public void preProvisioningService() {
            // Settings already published at pre time show that the tenant-settings step comes
            // before this hook.
            settingsBeforePre = Files.exists(LaunchedServer.published(TENANT + "hostagent-settings.json"));
            // No manifest at pre time shows that the hook runs before the manifest parser.
            manifestBeforePre = Files.exists(LaunchedServer.published(HOST_WIN_MANIFEST));
        }

        @Override
        public void postProvisioningService() {
            // A manifest present at post time shows that this hook runs after the parser.
            manifestBeforePost = Files.exists(LaunchedServer.published(HOST_WIN_MANIFEST));
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Each setting names a nested class, which start-up loads by that name.
        LaunchedServer.start("APPLICATION_STATUS_PROCESSOR=" + StatusListener.class.getName(),
                "PROVISIONING_CLASS=" + ProvisioningHooks.class.getName());
        // The status-listener registration is the last start-up step.
        LaunchedServer.await("status listener registration", () -> {
            try {
                // The poll ends once MEListenerList holds StatusListener's class name; after that
                // the other start-up results can be read safely.
                return !LaunchedServer.rows("MEListenerList", eq("MEListenerList", "LISTENER_CLASSNAME", StatusListener.class.getName())).isEmpty();
            } catch (Exception e) {
                // Checked exceptions from the row query are rethrown unchecked to fit the polling
                // lambda.
                throw new IllegalStateException(e);
            }
        });
    }

    /** The async service runs the steps in order, the hooks around the manifest parser. */
    @Test
    void serviceStartRunsTheStepsInOrder() {
        assertEquals(Boolean.TRUE, ProvisioningHooks.settingsBeforePre);
        // FALSE, not null, is expected: the pre hook ran and found no manifest yet.
        assertEquals(Boolean.FALSE, ProvisioningHooks.manifestBeforePre);
        assertEquals(Boolean.TRUE, ProvisioningHooks.manifestBeforePost);
    }

    /** One build history row for the shipped server-version.properties. */
    @Test
    void buildVersionIsRecorded() throws Exception {
        List<Row> rows = LaunchedServer.rows("MEAgentBuildHistory", null);
        // There is exactly one row, so start-up records the shipped build only once.
        assertEquals(1, rows.size());
        Row row = rows.get(0);
        assertEquals("100001", row.get("BUILD_VERSION"));
        assertEquals("1.0.0", row.get("SERVER_VERSION"));
        // BUILD_DETECTED_AT is a Long time and must be positive.
        assertTrue((Long) row.get("BUILD_DETECTED_AT") > 0);
        // Only the fixed prefix of REMARKS is checked.
        assertTrue(((String) row.get("REMARKS")).startsWith("New Version detected at"));
    }

    /** The device-unique settings of mefw-server.conf are stored. */
    @Test
    void deviceUniqueParamsAreStored() throws Exception {
        // The comma list is stored as one string, exactly as the test expects it, with no spaces.
        assertEquals("service_tag,device_uuid", param("DEVICE_UNIQUE_PARAMS"));
        assertEquals("true", param("SET_DEVICE_UNIQUE_PARAMS_FOR_ALL"));
    }

    /** The VM list of the conf folder is stored and published. */
    @Test
    void vmListIsPublished() throws Exception {
        // similar() compares the shipped file, the published copy and the stored param without
        // regard to key order inside the JSON.
        JSONArray shipped = new JSONObject(Files.readString(LaunchedServer.home().resolve("conf/MEAgentFramework/vm-list.json"))).getJSONArray("vm_name_list");
        JSONArray published = new JSONObject(Files.readString(LaunchedServer.published("agent-data/vm-list.json"))).getJSONArray("vm_name_list");
        assertTrue(shipped.similar(published));
        assertTrue(shipped.similar(new JSONObject(param("vm_name_list")).getJSONArray("vm_name_list")));
        // The stored modified time must parse as a long; a NumberFormatException fails the test.
        Long.parseLong(param("vm_list_last_modified_time"));
    }

    /** A VM list file that does not parse is logged, not thrown to the start-up steps after it. */
    @Test
    void unparsableVmListIsNotThrown() throws Exception {
        Path conf = LaunchedServer.home().resolve("conf/MEAgentFramework/vm-list.json");
        String shipped = Files.readString(conf);
        // An empty file cannot parse as JSON, yet the call below must return normally. finally
        // puts the shipped content back, so other tests see the original list.
        Files.writeString(conf, "");
        try {
            MEVMManager.getInstance().generateVMListJSON();
        } finally {
            Files.writeString(conf, shipped);
        }
    }

    /** The slot listener stores the policy and republishes the tenant settings. */
    @Test
    void slotPolicyIsStored() throws Exception {
        // The slot policy values are stored as the strings 60 and 1440.
        assertEquals("60", param("REFRESH_INTERVAL"));
        assertEquals("1440", param("SLOT_EXPIRY_INTERVAL"));
        // The reset time is only checked to parse as a long.
        Long.parseLong(param("LAST_POLICY_RESET_TIME"));
        List<Row> settings = LaunchedServer.rows("MeTenantMetadata", eq("MeTenantMetadata", "FILE_KEY", "mehostagent-settings"));
        assertEquals(1, settings.size());
        // There is one settings row, and its FILE_PATH is the /me-agent/ URL of the tenant's
        // hostagent-settings.json.
        assertEquals("/me-agent/" + TENANT + "hostagent-settings.json", settings.get(0).get("FILE_PATH"));
    }

    /** The hostagent-settings.json and each OS's server-provisioning.json of the tenant. */
    @Test
    void tenantSettingsArePublished() throws Exception {
        JSONObject settings = json(TENANT + "hostagent-settings.json").getJSONObject("hostagent_settings");
        // The flag is the string 1, and the comma list of unique params becomes a JSON array in
        // the same order.
        assertEquals("1", settings.getString("is_unique_param_enabled"));
        assertEquals("[\"service_tag\",\"device_uuid\"]", settings.getJSONArray("device_unique_params").toString());
        JSONObject slot = settings.getJSONObject("agent_slot_info");
        assertEquals("60", slot.getString("refresh_interval"));
        assertEquals("1440", slot.getString("slot_expiry_interval"));
        // slot_reset_time equals the stored LAST_POLICY_RESET_TIME, which ties the published file
        // to the params.
        assertEquals(param("LAST_POLICY_RESET_TIME"), slot.getString("slot_reset_time"));
        // The VM list is the first metadata entry, and its modified_time matches the stored param.
        JSONObject vmList = settings.getJSONArray("metadata").getJSONObject(0);
        assertEquals("vm-list-json", vmList.getString("name"));
        assertEquals("/me-agent/agent-data/vm-list.json", vmList.getString("value"));
        assertEquals(param("vm_list_last_modified_time"), vmList.getString("modified_time"));
        // Each OS's provisioning file must link to the settings file; the check searches the
        // metadata array's JSON text for that value pair.
        for (String os : new String[]{"windows", "linux", "mac"}) {
            assertTrue(json(TENANT + os + "/server-provisioning.json").getJSONArray("metadata").toString()
                    .contains("\"value\":\"/me-agent/" + TENANT + "hostagent-settings.json\""), os);
        }
    }

    /** The application agent's manifest, version row and copied binary. */
    @Test
    void applicationAgentIsProvisioned() throws Exception {
        JSONObject manifest = json("agent-data/MESampleAgent/windows/MESampleAgent-manifest.json");
        JSONObject agent = manifest.getJSONArray("agents").getJSONObject(0);
        // The sample agent is the only entry in the windows application manifest.
        assertEquals(1, manifest.getJSONArray("agents").length());
        assertEquals("mesampleagent-win", agent.getString("application_tag"));
        assertEquals("9d8c7b6a-5f4e-4d3c-8b2a-190807060504", agent.getString("application_uuid"));
        assertEquals("1.0.0", agent.getString("agent_version"));
        assertEquals(EMPTY_SHA256, agent.getJSONObject("signed_data").getString("checksum_value"));
        assertEquals("mesampleagent.dll", agent.getString("agent_register"));
        // Metadata id 3 is the sample agent's row, and type 0 is the binary; host agents also have
        // type 1, the upgrader.
        Row version = versionRow(3L, 0);
        assertEquals(EMPTY_SHA256, version.get("APPLICATION_CHECKSUM"));
        assertEquals("1.0.0", version.get("APPLICATION_VERSION"));
        // The manifest's agent_url is the version row's PUBLISH_URL, and the file it names must
        // have been copied.
        assertEquals(version.get("PUBLISH_URL"), agent.getString("agent_url"));
        assertPublished((String) version.get("PUBLISH_URL"));
    }

    /** Each OS's host-agent manifest, the binary and upgrader version rows and copies. */
    @Test
    void hostAgentIsProvisioned() throws Exception {
        // Each row holds the folder, the manifest key suffix, the number used as both metadata id
        // and platform type, and the seeded tag.
        String[][] platforms = {{"windows", "win", "1", "mehostagent-win-neutral"}, {"linux", "linux", "2", "mehostagent-lin-amd-64bit"}};
        for (String[] p : platforms) {
            // The seeded tag is the first entry of the hostagent array.
            JSONObject entry = json("agent-data/MeHostAgent/" + p[0] + "/hostagent-manifest.json").getJSONArray("hostagent").getJSONObject(0);
            assertEquals(p[3], entry.getString("application_tag"));
            assertEquals("1.0.0", entry.getString("host_agent_version"));
            assertEquals(EMPTY_SHA256, entry.getJSONObject("signed_data").getString("host_agent_zip_checksum"));
            assertEquals(EMPTY_SHA256, entry.getJSONObject("signed_data").getString("host_agent_upgrader_checksum"));
            Row binary = versionRow(Long.valueOf(p[2]), 0);
            Row upgrader = versionRow(Long.valueOf(p[2]), 1);
            // The zip URL comes from the type 0 row and the upgrader URL from the type 1 row.
            assertEquals(binary.get("PUBLISH_URL"), entry.getString("host_agent_zip_url"));
            assertEquals(upgrader.get("PUBLISH_URL"), entry.getString("host_agent_upgrader_url"));
            assertPublished((String) binary.get("PUBLISH_URL"));
            assertPublished((String) upgrader.get("PUBLISH_URL"));
            String manifestUrl = "/me-agent/agent-data/MeHostAgent/" + p[0] + "/hostagent-manifest.json";
            // The manifest's server row is keyed mehostagent-manifest- followed by win or linux.
            Row server = LaunchedServer.rows("MEServerMetadata", eq("MEServerMetadata", "FILE_KEY", "mehostagent-manifest-" + p[1])).get(0);
            assertEquals(manifestUrl, server.get("FILE_PATH"));
            assertEquals(Integer.valueOf(p[2]), server.get("PLATFORM_TYPE"));
            // The manifest URL is also listed in that OS's provisioning file for the tenant.
            assertTrue(json(TENANT + p[0] + "/server-provisioning.json").getJSONArray("metadata").toString()
                    .contains("\"value\":\"" + manifestUrl + "\""), p[0]);
        }
    }

    /** A later host-agent tag with no upgrader row gets no checksum of the tag before it. */
    @Test
    void hostAgentTagWithoutUpgraderHasNoUpgraderChecksum() throws Exception {
        Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
        // This adds a second windows tag under application agent 1, with ORDER 4, a binary row of
        // type 0 and no upgrader row.
        Row metadata = new Row("MeApplicationAgentMetadata");
        metadata.set("APPLICATION_AGENT_ID", 1L);
        metadata.set("APPLICATION_TAG_NAME", "mehostagent-win-arm");
        metadata.set("OS_TYPE", "windows");
        metadata.set("ORDER", 4);
        Row binary = new Row("MeApplicationAgentVersion");
        // The binary row takes its METADATA_ID from the new metadata row, so both are added
        // together in one DataObject.
        binary.set("METADATA_ID", metadata.get("METADATA_ID"));
        binary.set("APPLICATION_TYPE", 0);
        binary.set("APPLICATION_VERSION", "1.0.0");
        binary.set("APPLICATION_CHECKSUM", "arm-checksum");
        DataObject added = persistence.constructDataObject();
        added.addRow(metadata);
        added.addRow(binary);
        persistence.add(added);
        try {
            // Republishing rebuilds the host-agent manifests from the rows, now including the
            // added tag.
            MEMetadataHandler.getInstance().publishHostAgentProvisioning();
            // At index 1, the added tag follows the seeded windows tag.
            JSONObject entry = json(HOST_WIN_MANIFEST).getJSONArray("hostagent").getJSONObject(1);
            assertEquals("mehostagent-win-arm", entry.getString("application_tag"));
            assertEquals("arm-checksum", entry.getJSONObject("signed_data").getString("host_agent_zip_checksum"));
            // The upgrader checksum key is left out rather than carried over from the tag before
            // it.
            assertFalse(entry.getJSONObject("signed_data").has("host_agent_upgrader_checksum"));
        } finally {
            // The version row is removed before its metadata row, and the final publish rewrites
            // the manifest without the added tag for other tests.
            persistence.delete(binary);
            persistence.delete(metadata);
            MEMetadataHandler.getInstance().publishHostAgentProvisioning();
        }
    }

    /** The status listener and the class named in APPLICATION_STATUS_PROCESSOR. */
    @Test
    void statusListenerIsRegistered() throws Exception {
        // There is exactly one listener and one class, so registration created no duplicates.
        List<Row> listeners = LaunchedServer.rows("MEListener", eq("MEListener", "LISTENER_NAME", "MEApplicationAgentStatus"));
        assertEquals(1, listeners.size());
        List<Row> classes = LaunchedServer.rows("MEListenerList", eq("MEListenerList", "ME_LISTENER_ID", listeners.get(0).get("ME_LISTENER_ID")));
        assertEquals(1, classes.size());
        assertEquals(StatusListener.class.getName(), classes.get(0).get("LISTENER_CLASSNAME"));
    }

    /** A dependency cycle among application agents stops provisioning. */
    @Test
    void dependencyCycleStopsProvisioning() throws Exception {
        Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
        DataObject cycle = persistence.constructDataObject();
        // Agent 1 depends on agent 2 and agent 2 on agent 1, which makes a two-agent cycle.
        cycle.addRow(dependency(1L, 2L));
        cycle.addRow(dependency(2L, 1L));
        persistence.add(cycle);
        try {
            MEAgentException e = assertThrows(MEAgentException.class, () -> MEManifestGenerationHandler.getInstance().manifestParser());
            // The cycle is reported as PRECONDITION_FAILED.
            assertEquals(MEAgentErrorCodes.PRECONDITION_FAILED, e.getErrorCodes());
        } finally {
            // The rows are rebuilt with the same values as the added ones and passed to delete.
            persistence.delete(dependency(1L, 2L));
            persistence.delete(dependency(2L, 1L));
        }
    }

    private static Row dependency(Long agentId, Long dependsOn) {
        Row row = new Row("MeAplAgentDependenciesMapping");
        row.set("APPLICATION_AGENT_ID", agentId);
        row.set("DEPENDENCIES_APPLICATION_ID", dependsOn);
        // Every dependency built here has order 1.
        row.set("DEPENDENCIES_ORDER", 1);
        return row;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, 0);
    }

    private static String param(String name) throws Exception {
        List<Row> rows = LaunchedServer.rows("MEServerParams", eq("MEServerParams", "PARAM_NAME", name));
        // A param must occur exactly once, and its name becomes the failure message.
        assertEquals(1, rows.size(), name);
        return (String) rows.get(0).get("PARAM_VALUE");
    }

    private static Row versionRow(Long metadataId, int type) throws Exception {
        // Both the metadata id and the application type must match.
        List<Row> rows = LaunchedServer.rows("MeApplicationAgentVersion",
                eq("MeApplicationAgentVersion", "METADATA_ID", metadataId).and(eq("MeApplicationAgentVersion", "APPLICATION_TYPE", type)));
        // Exactly one row must exist for each metadata id and type pair.
        assertEquals(1, rows.size(), "version row of metadata " + metadataId + " type " + type);
        return rows.get(0);
    }

    private static JSONObject json(String relative) throws Exception {
        // Parses a published file given its path relative to the published folder.
        return new JSONObject(Files.readString(LaunchedServer.published(relative)));
    }

    /** A publish URL "/me-agent/..." names a copied file under the published folder. */
    private static void assertPublished(String publishUrl) {
        assertTrue(publishUrl.startsWith("/me-agent/"), publishUrl);
        // Stripping /me-agent/ gives the relative path, so /me-agent/agent-data/a.zip becomes
        // agent-data/a.zip under the published folder.
        Path file = LaunchedServer.published(publishUrl.substring("/me-agent/".length()));
        assertTrue(Files.isRegularFile(file), publishUrl);
    }
}
