package com.calvodex.meagent.applicationagent.provision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Purpose:  Contains database functions to fetch application agent, dependencies and versions data.
 */
public class MEAgentMetadataProvider {
    protected Persistence persistence = null;
    private final Logger logger = MELoggerHandler.getServerLogger();

    /**
     * constructor to get Persistence instance
     */
    protected MEAgentMetadataProvider() {
        persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
    }

    /**
     * @return instance of MEAgentMetadataProvider class
     */
    public static MEAgentMetadataProvider getInstance() {
        // A new provider is created on every call, so each caller gets its own instance with a
        // fresh persistence lookup.
        return new MEAgentMetadataProvider();
    }

    /**
     * To get details about AppAgent.
     *
     * @param criteria Criteria for app agent
     * @return AppAgent details
     */
    public DataObject getMeApplicationAgentNoJoin(Criteria criteria) {
        DataObject meApplicationAgentInfoDo = null;

        try {
            logger.log(Level.FINE, "getMeApplicationAgentNoJoin(): Fetch AppAgent details for: ", criteria); // No i18n

            SelectQuery meApplicationAgentSeletQuery = new SelectQueryImpl(Table.getTable("MeApplicationAgent")); // No i18n
            // A null table with "*" selects every column of the queried table.
            meApplicationAgentSeletQuery.addSelectColumn(new Column(null, "*")); // No i18n
            if (criteria != null) {
                meApplicationAgentSeletQuery.setCriteria(criteria);
            }
            // Any exception is logged and swallowed, so a failed lookup returns null.
            meApplicationAgentInfoDo = persistence.get(meApplicationAgentSeletQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "getMeApplicationAgentNoJoin(): Caught exception while retrieving ME AppAgent Info from DB.", ex); // No i18n
        }
        return meApplicationAgentInfoDo;
    }

