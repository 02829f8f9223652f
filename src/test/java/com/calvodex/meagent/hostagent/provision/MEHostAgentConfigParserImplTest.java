/*
 * Checks hostAgentUpgrade against the version rows that LaunchedServer.start seeds. It builds
 * beans for three tags and hands the map to a fresh parser. It expects back only the tag whose
 * version differs from its stored row, carrying that row's metadata id and publish URLs under
 * /me-agent/agent-data. The server must be started first, because the parser reads those rows.
 */
package com.calvodex.meagent.hostagent.provision;

import com.calvodex.meagent.LaunchedServer;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The host-agent upgrade of the default parser, on the version rows the start-up wrote. */
class MEHostAgentConfigParserImplTest {

    /**
     * Both checksums of every bean use this same value, so the three entries differ only in tag,
     * version and paths.
     */
    private static final String EMPTY_SHA256 = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";

    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start();
    }

    /**
     * The local URLs are binFolder joined directly to the file name, so binFolder must end with a
     * slash.
     */
    private static MEHostAgentMetadataBean bean(String tag, String version, String binFolder, String zip, String upgrader) {
        return new MEHostAgentMetadataBean(new JSONObject().put("application_tag", tag).put("application_version", version)
                .put("signed_data", new JSONObject().put("host_agent_zip_checksum", EMPTY_SHA256).put("host_agent_upgrader_checksum", EMPTY_SHA256))
                .put("application_local_url", binFolder + zip).put("application_upgrader_local_url", binFolder + upgrader));
    }

    /** Only a tag whose version changed comes back, checked and copied; an unchanged tag and a tag with no metadata row are left out. */
    @Test
    void upgradeReturnsChangedTagsOnly() {
        Map<String, MEHostAgentMetadataBean> beans = new HashMap<>();
        beans.put("mehostagent-win-neutral", bean("mehostagent-win-neutral", "1.1.0", "/agents/MeHostAgent/bin/windows/", "mehostagentwin.zip", "mehostagentupgrader.exe"));
        beans.put("mehostagent-lin-amd-64bit", bean("mehostagent-lin-amd-64bit", "1.0.0", "/agents/MeHostAgent/bin/linux/", "mehostagentlinux.zip", "mehostagentupgrader.bin"));
        // This tag has no seeded metadata row, so it must not come back even though its version is
        // 1.1.0.
        beans.put("mehostagent-none", bean("mehostagent-none", "1.1.0", "/agents/MeHostAgent/bin/windows/", "mehostagentwin.zip", "mehostagentupgrader.exe"));

        List<MEHostAgentMetadataBean> upgraded = new MEHostAgentConfigParserImpl().hostAgentUpgrade(beans);

        assertEquals(1, upgraded.size());
        assertEquals("mehostagent-win-neutral", upgraded.get(0).getApplicationTag());
        // Id 1 is the seeded metadata row of mehostagent-win-neutral, the same id the start-up
        // test pairs with windows.
        assertEquals(1L, upgraded.get(0).getMeAppMetadataId());
        // The bin folder is replaced by /me-agent/agent-data/MeHostAgent/windows/ and the file
        // name is kept, for both the zip and the upgrader.
        assertEquals("/me-agent/agent-data/MeHostAgent/windows/mehostagentwin.zip", upgraded.get(0).getApplicationPublishUrl());
        assertEquals("/me-agent/agent-data/MeHostAgent/windows/mehostagentupgrader.exe", upgraded.get(0).getApplicationUpgraderPublishUrl());
    }
}
