/*
 * Exercises the tenant handler against the launched server. Adding a tenant creates its database
 * row, a settings metadata row, published settings and per-OS provisioning files. The tenant can
 * then be looked up by UUID, by numeric id, or by name together with type. Deleting the tenant
 * directory removes both the published folder and the row, and adding the same name and type twice
 * is refused with the row count left unchanged.
 */
package com.calvodex.meagent.tenant;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.meagent.LaunchedServer;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class METenantHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start();
    }

    /** A new tenant gets its row, settings and provisioning files; it is found by UUID, id and name; deletion removes folder and row. */
    @Test
    void addReadAndDeleteTenant() throws Exception {
        METenantHandler handler = METenantHandler.getInstance();
        // The count is taken first and compared relatively, because the other test in this class
        // also adds a tenant and the run order is not fixed.
        int tenants = handler.getAllTenantDetails().length();
        String uuid = handler.addTenantDetails("acme", "customer");

        JSONObject byUuid = handler.getTenantDetailsByUUID(uuid);
        assertEquals("acme", byUuid.getString("TENANT_NAME"));
        Long id = byUuid.getLong("ME_TENANT_ID");
        assertEquals(uuid, handler.getTenantDetailsByID(id).getString("TENANT_UUID"));
        assertEquals(uuid, handler.getTenantDetailsByName("acme", "customer").getString("TENANT_UUID"));
        // The data provider hands the id back as text, hence String.valueOf.
        assertEquals(String.valueOf(id), METenantDataProvider.getInstance().getTenantId("acme", "customer"));
        assertEquals(tenants + 1, handler.getAllTenantDetails().length());
        assertTrue(Files.exists(LaunchedServer.published("tenants/" + uuid + "/hostagent-settings.json")));
        for (String os : new String[]{"windows", "linux", "mac"}) {
            assertTrue(Files.exists(LaunchedServer.published("tenants/" + uuid + "/" + os + "/server-provisioning.json")), os);
        }
        Criteria settingsRow = new Criteria(new Column("MeTenantMetadata", "ME_TENANT_ID"), id, 0)
                .and(new Criteria(new Column("MeTenantMetadata", "FILE_KEY"), "mehostagent-settings", 0));
        assertEquals(1, LaunchedServer.rows("MeTenantMetadata", settingsRow).size());

        // Despite its name, this call also removes the database row, as the null lookup and the
        // restored count below show.
        assertTrue(handler.deleteTenantDirectory(uuid));
        assertFalse(Files.exists(LaunchedServer.published("tenants/" + uuid)));
        assertNull(handler.getTenantDetailsByUUID(uuid));
        assertEquals(tenants, handler.getAllTenantDetails().length());
    }

    /** Error paths: a second tenant of the same name and type is refused; unknown tenants read as null. */
    @Test
    void duplicateTenantIsRefused() throws Exception {
        METenantHandler handler = METenantHandler.getInstance();
        handler.addTenantDetails("twice", "partner");
        // The refused duplicate must carry INVALID_OBJECT and must not leave a second row behind.
        MEAgentException error = assertThrows(MEAgentException.class, () -> handler.addTenantDetails("twice", "partner"));
        assertEquals(MEAgentErrorCodes.INVALID_OBJECT, error.getErrorCodes());
        Criteria named = new Criteria(new Column("MeTenantDetails", "TENANT_NAME"), "twice", 0);
        assertEquals(1, LaunchedServer.rows("MeTenantDetails", named).size());
        assertNull(handler.getTenantDetailsByUUID("no-such-tenant"));
        assertNull(handler.getTenantDetailsByID(999L));
        // A name lookup matches on name and type together, so the existing partner tenant is not
        // found as a customer.
        assertNull(handler.getTenantDetailsByName("twice", "customer"));
    }
}
