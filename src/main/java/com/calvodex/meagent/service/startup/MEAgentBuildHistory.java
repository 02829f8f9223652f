/*
 * Keeps one MEAgentBuildHistory row per distinct build version and answers first-install questions
 * from that table. readAndUpdateBuildVersion reads the build and server versions from a properties
 * file under the server home and passes them to updateBuildVersionInDB. That method inserts a row
 * only when getVersionSpecificDetails finds none with the same BUILD_VERSION. After an insert,
 * MEAgentBuildHistoryLogger writes the whole history to the log. DataAccessException is logged
 * rather than thrown throughout, so callers receive a Boolean, a null or nothing instead of an
 * error.
 */
package com.calvodex.meagent.service.startup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.util.ASSystemPropertiesHandler;
import com.me.as.framework.server.util.ASUtils;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEAgentBuildHistory {

    public static final MEAgentBuildHistory INSTANCE = new MEAgentBuildHistory();
    Logger logger = MELoggerHandler.getMEAgentBuildHistory();
    /**
     * These are the keys looked up in server-version.properties. The build version is required,
     * while a missing server version is stored as null.
     */
    protected static final String SERVER_VERSION = "server_version";
    protected static final String BUILD_VERSION = "build_version";

    public Boolean isFirstTimeInstall() {
        //At most one recorded build version means no upgrade has happened yet
        SelectQuery buildHistoryTbl = new SelectQueryImpl(Table.getTable("MEAgentBuildHistory"));
        buildHistoryTbl.addSelectColumn(Column.getColumn(null, "*"));
        try {
            DataObject dobj = ASApiFactoryProvider.getPersistenceAPI().getPersistence().get(buildHistoryTbl);
            // Example: a table holding only the install's own row has size 1 and returns TRUE, and
            // after an upgrade adds a second row it returns FALSE. A query failure also ends in
            // FALSE.
            if(dobj.isEmpty() || dobj.size("MEAgentBuildHistory") <= 1) {
                return Boolean.TRUE;
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE,"Error occurred while checking if firstTimeInstall");
        }
        return  Boolean.FALSE;
    }

    /**
     * A null from getVersionSpecificDetails, which happens only when the query failed, also counts
     * as first time, so a failed lookup still makes updateBuildVersionInDB attempt the insert.
     */
    public Boolean isFirstTimeInstallwrtVersion(String version) {
        DataObject dobj = getVersionSpecificDetails (version);
        if(dobj == null || dobj.isEmpty()) {
            return  Boolean.TRUE;
        }
        return  Boolean.FALSE;
    }

    /**
     * With a null version no criteria is set and every history row comes back. Otherwise only rows
     * whose BUILD_VERSION equals the string exactly are returned. Null is returned only when the
     * query throws DataAccessException.
     */
    public DataObject getVersionSpecificDetails (String version) {
        SelectQuery buildHistoryTbl = new SelectQueryImpl(Table.getTable("MEAgentBuildHistory"));
        buildHistoryTbl.addSelectColumn(Column.getColumn(null, "*"));
        if(version != null) {
            Criteria versionCrit = new Criteria(Column.getColumn("MEAgentBuildHistory", "BUILD_VERSION"),
                    version,QueryConstants.EQUAL);
            buildHistoryTbl.setCriteria(versionCrit);
        }
        try {
            DataObject dobj = ASApiFactoryProvider.getPersistenceAPI().getPersistence().get(buildHistoryTbl);
            return dobj;
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE,"Error occurred while fetching server version details",e);
        }
        return  null;
    }

    private void updateBuildVersionInDB(String buildVersion, String serverVersion,  Long startTime, String remarks) {
        // A null start time falls back to the current time, although readAndUpdateBuildVersion
        // always passes a value.
        startTime = startTime == null ? System.currentTimeMillis() : startTime;
        try {
            // This check stops a second row being added for the same build version, so restarting
            // on an unchanged build inserts nothing.
            if(isFirstTimeInstallwrtVersion(buildVersion)) {
                DataObject dataObject = new WritableDataObject();
                Row versionRow = new Row("MEAgentBuildHistory");
                versionRow.set("BUILD_VERSION",buildVersion);
                versionRow.set("SERVER_VERSION",serverVersion);
                versionRow.set("BUILD_DETECTED_AT",startTime);
                // When no remarks are given, the stored text embeds startTime as formatted by
                // ASUtils.getDate.
                versionRow.set("REMARKS",remarks == null ? ("New Version detected at  "+ASUtils.getDate(startTime)): remarks);
                dataObject.addRow(versionRow);
                ASApiFactoryProvider.getPersistenceAPI().getPersistence().update(dataObject);
                // The history is logged only after a successful insert, so the report includes the
                // new row.
                MEAgentBuildHistoryLogger.INSTANCE.logMEAgentBuildHistory();
                logger.log(Level.INFO,"Server Version updated in DB");
            }
            else
                logger.log(Level.INFO,"Server Version already updated in DB");
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE,"Error occurred while updating server version", e);
        }
    }

    public void readAndUpdateBuildVersion() {
        try {
            String serverDir = ASSystemPropertiesHandler.getServerHome();
            // The resolved path is the server home followed by
            // conf/MEAgentFramework/server-version.properties.
            String serverVersionConf = serverDir+ File.separator +"conf/MEAgentFramework"+ File.separator +"server-version.properties";
            Properties properties = MEApplicationUtil.getInstance().readProperties(serverVersionConf);
            String serverVersion = properties.getProperty(SERVER_VERSION);
            String buildVersion = properties.getProperty(BUILD_VERSION);
            // Without a build_version key the database step is skipped entirely, so a server
            // version on its own is never stored.
            if(buildVersion != null) {
                updateBuildVersionInDB(buildVersion,serverVersion,System.currentTimeMillis(),null);
            } else {
                logger.log(Level.WARNING,"Server Version("+SERVER_VERSION+" key) missing in server-version.properties");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Error occurred while reading server version from server-version.properties",e);
        }
    }
}
