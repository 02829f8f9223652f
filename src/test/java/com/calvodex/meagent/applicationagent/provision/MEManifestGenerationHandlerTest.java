/*
 * Tests MEManifestGenerationHandler against the launched server: regenerating manifests from the
 * tables, re-parsing a changed agent, checksumming a local file, and the agent bean's equality.
 * Tests that check published files first read and delete them, so a passing assertion shows that
 * the call under test wrote them.
 */
package com.calvodex.meagent.applicationagent.provision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.LaunchedServer;
import com.calvodex.meagent.applicationagent.activation.MEAgentActivationHandler;
import com.calvodex.meagent.applicationagent.activation.MEApplicationAgentStatusBean;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MEManifestGenerationHandlerTest {

    private static final String MANIFEST = "agent-data/MESampleAgent/windows/MESampleAgent-manifest.json";
    private static final String STORE = "tenants/" + LaunchedServer.TENANT_UUID + "/windows/application-agent-store.json";
    /**
     * METADATA_ID 3 is the sample agent's windows metadata, so this selects that agent's version
     * row.
     */
    private static final Criteria SAMPLE_VERSION = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), 3L, 0);

    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start();
        LaunchedServer.await("start-up manifests", () -> Files.exists(LaunchedServer.published(MANIFEST)));
        // A status row of the tenant, written without publishing, so that there is a store to publish.
        MEAgentActivationHandler.getInstance().meApplicationStatusUpdate(List.of(new MEApplicationAgentStatusBean(2L, LaunchedServer.TENANT_UUID, 1)));
    }

    /** Reads and deletes the published files, so that the call under test must write them anew. */
    private static String take(String relative) throws Exception {
        Path file = LaunchedServer.published(relative);
        String content = Files.readString(file);
        Files.delete(file);
        return content;
    }

    private static JSONObject published(String relative) throws Exception {
        return new JSONObject(Files.readString(LaunchedServer.published(relative)));
    }

    /** The manifest is rewritten from the rows as the start-up wrote it, and the tenant store published. */
    @Test
    void regenerateManifestFromDBRewritesManifestAndStore() throws Exception {
        // Publishing first makes sure the store exists for take to read and delete, whatever order
        // the tests run in.
        MEAgentActivationHandler.getInstance().publishTenantApplicationAgentStore();
        String startUpManifest = take(MANIFEST);
        take(STORE);
        MEManifestGenerationHandler.getInstance().regenerateManifestFromDB();
        // Both sides are re-serialized through JSONObject, so whitespace in the file does not
        // matter.
        assertEquals(new JSONObject(startUpManifest).toString(), published(MANIFEST).toString());
        // The detached signature is carried unchanged from the stored rows into the regenerated
        // manifest.
        assertEquals("AAECAwQ=", published(MANIFEST).getJSONArray("agents").getJSONObject(0).getString("detached_signature"));
        JSONObject entry = published(STORE).getJSONArray("ApplicationAgentStore").getJSONObject(0);
        assertEquals("MESampleAgent", entry.getString("application_name"));
        assertEquals("1", entry.getString("status"));
    }

    /** Re-parsing an agent whose stored version differs from its metadata file rewrites row, manifest and store. */
    @Test
    void applicationAgentManifestParserRepublishesAChangedAgent() throws Exception {
        Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
        DataObject versions = persistence.get("MeApplicationAgentVersion", SAMPLE_VERSION);
        Row version = versions.getRow("MeApplicationAgentVersion");
        // Setting the stored version to 0.9.0, away from the metadata file's 1.0.0, makes the
        // agent count as changed.
        version.set("APPLICATION_VERSION", "0.9.0");
        versions.updateRow(version);
        persistence.update(versions);
        // Publishing and then deleting before the call means any files found afterwards were
        // written by the parser.
        MEAgentActivationHandler.getInstance().publishTenantApplicationAgentStore();
        take(MANIFEST);
        take(STORE);

        MEManifestGenerationHandler.getInstance().applicationAgentManifestParser(List.of(2L));
        // The parser restores the row to 1.0.0 from the metadata file, which also undoes this
        // test's change for the tests that follow.
        assertEquals("1.0.0", LaunchedServer.rows("MeApplicationAgentVersion", SAMPLE_VERSION).get(0).get("APPLICATION_VERSION"));
        assertEquals("1.0.0", published(MANIFEST).getJSONArray("agents").getJSONObject(0).getString("agent_version"));
        assertEquals("9d8c7b6a-5f4e-4d3c-8b2a-190807060504", published(STORE).getJSONArray("ApplicationAgentStore").getJSONObject(0).getString("application_uuid"));
    }

    /** Without build checksums the file is hashed under the server home, also for a path without a leading slash. */
    @Test
    void checksumOfARelativeLocalPathIsTakenUnderTheServerHome() throws Exception {
        // With both flags false, no build checksum is used. The path has no leading slash, yet it
        // is still resolved under the server home, and the expected hex digest is that of the
        // shipped file.
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855",
                MEManifestGenerationHandler.getInstance().getChecksumBased(false, false, "agents/MESampleAgent/bin/windows/mesampleagent.msi", null));
    }

    /** A bean's copy is found in a hash set, and agents with different ids and no UUID differ. */
    @Test
    void agentBeanCopiesAreEqualAndDistinctAgentsAreNot() {
        MEApplicationAgentBean bean = new MEApplicationAgentBean(2L);
        Set<MEApplicationAgentBean> beans = new HashSet<>(List.of(bean));
        // The copy constructor gives an equal bean with the same hash code, so HashSet.contains
        // finds it.
        assertTrue(beans.contains(new MEApplicationAgentBean(bean)));
        // Without a UUID, beans are told apart by their ids.
        assertNotEquals(bean, new MEApplicationAgentBean(3L));
    }
}
