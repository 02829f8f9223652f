/*
 * Records per-tenant activation status for application agents and rebuilds per-OS JSON store files
 * that describe those agents. On the workflow path, status updates arrive as a JSON array or a
 * list of beans. Beans that lack an agent id get it from their UUID, only beans whose agents are
 * provisioned are kept, the data provider stores them, and the store is republished for the
 * tenants involved. Publishing reads status rows and matches them in memory against agent,
 * metadata and version rows. It groups the results by tenant, OS and agent id, writes one store
 * file per OS per tenant, and registers each file for server provisioning.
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

public class MEAgentActivationHandler
{
	/**
	 * Server log for diagnostics; activityLogger below gets only the short "store generated"
	 * activity entries.
	 */
	private final Logger logger = MELoggerHandler.getServerLogger(); 
	private final Logger activityLogger = MELoggerHandler.getActivityLogger();

	/**
	 * Returns a fresh handler on every call; the only state it holds is the two loggers.
	 */
	public static MEAgentActivationHandler getInstance()
	{
		return new MEAgentActivationHandler();
	}

	/**
	 * ME Application Status Update Workflow
	 * @param List<MEApplicationAgentStatusBean> meAppStatusList
	 * @return boolean
	 * @throws MEAgentException 
	 * @throws DataAccessException 
	 */
	public boolean meApplicationStatusUpdateWorkflow(List<MEApplicationAgentStatusBean> meAppStatusList) throws MEAgentException, DataAccessException
	{
		// Stays false for null or empty input, or when no agent in the batch is provisioned; in
		// those cases nothing is stored and no store is published.
		boolean status=false;
		if(meAppStatusList != null && ! meAppStatusList.isEmpty())
		{
			// Must run before the id sets are built, because UUID-only beans get their numeric id
			// here. It throws if any bean cannot be resolved, so the whole batch is rejected
			// before any update.
			meAppStatusList = this.setApplicationIds(meAppStatusList);
			Set<Long>  meApplicationAgentIds= new HashSet<>();
			Set<String>  meTenantUUIDs= new HashSet<>();
			for(MEApplicationAgentStatusBean statusBean : meAppStatusList)
			{
				meApplicationAgentIds.add(statusBean.getMeApplicationAgentId());
				meTenantUUIDs.add(statusBean.getMeTenantUUID());
			}
			// Keeps only the ids that are provisioned. Example: beans for ids 5 and 9 with only 5
			// provisioned give checkIds {5}, and the bean for 9 is dropped by the filter below.
			Set<Long> checkIds = MEAgentHandler.getInstance().checkIfTheApplicationIsProvisioned(meApplicationAgentIds);
			List<MEApplicationAgentStatusBean> updatedStatusBeanList = getVerifiedStatusBeans(meAppStatusList, checkIds);
			if(! updatedStatusBeanList.isEmpty())
			{
				// The provider gets only the provisioned ids, but tenant UUIDs from every bean,
				// including dropped ones, and all of those tenants are republished next.
				status = MEAgentActivationDataProvider.getInstance().meApplicationStatusUpdate(updatedStatusBeanList, new ArrayList<>(checkIds), new ArrayList<>(meTenantUUIDs));
				// Publishing catches and logs its own exceptions, so the returned status reflects
				// only the data update.
				this.publishTenantApplicationAgentStore(new ArrayList<>(meTenantUUIDs));
			}
		}
		return status;
	}

	/**
	 * setting application ids
	 * @param List<MEApplicationAgentStatusBean> meApplicationAgentBeanList
	 * @return List<MEApplicationAgentStatusBean>
	 * @throws MEAgentException 
	 * @throws DataAccessException 
	 */
	private List<MEApplicationAgentStatusBean> setApplicationIds(List<MEApplicationAgentStatusBean> meApplicationAgentBeanList) throws MEAgentException, DataAccessException
	{
		// Gathers the UUIDs that need lookup so that all of them are resolved in one IN query
		// instead of one query per bean.
		List<String> appUUIDs = new ArrayList<>();
		if(meApplicationAgentBeanList != null && ! meApplicationAgentBeanList.isEmpty())
		{
			for (MEApplicationAgentStatusBean statusBean : meApplicationAgentBeanList)
			{
				// Beans that already carry an id are left as they are; a bean with neither id nor
				// UUID aborts the whole call before any query runs.
				if(statusBean.getMeApplicationAgentId()  == null )
				{
					if( ! MEApplicationUtil.isEmptyString(statusBean.getMeApplicationAgentUuid()) )
					{
						appUUIDs.add(statusBean.getMeApplicationAgentUuid());
					}
					else
					{
						logger.log(Level.WARNING,"ME Application Agent UUID is missing for the status bean {0}", statusBean);
						throw new MEAgentException("Application Agent UUID number is missing ", MEAgentErrorCodes.INVALID_OBJECT);
					}
				}
			}
			Map<String, Long> appUUIDIdMap = new HashMap<>();
			if(!appUUIDs.isEmpty())
			{
				// A single lookup without joins for every pending UUID; duplicate UUIDs in the
				// batch end up as one map entry.
				Criteria applicationAgentIdCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_UUID"), appUUIDs.toArray(), QueryConstants.IN);
				DataObject				dataObject	= MEAgentMetadataProvider.getInstance().getMeApplicationAgentNoJoin(applicationAgentIdCriteria);
				if ( ! dataObject.isEmpty() )
				{
					Iterator iterator = dataObject.getRows("MeApplicationAgent");
					while(iterator.hasNext())
					{
						Row row = (Row) iterator.next();
						Long applicationAgentId = (Long)row.get("APPLICATION_AGENT_ID");
						String applicationAgentUuid = (String)row.get("APPLICATION_AGENT_UUID");
						appUUIDIdMap.put(applicationAgentUuid, applicationAgentId);
					}					
				}
			}
			// The second pass sets ids in place on the same bean objects, so the returned list is
			// the input list, modified.
			for (MEApplicationAgentStatusBean statusBean : meApplicationAgentBeanList)
			{
				if( statusBean.getMeApplicationAgentId() == null && ! MEApplicationUtil.isEmptyString(statusBean.getMeApplicationAgentUuid()))
				{
					Long applicationAgentId = appUUIDIdMap.get(statusBean.getMeApplicationAgentUuid());
					// A UUID with no matching row throws, but beans earlier in this loop keep the
					// ids already set on them.
					if(applicationAgentId != null)
					{
						statusBean.setMeApplicationAgentId(applicationAgentId);
					}
					else
					{
						logger.log(Level.WARNING,"ME Application Agent ID is not found for the UUID {0}", statusBean.getMeApplicationAgentUuid());
						throw new MEAgentException("Application Agent ID is not found for the UUID", MEAgentErrorCodes.INVALID_OBJECT);
					}
				}
			}			
		}
		return meApplicationAgentBeanList;
	}

	/**
	 * getting list of verified status beans
	 * @param List<MEApplicationAgentStatusBean> meAppStatusList
	 * @param Set<Long> checkIds
	 * @return List<MEApplicationAgentStatusBean>
	 */
	private List<MEApplicationAgentStatusBean> getVerifiedStatusBeans(List<MEApplicationAgentStatusBean> meAppStatusList, Set<Long> checkIds)
	{
		// Keeps the input order and every bean whose id is provisioned, including repeated beans
		// for the same id.
		List<MEApplicationAgentStatusBean> updatedStatusBeanList = new ArrayList<>();

		for (MEApplicationAgentStatusBean statusBean : meAppStatusList)
		{
			if(checkIds.contains(statusBean.getMeApplicationAgentId()))
			{
				updatedStatusBeanList.add(statusBean);
			}
		}

		return updatedStatusBeanList;
	}

	/**
	 * ME Application status update from List
	 * @param List<MEApplicationAgentStatusBean> meAppStatusList
	 * @return boolean
	 * @throws MEAgentException 
	 */
	public boolean meApplicationStatusUpdate(List<MEApplicationAgentStatusBean> meAppStatusList) throws MEAgentException
	{
		// Unlike the workflow, this does no UUID resolution, no provisioning check and no store
		// publish; ids are used exactly as the beans hold them.
		if(meAppStatusList != null && ! meAppStatusList.isEmpty())
		{
			Set<Long>  meApplicationAgentIds= new HashSet<>();
			Set<String>  meTenantUUIDs= new HashSet<>();
			for(MEApplicationAgentStatusBean statusBean : meAppStatusList)
			{
				meApplicationAgentIds.add(statusBean.getMeApplicationAgentId());
				meTenantUUIDs.add(statusBean.getMeTenantUUID());
			}
			return MEAgentActivationDataProvider.getInstance().meApplicationStatusUpdate(meAppStatusList, new ArrayList<>(meApplicationAgentIds), new ArrayList<>(meTenantUUIDs));
		}
		return false;
	}

	/**
	 * ME Application status update from JSONArray
	 * @param JSONArray meApplicationStatusArray
	 * @return boolean
	 * @throws MEAgentException 
	 * @throws DataAccessException 
	 */
	public boolean meApplicationStatusUpdate(JSONArray meApplicationStatusArray) throws MEAgentException, DataAccessException
	{
		// A null array returns false; an empty array reaches the workflow as an empty list, which
		// also returns false.
		if(meApplicationStatusArray != null)
		{
			List<MEApplicationAgentStatusBean>  meApplicationAgentStatusBeans  = new ArrayList<>();
			Set<Long> meApplicationAgentIds = new HashSet<>();
			for (int i = 0; i < meApplicationStatusArray.length(); i++)
			{
				JSONObject  meApplicationStatusObject = meApplicationStatusArray.getJSONObject(i);
				// Keys are checked in order: agent id, tenant UUID, then status. The first missing
				// key throws and stops the batch before anything is stored.
				if(!(meApplicationStatusObject.has("APPLICATION_AGENT_ID")))
				{
					throw new MEAgentException("Application Agent Id number is missing ", MEAgentErrorCodes.INVALID_OBJECT);
				}
				else if(!(meApplicationStatusObject.has("TENANT_UUID")))
				{
					throw new MEAgentException("ME tenant UUID number is missing ", MEAgentErrorCodes.INVALID_OBJECT);
				}
				else if(!(meApplicationStatusObject.has("STATUS")))
				{
					throw new MEAgentException("Status is missing ", MEAgentErrorCodes.INVALID_OBJECT);
				}
				else
				{
					// getLong also converts numeric strings, but the two casts below need a real
					// String and Integer, otherwise a ClassCastException propagates.
					Long applicationAgentId = meApplicationStatusObject.getLong("APPLICATION_AGENT_ID");
					String tenantUUID = (String)meApplicationStatusObject.get("TENANT_UUID");
					Integer status = (Integer)meApplicationStatusObject.get("STATUS");
					MEApplicationAgentStatusBean statusBean = new MEApplicationAgentStatusBean(applicationAgentId,tenantUUID,status);
					meApplicationAgentStatusBeans.add(statusBean);
					meApplicationAgentIds.add(applicationAgentId);
				}
			}

			// The ids gathered in meApplicationAgentIds are not passed on; the workflow rebuilds
			// its own id set from the beans.
			return meApplicationStatusUpdateWorkflow(meApplicationAgentStatusBeans);
		}
		return false;
	}

	/**
	 * A null OS set means metadata rows for every OS type are published.
	 */
	public void publishTenantApplicationAgentStore(List<String> meTenantUUIDs){
		this.publishTenantApplicationAgentStore(meTenantUUIDs,null);
	}
	/***
	 * Generates json object per OS for a tenant in below format
	 * { "ApplicationAgentStore": [{
	 * "published_time"  : "1488560850",
	 * "application_name":"MEFW",
	 * "application_uuid" : "96a453f2-6298-4142-9941",
	 * "status" : "1",
	 * "meta_file_path" : "..."
	 *  },
	 *  { "published_time"  : "1446644680",
	 * "application_name":"Agent",
	 * "application_uuid" : "5d34af3e-7ed9-4783-bcf7-b64e666e85ac",
	 * "status" : "0",
	 * "meta_file_path" : "..."
	 * }]
	 * }
	 * ***/
	public void publishTenantApplicationAgentStore(List<String> meTenantUUIDs, Set<String> osTypes) 
	{
		try 
		{
			logger.log(Level.INFO,"----------------------- START OF PUBLISHING APPLICATION AGENT STORE -----------------------");
			// Left null when no tenant UUIDs are given, so the provider gets no tenant filter.
			Criteria meTenantIdCriteria = null;
			if(meTenantUUIDs != null && ! meTenantUUIDs.isEmpty())
			{
				meTenantIdCriteria = new Criteria(Column.getColumn("MeTenantDetails", "TENANT_UUID"), meTenantUUIDs.toArray(), QueryConstants.IN);
			}
			DataObject meApplicationStatusDo =  MEAgentActivationDataProvider.getInstance().getMeApplicationAgentStatusDo(meTenantIdCriteria);

			if (meApplicationStatusDo !=null && ! meApplicationStatusDo.isEmpty()) 
			{
				// Gathers the agent ids of every status row, so agent, metadata and version rows
				// come back in one query and are then matched in memory through getRow and
				// getRows.
				List applicationAgentIds = MEApplicationUtil.getColumnValuesAsList(meApplicationStatusDo.getRows("MeApplicationAgentStatus"), "APPLICATION_AGENT_ID");
				Criteria applicationAgentIdListCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), applicationAgentIds.toArray(), QueryConstants.IN);
				DataObject meAgentDo =  MEAgentMetadataProvider.getInstance().getMeApplicationAgent(applicationAgentIdListCriteria);
				Iterator meApplicationAgentStatusIterator = meApplicationStatusDo.getRows("MeApplicationAgentStatus");
				Map<String,Map<String,Map<Long,JSONObject>>> tenantAgentStatusMap = new HashMap<>();
				Map<String,Long> tenantIdMap = new HashMap<>();
				while (meApplicationAgentStatusIterator.hasNext()) 
				{
					Row meStatusRow = (Row) meApplicationAgentStatusIterator.next();
					// A status row whose agent is missing from the fetched data object is skipped.
					Row meAgentRow = meAgentDo.getRow("MeApplicationAgent", new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), meStatusRow.get("APPLICATION_AGENT_ID"), QueryConstants.EQUAL));
					if(meAgentRow == null)
					{
						continue;
					}
					Criteria meAgentMetadataCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_AGENT_ID"), meAgentRow.get("APPLICATION_AGENT_ID"), QueryConstants.EQUAL);
					// The optional OS filter narrows the metadata rows read for this agent; a null
					// or empty set keeps all of them.
					if(osTypes != null && ! osTypes.isEmpty()) {
						logger.log(Level.INFO, "Filtering OS Types for publishing agent store: {0}", new Object[]{osTypes});
						Criteria osTypeCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "OS_TYPE"), osTypes.toArray(), QueryConstants.IN);
						meAgentMetadataCriteria = meAgentMetadataCriteria.and(osTypeCriteria);
					}
					Iterator<Row> meMetadataRowItr =meAgentDo.getRows("MeApplicationAgentMetadata", meAgentMetadataCriteria);
					while(meMetadataRowItr.hasNext()){
						boolean isPublish = true;
						Row meMetadataRow = meMetadataRowItr.next();
						// The version row is looked up by metadata id. When it is missing,
						// isPublish turns false, so this entry is logged and left out of the
						// store.
						Row meVersionRow = meAgentDo.getRow("MeApplicationAgentVersion", new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), meMetadataRow.get("METADATA_ID"), QueryConstants.EQUAL));
						String agentName =(String)meAgentRow.get("APPLICATION_AGENT_NAME");
						Long agentId = (Long)meAgentRow.get("APPLICATION_AGENT_ID");
						String osType = (String)meMetadataRow.get("OS_TYPE");
						String metaTag = (String)meMetadataRow.get("APPLICATION_TAG_NAME");
						String appUUID  = (String) meAgentRow.get("APPLICATION_AGENT_UUID");
						Integer status = (Integer)meStatusRow.get("STATUS");
						Long mappingUpdatedTime = (Long) meStatusRow.get("UPDATED_TIME");
						Long versionUpdatedTime = 0L;
						if(meVersionRow != null){
							versionUpdatedTime = (Long) meVersionRow.get("PUBLISHED_TIME");
						}else{
							isPublish = false;
							logger.log(Level.SEVERE, "ME Application Agent ID {0} Version provision is missing for metadata {1}.", new Object[]{agentId, metaTag});
						}

						// Takes the later of the status update time and the version publish time.
						// Example: 1488560850000 against 1446644680000 gives 1488560850000,
						// written below as "1488560850" after dividing by 1000.
						Long updatedTime =  mappingUpdatedTime >= versionUpdatedTime ? mappingUpdatedTime : versionUpdatedTime;

						String metadataFileName = (String)meAgentRow.get("APPLICATION_AGENT_NAME");
						// Any OS type other than windows, linux or mac leaves the bare agent name
						// with no folder or manifest suffix; such rows are also never grouped
						// below, so they are never written.
						switch(osType)
						{
						case "windows":
							metadataFileName = "windows/"+ metadataFileName + "-manifest.json";
							break;
						case "linux":
							metadataFileName = "linux/"+metadataFileName + "-manifest.json";
							break;
						case "mac":
							metadataFileName = "mac/"+metadataFileName + "-manifest.json";
							break;
						}
						String filePublishPath = null;
						// Example: with no runtime path, contextPath "ctx" and agent "Agent" on
						// windows give "ctx/agent-data/Agent/windows/Agent-manifest.json"; a
						// runtime path, when set, is prepended with a slash.
						if (MEApplicationUtil.isEmptyString(MEAgentServerConstants.getInstance().runTimeFilePath)  ) 
						{
							filePublishPath = new StringBuilder().append(MEAgentServerConstants.getInstance().contextPath).append("/").append("agent-data").append("/").append(agentName).append("/").append(metadataFileName).toString();
						}
						else 
						{
							filePublishPath = new StringBuilder().append(MEAgentServerConstants.getInstance().runTimeFilePath).append("/").append(MEAgentServerConstants.getInstance().contextPath).append("/").append("agent-data").append("/").append(agentName).append("/").append(metadataFileName).toString();
						}
						if(isPublish){
							JSONObject statusObj = new JSONObject();
							statusObj.put("published_time", String.valueOf(updatedTime/1000));
							statusObj.put("application_name", agentName);
							statusObj.put("application_uuid", appUUID);
							statusObj.put("status", String.valueOf(status));
							statusObj.put("meta_file_path", filePublishPath);
							Long tenantId = (Long) meStatusRow.get("ME_TENANT_ID");
							// The tenant row comes from the status data object, so that object has
							// to carry MeTenantDetails rows for the tenant of each status row.
							Row meTenantRow = meApplicationStatusDo.getRow("MeTenantDetails", new Criteria(Column.getColumn("MeTenantDetails", "ME_TENANT_ID"), tenantId, QueryConstants.EQUAL));
							String tenantUUID = (String) meTenantRow.get("TENANT_UUID");
							tenantIdMap.put(tenantUUID,tenantId);
							// Nesting is tenant UUID, then OS, then agent id, then status object.
							// Because it is keyed by agent id, a later metadata row for the same
							// agent and OS replaces the earlier one.
							tenantAgentStatusMap.putIfAbsent(tenantUUID,new HashMap<>());
							Map<String,Map<Long,JSONObject>> osMap = tenantAgentStatusMap.get(tenantUUID);
							switch(osType){
							case "windows" :
								osMap.putIfAbsent("windows",new HashMap<>());
								osMap.get("windows").put(agentId,statusObj);
								break;
							case "linux" :
								osMap.putIfAbsent("linux",new HashMap<>());
								osMap.get("linux").put(agentId,statusObj);
								break;
							case "mac" :
								osMap.putIfAbsent("mac",new HashMap<>());
								osMap.get("mac").put(agentId,statusObj);
								break;	
							}
						}
					}
				}
				// One write per tenant that has at least one publishable entry; tenants without
				// any get no file.
				for(Map.Entry<String,Map<String,Map<Long,JSONObject>>> tenantEntry : tenantAgentStatusMap.entrySet()){
					String tenantUUID = tenantEntry.getKey();
					Long tenantId = tenantIdMap.get(tenantUUID);
					Map<Long,JSONObject> agentIdStatusObj_win = tenantEntry.getValue().getOrDefault("windows",new HashMap<>());
					Map<Long,JSONObject> agentIdStatusObj_linux = tenantEntry.getValue().getOrDefault("linux",new HashMap<>());
					Map<Long,JSONObject> agentIdStatusObj_mac = tenantEntry.getValue().getOrDefault("mac",new HashMap<>());
					writeApplicationAgentStoreFile(tenantUUID,tenantId,agentIdStatusObj_win,agentIdStatusObj_linux,agentIdStatusObj_mac);
				}
			}
			logger.log(Level.INFO,"----------------------- END OF PUBLISHING APPLICATION AGENT STORE -----------------------");
		} catch (Exception e) {
			logger.log(Level.SEVERE,"publishTenantApplicationAgentStore(): Caught exception while generating application agent store: ",e);
		}
	}
	private void writeApplicationAgentStoreFile(String tenantUUID,Long tenantId, Map<Long, JSONObject> agentIdStatusObj_win,Map<Long, JSONObject> agentIdStatusObj_linux, Map<Long, JSONObject> agentIdStatusObj_mac) throws Exception
	{
		// Collects the platform ids written for this tenant, which are passed to
		// publishServerProvisioningMeta at the end.
		Set<Integer> osType = new HashSet<>();
		String filePath = "tenants/";
		// Full file paths are built from "tenants/<uuid>/<os>/<meta file>" before tenantUUID is
		// overwritten below.
		String mefwStatusFilePath_win = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(filePath+tenantUUID+"/"+"windows"+"/"+MEAgentServerConstants.meFwAgentMetaFile);
		String mefwStatusFilePath_linux = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(filePath+tenantUUID+"/"+"linux"+"/"+MEAgentServerConstants.meFwAgentMetaFile);
		String mefwStatusFilePath_mac = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(filePath+tenantUUID+"/"+"mac"+"/"+MEAgentServerConstants.meFwAgentMetaFile);
		JSONArray agentStatusObjArray_win = new JSONArray();
		JSONArray agentStatusObjArray_linux = new JSONArray();
		JSONArray agentStatusObjArray_mac = new JSONArray();
		// OS type ids: 1 = windows, 2 = linux, 3 = mac
		if(!agentIdStatusObj_win.isEmpty()) {
			osType.add(MEAgentServerConstants.WINDOWS_PLATFORM);
			// Each array gains one element only when its map is non-empty, so its length works as
			// the write condition below.
			agentStatusObjArray_win.put(agentIdStatusObj_win.values());
		}
		if(!agentIdStatusObj_linux.isEmpty()) {
			osType.add(MEAgentServerConstants.LINUX_PLATFORM);
			agentStatusObjArray_linux.put(agentIdStatusObj_linux.values());
		}
		if(!agentIdStatusObj_mac.isEmpty()) {
			osType.add(MEAgentServerConstants.MAC_PLATFORM);
			agentStatusObjArray_mac.put(agentIdStatusObj_mac.values());
		}
		JSONObject agentStore_win = new JSONObject();
		JSONObject agentStore_linux = new JSONObject();
		JSONObject agentStore_mac = new JSONObject();
		// From here on, tenantUUID holds the relative client data directory plus a slash; it is
		// used only in provisioning paths and the closing log lines.
		tenantUUID = MEAgentServerConstants.getRelativeClientDataDir(tenantUUID)+"/";
		if( agentStatusObjArray_win.length()>0 )
		{
			// The file content is built straight from the map values, producing
			// {"ApplicationAgentStore":[...]} with one object per agent.
			agentStore_win.put("ApplicationAgentStore", agentIdStatusObj_win.values());
			ASApiFactoryProvider.getFileAccessAPI().writeFile(mefwStatusFilePath_win, agentStore_win.toString().getBytes());
			activityLogger.log(Level.INFO, "Windows application agent store generated");
			logger.log(Level.INFO, "Windows application agent store generated");
			osType.add(MEAgentServerConstants.WINDOWS_PLATFORM);
			// Registers the windows store under the key "appagentstore-win" with its relative
			// path, so server provisioning metadata can point to it.
			MEAgentServerDataProvider.getInstance().addOrUpdateServerProvisioning(tenantId,"appagentstore-win" , tenantUUID+"windows"+"/"+MEAgentServerConstants.meFwAgentMetaFile,MEAgentServerConstants.WINDOWS_PLATFORM);
		}
		if( agentStatusObjArray_linux.length()>0)
		{
			agentStore_linux.put("ApplicationAgentStore", agentIdStatusObj_linux.values());
			ASApiFactoryProvider.getFileAccessAPI().writeFile(mefwStatusFilePath_linux, agentStore_linux.toString().getBytes());
			activityLogger.log(Level.INFO, "Linux application agent store generated");
			logger.log(Level.INFO,"Linux application agent store generated");
			osType.add(MEAgentServerConstants.LINUX_PLATFORM);
			// Same registration for linux, under the key "appagentstore-linux".
			MEAgentServerDataProvider.getInstance().addOrUpdateServerProvisioning(tenantId,"appagentstore-linux" , tenantUUID+"linux"+"/"+MEAgentServerConstants.meFwAgentMetaFile,MEAgentServerConstants.LINUX_PLATFORM);
		}
		if( agentStatusObjArray_mac.length()>0)
		{
			agentStore_mac.put("ApplicationAgentStore", agentIdStatusObj_mac.values());
			ASApiFactoryProvider.getFileAccessAPI().writeFile(mefwStatusFilePath_mac, agentStore_mac.toString().getBytes());
			activityLogger.log(Level.INFO,"Mac application agent store generated");
			logger.log(Level.INFO,"Mac application agent store generated");
			osType.add(MEAgentServerConstants.MAC_PLATFORM);
			// Same registration for mac, under the key "appagentstore-mac".
			MEAgentServerDataProvider.getInstance().addOrUpdateServerProvisioning(tenantId,"appagentstore-mac" , tenantUUID+"mac"+"/"+MEAgentServerConstants.meFwAgentMetaFile,MEAgentServerConstants.MAC_PLATFORM);
		}
		logger.log(Level.INFO, "tenant id: {0} and OS Type: {1}", new Object[]{tenantId, osType});
		// Runs once per tenant with only the platforms whose store was written in this call.
		MEAgentServerFilesHandler.getInstance().publishServerProvisioningMeta(tenantId,osType);
		activityLogger.log(Level.INFO, "Application agent store for tenant UUID : {0}", tenantUUID);
		logger.log(Level.INFO, " Application agent store generated for tenant UUID : {0}", tenantUUID);
	}
	public void publishTenantApplicationAgentStore()
	{
		// With no tenant list, publishing runs without a tenant filter and without an OS filter.
		this.publishTenantApplicationAgentStore(null);
	}

}
