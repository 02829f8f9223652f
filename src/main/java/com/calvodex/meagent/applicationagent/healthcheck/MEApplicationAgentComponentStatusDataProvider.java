/*
 * Reads stored component statuses from the database and turns them into
 * MEApplicationAgentComponentStatus objects. The resource, machine-name and ME UID lookups share
 * one query over MEManagedComponentTag joined to the tag metadata, resource and identifier tables,
 * narrowed by a criteria built per method. A shared converter turns each row into an object, and
 * the tag name is added afterwards. Lookups by application name and by tag plus version build
 * their own smaller queries. Errors are logged rather than thrown: list methods return null on a
 * database failure, and the shared lookups return an empty list when nothing matches or a required
 * argument is blank.
 */
package com.calvodex.meagent.applicationagent.healthcheck;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEApplicationAgentComponentStatusDataProvider {
	private final Logger appAgentDataProv = MELoggerHandler.getApplicationAgentDataProvider();

    private MEApplicationAgentComponentStatusDataProvider() {
	}

	/**
	 * Builds a fresh instance on every call; nothing is shared between instances apart from what
	 * each one's logger field holds.
	 */
	public static MEApplicationAgentComponentStatusDataProvider getInstance() {
		return new MEApplicationAgentComponentStatusDataProvider();
	}

	/**
	 * Returns null both when no row matches and when the query fails, and
	 * getApplicationAgentStatusList turns either case into an empty list. The identifier-table
	 * joins are what let the machine-name criteria filter on FULL_NAME and DOMAIN_NAME.
	 */
	private DataObject getApplicationAgentStatusDataObject(Criteria criteria) {
		SelectQuery applnAgentStatus = new SelectQueryImpl(Table.getTable("MEManagedComponentTag")); // No I18N
		applnAgentStatus.addSelectColumn(Column.getColumn(null, "*"));// No I18N
		applnAgentStatus.addJoin(new Join("MEManagedComponentTag", "MeApplicationAgentMetadata", new String[] { "TAG_METADATA_ID" }, new String[] { "METADATA_ID" }, 2));// No I18N
		applnAgentStatus.addJoin(new Join("MEManagedComponentTag", "MEResource", new String[] { "ME_RESOURCE_ID" },// No I18N
				new String[] { "ME_RESOURCE_ID" }, 2));
		applnAgentStatus.addJoin(new Join("MEResource","MEResourcePrimaryIdentifier",new String[]{"ME_RESOURCE_ID"},new String[]{"ME_RESOURCE_ID"},1)); // No I18N
		applnAgentStatus.addJoin(new Join("MEResourcePrimaryIdentifier","MEResourceComputerIdentifier",new String[]{"ME_PRIMARY_ID"},new String[]{"ME_PRIMARY_ID"},1)); // No I18N
		// A null criteria leaves the query unfiltered, returning every tag row joined to its
		// resource.
		if(criteria != null) {
			applnAgentStatus.setCriteria(criteria);
		}
		Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
		try {
			DataObject dataObject = persistence.get(applnAgentStatus);
			if (!dataObject.isEmpty()) {
				return dataObject;
			} else {
				appAgentDataProv.log(Level.INFO, "No Application Agent Status found for the given criteria");// No I18N
			}
		} catch (Exception e) {
			appAgentDataProv.log(Level.SEVERE,"Exception while fetching Application Agent Status from DB", e);// No I18N
		}
		return null;
	}

	/**
	 * Each tag row carries only TAG_METADATA_ID, so the tag name is read from the matching
	 * MeApplicationAgentMetadata row already loaded in the same DataObject, with no further query.
	 */
	private List<MEApplicationAgentComponentStatus> getApplicationAgentStatusList(DataObject dataObject)
			throws DataAccessException {
		List<MEApplicationAgentComponentStatus> resultSet = new ArrayList<>();
		if (dataObject != null && !dataObject.isEmpty()) {
			Iterator iterator = dataObject.getRows("MEManagedComponentTag");// No I18N
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Criteria tagCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "METADATA_ID"),
						row.get("TAG_METADATA_ID"), QueryConstants.EQUAL);
				Row metadataRow = dataObject.getRow("MeApplicationAgentMetadata", tagCriteria);
				String tagName = (String) metadataRow.get("APPLICATION_TAG_NAME");
				MEApplicationAgentComponentStatus statusObjFromRow = rowToStatusObj(row);
				statusObjFromRow.setApplication_tag(tagName);
				resultSet.add(statusObjFromRow);
			}
		}
		return resultSet;
	}

	/**
	 * A database failure in building the list yields null while an unknown UUID yields an empty
	 * list, so callers must check for both.
	 */
	public List<MEApplicationAgentComponentStatus> getApplicationAgentStatusByResource(String me_resource_uuid) {
		Criteria resourceCriteria=new Criteria(Column.getColumn("MEResource","ME_RESOURCE_UUID"),me_resource_uuid,QueryConstants.EQUAL);
		try{
			DataObject dataObject = getApplicationAgentStatusDataObject(resourceCriteria);
			return getApplicationAgentStatusList(dataObject);
		} catch (Exception e) {
				appAgentDataProv.log(Level.SEVERE,"exception while getting details from db", e);// No I18N
				return null;
		}
	}

	/**
	 * Both names must be non-empty, or an empty list is returned without querying; matching rows
	 * must equal the computer's FULL_NAME and DOMAIN_NAME together.
	 */
	public List<MEApplicationAgentComponentStatus> getApplicationAgentStatusByMachineName(String full_name,
			String domain_name) {
		if (full_name == null || full_name.isEmpty() || domain_name == null || domain_name.isEmpty()) {
			appAgentDataProv.log(Level.WARNING,"Full Name or Domain Name  is null or empty, cannot fetch Application Agent Status");// No I18N
			return Collections.emptyList();
		}
		Criteria criteria=new Criteria(Column.getColumn("MEResourceComputerIdentifier","FULL_NAME"),full_name,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("MEResourceComputerIdentifier","DOMAIN_NAME"),domain_name,QueryConstants.EQUAL));
		try{
			DataObject dataObject = getApplicationAgentStatusDataObject(criteria);
			return getApplicationAgentStatusList(dataObject);
		} catch (Exception e) {
				appAgentDataProv.log(Level.SEVERE,"exception while getting details from db", e);// No I18N
				return null;
		}
	}

	/**
	 * Delegates with no tag filter, so all tags recorded for the resource are returned.
	 */
	public List<MEApplicationAgentComponentStatus> getApplicationAgentStatusByMEUID(String me_uid){
		return getApplicationAgentStatusByMEUID(me_uid,null);
	}

	public List<MEApplicationAgentComponentStatus> getApplicationAgentStatusByMEUID(String me_uid,List<String> app_tag_names) {
		Criteria meUIDCriteria = new Criteria(Column.getColumn("MEResource", "ME_UID"), me_uid, QueryConstants.EQUAL, false);
		// A null or empty ME UID returns an empty list before any query runs.
		if(me_uid == null || me_uid.isEmpty()) {
			appAgentDataProv.log(Level.WARNING,"ME UID is null or empty, cannot fetch Application Agent Status");// No I18N
			return Collections.emptyList();
		}
		Criteria resCriteria = meUIDCriteria ;
		// With tag names such as ["a","b"], rows are narrowed to tags named a or b on top of the
		// ME UID match; a null or empty list keeps only the ME UID criteria.
		if(app_tag_names != null && !app_tag_names.isEmpty()){
			Criteria appTagsCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"),app_tag_names.toArray(), QueryConstants.IN, false);// No I18N
			resCriteria = meUIDCriteria.and(appTagsCriteria); 
		}
		try{
			DataObject dataObject = getApplicationAgentStatusDataObject(resCriteria);
			return getApplicationAgentStatusList(dataObject);
		} catch (Exception e) {
				appAgentDataProv.log(Level.SEVERE,"exception while getting details from db", e);// No I18N
				return null;
		}	
	}

	/**
	 * Loads every status for the application, then keeps those whose resource id, turned into
	 * text, equals me_resource_id. For example, a row id of 105 matches "105", and a row with no
	 * id becomes "null". Filtering happens in memory after the full fetch, and a null from the
	 * fetch is passed straight back.
	 */
	public List<MEApplicationAgentComponentStatus> getApplicationAgentStatus(String me_resource_id, String appName) {
		List<MEApplicationAgentComponentStatus> appAgentStatusList=getApplicationAgentStatus(appName);
		if (appAgentStatusList == null) {
			return null;
		}
		List<MEApplicationAgentComponentStatus> resultSet = new ArrayList<>();
		for(MEApplicationAgentComponentStatus status:appAgentStatusList){
			if(String.valueOf(status.getMe_resource_id()).equals(me_resource_id)){
				resultSet.add(status);
			}
		}
		return resultSet;
	}

	/**
	 * Unlike the shared query, this one joins MeApplicationAgent so it can filter on
	 * APPLICATION_AGENT_NAME, and it leaves out the identifier tables. Any failure returns null
	 * instead of the partly built list.
	 */
	public List<MEApplicationAgentComponentStatus> getApplicationAgentStatus(String appName) {
	    List<MEApplicationAgentComponentStatus> resultSet = new ArrayList<>();
	    SelectQuery applnAgentStatus = new SelectQueryImpl(Table.getTable("MEManagedComponentTag")); // No I18N
	    applnAgentStatus.addJoin(new Join("MEManagedComponentTag", "MeApplicationAgentMetadata", new String[]{"TAG_METADATA_ID"}, new String[]{"METADATA_ID"}, 2));// No I18N
	    applnAgentStatus.addJoin(new Join("MEManagedComponentTag", "MEResource", new String[]{"ME_RESOURCE_ID"}, new String[]{"ME_RESOURCE_ID"}, 2));// No I18N
	    applnAgentStatus.addJoin(new Join("MeApplicationAgentMetadata", "MeApplicationAgent", new String[]{"APPLICATION_AGENT_ID"}, new String[]{"APPLICATION_AGENT_ID"}, 2));// No I18N
	    Criteria appNameCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), appName, QueryConstants.EQUAL);// No I18N
	    applnAgentStatus.addSelectColumn(Column.getColumn(null, "*"));// No I18N
        applnAgentStatus.setCriteria(appNameCriteria);
        Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
	    try {
	        DataObject dataObject = persistence.get(applnAgentStatus);
	        Iterator iterator = dataObject.getRows("MEManagedComponentTag");// No I18N
            while (iterator.hasNext()) {
	            Row row = (Row) iterator.next();
	            Criteria tagNameCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "METADATA_ID"),// No I18N
	                    row.get("TAG_METADATA_ID"), QueryConstants.EQUAL);
	            Row tagRow = dataObject.getRow("MeApplicationAgentMetadata", tagNameCriteria);// No I18N
	            String tagName = (String) tagRow.get("APPLICATION_TAG_NAME");
	            MEApplicationAgentComponentStatus statusObjFromRow = rowToStatusObj(row);
	            statusObjFromRow.setApplication_tag(tagName);
	            resultSet.add(statusObjFromRow);
	        }
	        return resultSet;
	    } catch (Exception e) {
			appAgentDataProv.log(Level.SEVERE,"exception while getting details from db", e);// No I18N
			return null;
	    }
	}

	/**
	 * A null appTag returns null without a query. Otherwise only the first matching row is
	 * converted, and its application_tag stays null because this path does not read the tag name.
	 * Any failure also returns null.
	 */
	public MEApplicationAgentComponentStatus getApplicationAgentStatus(String me_resource_UUID, String appTag,
			String appVersion) {
		if (appTag != null) {
			SelectQuery applnAgentStatus = new SelectQueryImpl(Table.getTable("MEManagedComponentTag")); // No I18N
			applnAgentStatus.addSelectColumn(Column.getColumn(null, "*"));// No I18N
			applnAgentStatus.addJoin(new Join("MEManagedComponentTag", "MeApplicationAgentMetadata",// No I18N
					new String[] { "TAG_METADATA_ID" }, new String[] { "METADATA_ID" }, 2));
			applnAgentStatus.addJoin(new Join("MEManagedComponentTag", "MEResource", new String[] { "ME_RESOURCE_ID" },// No I18N
					new String[] { "ME_RESOURCE_ID" }, 2));
			Criteria metadataCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"), appTag, QueryConstants.EQUAL);// No I18N
			Criteria resourceCriteria = new Criteria(Column.getColumn("MEResource", "ME_RESOURCE_UUID"), me_resource_UUID, QueryConstants.EQUAL);
			Criteria versionCriteria = new Criteria(Column.getColumn("MEManagedComponentTag", "VERSION"), appVersion, QueryConstants.EQUAL);
			applnAgentStatus.setCriteria(metadataCriteria.and(resourceCriteria).and(versionCriteria));
			Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
			try {
				DataObject dataObject = persistence.get(applnAgentStatus);
				Row row = dataObject.getRow("MEManagedComponentTag");// No I18N
				MEApplicationAgentComponentStatus statusObjFromRow = rowToStatusObj(row);
				return statusObjFromRow;
			} catch (Exception e) {
				appAgentDataProv.log(Level.SEVERE,"exception while getting details from db", e);// No I18N
				return null;
			}
		}
		return null;
	}

	/**
	 * Copies the stored columns onto a new status object, taking updated_time from MODIFIED_TIME
	 * and deriving status_message from STATUS; the tag name is not set here, so callers add it.
	 */
	private MEApplicationAgentComponentStatus rowToStatusObj(Row row){
		MEApplicationAgentComponentStatus componentStatus = new MEApplicationAgentComponentStatus();
        componentStatus.setStatus((Integer) row.get("STATUS"));
        componentStatus.setPrevious_version((String) row.get("PREVIOUS_VERSION"));
                                    componentStatus.setVersion((String) row.get("VERSION"));
                                componentStatus.setRemarks((String) row.get("REMARKS"));
                                componentStatus.setUpdated_time((Long) row.get("MODIFIED_TIME"));
								componentStatus.setStatus_message(getStatusMessage((Integer)row.get("STATUS")));
								componentStatus.setMe_resource_id((Long) row.get("ME_RESOURCE_ID"));
		return componentStatus;
	}

	/**
	 * Codes not listed give null, for example status 0; listed codes come from the constants
	 * class, so 41 gives "UPGRADE FAILURE" and 2 gives "INSTALL SUCCESSFUL".
	 */
	private String getStatusMessage(int status){
		String message = null;
		switch (status) {
			case MEApplicationAgentConstants.INSTALLATION_SUCCESS:
				message = "INSTALL SUCCESSFUL";
				break;
			case MEApplicationAgentConstants.UNINSTALLATION_SUCCESS:
				message = "UNINSTALL SUCCESSFUL";
				break;
			case MEApplicationAgentConstants.UPGRADE_SUCCESS:
				message = "UPGRADE SUCCESSFUL";
				break;
			case MEApplicationAgentConstants.INSTALLATION_FAILED:
				message = "INSTALL FAILURE";
				break;
			case MEApplicationAgentConstants.UNINSTALLATION_FAILED:
				message = "UNINSTALL FAILURE";
				break;
			case MEApplicationAgentConstants.UPGRADE_FAILED:
				message = "UPGRADE FAILURE";
				break;
			case MEApplicationAgentConstants.PRE_UPGRADE_FAILED:
				message = "PRE UPGRADE FAILURE";
				break;
			case MEApplicationAgentConstants.POST_UPGRADE_FAILED:
				message = "POST UPGRADE FAILURE";
				break;
		}
		return message;
	}

}
