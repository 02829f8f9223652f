/*
 * Reads application agent records, their metadata, versions, dependencies and per-tenant status
 * rows from the persistence layer, and turns them into JSON arrays, beans or sets of IDs and names
 * for callers. Most lookups build a Criteria and fetch one DataObject through
 * MEAgentMetadataProvider or MEAgentActivationDataProvider. They then walk related rows inside
 * that DataObject by matching APPLICATION_AGENT_ID and METADATA_ID. An agent counts as provisioned
 * only when at least one of its metadata rows has a version row. Other paths compare stored
 * version rows with metadata from config files or a custom handler class, rewrite per-tenant,
 * per-OS store provisioning entries, and check dependency rows for cycles with a depth-first
 * search.
 */
package com.calvodex.meagent.applicationagent.provision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.applicationagent.activation.MEAgentActivationDataProvider;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.server.MEAgentServerDataProvider;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.calvodex.meagent.tenant.METenantDataProvider;
import com.calvodex.meagent.util.MEApplicationUtil;

import java.io.IOException;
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
 * Holds no per-call state apart from the logger, so the methods can be called in any order on any
 * instance.
 */
public class MEAgentHandler {

    /**
     * Every instance logs to the shared server logger, so output from all instances lands in one
     * place.
     */
    private final Logger logger = MELoggerHandler.getServerLogger();

    /**
     * Builds a fresh handler on each call rather than caching one. This is harmless because the
     * handler keeps no mutable fields.
     */
    public static MEAgentHandler getInstance() {
        return new MEAgentHandler();
    }

    /**
     * Turns every dependency row into a map from each child agent ID to its distinct parent IDs,
     * using getMapOfDependencies. A DataAccessException is logged and turned into a null result,
     * so callers must handle null as well as an empty map.
     */
    public HashMap<Long, List<Long>> getDependentMapping() {
        try {
            DataObject depObject = MEAgentMetadataProvider.getInstance().getAllDependencies(null);
            logger.log(Level.INFO, "get dependent mapping started");
            return getMapOfDependencies(depObject);
        } catch (DataAccessException e) {
            logger.log(Level.WARNING, "populateDependencyMapping(): Caught exception while dependencies", e);
            return null;
        }
    }
    
    /**
     * Returns true when the dependency rows form a cycle, and false when they don't or when there
     * are no rows. Each edge runs from APPLICATION_AGENT_ID to DEPENDENCIES_APPLICATION_ID. For
     * example, rows 1→2, 2→3 and 3→1 build {1:[2], 2:[3], 3:[1]}, and isCyclic reports true.
     * Unlike getMapOfDependencies, duplicate edges are kept here, but that changes nothing because
     * the search skips visited nodes.
     */
    public boolean meAgentDependenciesCheck() throws DataAccessException {
    	DataObject dependencyDO = MEAgentMetadataProvider.getInstance().getAllDependencies();
    	logger.log(Level.INFO, " Check ME Agent Application Agent Dependencies.");
    	// An absent or empty DataObject means no dependency rows exist, so the method reports no
    	// cycle without building a graph.
    	if (dependencyDO != null && !dependencyDO.isEmpty()) {
    		Iterator dependencyRows = dependencyDO.getRows("MeAplAgentDependenciesMapping");
    		Map<Long, ArrayList<Long>> graph = new HashMap<>();
    		 while (dependencyRows.hasNext()) {
    		        Row row = (Row) dependencyRows.next();
    		        
    		        Long appId = (Long) row.get("APPLICATION_AGENT_ID");
    		        Long depAppId = (Long) row.get("DEPENDENCIES_APPLICATION_ID");
    		        if (graph.containsKey(appId)) {
    		        	ArrayList<Long> neighbour = graph.get(appId);
    		             neighbour.add(depAppId);
    		        } else {
    		             ArrayList<Long> neighbour = new ArrayList<>();
    		            neighbour.add(depAppId);
    		             graph.put(appId, neighbour);
    		        }
    		    }
    		 return isCyclic(graph);
    	}
    	return false;
    }

	 /**
	  * Runs a depth-first search from v. visited records every node already explored. recStack
	  * holds only the nodes on the current path, so meeting one of them again means a back edge,
	  * which is a cycle. Take edges 1→2 and 2→1: visit 1, push 1, visit 2, push 2, reach 1, which
	  * is still in recStack, so the result is true.
	  */
	 private Boolean isCyclicUtil(Long v, Map<Long, ArrayList<Long>> graph, Set<Long> visited, Set<Long> recStack) {
	        // Check the path stack before visited. A node on the current path is also in visited,
	        // and testing visited first would hide the cycle.
	        if (recStack.contains(v)) {
	            return true;
	        }
	        if (visited.contains(v)) {
	            return false;
	        }
	        visited.add(v);
	        recStack.add(v);
	        // A node that appears only as a dependency has no key in the graph, so get returns
	        // null and the node is treated as having no outgoing edges.
	        List<Long> neighbours = graph.get(v);
	        if (neighbours != null) {
	            for (Long neighbour : neighbours) {
	                if (isCyclicUtil(neighbour, graph, visited, recStack)) {
	                    return true;
	                }
	            }
	        }
	        // Popping v on backtrack stops shared descendants from being mistaken for cycles. With
	        // edges 1→2, 1→3, 2→4 and 3→4, node 4 is reached twice, but only after 2 has left the
	        // stack. Without this removal, the second visit to 4 would report a false cycle.
	        recStack.remove(v);
	        return false;
	    }

