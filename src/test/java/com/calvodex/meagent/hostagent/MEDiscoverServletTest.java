/*
 * Starts the launched server and checks that a GET on the discovery endpoint answers 200, with the
 * registration path under message.device_registration, the same path the registration tests post
 * to.
 */
package com.calvodex.meagent.hostagent;

import com.calvodex.meagent.LaunchedServer;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MEDiscoverServletTest {

    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start();
    }

    /** Discovery hands out the registration path. */
    @Test
    void discoverAnswersTheRegistrationPath() throws Exception {
        // A GET carries no body, so null is passed.
        HttpResponse<String> response = LaunchedServer.send("GET", "/me-agent/discover", null);
        assertEquals(200, response.statusCode());
        assertEquals("/me-agent/device-onboard/register", new JSONObject(response.body()).getJSONObject("message").getString("device_registration"));
    }
}
