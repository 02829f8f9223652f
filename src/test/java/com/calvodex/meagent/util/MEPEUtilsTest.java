/*
 * Checks the registration JSON built for host agents. The server is started with ME_PE_CLASSNAME
 * naming the nested header class, whose configuration echoes its inputs, so the test can see which
 * tenant and arguments were passed through.
 */
package com.calvodex.meagent.util;

import com.calvodex.meagent.LaunchedServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class MEPEUtilsTest {

    /** The larger product's header API, named by ME_PE_CLASSNAME: supplies the agent configuration. */
    public static class ProductHeaderAPI extends MEPEHeaderAPI {
        @Override
        public JSONObject applicationConfiguration(String tenantUUID, String... args) {
            // Echoes the tenant and the arguments back, so the assertions can check what
            // constructMePeJson handed to the configured class.
            return new JSONObject().put("tenant", tenantUUID).put("args", new JSONArray(args));
        }
    }

    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start("ME_PE_CLASSNAME=" + ProductHeaderAPI.class.getName());
    }

    /** Error path: no JSON without a tenant. */
    @Test
    void nothingWithoutTenant() {
        // An empty tenant UUID yields an empty object rather than null or an exception.
        assertEquals("{}", MEPEUtils.getInstance().constructMePeJson("").toString());
    }

    /** On the started server, the registration JSON carries the settings' server UUID and base URL, the tenant, the server info the launcher handed over and the configured class's configuration. */
    @Test
    void registrationJsonFromSettings() {
        JSONObject meagent = MEPEUtils.getInstance().constructMePeJson(LaunchedServer.TENANT_UUID, "silent").getJSONObject("meagent");
        JSONObject register = meagent.getJSONObject("application_server_register");
        // The server UUID is the fixed value from the settings the launched server uses, and the
        // base URL there is empty.
        assertEquals("6f1c2b7a-3d4e-4f50-8a9b-0c1d2e3f4a5b", register.getString("server_uuid"));
        assertEquals("", register.getString("server_base_url"));
        assertEquals(LaunchedServer.TENANT_UUID, register.getString("me_tenant_uuid"));
        JSONObject serverInfo = register.getJSONObject("serverinfo");
        assertEquals("http", serverInfo.getString("serverprotocol"));
        // The plain port is whatever port the launcher picked, compared as a string; the secure
        // port is expected to be a fixed 8443.
        assertEquals(String.valueOf(LaunchedServer.port()), serverInfo.getString("serverport"));
        assertEquals("8443", serverInfo.getString("serversecureport"));
        assertEquals(LaunchedServer.TENANT_UUID, meagent.getJSONObject("configuration").getString("tenant"));
        assertEquals("[\"silent\"]", meagent.getJSONObject("configuration").getJSONArray("args").toString());
    }
}
