/*
 * Tests DynamicVariableHandler through two views. One is the MeDynamicVariableResolver table, read
 * directly. The other is the dynamic_variables object served by GET
 * /me-agent/external-service-registry, which registry() fetches after checking for status 1.
 * Variables come from single calls and from a properties file in the server home. The first
 * assertion needs the shared server to hold no variable when this test starts.
 */
package com.calvodex.meagent.server.dynamicresolver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.meagent.LaunchedServer;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DynamicVariableHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start();
    }

    private static JSONObject registry() throws Exception {
        HttpResponse<String> response = LaunchedServer.send("GET", "/me-agent/external-service-registry", null);
        assertEquals(200, response.statusCode());
        JSONObject body = new JSONObject(response.body());
        assertEquals("1", body.getString("status"));
        // The registry payload sits under message; dynamic_variables is absent from it while no
        // variable exists.
        return body.getJSONObject("message");
    }

    /** Variables written through the handler (one by one and from a properties file) are stored, read and served by the registry. */
    @Test
    void variablesAreStoredAndServed() throws Exception {
        assertFalse(registry().has("dynamic_variables"));
        DynamicVariableHandler handler = DynamicVariableHandler.getInstance();
        handler.addOrUpdateDynamicVariable("gateway_url", "https://old");
        handler.addOrUpdateDynamicVariable("gateway_url", "https://gw");
        Files.writeString(LaunchedServer.home().resolve("dynamic-variables.properties"), "relay_host=relay.local\n");
        // The file name is resolved against the server home, where the line above wrote it, and
        // each key=value line becomes a variable.
        handler.readAndAddDynamicVarFromProperty("dynamic-variables.properties");

        Criteria gateway = new Criteria(new Column("MeDynamicVariableResolver", "DYNAMIC_VARIABLE"), "gateway_url", 0);
        assertEquals("https://gw", LaunchedServer.rows("MeDynamicVariableResolver", gateway).get(0).get("VALUE"));
        // getDynamicVariables returns an object holding only the requested name and its value.
        assertEquals("{\"relay_host\":\"relay.local\"}", handler.getDynamicVariables("relay_host").toString());
        JSONObject served = registry().getJSONObject("dynamic_variables");
        assertEquals("https://gw", served.getString("gateway_url"));
        assertEquals("relay.local", served.getString("relay_host"));

        handler.deleteDynamicVariable("gateway_url");
        assertTrue(LaunchedServer.rows("MeDynamicVariableResolver", gateway).isEmpty());
        // Deleting removes the row and the served entry, while dynamic_variables itself stays
        // because relay_host remains.
        assertFalse(registry().getJSONObject("dynamic_variables").has("gateway_url"));
    }

    /** Error paths: blank input is refused; a missing properties file is an external error. */
    @Test
    void invalidInputIsRefused() {
        DynamicVariableHandler handler = DynamicVariableHandler.getInstance();
        // An empty value, a null name and an empty name are all INVALID_OBJECT.
        assertEquals(MEAgentErrorCodes.INVALID_OBJECT, assertThrows(MEAgentException.class, () -> handler.addOrUpdateDynamicVariable("key", "")).getErrorCodes());
        assertEquals(MEAgentErrorCodes.INVALID_OBJECT, assertThrows(MEAgentException.class, () -> handler.deleteDynamicVariable(null)).getErrorCodes());
        assertEquals(MEAgentErrorCodes.INVALID_OBJECT, assertThrows(MEAgentException.class, () -> handler.getDynamicVariables("")).getErrorCodes());
        // A properties file that does not exist under the server home is reported as
        // EXTERNAL_ERROR.
        assertEquals(MEAgentErrorCodes.EXTERNAL_ERROR,
                assertThrows(MEAgentException.class, () -> handler.readAndAddDynamicVarFromProperty("no-such.properties")).getErrorCodes());
    }
}
