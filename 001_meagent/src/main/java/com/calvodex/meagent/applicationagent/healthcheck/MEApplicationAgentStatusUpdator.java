/*
 * Stores the status an agent reports for each of its application agent components in the
 * MEManagedComponentTag table. setApplicationAgentStatus resolves each reported name, tag and
 * version against the agent definitions from MEAgentHandler to find the tag's metadata id. It
 * passes the resulting pairs to addOrUpdateApplicationAgentComponent. That method loads the
 * existing rows for the resource and those ids in one query. It then updates matching rows or adds
 * new ones through setStatusRow, and writes the whole DataObject back in a single persistence
 * update.
 */
package com.calvodex.meagent.applicationagent.healthcheck;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.applicationagent.provision.MEAgentHandler;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MEApplicationAgentStatusUpdator {
    Logger logger= MELoggerHandler.getMEApplicationAgentStatusUpdator();
    /**
     * Creates a fresh instance on every call rather than returning a shared one.
     */
    public static MEApplicationAgentStatusUpdator getInstance() {
        return new MEApplicationAgentStatusUpdator();
    }

    public MEApplicationAgentStatusUpdator()
    {

    }


    /**
     * A status is kept only when its name, tag and version all match an entry from MEAgentHandler;
     * any other status is dropped without a log. For example, a status with name A, tag T and
     * version 2.0 pairs with METADATA_ID 7 only if agent A has a METADATA entry tagged T with id 7
     * whose VERSION list contains 2.0. Each matching version entry adds one pair, so a version
     * listed twice yields two pairs.
     */
    public void setApplicationAgentStatus(Long me_resource_id, List<MEApplicationAgentComponentStatus> applicationAgentStatus)
    {
        // The names are gathered first so that all agent definitions are fetched in a single call
        // rather than once per status.
        String appAgentNames [] = new String[applicationAgentStatus.size()];
        for (int i = 0; i < applicationAgentStatus.size(); i++) {
            appAgentNames[i]=applicationAgentStatus.get(i).getApplication_agent_name();
        }
        JSONArray appAgentArray=MEAgentHandler.getInstance().getMeApplicationAgentsByNames(appAgentNames);
        // Pair each reported status with the metadata id of its matching agent name, tag and version
        List<MEApplicationAgentComponentStatusPair> appAgentCompStatusPairs=new ArrayList<>();
        for(MEApplicationAgentComponentStatus componentStatus:applicationAgentStatus)
        {
            String appName=componentStatus.getApplication_agent_name();
            for(int appAgentIdx=0;appAgentIdx<appAgentArray.length();appAgentIdx++)
            {
                JSONObject appObj=appAgentArray.getJSONObject(appAgentIdx);
                if(appObj.getString("APPLICATION_AGENT_NAME").equals(appName))
                {
                    JSONArray appAgentMetaArray=appObj.getJSONArray("METADATA");
                    for(int appAgentMetaIdx=0;appAgentMetaIdx<appAgentMetaArray.length();appAgentMetaIdx++)
                    {
                        JSONObject appAgentMetaObj=appAgentMetaArray.getJSONObject(appAgentMetaIdx);
                        if(appAgentMetaObj.getString("APPLICATION_TAG_NAME").equals(componentStatus.getApplication_tag()))
                        {
                            Long appMetaId=appAgentMetaObj.getLong("METADATA_ID");
                            JSONArray versionArray=appAgentMetaObj.getJSONArray("VERSION");
                            for(int versionIdx=0;versionIdx<versionArray.length();versionIdx++)
                            {
                                JSONObject versionObj=versionArray.getJSONObject(versionIdx);
                                // A status with a null version throws a NullPointerException here,
                                // and this method does not catch it.
                                if(componentStatus.getVersion().equals(versionObj.getString("APPLICATION_VERSION")))
                                {
                                    MEApplicationAgentComponentStatusPair statusPair=new MEApplicationAgentComponentStatusPair();
                                    statusPair.setComponentStatus(componentStatus);
                                    statusPair.setApplicationTagID(appMetaId);
                                    appAgentCompStatusPairs.add(statusPair);
                                }
                            }
                        }
                    }
                }
            }
        }
        addOrUpdateApplicationAgentComponent(me_resource_id,appAgentCompStatusPairs);
    }

    /**
     * Reads before writing so that each pair can choose between insert and update against the rows
     * that already exist for this resource. The query is limited to the collected tag ids, so only
     * the relevant rows are loaded.
     */
    private void addOrUpdateApplicationAgentComponent(Long me_resource_id,List<MEApplicationAgentComponentStatusPair> applicationAgentComp)
    {
        List<Long> appMetadataTagIds=new ArrayList<>();

        for(MEApplicationAgentComponentStatusPair componentsPair:applicationAgentComp)
        {
            appMetadataTagIds.add(componentsPair.getApplicationTagID());
        }
        SelectQuery componentStatusQuery=new SelectQueryImpl(Table.getTable("MEManagedComponentTag"));
        componentStatusQuery.addSelectColumn(Column.getColumn("MEManagedComponentTag","*"));
        Criteria appAgentMetaCriteria=new Criteria(Column.getColumn("MEManagedComponentTag","TAG_METADATA_ID"),appMetadataTagIds.toArray(),QueryConstants.IN);
        Criteria resourceIdCriteria=new Criteria(Column.getColumn("MEManagedComponentTag","ME_RESOURCE_ID"),me_resource_id,QueryConstants.EQUAL);
        // A row is identified by the resource together with the tag metadata id, so both
        // conditions are required.
        componentStatusQuery.setCriteria(resourceIdCriteria.and(appAgentMetaCriteria));
        Persistence persistence=ASApiFactoryProvider.getPersistenceAPI().getPersistence();
        try
        {

            DataObject resultSet=persistence.get(componentStatusQuery);
            for(MEApplicationAgentComponentStatusPair componentsPair:applicationAgentComp)
            {
                Long applnMetadata=componentsPair.getApplicationTagID();
                Criteria applnMetadataCriteria=new Criteria(Column.getColumn("MEManagedComponentTag","TAG_METADATA_ID"),applnMetadata,QueryConstants.EQUAL);
                Criteria groupedCriteria=applnMetadataCriteria.and(resourceIdCriteria);
                // The lookup runs against the DataObject already loaded, not the database, so no
                // further query is issued per pair.
                Row currentRow=resultSet.getRow("MEManagedComponentTag",groupedCriteria);
                if(currentRow==null)
                {
                    Row addStatusRow=new Row("MEManagedComponentTag");
                    addStatusRow=setStatusRow(componentsPair,addStatusRow,me_resource_id);
                    // A failed add or update is logged and skipped, so the other pairs can still
                    // be written by the final update.
                    try
                    {
                        resultSet.addRow(addStatusRow);

                    }catch (Exception e)
                    {
                        logger.log(Level.SEVERE,"Exception while adding row data to dataobject\n",e);
                    }
                }else {
                    Row row=setStatusRow(componentsPair,currentRow,me_resource_id);
                    try
                    {
                        resultSet.updateRow(row);
                    }catch (Exception e)
                    {
                        logger.log(Level.SEVERE,"Exception while updating row data to dataobject\n",e);
                    }
                }

            }
            // Inserts and updates collected above reach the database only here. If the initial
            // read fails, nothing is written.
            persistence.update(resultSet);
        }catch (Exception e)
        {
            // Any exception from the read or the final write is logged and not rethrown, so
            // callers get no sign that the status was not stored.
            logger.log(Level.SEVERE,"Exception while getting data from table\n",e);

        }
    }

    /**
     * Fills the Row object it receives and returns that same object, so the new-row and
     * existing-row paths share one mapping. On update, ME_RESOURCE_ID and TAG_METADATA_ID are
     * rewritten with the values the row was found by.
     */
    private Row setStatusRow(MEApplicationAgentComponentStatusPair componentStatuspair,Row row,Long me_resource_id)
    {
        MEApplicationAgentComponentStatus componentStatus=componentStatuspair.getComponentStatus();
        row.set("STATUS", componentStatus.getStatus());
        row.set("PREVIOUS_VERSION", componentStatus.getPrevious_version());
        row.set("REMARKS", componentStatus.getRemarks());
        row.set("TAG_METADATA_ID", componentStatuspair.getApplicationTagID());
        row.set("MODIFIED_TIME", componentStatus.getUpdated_time());
        row.set("ME_RESOURCE_ID", me_resource_id);
        row.set("VERSION",componentStatus.getVersion());
        return row;
    }
}