	/**
	 * Starts a depth-first search from each graph key not yet visited, so disconnected groups of
	 * agents are all checked. visited and recStack are shared across roots, so no node is explored
	 * twice. The method stops at the first cycle it finds.
	 */
	private Boolean isCyclic(Map<Long, ArrayList<Long>> graph) {
		Set<Long> visited = new HashSet<>();
		Set<Long> recStack = new HashSet<>();
		for (Map.Entry<Long, ArrayList<Long>> entry : graph.entrySet()) {
			Long u = entry.getKey();
			if (!visited.contains(u) && isCyclicUtil(u, graph, visited, recStack)) {
				logger.log(Level.INFO, "isCyclic: True");
				return true;
			}
		}
		logger.log(Level.INFO, "No cyclic dependencies found in ME Agent Applications.");
		return false;
	}
    /**
     * Passes null, so the store refresh covers every agent that has a status row rather than
     * selected metadata IDs.
     */
    public void updateAgentStoreModifiedTime(){
    	updateAgentStoreModifiedTime(null);
    }
    /**
     * Collects the tenants and OS types whose application agent store needs refreshing, then calls
     * updateAgentStoreModifiedTimeForTenant. The agent IDs come from all status rows. A tenant is
     * added only when its agent has at least one metadata row in meAgentDo. Every exception,
     * including one thrown by the tenant update, is logged at SEVERE and swallowed, so the caller
     * sees no failure.
     */
    public void updateAgentStoreModifiedTime(List<Long> metadataIdsToUpdate) {
		try {
			logger.log(Level.INFO,
					" Update the ME application Metadata Updated time");
			DataObject meAgentStatusMapping = MEAgentActivationDataProvider
					.getInstance().getMeApplicationAgentStatusDo(null);
			if (meAgentStatusMapping != null
					&& !meAgentStatusMapping.isEmpty()) {
				List applicationAgentIds = MEApplicationUtil
						.getColumnValuesAsList(
								meAgentStatusMapping
										.getRows("MeApplicationAgentStatus"),
								"APPLICATION_AGENT_ID");
				// By default, agents are fetched for every agent ID that has a status row.
				Criteria applicationAgentIdListCriteria = new Criteria(
						Column.getColumn("MeApplicationAgent",
								"APPLICATION_AGENT_ID"),
						applicationAgentIds.toArray(), QueryConstants.IN);
				// When metadata IDs are given, this criteria replaces the agent-ID one. Only
				// agents and metadata matching those IDs are fetched, so status rows for other
				// agents find no agent row and are skipped below.
				if(metadataIdsToUpdate!=null)
				{
					applicationAgentIdListCriteria = new Criteria(
							Column.getColumn("MeApplicationAgentMetadata", "METADATA_ID"),
							metadataIdsToUpdate.toArray(), QueryConstants.IN);
				}
				DataObject meAgentDo = MEAgentMetadataProvider.getInstance()
						.getMeApplicationAgent(applicationAgentIdListCriteria);
				Iterator meApplicationAgentStatusIterator = meAgentStatusMapping
						.getRows("MeApplicationAgentStatus");
				Set<Long> tenantSet = new HashSet<>() ; 
				Set<String> osToUpdate = new HashSet<>() ;
				while (meApplicationAgentStatusIterator.hasNext()) {
					Row meStatusRow = (Row) meApplicationAgentStatusIterator
							.next();
					Row meAgentRow = meAgentDo
							.getRow(
									"MeApplicationAgent",
									new Criteria(
											Column.getColumn(
													"MeApplicationAgent",
													"APPLICATION_AGENT_ID"),
											meStatusRow
													.get("APPLICATION_AGENT_ID"),
											QueryConstants.EQUAL));
					// A status row whose agent was not fetched, for example when it was filtered
					// out by metadataIdsToUpdate, contributes neither a tenant nor an OS.
					if(meAgentRow == null){
						continue;
					}
					Iterator<Row> meMetadataRowItr = meAgentDo
							.getRows(
									"MeApplicationAgentMetadata",
									new Criteria(
											Column.getColumn(
													"MeApplicationAgentMetadata",
													"APPLICATION_AGENT_ID"),
											meAgentRow
													.get("APPLICATION_AGENT_ID"),
											QueryConstants.EQUAL));
			       // OS types are pooled across all tenants in one set. Each collected tenant is
			       // then refreshed for every OS type found, not only for the OS types of its own
			       // agents.
			       while(meMetadataRowItr.hasNext()){
			    	    String osType = (String)meMetadataRowItr.next().get("OS_TYPE") ;
			    	    osToUpdate.add(osType) ;
			    	    Long tenantId = (Long)meStatusRow.get("ME_TENANT_ID") ; 
			    	    tenantSet.add(tenantId) ;
			       }
				}
				updateAgentStoreModifiedTimeForTenant(tenantSet, osToUpdate);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Caught exception while getting product property: " + e);
		}
	}
    /**
     * For each tenant, builds a path of the form <relative client data
     * dir>/<os>/<meFwAgentMetaFile> and adds or updates one provisioning entry per OS named in
     * osType. Windows uses the key appagentstore-win, Linux uses appagentstore-linux and Mac uses
     * appagentstore-mac. OS matching is exact and case-sensitive, so "Windows" would not match.
     * osType must be non-null whenever tenantSet has entries.
     */
    public void updateAgentStoreModifiedTimeForTenant(Set<Long> tenantSet, Set<String> osType) throws IOException{
    	logger.log(Level.INFO, " Update the modified time for the tenant");
    	if(tenantSet != null && !tenantSet.isEmpty())
    	for(Long tenantId :tenantSet)
    	{
    		String tenantUUID = METenantDataProvider.getInstance().getTenantUUID(tenantId);
			// The tenant UUID is replaced by its client data directory with a trailing slash, so
			// each OS name below is appended as a subfolder.
			tenantUUID = MEAgentServerConstants.getRelativeClientDataDir(tenantUUID) + "/";
			String mefwStatusFilePath_win = tenantUUID + "windows" + "/"  + MEAgentServerConstants.meFwAgentMetaFile;
			String mefwStatusFilePath_linux = tenantUUID + "linux" + "/"  + MEAgentServerConstants.meFwAgentMetaFile;
			String mefwStatusFilePath_mac = tenantUUID + "mac" + "/"  + MEAgentServerConstants.meFwAgentMetaFile;
			if(osType.contains("windows")) {
			  MEAgentServerDataProvider.getInstance().addOrUpdateServerProvisioning(tenantId, "appagentstore-win",
					mefwStatusFilePath_win, MEAgentServerConstants.WINDOWS_PLATFORM);
			}
			if(osType.contains("linux")) {
			  MEAgentServerDataProvider.getInstance().addOrUpdateServerProvisioning(tenantId, "appagentstore-linux",
					mefwStatusFilePath_linux, MEAgentServerConstants.LINUX_PLATFORM);
			}
			if(osType.contains("mac")) {
				MEAgentServerDataProvider.getInstance().addOrUpdateServerProvisioning(tenantId, "appagentstore-mac",
						mefwStatusFilePath_mac, MEAgentServerConstants.MAC_PLATFORM);
			}
    	}
    }

    /**
     * Returns every matching agent as JSON, with its tenant targets and metadata versions. A null
     * criteria is passed through as null to the providers for both agents and status. The result
     * is null when no agent matches or when a DataAccessException is logged.
     */
    public JSONArray getMeApplicationAgents(Criteria agentCriteria, Criteria targetCriteria) {
    	logger.log(Level.INFO, "Inside getMeApplicationAgents method ");
        try {
        	logger.log(Level.FINE, "getMeApplicationAgents() for agent criteria {0} and status criteria {1}", new Object[]{agentCriteria, targetCriteria});
        	DataObject meAgentDataObject = null;
        	DataObject statusDataObject = null;
        	if (agentCriteria != null) {
                meAgentDataObject = MEAgentMetadataProvider.getInstance().getMeApplicationAgent(agentCriteria);
            } else {
            	meAgentDataObject = MEAgentMetadataProvider.getInstance().getMeApplicationAgent((Criteria) null);
            }
        	if (targetCriteria != null) {
        		statusDataObject = MEAgentActivationDataProvider.getInstance().getMeApplicationAgentStatusDo(targetCriteria);
            } else {
            	statusDataObject = MEAgentActivationDataProvider.getInstance().getMeApplicationAgentStatusDo(null);
            }
			return getMeApplicationArrayFromDataObject(meAgentDataObject, statusDataObject);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE,"getMeApplicationAgents(): Caught exception while fetching MeApplicationAgents: "+e);
        }
        return null;
    }
    /**
     * Fetches the status rows for exactly the agent IDs in dataObject and delegates to the
     * two-argument builder. dataObject must be non-null. An empty one yields null rather than an
     * empty array.
     */
    private JSONArray getMeApplicationArrayFromDataObject(DataObject dataObject) throws DataAccessException {
        if (!dataObject.isEmpty()) {
            List applicationAgentIds = MEApplicationUtil.getColumnValuesAsList(dataObject.getRows("MeApplicationAgent"), "APPLICATION_AGENT_ID");
            DataObject statusDO = MEAgentActivationDataProvider.getInstance().getMeApplicationAgentStatusDo(
                    new Criteria(Column.getColumn("MeApplicationAgentStatus","APPLICATION_AGENT_ID"), applicationAgentIds.toArray(), QueryConstants.IN));
            return getMeApplicationArrayFromDataObject(dataObject,statusDO);
        }
        return null;
    }
    /**
     * Builds one JSON object per MeApplicationAgent row in this shape: APPLICATION_AGENT_ID,
     * APPLICATION_AGENT_NAME, a TARGET array of {STATUS, UPDATED_TIME, TENANT_UUID}, and a
     * METADATA array of {METADATA_ID, APPLICATION_TAG_NAME, VERSION:[{VERSION_ID,
     * APPLICATION_VERSION, PUBLISH_URL}]}. Child rows are matched by ID within the given
     * DataObjects only. The result is null, not an empty array, when meAgentDataObject is null or
     * empty.
     */
    private JSONArray getMeApplicationArrayFromDataObject(DataObject meAgentDataObject, DataObject statusDataObject) throws DataAccessException {
		JSONArray meApplicationAgentArray = null;
		if (meAgentDataObject != null && !meAgentDataObject.isEmpty()) {
			meApplicationAgentArray = new JSONArray();
			Iterator meAgentIterator = meAgentDataObject.getRows("MeApplicationAgent");
			while (meAgentIterator.hasNext()) {
				JSONObject meAgentObj = new JSONObject();
				Row meAppAgent = (Row) meAgentIterator.next();
				meAgentObj.put("APPLICATION_AGENT_ID",
						meAppAgent.get("APPLICATION_AGENT_ID"));
				meAgentObj.put("APPLICATION_AGENT_NAME",
						meAppAgent.get("APPLICATION_AGENT_NAME"));
				JSONArray targetArray = new JSONArray();

				// With no status data, every agent still gets an empty TARGET array, so the key is
				// always present.
				if (statusDataObject != null && !statusDataObject.isEmpty()) {
					Iterator agentStatusIterator = statusDataObject.getRows("MeApplicationAgentStatus",
							new Criteria(Column.getColumn("MeApplicationAgentStatus",
									"APPLICATION_AGENT_ID"),
									meAppAgent.get("APPLICATION_AGENT_ID"), QueryConstants.EQUAL));
					if(agentStatusIterator != null) {
						while (agentStatusIterator.hasNext()) {
							JSONObject meTargetObj = new JSONObject();
							Row agentStatusRow = (Row) agentStatusIterator.next();
							Row tenantRow = statusDataObject.getRow("MeTenantDetails",
									new Criteria(Column.getColumn("MeTenantDetails", "ME_TENANT_ID"),
											agentStatusRow.get("ME_TENANT_ID"), QueryConstants.EQUAL));
							// A status row is listed only when its tenant row was fetched into the
							// same status DataObject. Status rows for tenants missing from
							// MeTenantDetails are silently dropped.
							if (tenantRow != null) {
								meTargetObj.put("STATUS",
										agentStatusRow.get("STATUS"));
								meTargetObj.put("UPDATED_TIME",
										agentStatusRow.get("UPDATED_TIME"));
								meTargetObj.put("TENANT_UUID", tenantRow.get("TENANT_UUID"));
								targetArray.put(meTargetObj);
							}
						}
					}
				}
				meAgentObj.put("TARGET", targetArray);
				// Metadata and version rows are read from the agent DataObject, not the status
				// one, so the agent query must have fetched those tables for METADATA and VERSION
				// to be filled.
				Iterator<Row> metadataRows = meAgentDataObject.getRows("MeApplicationAgentMetadata",
						new Criteria(Column.getColumn("MeApplicationAgentMetadata",
								"APPLICATION_AGENT_ID"),
								meAppAgent.get("APPLICATION_AGENT_ID"), QueryConstants.EQUAL));
				JSONArray metadataArray = new JSONArray();
				while (metadataRows.hasNext()) {
					Row metadataRow = metadataRows.next();
					JSONObject metadataObj = new JSONObject();
					metadataObj.put("METADATA_ID",
							metadataRow.get("METADATA_ID"));
					metadataObj.put("APPLICATION_TAG_NAME",
							metadataRow.get("APPLICATION_TAG_NAME"));
					JSONArray versionArray = new JSONArray();
					Iterator<Row> versionRows = meAgentDataObject.getRows("MeApplicationAgentVersion",
							new Criteria(
									Column.getColumn("MeApplicationAgentVersion",
											"METADATA_ID"),
									metadataRow.get("METADATA_ID"), QueryConstants.EQUAL));
					while (versionRows.hasNext()) {
						Row versionRow = versionRows.next();
						JSONObject versionObj = new JSONObject();
						versionObj.put("VERSION_ID",
								versionRow.get("VERSION_ID"));
						versionObj.put("APPLICATION_VERSION",
								versionRow.get("APPLICATION_VERSION"));
						versionObj.put("PUBLISH_URL",
								versionRow.get("PUBLISH_URL"));
						versionArray.put(versionObj);
					}
					metadataObj.put("VERSION", versionArray);
					metadataArray.put(metadataObj);

				}
				meAgentObj.put("METADATA", metadataArray);
				meApplicationAgentArray.put(meAgentObj);
			}
		}
		return meApplicationAgentArray;
	}

