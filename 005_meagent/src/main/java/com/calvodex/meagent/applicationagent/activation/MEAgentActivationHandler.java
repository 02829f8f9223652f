/*
 * Records activation status reported for application agents and regenerates the per-tenant agent
 * store files that describe them. Status input arrives as beans or as a JSON array. The workflow
 * fills missing agent ids by UUID lookup, keeps only beans whose ids the agent handler's check
 * returns, saves them through the activation data provider, then republishes the store for the
 * batch's tenants. Publishing joins status rows with agent, metadata and version rows, builds one
 * JSON entry per agent and OS, and groups agents by tenant. It then writes a windows, linux and
 * mac file for each tenant and records each written file in server provisioning.
 */
package com.calvodex.meagent.applicationagent.activation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.applicationagent.provision.MEAgentHandler;
import com.calvodex.meagent.applicationagent.provision.MEAgentMetadataProvider;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.server.MEAgentServerDataProvider;
import com.calvodex.meagent.server.MEAgentServerFilesHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.calvodex.meagent.tenant.METenantDataProvider;
import com.calvodex.meagent.util.MEAgentApiFactoryProvider;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The MEAgentActivationHandler class is responsible for handling the activation status and updates for ME Application Agents.
 */

public class MEAgentActivationHandler {

    /**
     * Diagnostic log for the whole class, including warnings on bad input and the single catch in
     * the store publisher.
     */
    private final Logger logger = MELoggerHandler.getServerLogger();
    /**
     * Receives only the short store-generation events from publishing, alongside the matching
     * entries on the server logger.
     */
    private final Logger activityLogger = MELoggerHandler.getActivityLogger();

    /**
     * Returns a fresh handler on each call; since the only fields are the two loggers, instances
     * carry no state between calls.
     */
    public static MEAgentActivationHandler getInstance() {
        return new MEAgentActivationHandler();
    }

    /**
     * This method updates the status of a list of MEApplicationAgentStatusBean objects and saves the updated statuses.
     *
     * @param meAppStatusList A list of MEApplicationAgentStatusBean objects to be updated.
     * @return boolean indicating whether the update was successful or not.
     */
    public boolean meApplicationStatusUpdateWorkflow(List<MEApplicationAgentStatusBean> meAppStatusList) throws MEAgentException, DataAccessException {

        // Stays false for a null or empty list and when no bean survives the provisioning filter,
        // so false does not by itself mean a failed write.
        boolean status = false;

        if (meAppStatusList != null && !meAppStatusList.isEmpty()) {

            // Ids must be filled before the sets below are built, or a bean known only by UUID
            // would add null to the id set. This call throws before any write if a bean has
            // neither an id nor a UUID, or if its UUID has no agent row.
            meAppStatusList = setApplicationIds(meAppStatusList);

            // Sets drop duplicates, so two reports for agent 7 in tenant "t1" yield one id and one
            // tenant entry.
            Set<Long> meApplicationAgentIds = new HashSet<>();
            Set<String> meTenantUUIDs = new HashSet<>();
            for (MEApplicationAgentStatusBean statusBean : meAppStatusList) {
                meApplicationAgentIds.add(statusBean.getMeApplicationAgentId());
                meTenantUUIDs.add(statusBean.getMeTenantUUID());
            }

            // The returned ids decide which beans go on; beans whose id is not returned are
            // dropped below without an error.
            Set<Long> checkIds = MEAgentHandler.getInstance().checkIfTheApplicationIsProvisioned(meApplicationAgentIds);

            List<MEApplicationAgentStatusBean> updatedStatusBeanList = getVerifiedStatusBeans(meAppStatusList, checkIds);

            if (!updatedStatusBeanList.isEmpty()) {
                // The id list passed here is the checked subset, while the tenant list still holds
                // every tenant seen in the input, including tenants whose beans were filtered out.
                status = MEAgentActivationDataProvider.getInstance()
                        .meApplicationStatusUpdate(updatedStatusBeanList, new ArrayList<>(checkIds), new ArrayList<>(meTenantUUIDs));
                // Runs after the update whatever boolean it returned, and republishes only the
                // tenants in this batch. The publisher swallows its own exceptions, so a failed
                // publish does not change the returned status.
                publishTenantApplicationAgentStore(new ArrayList(meTenantUUIDs));
            }
        }
        return status;
    }

