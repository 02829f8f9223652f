/*
 * Writes per-component status reported by an application agent into MEManagedComponentTag, one row
 * per resource and tag. setApplicationAgentStatus maps each reported tag name to its METADATA_ID
 * through MeApplicationAgentMetadata, drops names that have no metadata row, and pairs each id
 * with its status. addOrUpdateApplicationAgentComponent then loads the existing rows for that
 * resource and those ids in one query. It adds or updates a row for each pair in memory and saves
 * them all with a single update call, using the column mapping in setStatusRow for both cases.
 */
package com.calvodex.meagent.applicationagent.healthcheck;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.applicationagent.provision.MEAgentMetadataProvider;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEApplicationAgentStatusUpdator {

    Logger logger = MELoggerHandler.getMEApplicationAgentStatusUpdator();

    /**
     * Each call builds a new instance, and an instance holds only a logger, so callers share no
     * state through it.
     */
    public static MEApplicationAgentStatusUpdator getInstance() {
        return new MEApplicationAgentStatusUpdator();
    }

    public void setApplicationAgentStatus(Long me_resource_id, List<MEApplicationAgentComponentStatus> applicationagentstatus) throws DataAccessException {

        // Tag names are gathered first so that all metadata rows come back from one IN query
        // instead of one query per status.
        List<String> appTagName = new ArrayList<String>();
        for (int i = 0; i < applicationagentstatus.size(); i++) {
            appTagName.add(applicationagentstatus.get(i).getApplication_tag());
        }
        Criteria appAgentMetaCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"), appTagName.toArray(), QueryConstants.IN);

        DataObject meAgentDataObject = MEAgentMetadataProvider.getInstance().getMeApplicationAgent(appAgentMetaCriteria);

        List<Long> tagIds = new ArrayList<>();

        List<MEApplicationAgentComponentStatusPair> applicationAgentComponentStatusPairs = new ArrayList<>();

        for (MEApplicationAgentComponentStatus componentStatus : applicationagentstatus) {
            String tagName = componentStatus.getApplication_tag();

            Criteria tagCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"), tagName, QueryConstants.EQUAL);
            // The lookup runs against the already fetched DataObject, not the database. A tag name
            // with no metadata row gives null, and that status is dropped without a log entry.
            Row tagRow = meAgentDataObject.getRow("MeApplicationAgentMetadata", tagCriteria);

            if (tagRow != null) {
                Long tagMetadataID = (Long) tagRow.get("METADATA_ID");
                // tagIds and the pair list grow together, so they always hold the same ids in the
                // same order.
                tagIds.add(tagMetadataID);

                MEApplicationAgentComponentStatusPair componentStatusPair = new MEApplicationAgentComponentStatusPair();
                componentStatusPair.setComponentStatus(componentStatus);
                componentStatusPair.setApplicationTagID(tagMetadataID);
                applicationAgentComponentStatusPairs.add(componentStatusPair);
            }
        }
        addOrUpdateApplicationAgentComponent(me_resource_id, applicationAgentComponentStatusPairs, tagIds);

    }

    private void addOrUpdateApplicationAgentComponent(Long me_resource_id, List<MEApplicationAgentComponentStatusPair> applicationAgentComp, List<Long> appMetadataTagIds) {

        // Ids are rebuilt only when none are passed in. From setApplicationAgentStatus both lists
        // always match, so an empty id list here means the pair list is empty too.
        if (appMetadataTagIds == null || appMetadataTagIds.isEmpty()) {
            appMetadataTagIds = new ArrayList<>();
            for (MEApplicationAgentComponentStatusPair componentsPair : applicationAgentComp) {
                appMetadataTagIds.add(componentsPair.getApplicationTagID());
            }
        }

        SelectQuery componentStatusQuery = new SelectQueryImpl(Table.getTable("MEManagedComponentTag"));
        componentStatusQuery.addSelectColumn(Column.getColumn("MEManagedComponentTag", "*"));
        // Restricting the query to this resource and these tag ids fetches only the rows that may
        // need an update.
        Criteria appAgentMetaCriteria = new Criteria(Column.getColumn("MEManagedComponentTag", "TAG_METADATA_ID"), appMetadataTagIds.toArray(), QueryConstants.IN);
        Criteria resourceIdCriteria = new Criteria(Column.getColumn("MEManagedComponentTag", "ME_RESOURCE_ID"), me_resource_id, QueryConstants.EQUAL);
        componentStatusQuery.setCriteria(resourceIdCriteria.and(appAgentMetaCriteria));

        Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();

        try {
            DataObject resultSet = persistence.get(componentStatusQuery);
            for (MEApplicationAgentComponentStatusPair componentsPair : applicationAgentComp) {
                Long applnMetadata = componentsPair.getApplicationTagID();

                Criteria tagIdCriteria = new Criteria(Column.getColumn("MEManagedComponentTag", "TAG_METADATA_ID"), applnMetadata, QueryConstants.EQUAL);
                Criteria groupedCriteria = tagIdCriteria.and(resourceIdCriteria);
                // The match on tag id and resource id runs inside the fetched result and finds the
                // existing row for this component, if there is one.
                Row currentRow = resultSet.getRow("MEManagedComponentTag", groupedCriteria);

                if (currentRow == null) {
                    Row addStatusRow = new Row("MEManagedComponentTag");
                    setStatusRow(componentsPair, addStatusRow, me_resource_id);
                    // ADDED_TIME is set only on new rows. An update therefore keeps the first add
                    // time while MODIFIED_TIME moves forward.
                    addStatusRow.set("ADDED_TIME", componentsPair.getComponentStatus().getUpdated_time());
                    try {
                        resultSet.addRow(addStatusRow);
                    } catch (Exception e) {
                        // A row that fails is logged and skipped, and the loop goes on, so the
                        // remaining rows are still saved.
                        logger.log(Level.SEVERE, "Exception while adding row data to dataobject\n", e);
                    }
                } else {
                    Row row = setStatusRow(componentsPair, currentRow, me_resource_id);
                    try {
                        resultSet.updateRow(row);

                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while updating row data to dataobject\n", e);
                    }
                }
            }
            // All added and changed rows are written by this one call after the loop. An exception
            // from the fetch or from this write is logged and not rethrown, so the caller sees no
            // failure.
            persistence.update(resultSet);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting data from table\n", e);
        }
    }

    /**
     * Sets every status column, including the TAG_METADATA_ID and ME_RESOURCE_ID used for
     * matching, and returns the same row. New and existing rows therefore get identical values
     * apart from ADDED_TIME.
     */
    private Row setStatusRow(MEApplicationAgentComponentStatusPair componentStatusPair, Row row, Long me_resource_id) {
        MEApplicationAgentComponentStatus componentStatus = componentStatusPair.getComponentStatus();
        row.set("STATUS", componentStatus.getStatus());
        row.set("PREVIOUS_VERSION", componentStatus.getPrevious_version());
        row.set("REMARKS", componentStatus.getRemarks());
        row.set("TAG_METADATA_ID", componentStatusPair.getApplicationTagID());
        row.set("MODIFIED_TIME", componentStatus.getUpdated_time());
        row.set("ME_RESOURCE_ID", me_resource_id);
        row.set("VERSION", componentStatus.getVersion());
        return row;
    }


}
