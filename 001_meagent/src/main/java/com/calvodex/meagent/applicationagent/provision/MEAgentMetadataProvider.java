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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 *  * <p>This class have methods to perform operations like fetching version information from AS DB.
 *  * <br>
 */
@SuppressWarnings("PMD.AvoidDuplicateLiterals")
public class MEAgentMetadataProvider {
    protected Persistence persistence = null;
    private final Logger logger =  MELoggerHandler.getServerLogger();

    /**
     * The persistence handle is resolved once per instance, and getInstance builds a new instance
     * on every call, so each caller gets its own handle.
     */
    protected MEAgentMetadataProvider() {
        persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
    }

    /**
     * <p><code>getInstance</code> method will return a new instance of <code>MEAgentMetadataProvider</code> </p>
     * @return MEAgentMetadataProvider instance
     */
    public static MEAgentMetadataProvider getInstance() {
        return new MEAgentMetadataProvider();
    }

    /**
     * <p><code>getMeApplicationAgent</code> method will be used to get ME Application Agent details from DB
     * for particular application agent id or application name </p>
     *
     * @param criteria criteria to filter data
     * @return MeApplicationAgent dataObject
     */
    public DataObject getMeApplicationAgent(Criteria criteria) {
        DataObject meApplicationAgentInfoDo = null;
        try {
            // Any exception inside this block, including a failure to build the query, is logged,
            // and null is returned. Callers therefore see null for a failure, not an empty
            // DataObject.
            logger.log(Level.FINE,"getMeApplicationAgent(): Fetch AppAgent details for: ",criteria);
            SelectQuery meApplicationAgentSeletQuery = new SelectQueryImpl(Table.getTable("MeApplication"));
            meApplicationAgentSeletQuery.addSelectColumn(new Column(null, "*"));
            meApplicationAgentSeletQuery.addJoin(new Join("MeApplication", "MeApplicationAgent", new String[]{"ME_APPLICATION_ID"}, new String[]{"ME_APPLICATION_ID"}, 1));
            meApplicationAgentSeletQuery.addJoin(new Join("MeApplicationAgent", "MeApplicationAgentMetadata", new String[]{"APPLICATION_AGENT_ID"}, new String[]{"APPLICATION_AGENT_ID"}, 1));
            meApplicationAgentSeletQuery.addJoin(new Join("MeApplicationAgentMetadata", "MeApplicationAgentVersion", new String[]{"METADATA_ID"}, new String[]{"METADATA_ID"}, 1));
            // The APPLICATION_NAME condition against "ME Agent Framework" is always part of the
            // query. Caller criteria can only narrow the result further.
            Criteria excludeHostCriteria = new Criteria(Column.getColumn("MeApplication", "APPLICATION_NAME"), "ME Agent Framework", QueryConstants.NOT_EQUAL);

            if (criteria != null) {
                meApplicationAgentSeletQuery.setCriteria(excludeHostCriteria.and(criteria));
            }else{
                meApplicationAgentSeletQuery.setCriteria(excludeHostCriteria);
            }
            meApplicationAgentInfoDo = persistence.get(meApplicationAgentSeletQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"getMeApplicationAgent(): Caught exception while retrieving ME AppAgent Info from DB.",ex);
        }
        return meApplicationAgentInfoDo;
    }

