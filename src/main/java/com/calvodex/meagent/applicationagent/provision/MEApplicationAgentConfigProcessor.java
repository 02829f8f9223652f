/*
 * Builds a list of application metadata beans from two JSON arrays, agent metadata and server
 * metadata, read from file paths, from streams, or from the file paths stored in the
 * MeApplicationAgent row for a given name. Entries are keyed by application_tag. The agent array
 * is applied before the server array. A tag that is already in the list is merged into its
 * existing bean instead of being added again. The list is the shared state behind tag lookups, and
 * callers may append to it or replace it.
 */
package com.calvodex.meagent.applicationagent.provision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.util.MEApplicationUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MEApplicationAgentConfigProcessor {

	/**
	 * Field bound to the server logger and used for each FINE and SEVERE message in this class.
	 */
	private final Logger logger = MELoggerHandler.getServerLogger();
	/**
	 * Holds at most one bean per tag when filled through addAgentMetaObj or addServerMetaObj,
	 * because those methods look up the tag before adding, but appendApplicationMetadata adds
	 * without checking.
	 */
	protected List<MEApplicationMetadataBean> meApplicationMetadataList = new ArrayList<>();

	public MEApplicationAgentConfigProcessor(String agentMetadataFilePath, String serverMetadataFilePath) throws Exception{
		fetchFromFile(agentMetadataFilePath,serverMetadataFilePath);
	}

	public MEApplicationAgentConfigProcessor(){
	}

	public MEApplicationAgentConfigProcessor(String applicationName) throws Exception {
		// 0 is the equality comparator
		Criteria appAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), applicationName, QueryConstants.EQUAL);
		DataObject meApplicationAgentDo = MEAgentMetadataProvider.getInstance().getMeApplicationAgent(appAgentCriteria);

		// An empty result means no agent is registered under this name, so construction fails
		// instead of leaving an empty list.
		if(!meApplicationAgentDo.isEmpty()){
			logger.log(Level.FINE, "ME Application Agent data object is found");
			Row meAgentDoRow = meApplicationAgentDo.getRow("MeApplicationAgent");
			// Either column may be null, because fetchFromFile only rejects the case where both
			// paths are null.
			String agentMetadata_file_path = (String) meAgentDoRow.get("AGENT_METADATA_FILE");
			String serverMetadata_file_path = (String) meAgentDoRow.get("SERVER_METADATA_FILE");
			fetchFromFile(agentMetadata_file_path,serverMetadata_file_path);
		} else{
			logger.log(Level.SEVERE, "ME Application Agent data object is not found");
			throw new Exception("ME Application Agent data not found");
		}
	}

	public void fetchFromStream (InputStream agentMetaStream, InputStream serverMetaStream) throws Exception {
		// One stream may be null and that source is skipped; only the case where both are null is
		// an error.
		if (agentMetaStream == null && serverMetaStream == null) {
			logger.log(Level.SEVERE, "Invalid File Paths");
			throw new Exception("Invalid File Paths");
		} else {
			// Agent data is processed before server data. If the server read fails, the agent
			// entries already added stay in the list.
			try {
				if (agentMetaStream != null) {
					JSONArray agentMeAddonsArray = MEApplicationUtil.getInstance().readJSONArray(agentMetaStream);
					addAgentMetaObj(agentMeAddonsArray);
				}

				if (serverMetaStream != null) {
					JSONArray serverMeAddonsArray = MEApplicationUtil.getInstance().readJSONArray(serverMetaStream);
					addServerMetaObj(serverMeAddonsArray);
				}
			} catch(JSONException e) {
				logger.log(Level.SEVERE, "Invalid JSON format in the file", e);
				throw new Exception("Invalid JSON format in the file", e);
			} catch(IOException ie) {
				logger.log(Level.SEVERE, "Error reading the file", ie);
				throw new Exception("Error reading the file file", ie);
			}
		}
	}

	/**
	 * A missing application_tag or an element that is not an object makes the org.json getters
	 * throw JSONException, which the fetch methods report as invalid JSON.
	 */
	protected void addAgentMetaObj(JSONArray agentMeAddonsArray){
		if (agentMeAddonsArray != null) {
			for (int i = 0; i < agentMeAddonsArray.length(); i++) {
				JSONObject agentObj = agentMeAddonsArray.getJSONObject(i);
				String tag = (String) agentObj.get("application_tag");
				// The probe bean carries only the tag, and bean equality compares tags alone, so
				// indexOf finds an existing entry for the same tag.
				int index = meApplicationMetadataList.indexOf(new MEApplicationMetadataBean(tag));
				if (index == -1) {
					MEApplicationMetadataBean meAgentTag = new MEApplicationMetadataBean(agentObj);
					meApplicationMetadataList.add(meAgentTag);
				} else {
					// The existing bean is changed in place: its JSON becomes the mergeJson
					// result, and only checksum and version are refreshed, while the detached
					// signature and other fields keep their earlier values.
					MEApplicationMetadataBean meAgentTag = meApplicationMetadataList.get(index);
					meAgentTag.setJsonObject(MEApplicationUtil.getInstance().mergeJson(agentObj, meAgentTag.getJsonObject()));
					JSONObject signedData = (JSONObject) agentObj.opt("signed_data");
					if (signedData != null) {
						meAgentTag.setApplicationChecksum((String) signedData.opt("checksum_value"));
					}
					// opt returns null for a missing key, so an entry without application_version
					// clears the stored version.
					meAgentTag.setApplicationVersion((String) agentObj.opt("application_version"));
					meApplicationMetadataList.set(index, meAgentTag);
				}
			}
		}
	}

	protected void addServerMetaObj(JSONArray serverMeAddonsArray){
		if (serverMeAddonsArray != null) {
			for (int i = 0; i < serverMeAddonsArray.length(); i++) {
				// Same flow as addAgentMetaObj, but on a merge only the local URL and publish URL
				// are overwritten, and they are set to null when their keys are absent.
				JSONObject agentObj = serverMeAddonsArray.getJSONObject(i);
				String tag = (String) agentObj.get("application_tag");
				int index = meApplicationMetadataList.indexOf(new MEApplicationMetadataBean(tag));
				if (index == -1) {
					MEApplicationMetadataBean meAgentTag = new MEApplicationMetadataBean(agentObj);
					meApplicationMetadataList.add(meAgentTag);
				} else {
					MEApplicationMetadataBean meAgentTag = meApplicationMetadataList.get(index);
					meAgentTag.setJsonObject(MEApplicationUtil.getInstance().mergeJson(agentObj, meAgentTag.getJsonObject()));
					meAgentTag.setApplicationLocalUrl((String) agentObj.opt("application_local_url"));
					meAgentTag.setApplicationPublishUrl((String) agentObj.opt("publish_url"));
					meApplicationMetadataList.set(index, meAgentTag);
				}
			}
		}
	}

	/**
	 * Same flow as fetchFromStream, but failures are raised as MEAgentException with an error
	 * code: INVALID_OBJECT when both paths are null, VERIFICATION_FAILED for parse or read errors.
	 */
	public void fetchFromFile (String agentMetadataFilePath, String serverMetadataFilePath) throws Exception{
		if (agentMetadataFilePath == null && serverMetadataFilePath == null) {
			logger.log(Level.SEVERE, "Invalid File Paths");
			throw new MEAgentException("Invalid Metadata file Paths", MEAgentErrorCodes.INVALID_OBJECT);
		} else {
			try {
				if (agentMetadataFilePath != null) {
					JSONArray agentMeAddonsArray = MEApplicationUtil.getInstance().readJSONArray(agentMetadataFilePath);
					addAgentMetaObj(agentMeAddonsArray);
				}

				if (serverMetadataFilePath != null) {
					JSONArray serverMeAddonsArray = MEApplicationUtil.getInstance().readJSONArray(serverMetadataFilePath);
					addServerMetaObj(serverMeAddonsArray);
				}
			} catch(JSONException e) {
				logger.log(Level.SEVERE, "Invalid JSON format in the file", e);
				throw new MEAgentException("Invalid JSON format in the metadata file", MEAgentErrorCodes.VERIFICATION_FAILED);
			} catch(IOException ie) {
				logger.log(Level.SEVERE, "Error reading the file", ie);
				throw new MEAgentException("Error reading the metadata file file", MEAgentErrorCodes.VERIFICATION_FAILED);
			}
		}
	}

	/**
	 * Returns null when the list is null or empty, or when no bean has the tag. If two beans share
	 * a tag, for example after appendApplicationMetadata, indexOf returns the first one.
	 */
	public MEApplicationMetadataBean getConfigForAgentTag(String applicationTag){
		if (meApplicationMetadataList != null && !meApplicationMetadataList.isEmpty()) {
			int index = meApplicationMetadataList.indexOf(new MEApplicationMetadataBean(applicationTag));
			if (index != -1) {
				return meApplicationMetadataList.get(index);
			}
		}

		return null;
	}

	/**
	 * Adds even when the tag is already present, and does nothing when the list was set to null.
	 */
	public void appendApplicationMetadata(MEApplicationMetadataBean metadataBean){
		if(meApplicationMetadataList != null){
			meApplicationMetadataList.add(metadataBean);
		}
	}

	/**
	 * Returns the field itself, so changes made by the caller affect later lookups.
	 */
	public List<MEApplicationMetadataBean> getMEApplicationMetadataList() {
		return meApplicationMetadataList;
	}

	public void setMEApplicationMetadataList(List<MEApplicationMetadataBean> meApplicationMetadataList) {
		this.meApplicationMetadataList = meApplicationMetadataList;
	}
}