    /**
     * Looks up several agents by exact name with an IN criteria. The result is null on a data
     * error or when none match. Names that are not found are simply missing from the array.
     */
    public JSONArray getMeApplicationAgentsByNames(String[] agentsName) {
		JSONArray meApplicationAgentArray = null;
		try {
			Criteria meAgentCriteria = new Criteria(
					Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), agentsName,
					QueryConstants.IN);
			DataObject dataObject = MEAgentMetadataProvider.getInstance().getMeApplicationAgent(meAgentCriteria);
			meApplicationAgentArray = getMeApplicationArrayFromDataObject(dataObject);
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE,"getMeApplicationAgentsByNames(): Caught exception while fetching MeApplicationAgents: ", e);
		}
		return meApplicationAgentArray;
	}
    /**
     * Returns the first JSON object from the array built for this name. It returns null when
     * nothing matches or when a DataAccessException is logged.
     */
    public JSONObject getMeApplicationAgentByName(String agentName) {
		JSONObject meApplicationAgentObj = null;
		try {
			Criteria meAgentCriteria = new Criteria(
					Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), agentName,
					QueryConstants.EQUAL);
			DataObject dataObject = MEAgentMetadataProvider.getInstance().getMeApplicationAgent(meAgentCriteria);
			JSONArray array = getMeApplicationArrayFromDataObject(dataObject);
			if (array != null && array.length() > 0) {
				meApplicationAgentObj = array.getJSONObject(0);
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE,"getMeApplicationAgentByName(): Caught exception while fetching MeApplicationAgent: ", e);
		}
		return meApplicationAgentObj;
	}
    /**
     * Builds a bean, not JSON, for one agent name. Any exception is logged and yields null, so a
     * missing agent and a failed lookup look the same to the caller.
     */
    public MEApplicationAgentBean getApplicationBean(String applicationName) {
    	MEApplicationAgentBean meApplicationAgentBean = null;
		try {
			Criteria meAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), applicationName, QueryConstants.EQUAL);
			DataObject dataObject = MEAgentMetadataProvider.getInstance().getMeApplicationAgent(meAgentCriteria);
			meApplicationAgentBean = populateBeanFromDO(dataObject);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"getApplicationBean(): Caught exception while fetching MeApplicationAgentBean: ", e);
		}
		return meApplicationAgentBean;
	}
	/**
	 * Fills the bean from the MeApplicationAgent row returned by getRow, then adds one metadata
	 * bean per metadata row of that agent. Only one matching version row is read per metadata. A
	 * metadata bean without a version row is still added, with its version and checksum left
	 * unset. The result is null for a null or empty DataObject.
	 */
	private MEApplicationAgentBean populateBeanFromDO(DataObject dataObject) throws DataAccessException {
		MEApplicationAgentBean meApplicationAgentBean = null;
		if (dataObject != null && !dataObject.isEmpty()) {
			Row meAppAgent = dataObject.getRow("MeApplicationAgent");
			Long appId = (Long) meAppAgent.get("APPLICATION_AGENT_ID");
			meApplicationAgentBean = new MEApplicationAgentBean(appId);
			meApplicationAgentBean.setMeApplicationAgentName(
					(String) meAppAgent.get("APPLICATION_AGENT_NAME"));
			meApplicationAgentBean
					.setMeApplicationAgentUUID((String) meAppAgent.get("APPLICATION_AGENT_UUID"));
			meApplicationAgentBean
					.setAgentMetadataFile((String) meAppAgent.get("AGENT_METADATA_FILE"));
			meApplicationAgentBean
					.setServerMetadataFile((String) meAppAgent.get("SERVER_METADATA_FILE"));
			meApplicationAgentBean
					.setMetaHandlerClass((String) meAppAgent.get("META_HANDLER_CLASS"));

			Iterator metadataRows = dataObject.getRows("MeApplicationAgentMetadata",
					new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_AGENT_ID"), appId,QueryConstants.EQUAL));
			while (metadataRows.hasNext()) {
				Row metadataRow = (Row) metadataRows.next();
				MEApplicationMetadataBean metadataBean = new MEApplicationMetadataBean(
						(String) metadataRow.get("APPLICATION_TAG_NAME"));
				metadataBean.setMeAppMetadataId((Long) metadataRow.get("METADATA_ID"));
				
				Row versionRow = dataObject.getRow("MeApplicationAgentVersion",
						new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"),
								metadataRow.get("METADATA_ID"), QueryConstants.EQUAL));
				if (versionRow != null) {
					metadataBean.setApplicationVersion(
							(String) versionRow.get("APPLICATION_VERSION"));
					metadataBean.setApplicationChecksum(
							(String) versionRow.get("APPLICATION_CHECKSUM"));
				}
				meApplicationAgentBean.addMEApplicationMetadata(metadataBean);
			}
		}
		return meApplicationAgentBean;
	}
    /**
     * Same as the name lookup but matches APPLICATION_AGENT_UUID. It returns the first JSON
     * object, or null when nothing matches or on error.
     */
    public JSONObject getMeApplicationAgentByUUID(String agentUuid) {
        JSONObject meApplicationAgentObj = null;
        logger.log(Level.FINE, "inside getMeApplicationAgentByUUID.");
        try {
            Criteria meAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_UUID"), agentUuid, QueryConstants.EQUAL);
            DataObject dataObject = MEAgentMetadataProvider.getInstance().getMeApplicationAgent(meAgentCriteria);
            JSONArray array = getMeApplicationArrayFromDataObject(dataObject);
            if(array != null && array.length() >0) {
            	meApplicationAgentObj = array.getJSONObject(0);
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE,"getMeApplicationAgentByUUID(): Caught exception while getting MeApplicationAgent: ", e);
        }
        return meApplicationAgentObj;
    }

    /**
     * Returns the names that count as provisioned, and which names those are depends on the
     * criteria column. For a tag-name criteria, it collects each metadata tag that has a version
     * row. For an agent-name criteria, it collects each agent name with at least one versioned
     * metadata row. Take agent A with tag t1 (versioned) and tag t2 (not versioned): a name lookup
     * gives {A}, and a tag lookup for t1 and t2 gives {t1}. Any other column gives an empty set,
     * and a null criteria gives null.
     */
    private Set<String> checkIfTheApplicationIsProvisioned(Criteria criteria) throws MEAgentException {
        if (criteria == null ){
            return null ;
        }

        Set<String> checkedNames = new HashSet<>();
        // The column's string form drives the endsWith checks below, so the branch taken depends
        // on the trailing column name, not the table.
        String columnName = criteria.getColumn().toString();

        try {
            DataObject meAgentDo = MEAgentMetadataProvider.getInstance().getMeApplicationAgent(criteria);
            if(meAgentDo != null && !meAgentDo.isEmpty()){
                if(meAgentDo.containsTable("MeApplicationAgent")){
                	Iterator meApplicationIterator = meAgentDo.getRows("MeApplicationAgent");
                    while (meApplicationIterator.hasNext()) {
                        // The counter is reset per agent so that one agent's versions never mark
                        // another agent as provisioned.
                        int versionCnt = 0;
                        Row meApplicationAgentRow = (Row) meApplicationIterator.next();
                        String appName = (String) meApplicationAgentRow.get("APPLICATION_AGENT_NAME");

                        Criteria metadataCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata","APPLICATION_AGENT_ID"),
                                meApplicationAgentRow.get("APPLICATION_AGENT_ID"),QueryConstants.EQUAL);
                        Iterator meMetadataIterator = meAgentDo.getRows("MeApplicationAgentMetadata",metadataCriteria) ;

                        while(meMetadataIterator.hasNext()){
                            Row metadataRow = (Row) meMetadataIterator.next();

                            Criteria versionCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion","METADATA_ID"),
                                    metadataRow.get("METADATA_ID"),QueryConstants.EQUAL) ;
                            Iterator meVersionIterator = meAgentDo.getRows("MeApplicationAgentVersion",versionCriteria);
                            if(meVersionIterator.hasNext()){
                                // Tag-name lookups collect tags directly; name lookups count provisioned versions
                                if(columnName.endsWith("APPLICATION_TAG_NAME")){
                                    checkedNames.add(metadataRow.getString("APPLICATION_TAG_NAME")) ;
                                }else {
                                    versionCnt++ ;
                                }
                            }
                        }
                        // Agents with no versioned metadata are logged at SEVERE and left out, so
                        // callers can find the missing names by comparing the result with their
                        // input.
                        if(columnName.endsWith("APPLICATION_AGENT_NAME")){
                            if(versionCnt!=0){
                                checkedNames.add(appName);
                            }else{
                                logger.log(Level.SEVERE, "ME Application Agent Name {0} Version provision is missing.", appName);
                            }
                        }

                    }
                }
            }
            return checkedNames;
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "checkIfTheApplicationIsProvisionedByName(): Caught DataAccessException while Application version verification ", e);
            throw new MEAgentException(e.getMessage(), MEAgentErrorCodes.EXTERNAL_ERROR);
        }
    }

    /**
     * Checks provisioning by agent name. Every exception, including the MEAgentException thrown
     * below and any failure while building the criteria, is rethrown as a new MEAgentException
     * with EXTERNAL_ERROR. Names with no provisioned version are absent from the result.
     */
    public Set<String> checkIfTheApplicationIsProvisionedByNames(Set<String> meApplicationNames) throws MEAgentException {
        Set<String> checkedNames = new HashSet<>() ;
        logger.log(Level.FINE, "inside checkIfTheApplicationIsProvisionedByName.");
        try {
            Criteria appAgentNamesCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"),
                    meApplicationNames.toArray(),QueryConstants.IN);
            checkedNames = checkIfTheApplicationIsProvisioned(appAgentNamesCriteria) ;
            return checkedNames;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "checkIfTheApplicationIsProvisionedByName(): Caught DataAccessException while Application version verification ", e);
            throw new MEAgentException(e.getMessage(), MEAgentErrorCodes.EXTERNAL_ERROR);
        }
    }

    /**
     * Checks provisioning by metadata tag name. The criteria is on
     * MeApplicationAgentMetadata.APPLICATION_TAG_NAME, which sends the shared helper down its tag
     * branch. Only tags that have a version row are returned.
     */
    public Set<String> checkIfTheApplicationIsProvisionedByTagNames(Set<String> meApplicationTagNames) throws MEAgentException {
        Set<String> checkedNames = new HashSet<>() ;
        logger.log(Level.FINE, "inside checkIfTheApplicationIsProvisionedByTagName.");
        try {
            Criteria appAgentNamesCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"),
                    meApplicationTagNames.toArray(),QueryConstants.IN);
            checkedNames = checkIfTheApplicationIsProvisioned(appAgentNamesCriteria) ;
            return checkedNames;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "checkIfTheApplicationIsProvisionedByName(): Caught DataAccessException while Application version verification ", e);
            throw new MEAgentException(e.getMessage(), MEAgentErrorCodes.EXTERNAL_ERROR);
        }
    }

    /**
     * Same rule as the name check, keyed by agent ID. An ID is returned only when at least one of
     * its metadata rows has a version row. IDs with no rows at all are simply absent. A
     * DataAccessException becomes an MEAgentException with EXTERNAL_ERROR.
     */
    public Set<Long> checkIfTheApplicationIsProvisioned(Set<Long> meApplicationIds) throws MEAgentException {
        Set<Long> checkedIds = new HashSet<>();
        logger.log(Level.FINE, "inside checkIfTheApplicationIsProvisioned.");
        try {
            Criteria appAgentIdsCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"),
                    meApplicationIds.toArray(),QueryConstants.IN);
            DataObject meAgentDo = MEAgentMetadataProvider.getInstance().getMeApplicationAgent(appAgentIdsCriteria);
            if(meAgentDo != null && !meAgentDo.isEmpty()){
                if(meAgentDo.containsTable("MeApplicationAgent")){
                        Iterator meApplicationIterator = meAgentDo.getRows("MeApplicationAgent");
                        while (meApplicationIterator.hasNext()) {
                            int versionCnt = 0;
                            Row meApplicationAgentRow = (Row) meApplicationIterator.next();
                            Long appId = (Long) meApplicationAgentRow.get("APPLICATION_AGENT_ID");
                            Criteria metadataCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata","APPLICATION_AGENT_ID"),
                                    meApplicationAgentRow.get("APPLICATION_AGENT_ID"),QueryConstants.EQUAL);
                            Iterator meMetadataIterator = meAgentDo.getRows("MeApplicationAgentMetadata",metadataCriteria) ;
                            while(meMetadataIterator.hasNext()){
                                Row metadataRow = (Row) meMetadataIterator.next();
                                Criteria versionCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion","METADATA_ID"),
                                        metadataRow.get("METADATA_ID"),QueryConstants.EQUAL) ;
                                Iterator meVersionIterator = meAgentDo.getRows("MeApplicationAgentVersion",versionCriteria);
                                if(meVersionIterator.hasNext()){
                                        versionCnt ++ ;
                                    }
                                }
                            if(versionCnt!=0){
                                checkedIds.add(appId) ;
                            }else{
                                logger.log(Level.SEVERE, "ME Application Agent ID {0} Version provision is missing.", appId);
                            }
                            }
                        }
                    }
            return checkedIds ;
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE,"checkIfTheApplicationIsProvisioned(): Caught DataAccessException while Application version verification ",e);
            throw new MEAgentException(e.getMessage(), MEAgentErrorCodes.EXTERNAL_ERROR);
        }
    }

    /**
     * Adds configured metadata to each bean in place and returns a new map that holds the same
     * bean objects, keyed by each bean's own agent ID. For each agent, a non-blank handler class
     * is tried first, and if it yields null, the agent and server metadata files are parsed.
     * Exceptions propagate and stop the whole loop.
     */
    public Map<Long, MEApplicationAgentBean> populateApplicationAgentMetadata(Map<Long, MEApplicationAgentBean> applicationAgentBeanMap) throws Exception{
        logger.log(Level.FINE, "inside populateApplicationAgentMetadata.");
        Map<Long, MEApplicationAgentBean> updatedMeApplicationAgentMap = new HashMap<>();
        for (Map.Entry<Long, MEApplicationAgentBean> entry : applicationAgentBeanMap.entrySet()) {
            List<MEApplicationMetadataBean> metaData = null;
            MEApplicationAgentBean agentBean = entry.getValue();
            if(!MEApplicationUtil.isEmptyString( agentBean.getMetaHandlerClass())) {
                 metaData = getMetadataFromCustomMetaHandler(agentBean.getMetaHandlerClass());
            }
            // Fall back to the metadata files when no custom handler supplied data
            if(metaData==null) {
                MEApplicationAgentConfigProcessor configProcessor = new MEApplicationAgentConfigProcessor(agentBean.getAgentMetadataFile(), agentBean.getServerMetadataFile());
                 metaData=configProcessor.getMEApplicationMetadataList();
            }
            // Null or empty metadata leaves the bean without added metadata, but the bean is still
            // put in the result map.
            if(metaData!=null && !metaData.isEmpty()) {
                for (MEApplicationMetadataBean bean : metaData) {
                    agentBean.addMEApplicationMetadata(bean);
                }
            }
            updatedMeApplicationAgentMap.put(agentBean.getMeApplicationAgentId(), agentBean);
        }
        return updatedMeApplicationAgentMap;
    }

    /**
     * Maps each MeApplicationAgent row to a bean that carries only its name, UUID, file paths and
     * handler class. Metadata is added later by populateApplicationAgentMetadata.
     * meApplicationAgentDo must be non-null. An empty one gives an empty map.
     */
    public Map<Long, MEApplicationAgentBean> fetchApplicationAgent(DataObject meApplicationAgentDo) throws Exception{
        logger.log(Level.FINE, "inside fetchApplicationAgent.");
        Map<Long, MEApplicationAgentBean> applicationAgentBeanMap = new HashMap<>();
        if(!meApplicationAgentDo.isEmpty()){
            Iterator meAgentDoRows = meApplicationAgentDo.getRows("MeApplicationAgent");
            while(meAgentDoRows.hasNext()){
                Row meAgentRow = (Row) meAgentDoRows.next();
                logger.log(Level.INFO, "Reading metadata files for {0}", meAgentRow.get("APPLICATION_AGENT_NAME"));
                Long appId = (Long) meAgentRow.get("APPLICATION_AGENT_ID");
                String agentMetadata_file_path = (String) meAgentRow.get("AGENT_METADATA_FILE");
                String serverMetadata_file_path = (String) meAgentRow.get("SERVER_METADATA_FILE");
                String customMetaHandler = (String) meAgentRow.get("META_HANDLER_CLASS");
                MEApplicationAgentBean meApplicationAgentBean = new MEApplicationAgentBean(appId);
                meApplicationAgentBean.setMeApplicationAgentName((String) meAgentRow.get("APPLICATION_AGENT_NAME"));
                meApplicationAgentBean.setMeApplicationAgentUUID((String) meAgentRow.get("APPLICATION_AGENT_UUID") );
                meApplicationAgentBean.setAgentMetadataFile(agentMetadata_file_path);
                meApplicationAgentBean.setServerMetadataFile(serverMetadata_file_path);
                meApplicationAgentBean.setMetaHandlerClass(customMetaHandler);
                applicationAgentBeanMap.put(appId, meApplicationAgentBean);
            }
        }
        return  applicationAgentBeanMap;
    }


    /**
     * Loads the class by name through reflection and asks it for its metadata list. The class
     * needs a public no-argument constructor. The cast throws ClassCastException if the class does
     * not implement MEApplicationAgentInterface. A null or blank name returns null, so the caller
     * falls back to the metadata files.
     */
    private List<MEApplicationMetadataBean> getMetadataFromCustomMetaHandler(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        if(className!=null) {
            List<MEApplicationMetadataBean> metaObjList = null;
            if (className == null || className.trim().length() == 0) {
                return metaObjList;
            }
            MEApplicationAgentInterface metadataConfigParser = (MEApplicationAgentInterface) Class.forName(className).newInstance();
            metaObjList = metadataConfigParser.applicationAgentMetadata();
            return metaObjList;
        }else {
            return null;
        }
    }

	/**
	 * Gathers every distinct parent ID across all children, in first-seen order. For example,
	 * {5:[1,2], 6:[1]} gives [1,2].
	 */
	private List<Long> getListOfParentsFromDependencies(HashMap<Long, List<Long>> mapOfDependencies) {
		List<Long> listOfParents = new ArrayList<>();
		for (Long child : mapOfDependencies.keySet()) {
			for (Long parent : mapOfDependencies.get(child)) {
				if (!listOfParents.contains(parent)) {
					listOfParents.add(parent);
				}
			}
		}
		return listOfParents;
	}

	/**
	 * Groups dependency rows by child and drops repeated parents. For example, rows (5,1), (5,2),
	 * (5,1) and (6,1) give {5:[1,2], 6:[1]}.
	 */
	private HashMap<Long, List<Long>> getMapOfDependencies(DataObject depDo) throws DataAccessException {
		Iterator rows = depDo.getRows("MeAplAgentDependenciesMapping");
		HashMap<Long, List<Long>> mapOfDep = new HashMap<>();
		while (rows.hasNext()) {
			Row r = (Row) rows.next();
			Long child = (Long) r.get("APPLICATION_AGENT_ID");
			Long parent = (Long) r.get("DEPENDENCIES_APPLICATION_ID");
			if (mapOfDep.containsKey(child)) {
				List<Long> parents = mapOfDep.get(child);
				if (!parents.contains(parent)) {
					parents.add(parent);
					mapOfDep.put(child, parents);
				}
			} else {
				List<Long> parents = new ArrayList<>();
				parents.add(parent);
				mapOfDep.put(child, parents);
			}
		}
		return mapOfDep;
	}

 
    /**
     * Compares each stored metadata row with the configured bean for the same agent and tag. It
     * returns copies of the agent beans that hold only the metadata that changed. A failure on one
     * row is logged and that row is skipped, so one bad row does not stop the others. The metadata
     * beans from the input map are changed in place: they get their DB metadata ID and the
     * AGENT_BINARY type.
     */
    public Map<Long, MEApplicationAgentBean> getUpdatedMetadata(DataObject meApplicationAgentDo, Map<Long, MEApplicationAgentBean> meApplicationAgnetMap) throws Exception{
        Map<Long, MEApplicationAgentBean> updatedMEApplicationAgentData = new HashMap<>();
        logger.log(Level.FINE, "inside getUpdatedMetadata.");
        if(meApplicationAgentDo!=null && !meApplicationAgentDo.isEmpty()) {
            Iterator meAppMetaIterator = meApplicationAgentDo.getRows("MeApplicationAgentMetadata");
            while (meAppMetaIterator.hasNext()) {
                try {
                    Row meAppMetaRow = (Row) meAppMetaIterator.next();
                    Criteria appAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"),
                            meAppMetaRow.get("APPLICATION_AGENT_ID"), QueryConstants.EQUAL);
                    Row meAppAgentRow = meApplicationAgentDo.getRow("MeApplicationAgent", appAgentCriteria);
                    String appNAme = (String) meAppAgentRow.get("APPLICATION_AGENT_NAME");
                    Long appAgentId = (Long) meAppAgentRow.get("APPLICATION_AGENT_ID");
                    String agentMetaTag = (String) meAppMetaRow.get("APPLICATION_TAG_NAME");
                    Long metadataID = (Long) meAppMetaRow.get("METADATA_ID");
                    logger.log(Level.INFO, "Process Update for {0} and tag {1}", new Object[]{appNAme, agentMetaTag});

                    MEApplicationAgentBean applicationAgentBean = meApplicationAgnetMap.get(appAgentId);
                    MEApplicationMetadataBean metadataBean = applicationAgentBean.getMEApplicationAgentMetadata(agentMetaTag);

                    // A tag stored in the database but missing from the config produces no update
                    // and is only logged.
                    if (metadataBean == null) {
                        logger.log(Level.WARNING, "Metadata tag {0} not found in the configuration file for application {1}. Hence skipping the update check.", new Object[]{agentMetaTag, appNAme});
                        continue;
                    }

                    metadataBean.setMeAppMetadataId(metadataID);
                    // The type is set before the comparison, so isVersionRowUpdated flags any
                    // stored row whose APPLICATION_TYPE differs from AGENT_BINARY.
                    metadataBean.setApplicationType(MEAgentServerConstants.AGENT_BINARY);
                    Criteria versionCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"),
                            meAppMetaRow.get("METADATA_ID"), QueryConstants.EQUAL);
                    Row meAgentVersionRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", versionCriteria);
                    if (meAgentVersionRow != null) {
                        Object detachedSignRow = meAgentVersionRow.get("DETACHED_SIGNATURE");
                        // Version rows without a detached signature get one filled in from the
                        // config bean, whether or not the version itself changed.
                        if (detachedSignRow == null) {
                            MEAgentMetadataProvider.getInstance().updateDetachedSign(meApplicationAgentDo, meAgentVersionRow, metadataBean);
                        }
                    }

                    boolean isUpdate = isVersionRowUpdated(meAgentVersionRow, metadataBean);
                    if (isUpdate) {
                        logger.log(Level.INFO, "AVAILABLE metadata update for {0}", appNAme);
                        if (!updatedMEApplicationAgentData.containsKey(appAgentId)) {
                            // The first change for an agent creates a copy of its bean with an
                            // emptied metadata map, so only changed tags are sent on. Later
                            // changes for the same agent are added to that copy.
                            MEApplicationAgentBean updatedAgentBean = new MEApplicationAgentBean(applicationAgentBean);
                            updatedAgentBean.setMeApplicationMetadataMap(new HashMap<String, MEApplicationMetadataBean>());
                            updatedAgentBean.addMEApplicationMetadata(metadataBean);
                            updatedMEApplicationAgentData.put(appAgentId, updatedAgentBean);
                        } else {
                            MEApplicationAgentBean updatedAgentBean = updatedMEApplicationAgentData.get(appAgentId);
                            updatedAgentBean.addMEApplicationMetadata(metadataBean);
                            updatedMEApplicationAgentData.put(appAgentId, updatedAgentBean);
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE,"getUpdatedMetadata(): Caught exception while fetching MeApplicationAgents: ", e);

                }
            }
        }
        return updatedMEApplicationAgentData;
    }
    /**
     * Returns true when there is no version row, or when any configured value differs from the
     * stored one. Version, checksum and local path are compared ignoring case, and the type by
     * equals. A null config value skips its check. For example, stored version "1.2" against
     * config "1.3" is an update, but checksum "ABC" against "abc" is not.
     */
    protected boolean isVersionRowUpdated(Row meAgentVersionRow, MEApplicationMetadataBean configData) {
        boolean isUpdate = false;
        Long metadataId = configData.getMeAppMetadataId();
        logger.log(Level.FINE, "inside isVersionRowUpdated.");
        if (meAgentVersionRow != null) {
            String agentVersion = (String) meAgentVersionRow.get("APPLICATION_VERSION");
            String agentVersionConf = configData.getApplicationVersion();
            if (agentVersionConf != null && !agentVersionConf.equalsIgnoreCase(agentVersion)) {
                isUpdate = true;
                logger.log(Level.FINE, "Update MEAPPLICATIONAGENTVERSION row agent version for metadata id:{0}", metadataId);
            }

            String checksum = (String) meAgentVersionRow.get("APPLICATION_CHECKSUM");
            String checksumConf = configData.getApplicationChecksum();
            if (checksumConf != null && !checksumConf.equalsIgnoreCase(checksum)) {
                isUpdate = true;
                logger.log(Level.FINE, "Update MEAPPLICATIONAGENTVERSION row checksum for metadata id:{0}", metadataId);
            }

            String localPath = (String) meAgentVersionRow.get("LOCAL_PATH");
            String localPathConf = configData.getApplicationLocalUrl();
            if (localPathConf != null && !localPathConf.equalsIgnoreCase(localPath)) {
                isUpdate = true;
                logger.log(Level.FINE, "Update MEAPPLICATIONAGENTVERSION row  local path for metadata id:{0}", metadataId);
            }
            Integer agentTypeRow = (Integer) meAgentVersionRow.get("APPLICATION_TYPE");
            Integer agentTypeConf = configData.getApplicationType();
            if (agentTypeConf != null && !agentTypeConf.equals(agentTypeRow)) {
                isUpdate = true;
                logger.log(Level.FINE, "Update MEAPPLICATIONAGENTVERSION row agent type for metadata id:{0}", metadataId);
            }
        } else {
            // No stored version row means the tag has never been recorded, so it is always treated
            // as an update.
            isUpdate = true;
        }
        return isUpdate;
    }

}