    /**
     * <p><code>getMeApplicationAgent</code> method will be used to get ME Application Agent details from DB
     * for particular application agent id or application name </p>
     *
     * @param meApplicationAgentIds application agent ids
     * @return MeApplicationAgent dataObject
     */
    public DataObject getMeApplicationAgent(List<Long> meApplicationAgentIds) {
        Criteria meAppIdsCriteria = null;
        // A null or empty id list returns null without querying, so no unfiltered fetch of every
        // agent happens here.
        if (meApplicationAgentIds != null && !meApplicationAgentIds.isEmpty()) {
            meAppIdsCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), meApplicationAgentIds.toArray(), QueryConstants.IN);
            return getMeApplicationAgent(meAppIdsCriteria);
        }
        return null;
    }

    /**
     * <p><code>getAllDependencies</code> method will be used to get all dependency details from DB</p>
     *
     * @return getAllDependencies dataObject
     */
    public DataObject getAllDependencies(){
        return getAllDependencies(null);
    }

    /**
     * <p><code>getAllDependencies</code> method will be used to get dependency details from DB
     * for the criteria given</p>
     *
     * @param criteria criteria will be used to fetch dependency information
     * @return getAllDependencies dataObject
     */
    public DataObject getAllDependencies(Criteria criteria){
        DataObject meDependenciesDo = null;

        try {
            // A null criteria fetches every mapping row in the table.
            logger.log(Level.FINE,"getAllDependencies(): Fetch AppAgent dependencies details for criteria ", (criteria == null) ? "--" : criteria);
            SelectQuery meDependenciesSelectQuery = new SelectQueryImpl(Table.getTable("MeAplAgentDependenciesMapping"));
            meDependenciesSelectQuery.addSelectColumn(Column.getColumn("MeAplAgentDependenciesMapping", "*"));

            if(criteria != null) {
                meDependenciesSelectQuery.setCriteria(criteria);
            }

            meDependenciesDo = persistence.get(meDependenciesSelectQuery);

        } catch (DataAccessException e) {
            logger.log(Level.SEVERE,"getAllDependencies(): Caught exception while retrieving ME AGENT dependency Info",e);
        }
        return meDependenciesDo;
    }

    /**
     * <p><code>addUpdatedMetadataToDo</code> method will be used to add version of existing metadata to DB </p>
     *
     * @param meApplicationAgentDo application agent data object
     * @param applicationAgentBeanMap application agent meta data object
     * @return updated application agent data object
     */
    public Map<Long, MEApplicationAgentBean> addUpdatedMetadataToDo(DataObject meApplicationAgentDo, Map<Long, MEApplicationAgentBean> applicationAgentBeanMap) throws MEAgentException {
        try{
            // The bean map is modified in place and also returned. With a null or empty
            // DataObject, nothing is written and the map comes back unchanged.
            if (meApplicationAgentDo != null && !meApplicationAgentDo.isEmpty()) {
                Iterator meAppMetaIterator = meApplicationAgentDo.getRows("MeApplicationAgentMetadata");
                //noinspection unchecked
                while (meAppMetaIterator.hasNext()) {
                    Row meAppMetaRow = (Row) meAppMetaIterator.next();
                    // Each metadata row is matched to its agent row in the same fetched DataObject
                    // through APPLICATION_AGENT_ID. No extra query is made per row.
                    Criteria appAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), meAppMetaRow.get("APPLICATION_AGENT_ID"), QueryConstants.EQUAL);
                    Row meAppAgentRow = meApplicationAgentDo.getRow("MeApplicationAgent", appAgentCriteria);
                    String appNAme = (String) meAppAgentRow.get("APPLICATION_AGENT_NAME");

                    logger.log(Level.FINE,"Updated VERSION DB for :{0} ", appNAme);

                    Long appAgentId = (Long) meAppAgentRow.get("APPLICATION_AGENT_ID");
                    String agentMetaTag = (String)meAppMetaRow.get("APPLICATION_TAG_NAME");
                    Long metadataID = (Long)meAppMetaRow.get("METADATA_ID");

                    // Only agents present in the map, and tags present on that agent's bean, get a
                    // version row. Other metadata rows are left untouched.
                    if (applicationAgentBeanMap.containsKey(appAgentId)) {
                        MEApplicationAgentBean appAgentData = applicationAgentBeanMap.get(appAgentId);
                        MEApplicationMetadataBean metadataBean = appAgentData.getMEApplicationAgentMetadata(agentMetaTag);
                        if (metadataBean != null) {
                            // The metadata id must be set before addOrUpdateVersionRow, which does
                            // nothing when the id is null. The application type is also set first,
                            // so it lands in the APPLICATION_TYPE column.
                            metadataBean.setMeAppMetadataId(metadataID);
                            metadataBean.setApplicationType(MEAgentServerConstants.AGENT_BINARY);
                            // This puts the bean back under its own application tag, replacing any
                            // earlier entry for that tag.
                            appAgentData.addMEApplicationMetadata(metadataBean);
                            applicationAgentBeanMap.put(appAgentId, appAgentData);
                            Criteria versionCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), meAppMetaRow.get("METADATA_ID"), QueryConstants.EQUAL);
                            Row meAgentVersionRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", versionCriteria);
                            // A missing version row for this METADATA_ID is added to the
                            // DataObject. An existing one is updated in place. Both are written by
                            // the single update below.
                            if (meAgentVersionRow == null) {
                                meAgentVersionRow = addOrUpdateVersionRow(meAgentVersionRow, metadataBean);
                                meApplicationAgentDo.addRow(meAgentVersionRow);
                            } else {
                                meAgentVersionRow = addOrUpdateVersionRow(meAgentVersionRow, metadataBean);
                                meApplicationAgentDo.updateRow(meAgentVersionRow);
                            }
                            logger.log(Level.INFO, "Update Agent {0} version Info for tag {1} ", new Object[]{appNAme,agentMetaTag});
                        }
                    }
                }
                // All added and updated rows are committed in one update after the loop. An
                // exception earlier in the loop means nothing from this call is written. This
                // update also runs when no row matched.
                persistence.update(meApplicationAgentDo);
            }
            return applicationAgentBeanMap;
        }catch(Exception e){
            logger.log(Level.SEVERE, "Caught exception while addUpdatedMetadataToDo", e);
            throw new MEAgentException(e.getMessage(), MEAgentErrorCodes.EXTERNAL_ERROR);
        }
    }

    /**
     * <p><code>addOrUpdateVersionRow</code> method will add new advent net row if version row is null using configuration meta data given, </p>
     * else it will update the existing row. If the metadata id is null the given row is returned unchanged.
     *
     * @param meAgentVersionRow adventnet version properties
     * @param configData config meta data which is complete with path and other details
     * @return Row for version information
     */
    private Row addOrUpdateVersionRow(Row meAgentVersionRow, MEApplicationMetadataBean configData) {
        // The branches depend only on the metadata id and on whether a row was passed. With a null
        // id, the row passed in is returned as is, even when it is null.
        Long metadataID = configData.getMeAppMetadataId();

        if (metadataID != null && meAgentVersionRow == null) {
            meAgentVersionRow = new Row("MeApplicationAgentVersion");
            // PUBLISHED_TIME is epoch milliseconds at the time of the call. It is refreshed on
            // update as well, so it records the latest write, not the first.
            meAgentVersionRow.set("PUBLISHED_TIME", System.currentTimeMillis());
            meAgentVersionRow.set("APPLICATION_CHECKSUM", configData.getApplicationChecksum());
            meAgentVersionRow.set("PUBLISH_URL", configData.getApplicationPublishUrl());
            meAgentVersionRow.set("LOCAL_PATH", configData.getApplicationLocalUrl());
            meAgentVersionRow.set("APPLICATION_VERSION", configData.getApplicationVersion());
            meAgentVersionRow.set("APPLICATION_TYPE", configData.getApplicationType());
            meAgentVersionRow.set("METADATA_ID", configData.getMeAppMetadataId());

            logger.log(Level.FINE, "Added MEAPPLICATIONAGENTVERSION row for metadata id:{0}",metadataID);
        } else if (metadataID != null) {
            meAgentVersionRow.set("PUBLISHED_TIME", System.currentTimeMillis());
            meAgentVersionRow.set("APPLICATION_CHECKSUM", configData.getApplicationChecksum());
            meAgentVersionRow.set("PUBLISH_URL", configData.getApplicationPublishUrl());
            meAgentVersionRow.set("LOCAL_PATH", configData.getApplicationLocalUrl());
            meAgentVersionRow.set("APPLICATION_VERSION", configData.getApplicationVersion());
            meAgentVersionRow.set("APPLICATION_TYPE", configData.getApplicationType());

            logger.log(Level.FINE, "Updated MEAPPLICATIONAGENTVERSION row for metadata id:{0}",metadataID);
        }
        return meAgentVersionRow;
    }

    /**
     * <p>This method will add/update the <code>MeApplicationAgentVersion</code> table for the given application agent ids. </p>
     *
     * @param appIds list of application agent ids
     * @return updated application agent map
     * @throws Exception
     */
    public Map<Long, MEApplicationAgentBean> addUpdatedMetadataToDo(List<Long> appIds) throws Exception {
        // This returns null when the id list is null or empty, or when no rows match.
        DataObject meApplicationAgentDo = getMeApplicationAgent(appIds);

        if (meApplicationAgentDo != null && !meApplicationAgentDo.isEmpty()) {
            // The bean map is built from the same DataObject that is then updated, so the data is
            // fetched once.
            Map<Long, MEApplicationAgentBean> configurationMetaDataMap = MEAgentHandler.getInstance().fetchApplicationAgent(meApplicationAgentDo);
            return addUpdatedMetadataToDo(meApplicationAgentDo, configurationMetaDataMap);
        }
        return null;
    }

    /**
     * <p>This method will be used to add version information of single application agent given in <code>MEApplicationAgentBean</code> </p>
     *
     * @param meApplicationAgentBean application agent
     * @return updated application agent map
     * @throws Exception
     */
    public Map<Long, MEApplicationAgentBean> addUpdatedMetadataVersionToDB(MEApplicationAgentBean meApplicationAgentBean) throws Exception {
        List<Long> appIds = new ArrayList<>();
        // The agent id is the only filter. Only metadata whose tag exists on this bean is written,
        // using this bean's values.
        appIds.add(meApplicationAgentBean.getMeApplicationAgentId());
        DataObject meApplicationAgentDo = getMeApplicationAgent(appIds);

        if (meApplicationAgentDo != null && !meApplicationAgentDo.isEmpty()) {
            Map<Long, MEApplicationAgentBean> applicationAgentBeanMap = new HashMap<Long, MEApplicationAgentBean>();
            // This is a one-entry map keyed by the bean's agent id. The same map, after updates,
            // is what gets returned.
            applicationAgentBeanMap.put(meApplicationAgentBean.getMeApplicationAgentId(), meApplicationAgentBean);
            return addUpdatedMetadataToDo(meApplicationAgentDo, applicationAgentBeanMap);
        }
        return null;
    }

    /**
     *<p>This method will be used to fetch application agent id details from the DB including all dependency.</p>
     *Joining tables: <code>MeApplication </code> <code> MeApplicationAgent </code> <code> MeApplicationAgentMetadata </code> <code> MeAplAgentDependenciesMapping </code> <code> MeApplicationAgentVersion </code>
     *
     * <p>Each call to this method will create a new instance of <code>DataObject</code></p>
     * <p><b>Note:</b> Please call this method only when you have to fetch dependencies from DB.</p>
     *
     * @param criteria criteria to filter data object
     * @param sortColumn sort column object
     * @return application agent details from DB
     */
    protected DataObject getMEApplicationAgentWithDependencies(Criteria criteria, SortColumn sortColumn) {
        DataObject meDependenciesDo = null;

        try {
            logger.log(Level.FINE,"getMEApplicationAgentWithDependencies(): Fetch AppAgent dependencies details for criteria ", (criteria == null) ? "--" : criteria);

            SelectQuery meApplicationAgentQuery = new SelectQueryImpl(Table.getTable("MeApplication"));
            // The APPLICATION_NAME condition against "ME Agent Framework" is always applied,
            // combined with any caller criteria.
            Criteria excludeHostAgent = new Criteria(Column.getColumn("MeApplication", "APPLICATION_NAME"), "ME Agent Framework", QueryConstants.NOT_EQUAL);
            meApplicationAgentQuery.addSelectColumn(new Column(null, "*"));
            meApplicationAgentQuery.addJoin(new Join("MeApplication", "MeApplicationAgent", new String[]{"ME_APPLICATION_ID"}, new String[]{"ME_APPLICATION_ID"}, 1));
            meApplicationAgentQuery.addJoin(new Join("MeApplicationAgent", "MeApplicationAgentMetadata", new String[]{"APPLICATION_AGENT_ID"}, new String[]{"APPLICATION_AGENT_ID"}, 1));
            // The dependency mapping is joined from the agent table, not from the metadata table.
            // Each agent's dependency rows come back alongside its metadata and version rows.
            meApplicationAgentQuery.addJoin(new Join("MeApplicationAgent", "MeAplAgentDependenciesMapping", new String[]{"APPLICATION_AGENT_ID"}, new String[]{"APPLICATION_AGENT_ID"}, 1));
            meApplicationAgentQuery.addJoin(new Join("MeApplicationAgentMetadata", "MeApplicationAgentVersion", new String[]{"METADATA_ID"}, new String[]{"METADATA_ID"}, 1));

            if(criteria != null) {
                meApplicationAgentQuery.setCriteria(criteria.and(excludeHostAgent));
            }else{
                meApplicationAgentQuery.setCriteria(excludeHostAgent);
            }

            // Without a sort column, row order is whatever the database returns.
            if(sortColumn != null) {
                meApplicationAgentQuery.addSortColumn(sortColumn);
            }

            meDependenciesDo = persistence.get(meApplicationAgentQuery);

        } catch (DataAccessException e) {
            logger.log(Level.SEVERE,"getMEApplicationAgentWithDependencies(): Caught exception while retrieving ME AGENT dependency Info",e);
        }
        return meDependenciesDo;
    }
}