    /**
     * This method sets the Application Agent IDs for a list of MEApplicationAgentStatusBean objects.
     * If the Application Agent IDs are missing, it fetches the IDs from the database using the UUIDs provided in the status beans.
     *
     * @param meApplicationAgentBeanList The list of MEApplicationAgentStatusBean objects to set the Application Agent IDs for.
     * @return The updated list of MEApplicationAgentStatusBean objects with the Application Agent IDs set.
     * @throws MEAgentException If the Application Agent UUID or ID is missing.
     * @throws DataAccessException If there is an error accessing the data.
     */
    private List<MEApplicationAgentStatusBean> setApplicationIds(List<MEApplicationAgentStatusBean> meApplicationAgentBeanList) throws MEAgentException, DataAccessException {

        // UUIDs of beans that lack an id, collected so that a single IN query resolves all of
        // them.
        List<String> appUUIDs = new ArrayList<>();

        if (meApplicationAgentBeanList != null && !meApplicationAgentBeanList.isEmpty()) {
            for (MEApplicationAgentStatusBean statusBean : meApplicationAgentBeanList) {

                // Beans that already carry an id are left as they are and never looked up.
                if (statusBean.getMeApplicationAgentId() == null) {

                    if (!MEApplicationUtil.isEmptyString(statusBean.getMeApplicationAgentUuid())) {
                        appUUIDs.add(statusBean.getMeApplicationAgentUuid());
                    } else {
                        // Validation happens in this first pass, so a missing UUID aborts before
                        // the database is queried.
                        logger.log(Level.WARNING, "ME Application Agent UUID is missing for the status bean {0}", statusBean);
                        throw new MEAgentException("Application Agent UUID number is missing ", MEAgentErrorCodes.INVALID_OBJECT);
                    }

                }
            }

            Map<String, Long> appUUIDIdMap = new HashMap<>();

            if (!appUUIDs.isEmpty()) {
                // One IN query covers all pending UUIDs; duplicate UUIDs in the list are harmless
                // because the map below is keyed by UUID.
                Criteria applicationAgentIdCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_UUID"), appUUIDs.toArray(), QueryConstants.IN);

                // Uses the fetch without joins, since only the id and UUID columns of the agent
                // rows are read below.
                DataObject dataObject = MEAgentMetadataProvider.getInstance().getMeApplicationAgentNoJoin(applicationAgentIdCriteria);

                // An empty result leaves the map empty, which makes the second pass throw on the
                // first bean still lacking an id.
                if (!dataObject.isEmpty()) {
                    Iterator iterator = dataObject.getRows("MeApplicationAgent");

                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        Long applicationAgentId = (Long) row.get("APPLICATION_AGENT_ID");
                        String applicationAgentUuid = (String) row.get("APPLICATION_AGENT_UUID");
                        appUUIDIdMap.put(applicationAgentUuid, applicationAgentId);
                    }
                }
            }

            // The second pass writes the ids into the caller's beans in place; if it throws part
            // way, beans earlier in the list already hold their ids.
            for (MEApplicationAgentStatusBean statusBean : meApplicationAgentBeanList) {

                if (statusBean.getMeApplicationAgentId() == null && !MEApplicationUtil.isEmptyString(statusBean.getMeApplicationAgentUuid())) {

                    Long applicationAgentId = appUUIDIdMap.get(statusBean.getMeApplicationAgentUuid());

                    if (applicationAgentId != null) {
                        statusBean.setMeApplicationAgentId(applicationAgentId);
                    } else {
                        logger.log(Level.WARNING, "ME Application Agent ID is not found for the UUID {0}", statusBean.getMeApplicationAgentUuid());
                        throw new MEAgentException("Application Agent ID is not found for the UUID", MEAgentErrorCodes.INVALID_OBJECT);
                    }
                }

            }
        }

