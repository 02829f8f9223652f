/*
 * Reads and writes host agent version records in the MeApplication table family through the
 * persistence layer. getMeHostAgent loads the application, its agents, their metadata and the
 * version rows for the application named "ME Agent Framework", narrowed by any extra criteria.
 * addOrUpdatedHostAgentMetadataToDo takes such a loaded DataObject and, for each metadata bean,
 * inserts or updates one binary row and one upgrader row in MeApplicationAgentVersion. It then
 * saves the whole object in one update. Existing rows are found only if they were loaded into the
 * DataObject, so the object passed in should come from getMeHostAgent.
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

public class MEHostAgentMetadataProvider extends MEAgentMetadataProvider{
	
	private final Logger logger = MELoggerHandler.getServerLogger();
	
	private MEHostAgentMetadataProvider(){
		
	}
	
	/**
	 * Each call builds a fresh instance and none is cached, so callers share no state through it.
	 */
	public static MEHostAgentMetadataProvider getInstance(){
		return new MEHostAgentMetadataProvider();
	}

	/**
	 * On query failure this returns null rather than throwing, and the error is only logged, so
	 * callers must null-check the result.
	 */
	public DataObject getMeHostAgent(Criteria criteria) {
		DataObject meApplicationAgentInfoDo = null;
		try{
			logger.log(Level.FINE, "getMeApplicationAgent(): Fetch AppAgent details for: ",criteria);
			SelectQuery meApplicationAgentSeletQuery = new SelectQueryImpl(Table.getTable("MeApplication"));
			meApplicationAgentSeletQuery.addSelectColumn(new Column(null, "*"));
			meApplicationAgentSeletQuery.addJoin(new Join("MeApplication", "MeApplicationAgent", new String[] { "ME_APPLICATION_ID" },
					new String[] { "ME_APPLICATION_ID" }, 1));
			meApplicationAgentSeletQuery.addJoin(new Join("MeApplicationAgent", "MeApplicationAgentMetadata", new String[] { "APPLICATION_AGENT_ID" },
					new String[] { "APPLICATION_AGENT_ID" }, 1));
			meApplicationAgentSeletQuery.addJoin(new Join("MeApplicationAgentMetadata", "MeApplicationAgentVersion", new String[] { "METADATA_ID" },
					new String[] { "METADATA_ID" }, 1));
			
			// The application-name filter is always applied and caller criteria can only narrow
			// it. A null criteria returns every version row for that application.
			Criteria includeHostCriteria = new Criteria(Column.getColumn("MeApplication", "APPLICATION_NAME"),"ME Agent Framework", QueryConstants.EQUAL);
			if(criteria != null){
				meApplicationAgentSeletQuery.setCriteria(includeHostCriteria.and(criteria));
			}else{
				meApplicationAgentSeletQuery.setCriteria(includeHostCriteria);
			}
			// Uses the persistence field inherited from MEAgentMetadataProvider, not a local
			// lookup like the one in addOrUpdatedHostAgentMetadataToDo.
			meApplicationAgentInfoDo = persistence.get(meApplicationAgentSeletQuery);
		}catch(Exception ex){
			logger.log(Level.SEVERE, "getMeApplicationAgent(): Caught exception while retrieving ME AppAgent Info from DB.", ex);
		}
		return meApplicationAgentInfoDo;
	}
	/**
	 * Returns the metadata IDs touched, in order. Each bean adds its ID twice, once for the binary
	 * row and once for the upgrader row, so beans with IDs 5 and 7 yield [5, 5, 7, 7]. A null or
	 * empty DataObject skips all work and returns an empty list without saving.
	 */
	public List<Long> addOrUpdatedHostAgentMetadataToDo(DataObject meApplicationAgentDo, List<MEHostAgentMetadataBean> configurationMetaDataList)
			throws MEAgentException {
		List<Long> metadataToUpdate = new ArrayList<>();
		try {
			Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
			if(meApplicationAgentDo != null && !meApplicationAgentDo.isEmpty()){
				for (MEHostAgentMetadataBean metadata : configurationMetaDataList) {
					Long agentMetaID = metadata.getMeAppMetadataId();
					Criteria appAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), agentMetaID,QueryConstants.EQUAL);
					Criteria versionType = new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"),MEAgentServerConstants.AGENT_BINARY, QueryConstants.EQUAL);
                    // The lookup searches the in-memory DataObject, not the database, so a version
                    // row that was not loaded into it counts as missing and is added as new.
                    Row meAppAgentRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion",appAgentCriteria.and(versionType));
					// A new binary row gets the metadata ID and type as its lookup keys. The
					// update branch leaves those keys alone and refreshes version, checksum, URLs
					// and published time.
					if(meAppAgentRow == null){
						meAppAgentRow = new Row("MeApplicationAgentVersion");
						meAppAgentRow.set("APPLICATION_VERSION",metadata.getApplicationVersion());
						meAppAgentRow.set("APPLICATION_CHECKSUM",metadata.getApplicationChecksum());
						meAppAgentRow.set("PUBLISH_URL",metadata.getApplicationPublishUrl());
						meAppAgentRow.set("LOCAL_PATH",metadata.getApplicationLocalUrl());
						meAppAgentRow.set("APPLICATION_TYPE",MEAgentServerConstants.AGENT_BINARY);
						meAppAgentRow.set("METADATA_ID",agentMetaID);
						meAppAgentRow.set("PUBLISHED_TIME",MEApplicationUtil.getCurrentTime());
						meApplicationAgentDo.addRow(meAppAgentRow);
						metadataToUpdate.add(agentMetaID);
						logger.log(Level.INFO, "Added Host Agent binary for Metadata tag {0} ",metadata.getApplicationTag());	        
						
					}else{
						meAppAgentRow.set("APPLICATION_VERSION",metadata.getApplicationVersion());
						meAppAgentRow.set("APPLICATION_CHECKSUM",metadata.getApplicationChecksum());
						meAppAgentRow.set("PUBLISH_URL",metadata.getApplicationPublishUrl());
						meAppAgentRow.set("LOCAL_PATH",metadata.getApplicationLocalUrl());
						meAppAgentRow.set("PUBLISHED_TIME",MEApplicationUtil.getCurrentTime());
						meApplicationAgentDo.updateRow(meAppAgentRow);
						metadataToUpdate.add(agentMetaID);
						logger.log(Level.INFO, "Updated Host Agent binary for Metadata tag {0} ",metadata.getApplicationTag());
					}
					
					// The second lookup finds the upgrader row for the same metadata ID. That row
					// shares the bean's application version but takes the upgrader checksum,
					// publish URL and local path.
					appAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), agentMetaID,QueryConstants.EQUAL);
					versionType = new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"),MEAgentServerConstants.AGENT_UPGRADER, QueryConstants.EQUAL);
                    Row meAgentUpgraderVersionRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion",appAgentCriteria.and(versionType));
					if(meAgentUpgraderVersionRow == null){
						meAgentUpgraderVersionRow = new Row("MeApplicationAgentVersion");
						meAgentUpgraderVersionRow.set("APPLICATION_VERSION",metadata.getApplicationVersion());
						meAgentUpgraderVersionRow.set("APPLICATION_CHECKSUM",metadata.getApplicationUpgraderChecksum());
						meAgentUpgraderVersionRow.set("APPLICATION_TYPE",MEAgentServerConstants.AGENT_UPGRADER);
						meAgentUpgraderVersionRow.set("PUBLISH_URL",metadata.getApplicationUpgraderPublishUrl());
						meAgentUpgraderVersionRow.set("LOCAL_PATH",metadata.getApplicationUpgraderLocalUrl());
						meAgentUpgraderVersionRow.set("METADATA_ID",agentMetaID);
						meAgentUpgraderVersionRow.set("PUBLISHED_TIME",MEApplicationUtil.getCurrentTime());
						meApplicationAgentDo.addRow(meAgentUpgraderVersionRow);
						metadataToUpdate.add(agentMetaID);
						logger.log(Level.INFO, "added Host Agent upgrader for Metadata tag {0} ",metadata.getApplicationTag());	        
						
					}else{
						meAgentUpgraderVersionRow.set("APPLICATION_VERSION",metadata.getApplicationVersion());
						meAgentUpgraderVersionRow.set("APPLICATION_CHECKSUM",metadata.getApplicationUpgraderChecksum());
						meAgentUpgraderVersionRow.set("PUBLISH_URL",metadata.getApplicationUpgraderPublishUrl());
						meAgentUpgraderVersionRow.set("LOCAL_PATH",metadata.getApplicationUpgraderLocalUrl());
						meAgentUpgraderVersionRow.set("PUBLISHED_TIME",MEApplicationUtil.getCurrentTime());
						meApplicationAgentDo.updateRow(meAgentUpgraderVersionRow);
						metadataToUpdate.add(agentMetaID);
						logger.log(Level.INFO, "Updated Host Agent upgrader for Metadata tag {0} ",metadata.getApplicationTag());
						
					}
				}
				// Added and updated rows are written in a single persistence update after the
				// loop, and nothing reaches the database before this point.
				persistence.update(meApplicationAgentDo);
			}	
		}catch(Exception e){
			logger.log(Level.SEVERE, "Caught exception while provisioning", e);
			// Any failure, including one from the save, is logged and rethrown as MEAgentException
			// with EXTERNAL_ERROR, carrying only the original message.
			throw new MEAgentException(e.getMessage(), MEAgentErrorCodes.EXTERNAL_ERROR);
		}
		return metadataToUpdate;
	}
}
