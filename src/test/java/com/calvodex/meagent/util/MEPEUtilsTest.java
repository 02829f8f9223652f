package com.calvodex.meagent.util;

import com.calvodex.meagent.LaunchedServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MEPEUtilsTest {

    /** The larger product's header API, named by ME_PE_CLASSNAME: supplies the agent configuration. */
    public static class ProductHeaderAPI extends MEPEHeaderAPI {
        @Override
        public JSONObject applicationConfiguration(String tenantUUID, String... args) {
            return new JSONObject().put("tenant", tenantUUID).put("args", new JSONArray(args));
        }
    }

    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start("ME_PE_CLASSNAME=" + ProductHeaderAPI.class.getName());
    }

    /** J30 error paths: no JSON without a tenant, nor before the protocol and ports are set. */
    @Test
    @Order(1)
    void nothingWithoutTenantOrServerSettings() {
        assertEquals("{}", MEPEUtils.getInstance().constructMePeJson(LaunchedServer.TENANT_UUID).toString());
        MEPEUtils.getInstance().setProtocol("https");
        MEPEUtils.getInstance().setHttpPort("8080");
        MEPEUtils.getInstance().setHttpsPort("8443");
        assertEquals("{}", MEPEUtils.getInstance().constructMePeJson("").toString());
    }

    /** J30: the registration JSON carries the server UUID from the settings, the tenant, the server info and the configured class's configuration. */
    @Test
    @Order(2)
    void registrationJsonFromSettings() {
        MEPEUtils.getInstance().setServerIP("127.0.0.1");
        JSONObject meagent = MEPEUtils.getInstance().constructMePeJson(LaunchedServer.TENANT_UUID, "silent").getJSONObject("meagent");
        JSONObject register = meagent.getJSONObject("application_server_register");
        assertEquals("6f1c2b7a-3d4e-4f50-8a9b-0c1d2e3f4a5b", register.getString("server_uuid"));
        assertEquals(LaunchedServer.TENANT_UUID, register.getString("me_tenant_uuid"));
        JSONObject serverInfo = register.getJSONObject("serverinfo");
        assertEquals("127.0.0.1", serverInfo.getString("serveripaddress"));
        assertEquals("https", serverInfo.getString("serverprotocol"));
        assertEquals("8080", serverInfo.getString("serverport"));
        assertEquals("8443", serverInfo.getString("serversecureport"));
        assertEquals(LaunchedServer.TENANT_UUID, meagent.getJSONObject("configuration").getString("tenant"));
        assertEquals("[\"silent\"]", meagent.getJSONObject("configuration").getJSONArray("args").toString());
    }
}
