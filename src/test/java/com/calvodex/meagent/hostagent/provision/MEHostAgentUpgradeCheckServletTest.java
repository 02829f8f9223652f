/*
 * Drives the upgrade-check servlet and the error page over real HTTP against the launched server.
 * The helper asks about the seeded windows tag at a given version and returns the upgrade header.
 * A request to an unmapped path must come back as a 404 JSON error body.
 */
package com.calvodex.meagent.hostagent.provision;

import com.calvodex.meagent.LaunchedServer;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Upgrade check and error page, through HTTP. */
class MEHostAgentUpgradeCheckServletTest {

    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start();
    }

    private static String upgradeRequired(String version) throws Exception {
        // Version and tag go into the query string as they are, with no encoding.
        HttpResponse<String> response = LaunchedServer.send("GET", "/me-agent/host-agent/upgrade-check?version=" + version + "&tag=mehostagent-win-neutral", null);
        assertEquals(200, response.statusCode());
        // This gives null when the header is absent, so a missing header fails the equality checks
        // instead of throwing.
        return response.headers().firstValue("X-HostAgent-Upgrade-Required").orElse(null);
    }

    /** An older version of the seeded host agent needs the upgrade, the current one does not. */
    @Test
    void upgradeRequiredOnlyForAnOlderVersion() throws Exception {
        assertEquals("1", upgradeRequired("0.9.0"));
        // 1.0.0 is the seeded version, so an equal version answers 0.
        assertEquals("0", upgradeRequired("1.0.0"));
    }

    /** An unmapped agent path answers the error JSON with code 404. */
    @Test
    void unmappedPathAnswersErrorJson() throws Exception {
        HttpResponse<String> response = LaunchedServer.send("GET", "/me-agent/no-such-page", null);
        assertEquals(404, response.statusCode());
        JSONObject answer = new JSONObject(response.body());
        // Failure is the string 0, and the code sits under message.error_code as a string.
        assertEquals("0", answer.getString("status"));
        assertEquals("404", answer.getJSONObject("message").getString("error_code"));
    }
}
