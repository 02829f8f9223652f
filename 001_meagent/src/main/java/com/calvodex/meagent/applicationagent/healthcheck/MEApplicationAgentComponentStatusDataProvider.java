/*
 * Reads application agent component status rows from the MEManagedComponentTag table and turns
 * each into an MEApplicationAgentComponentStatus. Lookups go by resource ID, by application name
 * (resolved through MEAgentHandler to its metadata IDs), or by name, tag and version for one
 * resource. Every query path ends in rowToStatusObj, which fills the bean from the row and then
 * calls setApplicationAgentDetails to add the agent name and tag from the agent's metadata. Two
 * per-instance maps cache agent lookups by name and by metadata ID, and these last only as long as
 * the caller keeps one instance.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MEApplicationAgentComponentStatusDataProvider {

    private final Logger appAgentDataProv = MELoggerHandler.getApplicationAgentDataProvider();
    /**
     * Caches MEAgentHandler results per application name, including null results, so an unknown
     * name is looked up only once per instance.
     */
    private Map<String, JSONObject> applnNameMap = new HashMap<>();
    /**
     * Agent JSON keyed by metadata ID, filled by setApplicationAgentDetails; it is a plain HashMap
     * whose entries are never removed.
     */
    private Map<Long, JSONObject> metadataIds = new HashMap<>();

    private MEApplicationAgentComponentStatusDataProvider() {

    }

    /**
     * Returns a new provider on each call, so the caches are not shared between callers.
     */
    public static MEApplicationAgentComponentStatusDataProvider getInstance() {
        return new MEApplicationAgentComponentStatusDataProvider();
    }

    /**
     * Get application agent status by the resource id
     *
     * @param me_resource_id resource id of the target
     * @return list of status of application agents
     */
    public List<MEApplicationAgentComponentStatus> getApplicationAgentStatus(Long me_resource_id) {
        // Collects one status per MEManagedComponentTag row for the resource, in the order the
        // DataObject yields them. An empty list means no rows, while null signals a query failure.
        List<MEApplicationAgentComponentStatus> resultSet = new ArrayList<MEApplicationAgentComponentStatus>();
        // Selecting every column lets rowToStatusObj read STATUS, the versions, REMARKS,
        // MODIFIED_TIME, ME_RESOURCE_ID and TAG_METADATA_ID from the same row.
        SelectQuery applnAgentStatus = new SelectQueryImpl(Table.getTable("MEManagedComponentTag"));
        applnAgentStatus.addSelectColumn(Column.getColumn("MEManagedComponentTag", "*"));
        // 0 = equal comparison
        Criteria resourceCriteria = new Criteria(Column.getColumn("MEManagedComponentTag", "ME_RESOURCE_ID"), me_resource_id, QueryConstants.EQUAL);
        applnAgentStatus.setCriteria(resourceCriteria);
        Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
        try {
            DataObject dataObject = persistence.get(applnAgentStatus);
            Iterator iterator = dataObject.getRows("MEManagedComponentTag");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                MEApplicationAgentComponentStatus statusObjFromRow = rowToStatusObj(row);
                resultSet.add(statusObjFromRow);
            }
            return resultSet;
        } catch (Exception e) {
            // Failures are logged and reported as null rather than thrown, so callers must tell
            // null (error) apart from an empty list (no rows).
            appAgentDataProv.log(Level.SEVERE, "exception while getting details from db", e);
            return null;
        }
    }

    /**
     * Get application agent status for the device by the given application name
     *
     * @param me_resource_id resource id of the target
     * @param appName        application name whose status needs to be fetched
     * @return the application agent status
     */
    public List<MEApplicationAgentComponentStatus> getApplicationAgentStatus(Long me_resource_id, String appName) {
        // Fetches statuses for every resource running the named agent, then filters in memory down
        // to this resource. A null from that lookup (query failure) is passed through as null, and
        // an unknown name gives an empty list.
        List<MEApplicationAgentComponentStatus> appAgentStatusList = getApplicationAgentStatus(appName);
        if (appAgentStatusList == null) {
            return null;
        }
        List<MEApplicationAgentComponentStatus> resultSet = new ArrayList<MEApplicationAgentComponentStatus>();
        for (MEApplicationAgentComponentStatus status : appAgentStatusList) {
            if (status.getMe_resource_id().equals(me_resource_id)) {
                resultSet.add(status);
            }
        }
        return resultSet;
    }

    /**
     * Get application agent status by the application name
     *
     * @param appName app name of application agent
     * @return the status of an application agent
     */
    public List<MEApplicationAgentComponentStatus> getApplicationAgentStatus(String appName) {
        JSONObject status = null;
        List<MEApplicationAgentComponentStatus> resultSet = new ArrayList<MEApplicationAgentComponentStatus>();
        if (!applnNameMap.containsKey(appName)) {
            status = MEAgentHandler.getInstance().getMeApplicationAgentByName(appName);
            applnNameMap.put(appName, status);
        } else {
            status = applnNameMap.get(appName);
        }
        // An unknown application name returns an empty list, not null, unlike the database-failure
        // path below.
        if (status == null) {
            return resultSet;
        }

        // This local list shadows the metadataIds cache field and only gathers the agent's
        // METADATA_ID values, one per tag, for the IN criterion; for example, IDs 11 and 12 select
        // rows tagged with either one.
        List<Long> metadataIds = new ArrayList<Long>();
        JSONArray appAgentMetaArray = status.getJSONArray("METADATA");
        for (int appAgentMeta = 0; appAgentMeta < appAgentMetaArray.length(); appAgentMeta++) {
            JSONObject appAgentMetaObj = appAgentMetaArray.getJSONObject(appAgentMeta);
            metadataIds.add(appAgentMetaObj.getLong("METADATA_ID"));
        }
        SelectQuery applnAgentStatus = new SelectQueryImpl(Table.getTable("MEManagedComponentTag"));
        applnAgentStatus.addSelectColumn(Column.getColumn("MEManagedComponentTag", "*"));
        // 8 = "in" comparison
        Criteria versionCriteria = new Criteria(Column.getColumn("MEManagedComponentTag", "TAG_METADATA_ID"), metadataIds.toArray(), QueryConstants.IN);
        applnAgentStatus.setCriteria(versionCriteria);
        Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
        try {
            DataObject dataObject = persistence.get(applnAgentStatus);
            Iterator iterator = dataObject.getRows("MEManagedComponentTag");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                MEApplicationAgentComponentStatus statusObjFromRow = rowToStatusObj(row);
                resultSet.add(statusObjFromRow);
            }
            return resultSet;
        } catch (Exception e) {
            appAgentDataProv.log(Level.SEVERE, "exception while getting details from db", e);
            return null;
        }
    }

    /**
     * Get application agent status for the device by the given application name, app tag and app version
     *
     * @param me_resource_id resource id of the target
     * @param appName        name of the application whose status needs to be fetched
     * @param appTag         tag of the application
     * @param appVersion     version of the application
     * @return the application agent status
     */
    public MEApplicationAgentComponentStatus getApplicationAgentStatus(Long me_resource_id, String appName, String appTag, String appVersion) {
        SelectQuery applnAgentStatus = new SelectQueryImpl(Table.getTable("MEManagedComponentTag"));
        if (appName != null) {
            JSONObject status = null;
            if (!applnNameMap.containsKey(appName)) {
                status = MEAgentHandler.getInstance().getMeApplicationAgentByName(appName);
                applnNameMap.put(appName, status);
            } else {
                status = applnNameMap.get(appName);
            }
            if (status == null) {
                return null;
            }
            // Starts at -1 and ends as the ID of the last METADATA entry whose
            // APPLICATION_TAG_NAME equals appTag, or simply the last entry when appTag is null. If
            // nothing matches, -1 goes into the query unchanged.
            Long appMetaId = -1L;
            JSONArray appAgentMetaArray = status.getJSONArray("METADATA");
            for (int appAgentMeta = 0; appAgentMeta < appAgentMetaArray.length(); appAgentMeta++) {
                JSONObject appAgentMetaObj = appAgentMetaArray.getJSONObject(appAgentMeta);
                if (appTag == null || appAgentMetaObj.getString("APPLICATION_TAG_NAME").equals(appTag)) {
                    appMetaId = appAgentMetaObj.getLong("METADATA_ID");
                }
            }

            applnAgentStatus.addSelectColumn(Column.getColumn("MEManagedComponentTag", "*"));
            Criteria metadataCriteria = new Criteria(Column.getColumn("MEManagedComponentTag", "TAG_METADATA_ID"), appMetaId, QueryConstants.EQUAL);
            Criteria resourceCriteria = new Criteria(Column.getColumn("MEManagedComponentTag", "ME_RESOURCE_ID"), me_resource_id, QueryConstants.EQUAL);
            Criteria versionCriteria = new Criteria(Column.getColumn("MEManagedComponentTag", "VERSION"), appVersion, QueryConstants.EQUAL);
            // All three conditions must hold, so a row qualifies only for this metadata ID, this
            // resource and this exact version string.
            applnAgentStatus.setCriteria(metadataCriteria.and(resourceCriteria).and(versionCriteria));
            Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
            try {
                DataObject dataObject = persistence.get(applnAgentStatus);
                // Only one row is read even if the criteria match several, and rowToStatusObj
                // builds the single result from it.
                Row row = dataObject.getRow("MEManagedComponentTag");
                MEApplicationAgentComponentStatus statusObjFromRow = rowToStatusObj(row);
                return statusObjFromRow;
            } catch (Exception e) {
                appAgentDataProv.log(Level.SEVERE, "exception while getting details from db", e);
                return null;
            }
        }
        // A null appName skips the query entirely and yields null.
        return null;
    }

    /**
     * Converts the row to MEApplicationAgentComponentStatus object
     *
     * @param row payload from DB to be converted to an obj
     * @return MEApplicationAgentComponentStatus object
     */
    private MEApplicationAgentComponentStatus rowToStatusObj(Row row) {
        // The casts expect STATUS as Integer and MODIFIED_TIME, ME_RESOURCE_ID and TAG_METADATA_ID
        // as Long. status_message is derived from the same STATUS value, so a row with 4 gets
        // UNINSTALL FAILURE.
        MEApplicationAgentComponentStatus componentStatus = new MEApplicationAgentComponentStatus();
        componentStatus.setStatus((Integer) row.get("STATUS"));
        componentStatus.setPrevious_version((String) row.get("PREVIOUS_VERSION"));
        componentStatus.setVersion((String) row.get("VERSION"));
        componentStatus.setRemarks((String) row.get("REMARKS"));
        componentStatus.setUpdated_time((Long) row.get("MODIFIED_TIME"));
        componentStatus.setStatus_message(getStatusMessage((Integer) row.get("STATUS")));
        componentStatus.setMe_resource_id((Long) row.get("ME_RESOURCE_ID"));
        // Runs last because it may issue another metadata query; its result supplies the agent
        // name and tag.
        setApplicationAgentDetails(componentStatus, (Long) row.get("TAG_METADATA_ID"));
        return componentStatus;
    }

    /**
     * Set message based on the status code
     *
     * @param status code
     * @return status message
     */
    private String getStatusMessage(int status) {
        // Codes outside 1 to 6 match no case and leave the message null.
        String message = null;
        switch (status) {
            case 1: {
                message = "INSTALL SUCCESSFUL";
                break;
            }

            case 2: {
                message = "INSTALL FAILURE";
                break;
            }

            case 3: {
                message = "UNINSTALL SUCCESSFUL";
                break;
            }

            case 4: {
                message = "UNINSTALL FAILURE";
                break;
            }

            case 5: {
                message = "UPGRADE SUCCESSFUL";
                break;
            }

            case 6: {
                message = "UPGRADE FAILURE";
                break;
            }
        }
        return message;
    }

    /**
     * Set application agent details to MEApplicationAgentComponentStatus object
     *
     * @param componentStatus component status object
     * @param metadataId      metadata id for the specific application tag information
     */
    private void setApplicationAgentDetails(MEApplicationAgentComponentStatus componentStatus, Long metadataId) {
        JSONObject jsonObject = null;
        // A cache hit skips the MEAgentHandler query; on either path the object is stored again
        // under the same key at the end.
        if (metadataIds.containsKey(metadataId)) {
            jsonObject = metadataIds.get(metadataId);
        } else {
            Criteria metadataCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "METADATA_ID"), metadataId, QueryConstants.EQUAL);
            JSONArray jsonArray = MEAgentHandler.getInstance().getMeApplicationAgents(metadataCriteria, null);
            // Only the first agent returned for the metadata ID is used.
            jsonObject = jsonArray.getJSONObject(0);
        }

        componentStatus.setApplication_agent_name(jsonObject.getString("APPLICATION_AGENT_NAME"));
        JSONArray meMetadataArray = jsonObject.getJSONArray("METADATA");
        // The tag name comes from the first METADATA entry of the returned agent.
        JSONObject metadataObj = meMetadataArray.getJSONObject(0);
        componentStatus.setApplication_tag(metadataObj.getString("APPLICATION_TAG_NAME"));
        metadataIds.put(metadataId, jsonObject);
    }
}