        // Returns the same list instance it received, now with ids filled, so the caller's
        // reassignment does not make a copy.
        return meApplicationAgentBeanList;
    }

    /**
     * Retrieves the verified status beans from the provided list of status beans based on the provided verified IDs.
     *
     * @param meAppStatusList The list of status beans to be verified.
     * @param checkIds        The set of verified IDs.
     * @return The updated list of status beans containing only the verified status beans.
     */
    private List<MEApplicationAgentStatusBean> getVerifiedStatusBeans(List<MEApplicationAgentStatusBean> meAppStatusList, Set<Long> checkIds) {
        List<MEApplicationAgentStatusBean> updatedStatusBeanList = new ArrayList<>();

        // Input order is kept, and a bean is kept only when its id is in the checked set: with
        // checkIds {3} and beans for ids 3, 5, 3, the result holds the two beans for 3.
        for (MEApplicationAgentStatusBean statusBean : meAppStatusList) {
            if (checkIds.contains(statusBean.getMeApplicationAgentId())) {
                updatedStatusBeanList.add(statusBean);
            }
        }
        return updatedStatusBeanList;
    }

    /**
     * Updates the status of the provided list of MEApplicationAgentStatusBean objects.
     *
     * @param meAppStatusList The list of MEApplicationAgentStatusBean objects to be updated.
     * @return true if the update was successful, false otherwise.
     * @throws MEAgentException If an error occurs during the update process.
     */

    public boolean meApplicationStatusUpdate(List<MEApplicationAgentStatusBean> meAppStatusList) throws MEAgentException {
        // Unlike the workflow method, this variant does not resolve ids from UUIDs, does not
        // filter by the provisioning check and does not republish the agent store; the beans must
        // already carry their ids.
        if (meAppStatusList != null && !meAppStatusList.isEmpty()) {
            Set<Long> meApplicationAgentIds = new HashSet<>();
            Set<String> meTenantUUIDs = new HashSet<>();
            for (MEApplicationAgentStatusBean statusBean : meAppStatusList) {
                meApplicationAgentIds.add(statusBean.getMeApplicationAgentId());
                meTenantUUIDs.add(statusBean.getMeTenantUUID());
            }

            // The id and tenant lists are de-duplicated through the sets, so repeated beans do not
            // repeat entries in either list.
            return MEAgentActivationDataProvider.getInstance()
                    .meApplicationStatusUpdate(meAppStatusList, new ArrayList<>(meApplicationAgentIds), new ArrayList<>(meTenantUUIDs));
        }
        // A null or empty list skips the data provider entirely.
        return false;
    }

    /**
     * Updates the status of the provided ME Application status array.
     *
     * @param meApplicationStatusArray The array of ME Application status objects to be updated.
     * @return true if the update was successful, false otherwise.
     * @throws MEAgentException If any required field is missing in the ME Application status objects.
     */

    public boolean meApplicationStatusUpdate(JSONArray meApplicationStatusArray) throws MEAgentException, DataAccessException {
        // A null array returns false; an empty array reaches the workflow with an empty list,
        // which also returns false.
        if (meApplicationStatusArray != null) {
            List<MEApplicationAgentStatusBean> meApplicationAgentStatusBeans = new ArrayList<>();
            Set<Long> meApplicationAgentIds = new HashSet<>();

            // Each element must be a JSON object holding all three keys. The first element missing
            // a key throws, so nothing in the batch is saved when any element is invalid.
            for (int i = 0; i < meApplicationStatusArray.length(); i++) {
                JSONObject meApplicationStatusObject = meApplicationStatusArray.getJSONObject(i);
                if (!meApplicationStatusObject.has("APPLICATION_AGENT_ID")) {
                    throw new MEAgentException("Application Agent Id number is missing ", MEAgentErrorCodes.INVALID_OBJECT);
                }
                if (!meApplicationStatusObject.has("TENANT_UUID")) {
                    throw new MEAgentException("ME tenant UUID number is missing ", MEAgentErrorCodes.INVALID_OBJECT);
                }
                if (!meApplicationStatusObject.has("STATUS")) {
                    throw new MEAgentException("Status is missing ", MEAgentErrorCodes.INVALID_OBJECT);
                }

                // The tenant UUID and status must already be a String and an Integer. Any other
                // type throws ClassCastException.
                Long applicationAgentId = meApplicationStatusObject.getLong("APPLICATION_AGENT_ID");
                String tenantUUID = (String) meApplicationStatusObject.get("TENANT_UUID");
                Integer status = (Integer) meApplicationStatusObject.get("STATUS");

                // Each bean is built with its id already set, so the workflow's UUID lookup has
                // nothing to resolve for these beans.
                MEApplicationAgentStatusBean statusBean = new MEApplicationAgentStatusBean(applicationAgentId, tenantUUID, status);
                meApplicationAgentStatusBeans.add(statusBean);
                meApplicationAgentIds.add(applicationAgentId);
            }

          // Hands over to the full workflow, so JSON input also gets the provisioning check and
          // the store republish.
          return meApplicationStatusUpdateWorkflow(meApplicationAgentStatusBeans);
        }
        return false;
    }

    public void publishTenantApplicationAgentStore() {
        // Passing null builds no tenant filter, so the store is regenerated for whatever status
        // rows the data provider returns without a criteria.
        publishTenantApplicationAgentStore(null);
    }

    public void publishTenantApplicationAgentStore(List<String> meTenantUUIDs) {

        // Every failure below ends in the single catch at the bottom, including a missing tenant
        // row or a file write error. The failure is logged and not rethrown, and files already
        // written for earlier tenants stay in place.
        try {
            logger.log(Level.INFO, "----------------------- START OF PUBLISHING APPLICATION AGENT STORE -----------------------");
            Criteria meTenantIdCriteria = null;

            // An empty list is treated like null and gives no tenant criteria.
            if (meTenantUUIDs != null && meTenantUUIDs.size() > 0) {
                meTenantIdCriteria = new Criteria(Column.getColumn("MeTenantDetails", "TENANT_UUID"), meTenantUUIDs.toArray(), QueryConstants.IN);
            }

            // This data object supplies both the MeApplicationAgentStatus rows and the
            // MeTenantDetails rows used later to map tenant ids to UUIDs.
            DataObject meApplicationStatusDo = MEAgentActivationDataProvider.getInstance().getMeApplicationAgentStatusDo(meTenantIdCriteria);

            if (meApplicationStatusDo != null && !meApplicationStatusDo.isEmpty()) {
                // Agent details are fetched in one IN query over the agent ids of all status rows,
                // then matched to each status row in memory.
                List applicationAgentIds = MEApplicationUtil.getColumnValuesAsList(meApplicationStatusDo.getRows("MeApplicationAgentStatus"), "APPLICATION_AGENT_ID");
                Criteria applicationAgentIdListCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), applicationAgentIds.toArray(), QueryConstants.IN);
                DataObject meAgentDo = MEAgentMetadataProvider.getInstance().getMeApplicationAgent(applicationAgentIdListCriteria);

                Iterator meApplicationAgentStatusIterator = meApplicationStatusDo.getRows("MeApplicationAgentStatus");

                // Maps each tenant UUID to the set of agent ids that have a status row in that
                // tenant; this decides which entries go into each tenant's files.
                Map<String, Set<Long>> tenantIdAgentList = new HashMap<>();
                Map<Long, JSONObject> agentIdStatusObj = new HashMap<>();
                // Per-OS maps from agent id to the JSON entry for that agent. There is one entry
                // per agent and OS, and the same object is shared by every tenant whose set
                // contains the agent.
                Map<Long, JSONObject> agentIdStatusObj_win = new HashMap<>();
                Map<Long, JSONObject> agentIdStatusObj_linux = new HashMap<>();
                Map<Long, JSONObject> agentIdStatusObj_mac = new HashMap<>();

                // The outer loop runs over status rows, so an agent mapped to two tenants is
                // visited twice, and the second visit merges into the entries built by the first.
                while (meApplicationAgentStatusIterator.hasNext()) {
                    Row meStatusRow = (Row) meApplicationAgentStatusIterator.next();
                    // A status row whose agent is absent from the agent data object is skipped,
                    // and its agent is not added to any tenant set.
                    Row meAgentRow = meAgentDo.getRow("MeApplicationAgent", new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), meStatusRow.get("APPLICATION_AGENT_ID"), QueryConstants.EQUAL));

                    if (meAgentRow != null) {
                        // There is one metadata row per OS build of the agent; each one is handled
                        // separately and lands in the map for its OS.
                        Iterator<Row> meMetadataRowItr = meAgentDo.getRows("MeApplicationAgentMetadata", new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_AGENT_ID"), meAgentRow.get("APPLICATION_AGENT_ID"), QueryConstants.EQUAL));

                        while (meMetadataRowItr.hasNext()) {
                            // Cleared when the metadata row has no version row, so no new entry is
                            // created for that OS; an existing entry for the agent is still
                            // merged.
                            boolean isPublish = true;

                            Row meMetadataRow = meMetadataRowItr.next();

                            Row meVersionRow = meAgentDo.getRow("MeApplicationAgentVersion", new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), meMetadataRow.get("METADATA_ID"), QueryConstants.EQUAL));

                            String agentName = (String) meAgentRow.get("APPLICATION_AGENT_NAME");
                            Long agentId = (Long) meAgentRow.get("APPLICATION_AGENT_ID");
                            String osType = (String) meMetadataRow.get("OS_TYPE");
                            String metaTag = (String) meMetadataRow.get("APPLICATION_TAG_NAME");
                            String appUUID= (String) meAgentRow.get("APPLICATION_AGENT_UUID");
                            Integer status = (Integer) meStatusRow.get("STATUS");
                            Long mappingUpdatedTime = (Long) meStatusRow.get("UPDATED_TIME");
                            // Stays zero when there is no version row, so the mapping time alone
                            // then wins the comparison below.
                            Long versionUpdatedTime = 0L;

                            if (meVersionRow != null) {
                                versionUpdatedTime = (Long) meVersionRow.get("PUBLISHED_TIME");
                            } else {
                                isPublish = false;
                                logger.log(Level.SEVERE, "ME Application Agent ID {0} Version provision is missing for metadata {1}.", new Object[]{agentId, metaTag});
                            }

                            Long updatedTime;
                            // The entry's time is the later of the status row's update and the
                            // version's publish. With mapping 5000 and version 8000 it is 8000,
                            // which is stored below as "8" after division by 1000.
                            if (mappingUpdatedTime >= versionUpdatedTime) {
                                updatedTime = mappingUpdatedTime;
                            } else {
                                updatedTime = versionUpdatedTime;
                            }


                            String metadataFileName = (String) meAgentRow.get("APPLICATION_AGENT_NAME");

                            JSONObject prevStatusObj = new JSONObject();

                            // Only "windows", "linux" and "mac" select a per-OS map and a manifest
                            // name; for agent name "abc" on linux, the name becomes
                            // "linux/abc-manifest.json".
                            switch (osType) {
                                case "windows":
                                    prevStatusObj = agentIdStatusObj_win.getOrDefault(agentId, null);
                                    metadataFileName = "windows/" + metadataFileName + "-manifest.json";
                                    break;

                                case "linux":
                                    prevStatusObj = agentIdStatusObj_linux.getOrDefault(agentId, null);
                                    metadataFileName = "linux/" + metadataFileName + "-manifest.json";
                                    break;

                                case "mac":
                                    prevStatusObj = agentIdStatusObj_mac.getOrDefault(agentId, null);
                                    metadataFileName = "mac/" + metadataFileName + "-manifest.json";
                                    break;

                                default:
                                    break;

                            }

                            String filePublishPath = null;

                            // Without a runtime path, the example above becomes
                            // contextPath/agent-data/abc/linux/abc-manifest.json; otherwise the
                            // runtime path and a slash are put in front.
                            if (MEApplicationUtil.isEmptyString(MEAgentServerConstants.getInstance().runTimeFilePath)) {
                                filePublishPath = MEAgentServerConstants.getInstance().contextPath + "/" + "agent-data" + "/" + agentName + "/" + metadataFileName;
                            } else {
                                filePublishPath = MEAgentServerConstants.getInstance().runTimeFilePath + "/" + MEAgentServerConstants.getInstance().contextPath + "/" + "agent-data" + "/" + agentName + "/" + metadataFileName;
                            }

                            // An entry already exists when the same agent and OS were met in an
                            // earlier status row, such as the agent's row in another tenant, so
                            // the two rows are merged instead of replaced.
                            if (prevStatusObj != null) {
                                boolean change = false;
                                // Values are kept as strings in the JSON, so they are parsed back
                                // into numbers before comparing.
                                Long prevUpdateTime = Long.valueOf(prevStatusObj.getString("published_time"));

                                // Both fields only move upward. With a stored time "8" and status
                                // "1", a row with time 5000 and status 2 keeps "8" but sets status
                                // "2". The name, UUID and manifest path stay those of the first
                                // row.
                                if (prevUpdateTime <= (updatedTime / 1000)) {
                                    prevStatusObj.put("published_time", String.valueOf(updatedTime/1000));
                                    change = true;
                                }

                                int prevStatus = Integer.parseInt(prevStatusObj.getString("status"));
                                if(prevStatus <= status) {
                                    prevStatusObj.put("status", String.valueOf(status));
                                    change = true;
                                }

                                agentIdStatusObj.put(agentId, prevStatusObj);
                                if(change) {
                                    switch (osType) {
                                        case "windows":
                                            agentIdStatusObj_win.put(agentId, prevStatusObj);
                                            break;

                                        case "linux":
                                            agentIdStatusObj_linux.put(agentId, prevStatusObj);
                                            break;

                                        case "mac":
                                            agentIdStatusObj_mac.put(agentId, prevStatusObj);
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            } else if (isPublish) {
                                // Fields of one store entry: the time is the chosen updated time
                                // divided by 1000, and the status is the status row's integer,
                                // both stored as strings.
                                JSONObject statusObj = new JSONObject();
                                statusObj.put("published_time", String.valueOf(updatedTime/1000));
                                statusObj.put("application_name", agentName);
                                statusObj.put("application_uuid", appUUID);
                                statusObj.put("status", String.valueOf(status));
                                statusObj.put("meta_file_path", filePublishPath);

                                switch (osType) {
                                    case "windows":
                                        agentIdStatusObj_win.put(agentId, statusObj);
                                        break;

                                    case "linux":
                                        agentIdStatusObj_linux.put(agentId, statusObj);
                                        break;

                                    case "mac":
                                        agentIdStatusObj_mac.put(agentId, statusObj);
                                        break;

                                    default:
                                        break;
                                }
                            }

                            // This runs for every metadata row, even when no entry was created, so
                            // a tenant can list an agent that has no entry on some OS. Such agents
                            // are skipped when the arrays are built.
                            Long tenantId = (Long) meStatusRow.get("ME_TENANT_ID");

                            // The tenant UUID comes from the MeTenantDetails rows of the status
                            // data object; a missing row throws here and ends publishing through
                            // the catch.
                            Row meTenantRow = meApplicationStatusDo.getRow("MeTenantDetails",  new Criteria(Column.getColumn("MeTenantDetails", "ME_TENANT_ID"), tenantId, QueryConstants.EQUAL));

                            String tenantUUID = (String) meTenantRow.get("TENANT_UUID");

                            // Agent ids per tenant go into a set, so an agent with three OS builds
                            // is listed once.
                            if (tenantIdAgentList.containsKey(tenantUUID)) {
                                Set<Long> tenantIdAgentSet = tenantIdAgentList.get(tenantUUID);
                                tenantIdAgentSet.add(agentId);
                                tenantIdAgentList.put(tenantUUID, tenantIdAgentSet);
                            } else {
                                Set<Long> tenantIdAgentSet = new HashSet<>();
                                tenantIdAgentSet.add(agentId);
                                tenantIdAgentList.put(tenantUUID, tenantIdAgentSet);
                            }
                        }
                    }
                }

                Set<Integer> osType = new HashSet<>();

                // Files are written only for tenants that gained at least one agent above.
                if(!tenantIdAgentList.isEmpty()) {
                    String filePath = "tenants/";

                    for(Map.Entry<String, Set<Long>> tenantEntry : tenantIdAgentList.entrySet()) {

                        // Each tenant has one store file per OS under tenants/<tenant UUID>/<os>/,
                        // resolved by the provisioning API; all three paths are resolved even when
                        // only one file gets written.
                        String mefwStatusFilePath_win = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(filePath+tenantEntry.getKey()+"/"+"windows"+"/"+MEAgentServerConstants.meFwAgentMetaFile);
                        String mefwStatusFilePath_linux = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(filePath+tenantEntry.getKey()+"/"+"linux"+"/"+MEAgentServerConstants.meFwAgentMetaFile);
                        String mefwStatusFilePath_mac = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(filePath+tenantEntry.getKey()+"/"+"mac"+"/"+MEAgentServerConstants.meFwAgentMetaFile);

                        JSONArray agentStatusObjArray_win = new JSONArray();
                        JSONArray agentStatusObjArray_linux = new JSONArray();
                        JSONArray agentStatusObjArray_mac = new JSONArray();

                        // Array order follows the iteration order of the tenant's HashSet, not the
                        // order of the status rows.
                        for (Long agentId : tenantEntry.getValue()) {

                            if (agentIdStatusObj_win.containsKey(agentId)) {
                                agentStatusObjArray_win.put(agentIdStatusObj_win.get(agentId));
                            }

                            if (agentIdStatusObj_linux.containsKey(agentId)) {
                                agentStatusObjArray_linux.put(agentIdStatusObj_linux.get(agentId));
                            }

                            if (agentIdStatusObj_mac.containsKey(agentId)) {
                                agentStatusObjArray_mac.put(agentIdStatusObj_mac.get(agentId));
                            }
                        }

                        JSONObject agentStore_win = new JSONObject();
                        JSONObject agentStore_linux = new JSONObject();
                        JSONObject agentStore_mac = new JSONObject();

                        // The tenant id is read back from the status data object by UUID, because
                        // the grouping above is keyed by UUID only.
                        Row meTenantRow = meApplicationStatusDo.getRow("MeTenantDetails",  new Criteria(Column.getColumn("MeTenantDetails", "TENANT_UUID"), tenantEntry.getKey(), QueryConstants.EQUAL));

                        Long tenantId = (Long) meTenantRow.get("ME_TENANT_ID");

                        String tenantUUID = METenantDataProvider.getInstance().getTenantUUID(tenantId);

                        // From here the variable holds the tenant's relative client data directory
                        // with a trailing slash, used as the prefix of the paths recorded in
                        // server provisioning.
                        tenantUUID = MEAgentServerConstants.getRelativeClientDataDir(tenantUUID) + "/";

                        // An OS whose array is empty is not written here, so any existing file for
                        // that OS is not rewritten by this call.
                        if (agentStatusObjArray_win.length() > 0) {

                            agentStore_win.put("ApplicationAgentStore", agentStatusObjArray_win);

                            // The file holds one object whose ApplicationAgentStore key carries
                            // the array of entries; getBytes uses the platform default charset.
                            ASApiFactoryProvider.getFileAccessAPI().writeFile(mefwStatusFilePath_win, agentStore_win.toString().getBytes());

                            activityLogger.log(Level.INFO, "Windows application agent store generated");
                            logger.log(Level.INFO, "Windows application agent store generated");

                            Integer windowsDetailsStoreType = MEAgentServerConstants.WINDOWS_PLATFORM;
                            osType.add(windowsDetailsStoreType);
                            String windowsDetailsStorepath = tenantUUID+ "windows"+ "/"+MEAgentServerConstants.meFwAgentMetaFile;

                            // Records the store in server provisioning under a fixed name per OS,
                            // with the relative path and the OS's platform constant as store type.
                            MEAgentServerDataProvider.getInstance().addOrUpdateServerProvisioning(tenantId, "appagentstore-win", windowsDetailsStorepath, windowsDetailsStoreType);
                        }

                        if (agentStatusObjArray_linux.length() > 0) {

                            agentStore_linux.put("ApplicationAgentStore", agentStatusObjArray_linux);

                            ASApiFactoryProvider.getFileAccessAPI().writeFile(mefwStatusFilePath_linux, agentStore_linux.toString().getBytes());

                            activityLogger.log(Level.INFO, "Linux application agent store generated");
                            logger.log(Level.INFO, "Linux application agent store generated");

                            Integer linuxDetailsStoreType = MEAgentServerConstants.LINUX_PLATFORM;
                            osType.add(linuxDetailsStoreType);
                            String linuxDetailsStorepath = tenantUUID+ "linux"+ "/"+MEAgentServerConstants.meFwAgentMetaFile;

                            MEAgentServerDataProvider.getInstance().addOrUpdateServerProvisioning(tenantId, "appagentstore-linux", linuxDetailsStorepath, linuxDetailsStoreType);
                        }

                        if (agentStatusObjArray_mac.length() > 0) {

                            agentStore_mac.put("ApplicationAgentStore", agentStatusObjArray_mac);

                            ASApiFactoryProvider.getFileAccessAPI().writeFile(mefwStatusFilePath_mac, agentStore_mac.toString().getBytes());

                            activityLogger.log(Level.INFO, "Mac application agent store generated");
                            logger.log(Level.INFO, "Mac application agent store generated");

                            Integer macDetailsStoreType = MEAgentServerConstants.MAC_PLATFORM;
                            osType.add(macDetailsStoreType);
                            String macDetailsStorepath = tenantUUID+ "mac"+ "/"+MEAgentServerConstants.meFwAgentMetaFile;

                            MEAgentServerDataProvider.getInstance().addOrUpdateServerProvisioning(tenantId, "appagentstore-mac", macDetailsStorepath, macDetailsStoreType);
                        }

                        // Called once per tenant after the per-OS provisioning records above, even
                        // when none of the three arrays was written.
                        MEAgentServerFilesHandler.getInstance().publishServerProvisioningMeta(tenantId);

                        activityLogger.log(Level.INFO, "Application agent store for tenant UUID : {0}", tenantEntry.getKey());
                        logger.log(Level.INFO, " Application agent store generated for tenant UUID : {0}", tenantEntry.getKey());
                    }
                }
            }
            logger.log(Level.INFO, "----------------------- END OF PUBLISHING APPLICATION AGENT STORE -----------------------");

        } catch (Exception e) {
            // Only the exception's string form is logged, without its stack trace, and the method
            // returns normally.
            logger.log(Level.SEVERE, "publishTenantApplicationAgentStore(): Caught exception while generating application agent store: " + e);
        }
    }
}
