/*
 * Records each new build version of the agent server in the MEAgentBuildHistory table at startup.
 * readAndUpdateBuildVersion reads server_version and build_version from server-version.properties
 * under the server home. It then calls updateBuildVersionInDB, which inserts a row only when
 * getVersionSpecificDetails (through isFirstTimeInstallwrtVersion) finds no row for that build
 * version. isFirstTimeInstall separately decides first install from the total row count. Query
 * failures are logged and turned into null or false, not thrown.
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

    /**
     * Shared instance; MEAgentServiceInvoker reaches readAndUpdateBuildVersion through it.
     */
    public static final MEAgentBuildHistory INSTANCE = new MEAgentBuildHistory();
    /**
     * These are property keys in server-version.properties, not table columns; the columns are the
     * upper-case BUILD_VERSION and SERVER_VERSION.
     */
    protected static final String SERVER_VERSION = "server_version";
    protected static final String BUILD_VERSION = "build_version";

    Logger logger = MELoggerHandler.getMEAgentBuildHistory();
    //To find whether first time install or update when using version details
    public Boolean isFirstTimeInstall() {
        // No criteria is set, so every row of the history table is fetched just to count them.
        SelectQuery buildHistoryTbl = new SelectQueryImpl(Table.getTable("MEAgentBuildHistory"));
        buildHistoryTbl.addSelectColumn(Column.getColumn(null, "*"));
        try {
            DataObject dobj = ASApiFactoryProvider.getPersistenceAPI().getPersistence().get(buildHistoryTbl);
            // Zero or one row counts as a first install, so once readAndUpdateBuildVersion has
            // stored the first build this still returns true; with rows for builds A and B it
            // returns false.
            if (dobj.isEmpty() || dobj.size("MEAgentBuildHistory") <= 1) {
                return true;
            }
        } catch (DataAccessException e) {
            // A failed query falls through to false, i.e. treated as an update, and the exception
            // is not passed to the log.
            logger.log(Level.SEVERE,"Error occurred while checking if firstTimeInstall");
        }
        return false;
    }

    //To find whether first time install or update
    public Boolean isFirstTimeInstallwrtVersion(String version) {
        // A null result from a failed query also counts as a first install, so
        // updateBuildVersionInDB then attempts the insert.
        DataObject dobj = getVersionSpecificDetails(version);
        if (dobj == null || dobj.isEmpty()) {
            return true;
        }
        return false;
    }

    // fetches details of version specified, all version details if no version specified
    public DataObject getVersionSpecificDetails(String version) {
        SelectQuery buildHistoryTbl = new SelectQueryImpl(Table.getTable("MEAgentBuildHistory"));
        buildHistoryTbl.addSelectColumn(Column.getColumn(null, "*"));
        // With a null version no criteria is set and every recorded version is returned.
        if( version != null){
            // Matches on BUILD_VERSION only, so the same build with a different server version is
            // not treated as new.
            Criteria versionCrit = new Criteria(Column.getColumn("MEAgentBuildHistory", "BUILD_VERSION"), version, QueryConstants.EQUAL);
            buildHistoryTbl.setCriteria(versionCrit);
        }
        try {
            DataObject dobj = ASApiFactoryProvider.getPersistenceAPI().getPersistence().get(buildHistoryTbl);
            return dobj;
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE,"Error occurred while fetching server version details",e);
        }
        // Null means the query failed, as opposed to an empty DataObject meaning no row matched.
        return null;
    }

    /**
     * Inserts one history row for buildVersion unless one already exists; a null startTime becomes
     * the current time and a null remarks becomes a detection message with the formatted date.
     */
    private void updateBuildVersionInDB(String buildVersion, String serverVersion, Long startTime, String remarks){
        if (startTime == null) {
            startTime = System.currentTimeMillis();
        }
        try {
            if(isFirstTimeInstallwrtVersion(buildVersion)){
                DataObject dataObject = new WritableDataObject();
                Row versionRow = new Row("MEAgentBuildHistory");
                versionRow.set("BUILD_VERSION", buildVersion);
                versionRow.set("SERVER_VERSION", serverVersion);
                versionRow.set("BUILD_DETECTED_AT", startTime);
                versionRow.set("REMARKS", remarks == null ? "New Version detected at  " + ASUtils.getDate(startTime) : remarks );
                dataObject.addRow(versionRow);
                ASApiFactoryProvider.getPersistenceAPI().getPersistence().update(dataObject);
                logger.log(Level.INFO,"Server Version updated in DB");
            } else {
                logger.log(Level.INFO,"Server Version already updated in DB");
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE,"Error occurred while updating server version",e);
        }

    }

    public void readAndUpdateBuildVersion(){
        try {
            String serverDir = ASSystemPropertiesHandler.getServerHome();
            // Resolves to <server home>/conf/MEAgentFramework/server-version.properties; the
            // middle segment uses a literal '/' while the joins use File.separator.
            String serverVersionConf = serverDir + File.separator + "conf/MEAgentFramework" + File.separator + "server-version.properties";
            Properties properties = MEApplicationUtil.getInstance().readProperties(serverVersionConf);
            // Update in DB
            String serverVersion = properties.getProperty(SERVER_VERSION);
            String buildVersion  = properties.getProperty(BUILD_VERSION);
            // Only build_version is required; serverVersion may be null and is stored as it is.
            if(buildVersion!=null) {
                // The current time is passed explicitly, so only the remarks default applies on
                // this path.
                updateBuildVersionInDB(buildVersion, serverVersion, System.currentTimeMillis(), null);
            } else {
                logger.log(Level.WARNING,"Server Version(" + SERVER_VERSION + " key) missing in server-version.properties");
            }
        } catch (Exception e){
            // Any exception from reading the file or from the DB work is logged here and not
            // rethrown, so startup continues.
            logger.log(Level.SEVERE,"Error occurred while reading server version from server-version.properties",e);
        }
    }
}
