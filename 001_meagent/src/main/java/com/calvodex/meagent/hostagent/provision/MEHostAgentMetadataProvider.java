/*
 * Reads and writes the version records of the agent framework application. A single query joins
 * MeApplication through MeApplicationAgent and MeApplicationAgentMetadata to
 * MeApplicationAgentVersion and keeps only the application named "ME Agent Framework". The
 * DataObject it returns is the working set for provisioning. A caller fetches it with
 * getMeHostAgent and passes it, with a list of metadata beans, to
 * addOrUpdatedHostAgentMetadataToDo. That method adds or refreshes two version rows per metadata
 * ID, one of type AGENT_BINARY and one of type AGENT_UPGRADER, and writes every change back in one
 * update; the upgrade check servlet reads the upgrader rows through the same query.
 */
package com.calvodex.meagent.hostagent.provision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.applicationagent.provision.MEAgentMetadataProvider;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEHostAgentMetadataProvider extends MEAgentMetadataProvider {

    private final Logger logger = MELoggerHandler.getServerLogger();

    private MEHostAgentMetadataProvider() {
        super();
    }

    /**
     * Builds a new provider on each call rather than handing out a shared one, so the servlet gets
     * a fresh instance per request.
     */
    public static MEHostAgentMetadataProvider getInstance() {
        return new MEHostAgentMetadataProvider();
    }

    /**
     * Returns the joined rows for the framework application, further narrowed by the caller's
     * criteria when given; null criteria returns every version row of that application. Any
     * failure is logged and yields null, so callers must handle a null result before reading rows.
     */
    public DataObject getMeHostAgent(Criteria criteria) {
        DataObject meApplicationAgentInfoDo = null;
        try {
            logger.log(Level.FINE, "getMeApplicationAgent(): Fetch AppAgent details for: ", criteria);
            SelectQuery meApplicationAgentSeletQuery = new SelectQueryImpl(Table.getTable("MeApplication"));
            // Selects all columns so that rows of each joined table can be read back from the
            // result by table name, as the servlet does for MeApplicationAgentVersion.
            meApplicationAgentSeletQuery.addSelectColumn(new Column(null, "*"));
            meApplicationAgentSeletQuery.addJoin(new Join("MeApplication", "MeApplicationAgent", new String[]{"ME_APPLICATION_ID"}, new String[]{"ME_APPLICATION_ID"}, 1));
            meApplicationAgentSeletQuery.addJoin(new Join("MeApplicationAgent", "MeApplicationAgentMetadata", new String[]{"APPLICATION_AGENT_ID"}, new String[]{"APPLICATION_AGENT_ID"}, 1));
            meApplicationAgentSeletQuery.addJoin(new Join("MeApplicationAgentMetadata", "MeApplicationAgentVersion", new String[]{"METADATA_ID"}, new String[]{"METADATA_ID"}, 1));
            // The application-name filter is always applied and caller criteria are ANDed onto it,
            // so they can only narrow the result and never reach another application.
            Criteria includeHostCriteria = new Criteria(Column.getColumn("MeApplication", "APPLICATION_NAME"), "ME Agent Framework", QueryConstants.EQUAL);
            if (criteria != null) {
                meApplicationAgentSeletQuery.setCriteria(includeHostCriteria.and(criteria));
            } else {
                meApplicationAgentSeletQuery.setCriteria(includeHostCriteria);
            }
            meApplicationAgentInfoDo = persistence.get(meApplicationAgentSeletQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "getMeApplicationAgent(): Caught exception while retrieving ME AppAgent Info from DB.", ex);
        }
        return meApplicationAgentInfoDo;
    }

    /**
     * Expects meApplicationAgentDo to come from getMeHostAgent so that existing version rows can
     * be found with getRow. For each bean it upserts the binary row and then the upgrader row,
     * adding the metadata ID once per row touched, so beans with IDs 5 and 7 return [5, 5, 7, 7].
     * A null or empty DataObject skips all work and returns an empty list. Any failure, including
     * a null bean list, is logged and rethrown as MEAgentException with EXTERNAL_ERROR.
     */
    public List<Long> addOrUpdatedHostAgentMetadataToDo(DataObject meApplicationAgentDo, List<MEHostAgentMetadataBean> configurationMetaDataList) throws MEAgentException {

        List<Long> metadataToUpdate = new ArrayList<>();
        try {
            Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();

            if (meApplicationAgentDo != null && !meApplicationAgentDo.isEmpty()) {

                for (MEHostAgentMetadataBean metadata : configurationMetaDataList) {

                    Long agentMetaID = metadata.getMeAppMetadataId();
                    Criteria appAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), agentMetaID, QueryConstants.EQUAL);
                    Criteria versionType = new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), MEAgentServerConstants.AGENT_BINARY, QueryConstants.EQUAL);
                    // Matches on both METADATA_ID and the binary type within the passed
                    // DataObject, so the upgrader row stored under the same ID is never picked
                    // here.
                    Row meAppAgentRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", appAgentCriteria.and(versionType));


                    // check insert or update for MeApplicationAgentVersion
                    if (meAppAgentRow == null) {
                        // insert
                        meAppAgentRow = new Row("MeApplicationAgentVersion");
                        meAppAgentRow.set("APPLICATION_VERSION", metadata.getApplicationVersion());
                        meAppAgentRow.set("APPLICATION_CHECKSUM", metadata.getApplicationChecksum());
                        meAppAgentRow.set("PUBLISH_URL", metadata.getApplicationPublishUrl());
                        meAppAgentRow.set("LOCAL_PATH", metadata.getApplicationLocalUrl());
                        // Type and metadata ID are set only on insert; the update branch leaves
                        // them as they are, since they are the keys the lookup above matched on.
                        meAppAgentRow.set("APPLICATION_TYPE", MEAgentServerConstants.AGENT_BINARY);
                        meAppAgentRow.set("METADATA_ID", agentMetaID);
                        // PUBLISHED_TIME is refreshed on both insert and update, so it records the
                        // latest provisioning rather than the first.
                        meAppAgentRow.set("PUBLISHED_TIME", MEApplicationUtil.getCurrentTime());
                        meApplicationAgentDo.addRow(meAppAgentRow);
                        metadataToUpdate.add(agentMetaID);
                        logger.log(Level.INFO, "Added Host Agent binary for Metadata tag {0} ", metadata.getApplicationTag());
                    } else {
                        meAppAgentRow.set("APPLICATION_VERSION", metadata.getApplicationVersion());
                        meAppAgentRow.set("APPLICATION_CHECKSUM", metadata.getApplicationChecksum());
                        meAppAgentRow.set("PUBLISH_URL", metadata.getApplicationPublishUrl());
                        meAppAgentRow.set("LOCAL_PATH", metadata.getApplicationLocalUrl());
                        meAppAgentRow.set("PUBLISHED_TIME", MEApplicationUtil.getCurrentTime());
                        meApplicationAgentDo.updateRow(meAppAgentRow);
                        metadataToUpdate.add(agentMetaID);
                        logger.log(Level.INFO, "Updated Host Agent binary for Metadata tag {0} ", metadata.getApplicationTag());
                    }
                    // check insert or update for the upgrader row in MeApplicationAgentVersion
                    appAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), agentMetaID, QueryConstants.EQUAL);
                    // The upgrader row shares the bean's APPLICATION_VERSION with the binary row
                    // but takes its checksum, publish URL and local path from the
                    // upgrader-specific getters.
                    versionType = new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), MEAgentServerConstants.AGENT_UPGRADER, QueryConstants.EQUAL);
                    Row meAgentUpgraderVersionRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", appAgentCriteria.and(versionType));
                    if (meAgentUpgraderVersionRow == null) {
                        meAgentUpgraderVersionRow = new Row("MeApplicationAgentVersion");
                        meAgentUpgraderVersionRow.set("APPLICATION_VERSION", metadata.getApplicationVersion());
                        meAgentUpgraderVersionRow.set("APPLICATION_CHECKSUM", metadata.getApplicationUpgraderChecksum());
                        meAgentUpgraderVersionRow.set("APPLICATION_TYPE", MEAgentServerConstants.AGENT_UPGRADER);
                        meAgentUpgraderVersionRow.set("PUBLISH_URL", metadata.getApplicationUpgraderPublishUrl());
                        meAgentUpgraderVersionRow.set("LOCAL_PATH", metadata.getApplicationUpgraderLocalUrl());
                        meAgentUpgraderVersionRow.set("METADATA_ID", agentMetaID);
                        meAgentUpgraderVersionRow.set("PUBLISHED_TIME", MEApplicationUtil.getCurrentTime());
                        meApplicationAgentDo.addRow(meAgentUpgraderVersionRow);
                        metadataToUpdate.add(agentMetaID);
                        logger.log(Level.INFO, "added Host Agent upgrader for Metadata tag {0} ", metadata.getApplicationTag());
                    } else {
                        meAgentUpgraderVersionRow.set("APPLICATION_VERSION", metadata.getApplicationVersion());
                        meAgentUpgraderVersionRow.set("APPLICATION_CHECKSUM", metadata.getApplicationUpgraderChecksum());
                        meAgentUpgraderVersionRow.set("PUBLISH_URL", metadata.getApplicationUpgraderPublishUrl());
                        meAgentUpgraderVersionRow.set("LOCAL_PATH", metadata.getApplicationUpgraderLocalUrl());
                        meAgentUpgraderVersionRow.set("PUBLISHED_TIME", MEApplicationUtil.getCurrentTime());
                        meApplicationAgentDo.updateRow(meAgentUpgraderVersionRow);
                        metadataToUpdate.add(agentMetaID);
                        logger.log(Level.INFO, "Updated Host Agent upgrader for Metadata tag {0} ", metadata.getApplicationTag());
                    }
                }
                // All staged adds and updates for every bean reach the database in this one call.
                // If any bean throws first, the loop exits before this line and nothing is
                // written, though the passed DataObject keeps its in-memory changes.
                persistence.update(meApplicationAgentDo);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught exception while provisioning", e);
            throw new MEAgentException(e.getMessage(), MEAgentErrorCodes.EXTERNAL_ERROR);
        }

        return metadataToUpdate;

    }

}
