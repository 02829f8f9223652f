/*
 * Runs the tenant migration patch through the launcher and checks its two effects. Tenant 1 gets a
 * fresh UUID in place of the one the server started with. A status row takes the tenant of its
 * legacy target mapping, while a status row with no mapping keeps a null tenant.
 */
package com.calvodex.meagent.service.patch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.meagent.LaunchedServer;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.launcher.MEAgentServerLauncher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class PPM10214501TO31252801Test {

    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start();
    }

    /**
     * Inserts a status row and reads the generated ME_APPLICATION_AGENT_STATUS_ID back from the
     * DataObject that add returns, since the row built here never has its id set.
     */
    private static Long addStatus() throws Exception {
        Row status = new Row("MeApplicationAgentStatus");
        status.set("APPLICATION_AGENT_ID", 2L);
        status.set("STATUS", 1);
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(status);
        dataObject = ASApiFactoryProvider.getPersistenceAPI().getPersistence().add(dataObject);
        return (Long) dataObject.getFirstRow("MeApplicationAgentStatus").get("ME_APPLICATION_AGENT_STATUS_ID");
    }

    /**
     * Reads ME_TENANT_ID of one status row; get(0) assumes a row with that id exists.
     */
    private static Object tenantOf(Long statusId) throws Exception {
        return LaunchedServer.rows("MeApplicationAgentStatus",
                new Criteria(new Column("MeApplicationAgentStatus", "ME_APPLICATION_AGENT_STATUS_ID"), statusId, 0)).get(0).get("ME_TENANT_ID");
    }

    private static Object tenantUuid() throws Exception {
        return LaunchedServer.rows("MeTenantDetails", new Criteria(new Column("MeTenantDetails", "ME_TENANT_ID"), 1L, 0)).get(0).get("TENANT_UUID");
    }

    /** The launcher's patch run gives the tenant a new UUID and copies the legacy target mapping's tenant onto its status row only. */
    @Test
    void patchMigratesTenantUuidAndStatusTenant() throws Exception {
        // Two rows are added so the test can tell a mapped status from an unmapped one after the
        // patch.
        Long mapped = addStatus();
        Long unmapped = addStatus();
        Row mapping = new Row("MeApplicationAgentTargetMapping");
        mapping.set("ME_APPLICATION_AGENT_STATUS_ID", mapped);
        mapping.set("ME_TENANT_ID", 1L);
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(mapping);
        ASApiFactoryProvider.getPersistenceAPI().getPersistence().add(dataObject);

        // The patch is named by class name and method name as strings, so renaming postPPMPatch
        // breaks this call only at run time.
        MEAgentServerLauncher.runPatch(PPM10214501TO31252801.class.getName(), "postPPMPatch");
        Object uuid = tenantUuid();
        assertNotEquals(LaunchedServer.TENANT_UUID, uuid);
        // 36 characters fits the usual 8-4-4-4-12 hyphenated UUID form.
        assertEquals(36, uuid.toString().length());
        assertEquals(1L, tenantOf(mapped));
        assertNull(tenantOf(unmapped));
    }
}