    /**
     * To get the AppAgent metadata rows.
     *
     * @param criteria   criteria for the metadata rows, or null for all
     * @param sortColumn sort column for the metadata rows, or null
     * @return AppAgent metadata details
     */
    public DataObject getMeApplicationAgentMetaData(Criteria criteria, SortColumn sortColumn) {
        DataObject meApplicationAgentMetadataDo = null;
        try {
            SelectQuery meApplicationAgentMetadataQuery = new SelectQueryImpl(Table.getTable("MeApplicationAgentMetadata")); // No i18n
            meApplicationAgentMetadataQuery.addSelectColumn(new Column(null, "*")); // No i18n
            if (criteria != null) {
                meApplicationAgentMetadataQuery.setCriteria(criteria);
            }
            if (sortColumn != null) {
                meApplicationAgentMetadataQuery.addSortColumn(sortColumn);
            }
            meApplicationAgentMetadataDo = persistence.get(meApplicationAgentMetadataQuery);
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "getMeApplicationAgentMetaData(): Caught exception while retrieving ME AppAgent metadata from DB.", ex); // No i18n
        }
        return meApplicationAgentMetadataDo;
    }

    /**
     * Stores the detached signature of the metadata bean, Base64 text, in the given version row.
     *
     * @param meApplicationAgentDo DataObject holding the version row
     * @param meAgentVersionRow    MeApplicationAgentVersion row
     * @param metadataBean         metadata bean read from the agent metadata file
     */
    public void updateDetachedSign(DataObject meApplicationAgentDo, Row meAgentVersionRow, MEApplicationMetadataBean metadataBean) {
        try {
            if (metadataBean.getDetachedSign() != null) {
                meAgentVersionRow.set("DETACHED_SIGNATURE", Base64.getDecoder().decode(metadataBean.getDetachedSign()));
                meApplicationAgentDo.updateRow(meAgentVersionRow);
                persistence.update(meApplicationAgentDo);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "updateDetachedSign(): Caught exception while updating the detached signature.", ex); // No i18n
        }
    }

    /**
     * To get details about AppAgent with metadata and version.
     *
     * @param criteria Criteria for app agent
     * @return AppAgent details
     */
    public DataObject getMeApplicationAgent(Criteria criteria) {
        DataObject meApplicationAgentInfoDo = null;

        try {
            logger.log(Level.FINE, "getMeApplicationAgent(): Fetch AppAgent details for: ", criteria); // No i18n

            SelectQuery meApplicationAgentSeletQuery = new SelectQueryImpl(Table.getTable("MeApplication")); // No i18n
            meApplicationAgentSeletQuery.addSelectColumn(new Column(null, "*")); // No i18n

            // This join chain is MeApplication to agent to metadata to version, so one DataObject
            // holds all four tables. addUpdatedMetadataToDo depends on that.
            meApplicationAgentSeletQuery.addJoin(new Join("MeApplication", "MeApplicationAgent", new String[]{"ME_APPLICATION_ID"}, new String[]{"ME_APPLICATION_ID"}, 1)); // No i18n

            meApplicationAgentSeletQuery.addJoin(new Join("MeApplicationAgent", "MeApplicationAgentMetadata", new String[]{"APPLICATION_AGENT_ID"}, new String[]{"APPLICATION_AGENT_ID"}, 1)); // No i18n

            meApplicationAgentSeletQuery.addJoin(new Join("MeApplicationAgentMetadata", "MeApplicationAgentVersion", new String[]{"METADATA_ID"}, new String[]{"METADATA_ID"}, 1)); // No i18n

            // Excludes the host framework application itself
            Criteria excludeHostCriteria = new Criteria(Column.getColumn("MeApplication", "APPLICATION_NAME"), "ME Agent Framework", QueryConstants.NOT_EQUAL);

            if (criteria != null) {
                // The host exclusion is always applied, and caller criteria can only narrow the
                // result further.
                meApplicationAgentSeletQuery.setCriteria(excludeHostCriteria.and(criteria));
            } else {
                meApplicationAgentSeletQuery.setCriteria(excludeHostCriteria);
            }

            meApplicationAgentInfoDo = persistence.get(meApplicationAgentSeletQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "getMeApplicationAgent(): Caught exception while retrieving ME AppAgent Info from DB.", ex); // No i18n
        }
        return meApplicationAgentInfoDo;
    }

    /**
     * To Retrieve applicationAgent details based on applicationAgentId.
     *
     * @param meApplicationAgentIds list of application agent ids
     * @return DataObject containing ME AppAgent details
     */
    public DataObject getMeApplicationAgent(List<Long> meApplicationAgentIds) {
        Criteria meAppIdsCriteria;

        if ((meApplicationAgentIds != null) && !meApplicationAgentIds.isEmpty()) {
            meAppIdsCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), meApplicationAgentIds.toArray(), QueryConstants.IN);

            return getMeApplicationAgent(meAppIdsCriteria);
        }
        // A null or empty list returns null without running a query, rather than returning an
        // empty DataObject.
        return null;
    }

    /**
     * To fetch the application agent details based on criteria.
     *
     * @param criteria criteria for application agent
     * @return list of MEApplicationAgentBean
     */
    public List<MEApplicationAgentBean> fetchApplicationAgents(Criteria criteria) {
        DataObject dataObject = getMeApplicationAgentNoJoin(criteria);
        List<MEApplicationAgentBean> meApplicationAgentBeans = new ArrayList<>();
        if (dataObject != null && !dataObject.isEmpty()) {
            try {
                // Only MeApplicationAgent rows are read, because the no-join query fetches nothing
                // else.
                Iterator<Row> meApplicationAgentRows = dataObject.getRows("MeApplicationAgent");
                while (meApplicationAgentRows.hasNext()) {
                    Row meApplicationAgentRow = meApplicationAgentRows.next();
                    Long applicationAgentId = (Long) meApplicationAgentRow.get("APPLICATION_AGENT_ID");
                    String applicationName = (String) meApplicationAgentRow.get("APPLICATION_AGENT_NAME");
                    String applicationUUID = (String) meApplicationAgentRow.get("APPLICATION_AGENT_UUID");
                    String serverMetadataFile = (String) meApplicationAgentRow.get("SERVER_METADATA_FILE");
                    String agentMetadataFile = (String) meApplicationAgentRow.get("AGENT_METADATA_FILE");

                    // The id goes through the constructor, and the other columns are copied as
                    // they are, including nulls.
                    MEApplicationAgentBean meApplicationAgentBean = new MEApplicationAgentBean(applicationAgentId);
                    meApplicationAgentBean.setMeApplicationAgentName(applicationName);
                    meApplicationAgentBean.setMeApplicationAgentUUID(applicationUUID);
                    meApplicationAgentBean.setServerMetadataFile(serverMetadataFile);
                    meApplicationAgentBean.setAgentMetadataFile(agentMetadataFile);

                    meApplicationAgentBeans.add(meApplicationAgentBean);
                }
            } catch (DataAccessException e) {
                logger.log(Level.SEVERE, "getMeApplicationAgent(): Caught exception while retrieving ME AppAgent Info from DB.", e); // No i18n
            }
        }
        // An empty list, not null, is returned when nothing matches or reading the rows fails.
        return meApplicationAgentBeans;
    }

    /**
     * To retrieve Application agent dependency details.
     *
     * @return DataObject
     */
    public DataObject getAllDependencies() {
        return getAllDependencies(null);
    }

    /**
     * To retrieve Application agent dependency details based on criteria.
     *
     * @param criteria criteria for Dependency
     * @return DataObject
     */
    public DataObject getAllDependencies(Criteria criteria) {
        DataObject meDependenciesDo = null;
        try {
            logger.log(Level.FINE, "getAllDependencies(): Fetch AppAgent dependencies details for criteria ", (criteria == null ? "--" : (Object) criteria)); // No i18n

            SelectQuery meDependenciesSelectQuery = new SelectQueryImpl(Table.getTable("MeAplAgentDependenciesMapping")); // No i18n
            meDependenciesSelectQuery.addSelectColumn(Column.getColumn("MeAplAgentDependenciesMapping", "*")); // No i18n

            if (criteria != null) {
                meDependenciesSelectQuery.setCriteria(criteria);
            }
            meDependenciesDo = persistence.get(meDependenciesSelectQuery);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "getAllDependencies(): Caught exception while retrieving ME AGENT dependency Info", e); // No i18n
        }
        return meDependenciesDo;
    }

    /**
     * To set server metadata details to DO
     *
     * @param meApplicationAgentDo      DataObject containing details of application agents
     * @param applicationAgentBeanMap   details object containing server metadata as bean object
     * @return HashMap
     * @throws MEAgentException
     */
    public Map<Long, MEApplicationAgentBean> addUpdatedMetadataToDo(DataObject meApplicationAgentDo, Map<Long, MEApplicationAgentBean> applicationAgentBeanMap) throws MEAgentException {
        try {
            if (meApplicationAgentDo != null && !meApplicationAgentDo.isEmpty()) {

                // Each metadata row is matched with its agent and version rows from the same
                // DataObject, so the query must have joined all three tables. A metadata row has
                // to link to an agent row held here, or the lookup below finds no row.
                Iterator meAppMetaIterator = meApplicationAgentDo.getRows("MeApplicationAgentMetadata");
                while (meAppMetaIterator.hasNext()) {

                    Row meAppMetaRow = (Row) meAppMetaIterator.next();

                    Criteria appAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), meAppMetaRow.get("APPLICATION_AGENT_ID"), QueryConstants.EQUAL);
                    Row meAppAgentRow = meApplicationAgentDo.getRow("MeApplicationAgent", appAgentCriteria);
                    String appNAme = (String) meAppAgentRow.get("APPLICATION_AGENT_NAME");
                    logger.log(Level.FINE, "Updated VERSION DB for :{0} ", appNAme);
                    Long appAgentId = (Long) meAppAgentRow.get("APPLICATION_AGENT_ID");
                    String agentMetaTag = (String) meAppMetaRow.get("APPLICATION_TAG_NAME");
                    Long metadataID = (Long) meAppMetaRow.get("METADATA_ID");

                    // Only agents that have an entry in the map are updated. Other agents in the
                    // DataObject keep their version rows as they are.
                    if (applicationAgentBeanMap.containsKey(appAgentId)) {
                        MEApplicationAgentBean appAgentData = applicationAgentBeanMap.get(appAgentId);
                        MEApplicationMetadataBean metadataBean = appAgentData.getMEApplicationAgentMetadata(agentMetaTag);
                        // Tags the bean does not know about are skipped, and no version row is
                        // created for them.
                        if (metadataBean != null) {
                            // The id must be set before addOrUpdateVersionRow runs, because that
                            // method leaves the row untouched when the id is null.
                            metadataBean.setMeAppMetadataId(metadataID);
                            // The type is forced here so that the version row written below always
                            // records AGENT_BINARY, whatever type the bean carried.
                            metadataBean.setApplicationType(MEAgentServerConstants.AGENT_BINARY);
                            appAgentData.addMEApplicationMetadata(metadataBean);
                            applicationAgentBeanMap.put(appAgentId, appAgentData);
                            Criteria versionCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), meAppMetaRow.get("METADATA_ID"), QueryConstants.EQUAL);
                            Row meAgentVersionRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", versionCriteria);
                            // A metadata row may have no version row in the result. In that case a
                            // new row is added; otherwise the existing one is changed in place.
                            if (meAgentVersionRow == null) {
                                meAgentVersionRow = addOrUpdateVersionRow(meAgentVersionRow, metadataBean);
                                meApplicationAgentDo.addRow(meAgentVersionRow);
                            } else {
                                meAgentVersionRow = addOrUpdateVersionRow(meAgentVersionRow, metadataBean);
                                meApplicationAgentDo.updateRow(meAgentVersionRow);
                            }
                            logger.log(Level.INFO, "Update Agent {0} version Info for tag {1} ", new Object[]{appNAme, agentMetaTag});
                        }
                    }
                }
                // One update call, after the loop, writes every added and changed version row
                // together. When no agent or tag matched, the DataObject is written back
                // unchanged.
                persistence.update(meApplicationAgentDo);

            }
            // The same map that was passed in is returned, changed in place. It comes back
            // unchanged when the DataObject is null or empty.
            return applicationAgentBeanMap;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught exception while addUpdatedMetadataToDo", e);
            throw new MEAgentException(e.getMessage(), MEAgentErrorCodes.EXTERNAL_ERROR);
        }
    }

    /**
     * To set or update version column for server metadata
     *
     * @param meAgentVersionRow     Row containing details of application agent version
     * @param configData      configMetadata as bean object
     * @return Row
     */
    private Row addOrUpdateVersionRow(Row meAgentVersionRow, MEApplicationMetadataBean configData) {
        Long metadataId = configData.getMeAppMetadataId();
        // A null metadata id makes both branches skip, so the row comes back as given, which may
        // be null.
        if (metadataId != null && meAgentVersionRow == null) {
            meAgentVersionRow = new Row("MeApplicationAgentVersion");
            // PUBLISHED_TIME is reset to the current epoch milliseconds on every add and every
            // update, not only on the first publish.
            meAgentVersionRow.set("PUBLISHED_TIME", System.currentTimeMillis());
            meAgentVersionRow.set("APPLICATION_CHECKSUM", configData.getApplicationChecksum());
            meAgentVersionRow.set("PUBLISH_URL", configData.getApplicationPublishUrl());
            meAgentVersionRow.set("LOCAL_PATH", configData.getApplicationLocalUrl());
            meAgentVersionRow.set("APPLICATION_VERSION", configData.getApplicationVersion());
            meAgentVersionRow.set("APPLICATION_TYPE", configData.getApplicationType());
            meAgentVersionRow.set("METADATA_ID", configData.getMeAppMetadataId());
            logger.log(Level.FINE, "Added MEAPPLICATIONAGENTVERSION row for metadata id:{0}", metadataId);
        } else if (metadataId != null) {
            meAgentVersionRow.set("PUBLISHED_TIME", System.currentTimeMillis());
            meAgentVersionRow.set("APPLICATION_CHECKSUM", configData.getApplicationChecksum());
            meAgentVersionRow.set("PUBLISH_URL", configData.getApplicationPublishUrl());
            meAgentVersionRow.set("LOCAL_PATH", configData.getApplicationLocalUrl());
            meAgentVersionRow.set("APPLICATION_VERSION", configData.getApplicationVersion());
            meAgentVersionRow.set("APPLICATION_TYPE", configData.getApplicationType());
            logger.log(Level.FINE, "Updated MEAPPLICATIONAGENTVERSION row for metadata id:{0}", metadataId);
        }
        if (metadataId != null && configData.getDetachedSign() != null) {
            meAgentVersionRow.set("DETACHED_SIGNATURE", Base64.getDecoder().decode(configData.getDetachedSign()));
        }
        return meAgentVersionRow;
    }

    /**
     * To fetch server metadata details from the server and add to database
     * @param appIds list of application agent id
     * @return HashMap of MEApplicationAgentBean for updated application agent metadata
     * @throws Exception Caught external error
     */
    public Map<Long, MEApplicationAgentBean> addUpdatedMetadataToDo(List<Long> appIds) throws Exception {
        DataObject meApplicationAgentDo = getMeApplicationAgent(appIds);

        if (meApplicationAgentDo != null && !meApplicationAgentDo.isEmpty()) {
            // The bean map is built from the same DataObject that is then updated, so every agent
            // in it can match.
            Map<Long, MEApplicationAgentBean> configurationMetaDataMap = MEAgentHandler.getInstance().fetchApplicationAgent(meApplicationAgentDo);
            return addUpdatedMetadataToDo(meApplicationAgentDo, configurationMetaDataMap);
        }
        // Null means no ids were given or no matching rows were found. Callers must check for it.
        return null;
    }

    /**
     *
     * @param meApplicationAgentBean meApplication agent bean object
     * @return HashMap of MEApplicationAgentBean for updated application agent metadata
     * @throws Exception Caught external error
     */
    public Map<Long, MEApplicationAgentBean> addUpdatedMetadataVersionToDB(MEApplicationAgentBean meApplicationAgentBean) throws Exception {
        // A single-id list limits the update to this agent, and the map holds only the caller's
        // bean. That means only tags present on this bean get version rows.
        List<Long> appIds = new ArrayList<>();
        appIds.add(meApplicationAgentBean.getMeApplicationAgentId());
        DataObject meApplicationAgentDo = getMeApplicationAgent(appIds);
        if (meApplicationAgentDo != null && !meApplicationAgentDo.isEmpty()) {
            Map<Long, MEApplicationAgentBean> applicationAgentBeanMap = new HashMap<>();
            applicationAgentBeanMap.put(meApplicationAgentBean.getMeApplicationAgentId(), meApplicationAgentBean);
            return addUpdatedMetadataToDo(meApplicationAgentDo, applicationAgentBeanMap);
        }
        return null;
    }

    /**
     * To return application agent DO with the dependencies for the given criteria
     * @param criteria criteria for application agent
     * @param sortColumn sort column object for application agent
     * @return DataObject
     */
    protected DataObject getMEApplicationAgentWithDependencies(Criteria criteria, SortColumn sortColumn) {
        DataObject meDependenciesDo = null;
        try {
            logger.log(Level.FINE, "getMEApplicationAgentWithDependencies(): Fetch AppAgent dependencies details for criteria ", (criteria == null ? "--" : (Object) criteria)); // No i18n

            SelectQuery meApplicationAgentQuery = new SelectQueryImpl(Table.getTable("MeApplication")); // No i18n
            Criteria excludeHostAgent = new Criteria(Column.getColumn("MeApplication", "APPLICATION_NAME"), "ME Agent Framework", QueryConstants.NOT_EQUAL);
            meApplicationAgentQuery.addSelectColumn(new Column(null, "*")); // No i18n
            meApplicationAgentQuery.addJoin(new Join("MeApplication", "MeApplicationAgent", new String[]{"ME_APPLICATION_ID"}, new String[]{"ME_APPLICATION_ID"}, 1)); // No i18n
            meApplicationAgentQuery.addJoin(new Join("MeApplicationAgent", "MeApplicationAgentMetadata", new String[]{"APPLICATION_AGENT_ID"}, new String[]{"APPLICATION_AGENT_ID"}, 1)); // No i18n
            // Dependency mappings hang off the agent rather than the metadata. An agent with
            // several mappings and several metadata rows can therefore add several rows per table
            // to the DataObject.
            meApplicationAgentQuery.addJoin(new Join("MeApplicationAgent", "MeAplAgentDependenciesMapping", new String[]{"APPLICATION_AGENT_ID"}, new String[]{"APPLICATION_AGENT_ID"}, 1)); // No i18n
            meApplicationAgentQuery.addJoin(new Join("MeApplicationAgentMetadata", "MeApplicationAgentVersion", new String[]{"METADATA_ID"}, new String[]{"METADATA_ID"}, 1)); // No i18n
            if (criteria != null) {
                // The caller's criteria are combined with the host exclusion, so the framework
                // application never appears in the result.
                meApplicationAgentQuery.setCriteria(criteria.and(excludeHostAgent));
            } else {
                meApplicationAgentQuery.setCriteria(excludeHostAgent);
            }
            // Without a sort column, the row order is whatever the persistence layer returns.
            if (sortColumn != null) {
                meApplicationAgentQuery.addSortColumn(sortColumn);
            }
            meDependenciesDo = persistence.get(meApplicationAgentQuery);
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "getMEApplicationAgentWithDependencies(): Caught exception while retrieving ME AGENT dependency Info", e); // No i18n
        }
        return meDependenciesDo;
    }
}
