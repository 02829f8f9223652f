/*
 * Writes the whole MEAgentBuildHistory table to the build-history logger as one text report: a
 * generation timestamp, the row count, and one tab-separated line per row ordered by
 * BUILD_VERSION. MEAgentBuildHistory calls it through the shared INSTANCE right after it inserts a
 * new build version. Query failures are logged at SEVERE, and whatever part of the report was
 * already built is still written.
 */
package com.calvodex.meagent.service.startup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEAgentBuildHistoryLogger {
    public static final MEAgentBuildHistoryLogger INSTANCE = new MEAgentBuildHistoryLogger();
    Logger logger = MELoggerHandler.getMEAgentBuildHistory();

    public void logMEAgentBuildHistory() {
        logger.log(Level.INFO, "Logging server Info started");
        // The report builds up in this one builder and is logged as a single INFO entry after the
        // try block. For example, if the query throws, the timestamp line alone is still logged,
        // following the SEVERE entry.
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("\nLog Generated At " + new Date(System.currentTimeMillis()));

            SelectQuery selQuery = new SelectQueryImpl(Table.getTable("MEAgentBuildHistory"));
            Column selCol = Column.getColumn(null, "*");
            selQuery.addSelectColumn(selCol);
            selQuery.addSortColumn(new SortColumn(Column.getColumn("MEAgentBuildHistory", "BUILD_VERSION"), false));
            DataObject resultDO = ASApiFactoryProvider.getPersistenceAPI().getPersistence().get(selQuery);

            sb.append("\n\n\nBuild Number History");
            sb.append("\n--------------------");

            // The count is taken before the empty check, so an empty table reports 0 and is then
            // followed by the not-available message.
            int rowCnt = resultDO.size("MEAgentBuildHistory");

            sb.append("\n\nNumber of build numbers found in DB is " + rowCnt);

            if (!resultDO.isEmpty()) {
                sb.append("\n\n");
                sb.append("==================================================================================================================");
                sb.append("\nBUILD VERSION \t SERVER BUILD \t BUILD DETECTED AT \t\t\t REMARKS\n");
                sb.append("==================================================================================================================");
                Iterator rows = resultDO.getRows("MEAgentBuildHistory");
                while (rows.hasNext()) {
                    Row bhRow = (Row) rows.next();
                    // Values are printed as stored: BUILD_DETECTED_AT appears as the raw
                    // millisecond number that MEAgentBuildHistory writes, and a null column
                    // appears as the text null through string concatenation.
                    sb.append("\n" + bhRow.get("BUILD_VERSION") + "\t\t" + bhRow.get("SERVER_VERSION") + " \t\t\t " + bhRow.get("BUILD_DETECTED_AT") + " \t " + bhRow.get("REMARKS"));
                }
                sb.append("\n==================================================================================================================");
            } else {
                sb.append("\n\nBuild number history is not available in DB.");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while creating the log entries with build history & uptime history.", ex);
        }
        logger.log(Level.INFO, sb.toString());
        logger.log(Level.INFO, "\nEnd of logBuildNumbersHistory()...");
    }
}
