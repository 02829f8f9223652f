/*
 * Tests MEAgentServerFilesHandler against the launched server. A common provision file is written
 * to the published agent-data folder and to the webapp folder, and it is recorded in
 * MEServerMetadata. It is also listed in the tenant's windows server-provisioning.json, which
 * provisionedKeys reads back. Deleting the key removes both the row and the listing, and null
 * content stores nothing. The last test registers Recorder by class name and counts the
 * file-update messages one publish produces.
 */
package com.calvodex.meagent.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.meagent.LaunchedServer;
import com.calvodex.meagent.listeners.ListenerMessage;
import com.calvodex.meagent.listeners.MEListenerInterface;
import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class MEAgentServerFilesHandlerTest {

    /**
     * The seeded tenant's windows provisioning file, as a path relative to the published folder.
     */
    private static final String PROVISIONING = "tenants/" + LaunchedServer.TENANT_UUID + "/windows/server-provisioning.json";

    /** A file-update listener of the larger product: records what it is handed. */
    public static class Recorder implements MEListenerInterface {
        /**
         * The list is static because the handler receives only the class name and makes its own
         * instance, so the test can only read what it recorded through the class. The
         * copy-on-write list allows adds while the test reads.
         */
        static final List<String> MESSAGES = new CopyOnWriteArrayList<>();

        @Override
        public void processMessage(ListenerMessage<?> listenerMessage) {
            // Each message is stored as the listener name, a space and the payload's text, which
            // the test compares verbatim.
            MESSAGES.add(listenerMessage.getListenerName() + " " + listenerMessage.getPayload());
        }
    }

    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start();
    }

    private static Criteria key(String fileKey) {
        return new Criteria(new Column("MEServerMetadata", "FILE_KEY"), fileKey, 0);
    }

    private static List<String> provisionedKeys() throws Exception {
        List<String> keys = new ArrayList<>();
        // The name of each metadata entry is the file key it was provisioned under.
        JSONArray metadata = new org.json.JSONObject(Files.readString(LaunchedServer.published(PROVISIONING))).getJSONArray("metadata");
        for (int i = 0; i < metadata.length(); i++) {
            keys.add(metadata.getJSONObject(i).getString("name"));
        }
        return keys;
    }

    /** A common server-provision file is written, listed for every tenant, and dropped with its row. */
    @Test
    void commonServerProvisionIsPublishedAndDeleted() throws Exception {
        MEAgentServerFilesHandler handler = MEAgentServerFilesHandler.getInstance();
        handler.addCommonServerProvision("common-conf", "common-conf.json", "{\"a\":1}", true);
        assertEquals("{\"a\":1}", Files.readString(LaunchedServer.published("agent-data/common-conf.json")));
        // Besides the published copy, the same content is written under webapps/agent/MeHostAgent
        // in the server home.
        assertEquals("{\"a\":1}", Files.readString(LaunchedServer.home().resolve("webapps/agent/MeHostAgent/common-conf.json")));
        // The stored FILE_PATH is the URL form: /me-agent/ followed by the published relative
        // path.
        assertEquals("/me-agent/agent-data/common-conf.json", LaunchedServer.rows("MEServerMetadata", key("common-conf")).get(0).get("FILE_PATH"));
        assertTrue(provisionedKeys().contains("common-conf"));

        // Deleting an existing key returns true and also republishes the provisioning file, so the
        // key is gone from the listing below.
        assertTrue(handler.deleteServerMetadata("common-conf"));
        assertTrue(LaunchedServer.rows("MEServerMetadata", key("common-conf")).isEmpty());
        assertFalse(provisionedKeys().contains("common-conf"));
    }

    /** Error path: without content nothing is written or stored. */
    @Test
    void commonServerProvisionWithoutContentWritesNothing() throws Exception {
        // With null content, neither the published file nor the metadata row may appear.
        MEAgentServerFilesHandler.getInstance().addCommonServerProvision("empty-conf", "empty-conf.json", null, false);
        assertFalse(Files.exists(LaunchedServer.published("agent-data/empty-conf.json")));
        assertTrue(LaunchedServer.rows("MEServerMetadata", key("empty-conf")).isEmpty());
    }

    /** Listeners added through addListeners get a file-update message for each server-provisioning.json written. */
    @Test
    void fileUpdateListenersHearProvisioningWrites() throws Exception {
        MEAgentServerFilesHandler handler = MEAgentServerFilesHandler.getInstance();
        handler.addListeners(List.of(Recorder.class.getName()));
        // Clearing after registration discards anything recorded before this publish.
        Recorder.MESSAGES.clear();

        handler.publishServerProvisioningMeta(1L);
        // One publish gives three messages, one per OS provisioning file written, and the windows
        // file comes first.
        assertEquals(3, Recorder.MESSAGES.size(), Recorder.MESSAGES.toString());
        // The payload names the file key, the folder URL without the file name, the OS and the
        // tenant.
        assertEquals("ME_FILE_UPDATE_LISTENER MEFileUpdateMessage{fileKey=server-provisioning.json, filePath=/me-agent/tenants/"
                + LaunchedServer.TENANT_UUID + "/windows, osName=windows, meTenantUUID=" + LaunchedServer.TENANT_UUID + "}", Recorder.MESSAGES.get(0));
    }
}
