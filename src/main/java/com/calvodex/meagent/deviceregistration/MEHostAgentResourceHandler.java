/*
 * Keeps per-device resource JSON files for host agents in step with the resource tables. A file's
 * path is built from tenant, domain and device name plus the serial number and device UUID when
 * the tenant's configuration lists them. Writing, removing and bulk regeneration all use that one
 * path builder, so a file is found again only with the same inputs and configuration. After files
 * change, the tenant's resource-data modified time is refreshed and the agent settings JSON is
 * updated or published. The delete methods load identifier and tenant rows first so each file path
 * can still be computed.
 */
package com.calvodex.meagent.deviceregistration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.deviceregistration.resource.ComputerIdentifierPopulator;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.server.MEAgentServerDataProvider;
import com.calvodex.meagent.server.MEAgentServerFilesHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.calvodex.meagent.tenant.METenantDataProvider;
import com.calvodex.meagent.util.MEAgentApiFactoryProvider;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.fileaccess.ASFileAccessAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MEHostAgentResourceHandler {
	static Logger logger = MELoggerHandler.getMeHostAgentLogger();
	
	/**
	 * Tenant parameter key holding the epoch-second time of the latest resource file change; both
	 * generateResourceJSON and the regeneration loop write it.
	 */
	public static final String ME_RESOURCE_DATA_MODIFIED_TIME = "me_resource_data_modified_time";
	public static final String ME_RESOURCE_DATA = "me-resource-data";

	/**
	 * Returns a fresh instance on every call; the class keeps no instance state, so any instance
	 * behaves the same.
	 */
	public static synchronized MEHostAgentResourceHandler getInstance() {
		return new MEHostAgentResourceHandler();
	}
	
	/**
	 * Builds the JSON file path for a device without touching the file. The base is the metadata
	 * path for tenants/<tenantUUID>/domains/<domainName>/, then the device name, then optional
	 * "-"-prefixed unique parameters, then ".json". Any exception is logged and the value built so
	 * far is returned instead of being thrown.
	 */
	public String getResourceJSONFilePathtoGenerate(String deviceName,String domainName, String serviceTag,String uuid,String tenantUUID){
		String filePath = null;
		StringBuilder uniqParams = new StringBuilder();
		try{
			// Validation runs before anything is assigned, so a rejected component makes the
			// method return null.
			checkPathComponent(tenantUUID, true);
			checkPathComponent(domainName, true);
			checkPathComponent(deviceName, false);
			checkPathComponent(serviceTag, false);
			checkPathComponent(uuid, false);
			// The relative path ends in a separator, so the device name is appended directly as
			// the start of the file name.
			filePath = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath("tenants" + File.separator + tenantUUID+File.separator+"domains"+File.separator+domainName+File.separator);
			filePath+=deviceName;
			
			// The unique-parameter list is configured per tenant, so the UUID is mapped to its
			// numeric tenant ID first.
			Long tenantIDNo = METenantDataProvider.getInstance().getTenantId(tenantUUID);
			String[] deviceParamsConfig = MEDeviceRegistrationConfiguration.getInstance().
											getMeHostAgentDeviceConfigurationParam(tenantIDNo);
			if(deviceParamsConfig != null) {
				List<String> deviceParams = Arrays.asList(deviceParamsConfig);
				// Null, blank and the placeholder "--" all count as absent, which keeps them out
				// of the file name; this is done only here because only this branch reads the
				// values.
				serviceTag = serviceTag == null || serviceTag.trim().isEmpty()
																		|| serviceTag.trim().equals("--") ? "" : serviceTag;
				uuid = uuid == null || uuid.trim().isEmpty() || uuid.trim().equals("--") ? "" : uuid;
				
				if(deviceParams !=null) {
					// Append the configured unique parameters to the file name
					if(deviceParams.contains("service_tag")
							&& !serviceTag.equals("")) {
						uniqParams.append("-").append(serviceTag);
					}
					
					if(deviceParams.contains("device_uuid") 
																					&& !uuid.equals("")	) {
						uniqParams.append("-").append(uuid);
					} 
				}
			}
			
		// Example: device pc1, serviceTag ABC, uuid "--", config [service_tag, device_uuid] gives
		// pc1-ABC.json; with no configuration the name is just pc1.json.
		filePath+=uniqParams+".json";


		}
		catch (Exception e){
			logger.log(Level.WARNING, "Exception while getting resourceJSON file. File path : " +filePath, e);
		}
		return filePath;
	}
	
	/**
	 * Rejects any component holding '/', '\\' or NUL so it cannot add path levels. Only directory
	 * components also reject "." and ".."; file components are followed by more text and ".json",
	 * so they never stand alone as a name. Null passes unchecked.
	 */
	private static void checkPathComponent(String value, boolean directory) {
		if (value != null && (value.indexOf('/') >= 0 || value.indexOf('\\') >= 0 || value.indexOf('\0') >= 0
				|| (directory && (value.equals(".") || value.equals(".."))))) {
			throw new IllegalArgumentException("Invalid path component: " + value);
		}
	}
	
	/**
	 * Recomputes the path from the same inputs used when the file was generated, so a change to
	 * the tenant's unique-parameter configuration in between makes it look for a different name. A
	 * missing file is skipped and failures are only logged.
	 */
	public void removeResourceJSON(String deviceName ,String domainName , String serviceTag , String deviceUuid,String tenantUUID){
		 ASFileAccessAPI fileAccessAPI = ASApiFactoryProvider.getFileAccessAPI();
		 String filePath = "";
		 try{
			 filePath =  getResourceJSONFilePathtoGenerate(deviceName,domainName,serviceTag,deviceUuid,tenantUUID);
			 if(fileAccessAPI.isFileExists(filePath)){ 
				 boolean res = fileAccessAPI.deleteFile(filePath);
			 	 logger.log(Level.INFO, "Deleted file: "+filePath+ " Result: "+res);
			 }
		}
		catch(Exception e){
			logger.log(Level.WARNING, "Exception while removing resourceJSON file. File path : " +filePath, e);
		}
	}
	
	/**
	 * Writes a one-key JSON object holding me_resource_id to the computed path. Failures are
	 * logged and rethrown so each caller decides whether to continue.
	 */
	private void generateResourceJSONAlone( String deviceName ,String domainName , String serviceTag , String uuid 
			, String tenantUUID , String resId,boolean isDeleted) throws Exception {
		 ASFileAccessAPI fileAccessAPI = ASApiFactoryProvider.getFileAccessAPI();
		 JSONObject resourceJson = new JSONObject();
		 resourceJson.put("me_resource_id",resId); // No I18N
		 String filePath = "";
		 try{
			filePath = getResourceJSONFilePathtoGenerate(deviceName,domainName,serviceTag,uuid,tenantUUID); 
			fileAccessAPI.writeFile(filePath, String.valueOf(resourceJson).getBytes());
		 }
		 catch(Exception e){
			 logger.log(Level.WARNING, "Exception while generating resourceJSON file alone. File path : " +filePath, e);
			 throw e;
		 }
	}
	
	
	/**
	 * Writes the device file, then stamps the tenant's modified time, then updates and publishes
	 * the agent settings. A failed write skips both later steps, and every exception ends in the
	 * log rather than reaching the caller.
	 */
	public void generateResourceJSON( String deviceName ,String domainName , String serviceTag , String uuid 
											, String tenantUUID , Long tenantID , String resId,boolean isDeleted) {
		try{
			generateResourceJSONAlone(deviceName , domainName , serviceTag ,  uuid , tenantUUID , resId,isDeleted);

			//Publish lastModTime filter for host agent config.json.
			final MEAgentServerDataProvider meAgentServerDataprovider = MEAgentServerDataProvider.getInstance();
			// Milliseconds are truncated to whole seconds, e.g. 1234567 ms is stored as "1234".
			meAgentServerDataprovider.addorUpdateTenantParams(ME_RESOURCE_DATA_MODIFIED_TIME,String.valueOf(System.currentTimeMillis() / 1000L),tenantID);

			//Update hostagent's agent settings file.
			final MEAgentServerFilesHandler meAgentServerFilesHandler = MEAgentServerFilesHandler.getInstance();
			meAgentServerFilesHandler.updateAndPublishAgentSettingsJson(tenantID);

		}
		catch (Exception e){
			logger.log(Level.WARNING, "Exception while generating resourceJSON file. Skipping ME_RESOURCE_DATA_MODIFIED_TIME metainfo update ", e);
		}
	}
	
	/**
	 * Rebuilds the resource files for one tenant, or for all tenants when tenantID is null. Tenant
	 * domains folders are cleared first, then one file is written per resource row, then each
	 * affected tenant gets a new modified time and the agent settings are published. Exceptions
	 * are logged, not thrown.
	 */
	public void regenerateResourceJSONForUniqueParams(Long tenantID){
		logger.log(Level.INFO,"-------------------------------------------START OF REGENERATION OF RESOURCE JSONs-------------------------------------------");
		int count=0;
		try{
			MEResourcePopulator res = ResourceBuilder.getInstance(DeviceIdentityConstants.COMPUTER);
			Criteria tenantCriteria = null;
			// With no tenant criteria the populator loads every computer resource, which is the
			// all-tenants case.
			if(tenantID != null) {
				tenantCriteria = new Criteria(Column.getColumn("MEResourceToTenantMapping", "ME_TENANT_ID"), tenantID, QueryConstants.EQUAL);
			}
			DataObject dobj = res.getMEResourceDataObject(tenantCriteria,true);
			Set<Long> tenantIDsToUpdate= null;
			if(dobj == null || dobj.isEmpty()) {
				// Do nothing
			}
			else{
				//Removing tentant level directories
				Iterator resItr = dobj.getRows("MeTenantDetails");
				// All tenant folders are deleted before the resource loop starts, so files written
				// below are not removed by a later tenant's delete.
				while(resItr.hasNext()){
					Row tenantRow = (Row)resItr.next();
					String tenantUUIDFromDB = (String) tenantRow.get("TENANT_UUID");

					// The folder is deleted before any file is rewritten.
					logger.log(Level.INFO,"Deleting directory {0}"+File.separator+"domains",tenantUUIDFromDB);

					//Remove entire domains folder to remove deleted resources
					ASApiFactoryProvider.getFileAccessAPI().deleteDirectory(MEAgentServerConstants.getFullClientDataDirByTargetId(tenantUUIDFromDB)+File.separator+"domains");
				}
				resItr = dobj.getRows("MEResource");
				// A set so each tenant gets one timestamp update however many resources it has; it
				// stays null when nothing was loaded, which skips the update loop below.
				tenantIDsToUpdate = new HashSet<Long>();
				while(resItr.hasNext()){
					// The count includes resources whose write failed, so the logged total is rows
					// visited, not files written.
					count++;
					Row meResourceRow = (Row) resItr.next();
					Long resourceID = (Long) meResourceRow.get("ME_RESOURCE_ID");
					Criteria primaryRowCriteria = new Criteria(Column.getColumn("MEResourcePrimaryIdentifier","ME_RESOURCE_ID"),resourceID,QueryConstants.EQUAL);
					// Rows are chained: primary identifier by resource ID, computer identifier by
					// primary ID, tenant mapping by resource ID, tenant details by tenant ID. A
					// missing row throws outside the inner try, which ends the whole run in the
					// outer catch after the folders are already gone.
					Row primaryIdRow = dobj.getRow("MEResourcePrimaryIdentifier",primaryRowCriteria);
					Long mePrimaryID = (Long) primaryIdRow.get("ME_PRIMARY_ID");
					Criteria computerRowCriteria = new Criteria(Column.getColumn("MEResourceComputerIdentifier","ME_PRIMARY_ID"),mePrimaryID,QueryConstants.EQUAL);
					Row computerIdRow = dobj.getRow("MEResourceComputerIdentifier",computerRowCriteria);

					String deviceName = (String) meResourceRow.get("NAME");
					String domainName = (String) computerIdRow.get("DOMAIN_NAME");
					String serviceTag = (String)  primaryIdRow.get("SERIAL_NUMBER");
					String deviceUUID = (String) primaryIdRow.get("DEVICE_UUID");
					String resID =(String) meResourceRow.get("ME_RESOURCE_UUID");
					Criteria resourceTenantMappingCriteria = new Criteria(Column.getColumn("MEResourceToTenantMapping","ME_RESOURCE_ID"),resourceID,QueryConstants.EQUAL);
					Row teanantMappingRow = dobj.getRow("MEResourceToTenantMapping",resourceTenantMappingCriteria); 
					Long tenantIDFromDB = (Long) teanantMappingRow.get("ME_TENANT_ID");
					Criteria resourceTenantDetailsCriteria = new Criteria(Column.getColumn("MeTenantDetails","ME_TENANT_ID"),tenantIDFromDB,QueryConstants.EQUAL);
					Row teanantDetailsRow = dobj.getRow("MeTenantDetails",resourceTenantDetailsCriteria);
					String tenantUUID = (String) teanantDetailsRow.get("TENANT_UUID");
					// A file that cannot be written stops neither the other resources nor the
					// tenant updates below.
					try {
						generateResourceJSONAlone(deviceName, domainName, serviceTag,deviceUUID, tenantUUID,resID,false);
					} catch (Exception e) {
						// Logged by generateResourceJSONAlone
					}

					tenantIDsToUpdate.add(tenantIDFromDB);
				}
			}
			if(tenantIDsToUpdate != null) {
				Iterator<Long> tenantIDsIter = tenantIDsToUpdate.iterator();
				while(tenantIDsIter.hasNext()) {
					Long tenID = tenantIDsIter.next();
					//Publish lastModTime filter for host agent config.json.
					final MEAgentServerDataProvider meAgentServerDataprovider = MEAgentServerDataProvider.getInstance();
					meAgentServerDataprovider.addorUpdateTenantParams(ME_RESOURCE_DATA_MODIFIED_TIME,String.valueOf(System.currentTimeMillis() / 1000L),tenID);

					//Update hostagent's agent settings file.
					MEAgentServerFilesHandler.getInstance().updateLastModTimeForAgentSettings(tenID);				
				}
			}
			//regenerate agent settings json
			if(tenantID == null) {
				MEAgentServerFilesHandler.getInstance().updateAndPublishAgentSettingsJson(null);
			} else {
				MEAgentServerFilesHandler.getInstance().publishAgentSettingsJson();
			}

			logger.log(Level.INFO,"Regenerated all <resourceName>.json files. Total no of files regenerated: "+count);
			logger.log(Level.INFO,"-------------------------------------------END OF REGENERATION OF RESOURCE JSONs-------------------------------------------");	

		}
		catch (Exception e){
			logger.log(Level.WARNING, "Exception while regenerating resourceJSON file for {0}  {1} ", new String[] {String.valueOf(tenantID), e.toString()});
		}	
	}

	/**
	 * Removes each resource's JSON file, then deletes the MEResource rows for all given IDs. Files
	 * go first because their paths come from identifier rows loaded before the delete. Only
	 * DataAccessException returns false; other exceptions reach the caller.
	 */
	public boolean deleteRegisteredHostAgents(List<Long> meResourceId) {
		try {
			String deviceName = null;
			String domainName = null;
			String deviceUuid = null;
			String serviceTag = null;
			Long meTenantId = -1L;
			Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
			Criteria criteria = new Criteria(new Column("MEResource", "ME_RESOURCE_ID"), meResourceId.toArray(),
					QueryConstants.IN);
			ComputerIdentifierPopulator computerIdentifierPopulator = new ComputerIdentifierPopulator();
			DataObject dataObject = computerIdentifierPopulator.getMEResourceDataObject(criteria, true);
			Iterator rs = dataObject.getRows("MEResource");
			while (rs.hasNext()) {
				Row r = (Row) rs.next();
				if (r != null) {

					Long resourceID = (Long) r.get("ME_RESOURCE_ID");
					Criteria ResSNOcriteria = new Criteria(new Column("MEResourcePrimaryIdentifier", "ME_RESOURCE_ID"),
							resourceID, QueryConstants.EQUAL);
					Row primaryRow = dataObject.getRow("MEResourcePrimaryIdentifier", ResSNOcriteria);
					Long mePrimaryID = (Long) primaryRow.get("ME_PRIMARY_ID");
					Criteria primaryIDcriteria = new Criteria(
							new Column("MEResourceComputerIdentifier", "ME_PRIMARY_ID"), mePrimaryID,
							QueryConstants.EQUAL);
					Row computerRow = dataObject.getRow("MEResourceComputerIdentifier", primaryIDcriteria);
					Criteria tenantCriteria = new Criteria(
							new Column("MEResourceToTenantMapping", "ME_RESOURCE_ID"), resourceID,
							QueryConstants.EQUAL);
					Row tenantRow = dataObject.getRow("MEResourceToTenantMapping", tenantCriteria);

					deviceName = (String) r.get("NAME");
					domainName = (String) computerRow.get("DOMAIN_NAME");
					deviceUuid = (String) primaryRow.get("DEVICE_UUID");
					serviceTag = (String) primaryRow.get("SERIAL_NUMBER");
					meTenantId = (Long) tenantRow.get("ME_TENANT_ID");
					
					// The file path needs the tenant UUID while the mapping row holds the numeric
					// ID, so it is resolved per resource.
					String tenatUUID =METenantDataProvider.getInstance().getTenantUUID(meTenantId);

					removeResourceJSON(deviceName, domainName,serviceTag, deviceUuid, tenatUUID);
				}
			}

			// The delete uses the full ID list, including IDs for which no file was found.
			DeleteQuery deleteQuery = new DeleteQueryImpl("MEResource");
			Criteria resIdCriteria = new Criteria(new Column("MEResource", "ME_RESOURCE_ID"), meResourceId.toArray(),
					QueryConstants.IN);
			deleteQuery.setCriteria(resIdCriteria);
			persistence.delete(deleteQuery);
			
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Caught exception while deleting resource details in DB.", e);
			return false;
		}
		return true;
	}

	/**
	 * Deletes MEManagedComponentTag rows for the given IDs and rewrites each resource's JSON file;
	 * MEResource rows are kept. Each resource triggers its own timestamp update and settings
	 * publish, so N resources give N publishes. Only DataAccessException returns false.
	 */
	public boolean deleteManagedHostAgent(List<Long> meResourceId) {
		
		try{
			String deviceName = null;
			String domainName = null;
			String deviceUuid = null;
			String serviceTag = null;
			Long meTenantId = -1L;
			Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
			Criteria criteria = new Criteria(new Column("MEResource","ME_RESOURCE_ID"), meResourceId.toArray(), QueryConstants.IN);
			ComputerIdentifierPopulator computerIdentifierPopulator = new ComputerIdentifierPopulator();
			// The resource data is loaded before the tag rows are deleted.
			DataObject dataObject = computerIdentifierPopulator.getMEResourceDataObject(criteria, true);
			DeleteQuery deleteQuery = new DeleteQueryImpl("MEManagedComponentTag");
			Criteria resIdCriteria = new Criteria(new Column("MEManagedComponentTag", "ME_RESOURCE_ID"),  meResourceId.toArray(), QueryConstants.IN);
			deleteQuery.setCriteria(resIdCriteria);
			persistence.delete(deleteQuery);
			Iterator rs = dataObject.getRows("MEResource");
			while (rs.hasNext()) {
				Row r = (Row) rs.next();
				if(r != null){
					Long resourceSno = (Long) r.get("ME_RESOURCE_ID");
					Criteria ResSNOcriteria = new Criteria(new Column("MEResourcePrimaryIdentifier","ME_RESOURCE_ID"),
							resourceSno,
							QueryConstants.EQUAL);
					Row primaryRow = dataObject.getRow("MEResourcePrimaryIdentifier",
							ResSNOcriteria);
					Long mePrimaryID = (Long) primaryRow.get("ME_PRIMARY_ID");
					Criteria primaryIDcriteria = new Criteria(new Column("MEResourceComputerIdentifier","ME_PRIMARY_ID"),
							mePrimaryID,
							QueryConstants.EQUAL);
					Row computerRow = dataObject.getRow("MEResourceComputerIdentifier",
							primaryIDcriteria);
					Criteria tenantCriteria = new Criteria(
							new Column("MEResourceToTenantMapping", "ME_RESOURCE_ID"), resourceSno,
							QueryConstants.EQUAL);
					Row tenantRow = dataObject.getRow("MEResourceToTenantMapping", tenantCriteria);
					
					deviceName = (String) r.get("NAME");
					domainName = (String) computerRow.get("DOMAIN_NAME");
					deviceUuid = (String) primaryRow.get("DEVICE_UUID");
					serviceTag = (String) primaryRow.get("SERIAL_NUMBER");
					meTenantId = (Long) tenantRow.get("ME_TENANT_ID");
					
					String tenatUUID =METenantDataProvider.getInstance().getTenantUUID(meTenantId);

					// Write failures here are logged inside generateResourceJSON and do not change
					// the returned true.
					generateResourceJSON(deviceName, domainName, serviceTag, deviceUuid, tenatUUID, meTenantId, (String)r.get("ME_RESOURCE_UUID"),true);
				}
			}
		}catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Caught exception while deleting resource details in DB.", e);
			return false;
		}
		return true;
	}
	

	/**
	 * Wraps a single ID in a list and uses the bulk path, so it behaves like
	 * deleteRegisteredHostAgents with one element.
	 */
	public boolean deleteRegisteredResource(Long resourceId) {
		List<Long> list = new ArrayList<Long>();
		list.add(resourceId);
		return deleteRegisteredResourcesBasedOnIds(list);
	}

	public boolean deleteRegisteredResourcesBasedOnIds(List<Long> resourceId) {
		// Delegates through a new instance; the result is deleteRegisteredHostAgents' success
		// flag.
		return getInstance().deleteRegisteredHostAgents(resourceId);
	}
	
}
