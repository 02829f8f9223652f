/*
 * Tests MEAgentMetadataProvider.addUpdatedMetadataVersionToDB by inserting a second agent straight
 * into the tables and checking that its version row takes the bean's version. Agent id 5 differs
 * from its application id 2, so the expected row can be reached only through the agent id.
 */
package com.calvodex.meagent.applicationagent.provision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.meagent.LaunchedServer;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MEAgentMetadataProviderTest {

    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start();
        // Waits until start-up has finished seeding before the test adds its own rows.
        LaunchedServer.await("start-up manifests", () -> Files.exists(LaunchedServer.published("agent-data/MESampleAgent/windows/MESampleAgent-manifest.json")));
    }

    private static Row row(String table, Object... columnsAndValues) {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            // Arguments alternate column name and value; an odd count throws
            // ArrayIndexOutOfBoundsException when the last name is read.
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }

    /** One agent's version rows are rewritten from its bean, for an agent whose id differs from its application's. */
    @Test
    void addUpdatedMetadataVersionToDBUpdatesTheAgentsVersionRow() throws Exception {
        DataObject rows = new WritableDataObject();
        rows.addRow(row("MeApplicationAgent", "APPLICATION_AGENT_ID", 5L, "ME_APPLICATION_ID", 2L, "APPLICATION_AGENT_NAME", "MESecondAgent"));
        rows.addRow(row("MeApplicationAgentMetadata", "METADATA_ID", 6L, "APPLICATION_AGENT_ID", 5L, "APPLICATION_TAG_NAME", "mesecondagent-win", "OS_TYPE", "windows"));
        rows.addRow(row("MeApplicationAgentVersion", "METADATA_ID", 6L, "APPLICATION_VERSION", "1.0.0", "APPLICATION_TYPE", 0));
        ASApiFactoryProvider.getPersistenceAPI().getPersistence().add(rows);

        MEApplicationAgentBean bean = new MEApplicationAgentBean(5L);
        // The tag name matches the inserted metadata row; of the bean's fields, only the new
        // version 2.0.0 is checked afterwards.
        bean.addMEApplicationMetadata(new MEApplicationMetadataBean("mesecondagent-win", "2.0.0", "abc", null, "/agent-data/MESecondAgent/windows/second.msi", "agents/second.msi", 0));
        MEAgentMetadataProvider.getInstance().addUpdatedMetadataVersionToDB(bean);

        Criteria version = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), 6L, 0);
        assertEquals("2.0.0", LaunchedServer.rows("MeApplicationAgentVersion", version).get(0).get("APPLICATION_VERSION"));
    }
}
