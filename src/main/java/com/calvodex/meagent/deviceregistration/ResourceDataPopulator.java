/*
 * Builds and updates device-registration rows across the MEResource table and its
 * primary-identifier, computer-identifier and tenant-mapping child tables through the persistence
 * API. addToPrimaryTables fills an in-memory DataObject with an MEResource row and then derives
 * the primary-identifier and tenant rows from it, and addComputerIdentifierToDB extends that same
 * DataObject with a computer row keyed by the primary-identifier row, so callers must run them in
 * that order. The static rename methods fetch one row by key, change one column, stamp the time
 * and write it back while holding the shared RESOURCE_TABLE_LOCK. checkRegisteredComputerInfo and
 * getResourceSno are read-only lookups.
 */
package com.calvodex.meagent.deviceregistration;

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
import com.calvodex.meagent.logging.MELoggerHandler;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourceDataPopulator {

    /**
     * Shared by every instance and by the static methods, so all log lines from this class go to
     * the host agent logger.
     */
    static Logger logger = MELoggerHandler.getMeHostAgentLogger();


    /**
     * Returns a new object on each call; the class keeps no instance fields, so any instance
     * behaves the same.
     */
    public static ResourceDataPopulator getInstance() {
        return new ResourceDataPopulator();
    }

    /**
     * A random UUID string becomes ME_RESOURCE_UUID, the external key that
     * renameResourceUniqueParam and getResourceSno later search on.
     */
    private static String getResourceUniqueKey() {
        UUID uuid = UUID.randomUUID();

        return uuid.toString();
    }

    // Serializes updates to the resource tables
    protected static final Integer RESOURCE_TABLE_LOCK = new Integer(1);

    /**
     * Only assembles rows in a DataObject built by the persistence layer and returns it; nothing
     * here calls add or update, so the caller must persist the result. The MEResource row has to
     * be added before the two helpers run, because both read ME_RESOURCE_ID back from that row.
     * Any failure is logged with the partly filled row and rethrown as a wrapped Exception.
     */
    public DataObject addToPrimaryTables(DeviceIdentityBean meDeviceIdentity) throws Exception {
        String sourceMethod = "addToMeResource";
        // Timestamps are whole seconds, e.g. 1700000000123 ms becomes 1700000000, and ADDED_TIME
        // and UPDATED_TIME share the same value.
        Long crntTime = System.currentTimeMillis() / 1000;
        DataObject resourceDO = null;
        Row resourceRow = new Row("MEResource");
        try {
            Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
            resourceDO = persistence.constructDataObject();
            resourceRow.set("NAME", meDeviceIdentity.getName());
            resourceRow.set("ME_RESOURCE_UUID", getResourceUniqueKey());
            resourceRow.set("ME_UID", meDeviceIdentity.getMeUUID());
            resourceRow.set("TYPE", meDeviceIdentity.getType());
            resourceRow.set("UPDATED_TIME", crntTime);
            resourceRow.set("ADDED_TIME", crntTime);
            resourceDO.addRow(resourceRow);
            addToPrimaryIdentifier(meDeviceIdentity,resourceDO);
            addToTenantToResourceMapping(meDeviceIdentity,resourceDO);
            logger.log(Level.INFO, sourceMethod + ": Device properties added to DB ");

            return resourceDO;

        } catch (Exception ex) {
            logger.log(Level.WARNING, sourceMethod + ": Caught exception while populating resource details in DB: " + resourceRow, ex);
            throw new Exception("Error in add/updating MEResource table", ex);
        }
    }
    /**
     * Copies hardware UUID, serial number and OS type from the bean's primary identifier into a
     * child row linked to the MEResource row already in resourceDO. A null primary identifier in
     * the bean, or a DataObject with no MEResource row, raises inside the try and comes out as the
     * wrapped Exception.
     */
    private  void addToPrimaryIdentifier(DeviceIdentityBean deviceIdentityBean, DataObject resourceDO) throws Exception {
        String sourceMethod = "addToPrimaryIdentifier";
        Long crntTime = System.currentTimeMillis() / 1000;
        Row resourceRow = new Row("MEResourcePrimaryIdentifier");
        try {

            resourceRow.set("DEVICE_UUID", deviceIdentityBean.getPrimary_Identifier().getHardware_uuid());
            resourceRow.set("SERIAL_NUMBER", deviceIdentityBean.getPrimary_Identifier().getSerial_number());
            resourceRow.set("OS_TYPE", deviceIdentityBean.getPrimary_Identifier().getOs_type());
            // The link value is taken from the in-memory MEResource row rather than from the
            // database, so this works before anything has been saved.
            resourceRow.set("ME_RESOURCE_ID", resourceDO.getFirstRow("MEResource").get("ME_RESOURCE_ID"));
            resourceRow.set("ADDED_TIME", crntTime);
            resourceRow.set("UPDATED_TIME", crntTime);
            resourceDO.addRow(resourceRow);
            logger.log(Level.INFO, sourceMethod + ": Device properties added to DB ");

        } catch (Exception ex) {
            logger.log(Level.WARNING, sourceMethod + ": Caught exception while populating resource details in DB: " + resourceRow, ex);
            throw new Exception("Error in add/updating MEResource table", ex);
        }
    }
    /**
     * Builds a computer-identifier row linked through ME_PRIMARY_ID, so resourceDO must already
     * hold an MEResourcePrimaryIdentifier row.
     */
    private void addToComputerIdentifier(DeviceIdentityBean deviceIdentityBean, DataObject resourceDO) throws Exception {
        String sourceMethod = "addToPrimaryIdentifier";
        Long crntTime = System.currentTimeMillis() / 1000;
        Row computerRow = new Row("MEResourceComputerIdentifier");
        try {

            computerRow.set("DOMAIN_NAME", deviceIdentityBean.getComputer_Identifier().getDomain_name());
            computerRow.set("FULL_NAME", deviceIdentityBean.getComputer_Identifier().getFull_name());
            computerRow.set("DOMAIN_NAME", deviceIdentityBean.getComputer_Identifier().getDomain_name());
            computerRow.set("ME_PRIMARY_ID", resourceDO.getFirstRow("MEResourcePrimaryIdentifier").get("ME_PRIMARY_ID"));
            computerRow.set("ADDED_TIME", crntTime);
            computerRow.set("MODIFIED_TIME", crntTime);
            resourceDO.addRow(computerRow);
            logger.log(Level.INFO, sourceMethod + ": Device properties added to DB ");

        } catch (Exception ex) {
            logger.log(Level.WARNING, sourceMethod + ": Caught exception while populating resource details in DB: " + computerRow, ex);
            throw new Exception("Error in add/updating MEResource table", ex);
        }
    }
    /**
     * Adds one mapping row from the bean's tenant ID to the MEResource row in resourceDO; only
     * ADDED_TIME is stamped because this row carries no update time.
     */
    private  void addToTenantToResourceMapping(DeviceIdentityBean deviceIdentityBean, DataObject resourceDO) throws Exception {
        String sourceMethod = "addToTenantToResourceMapping";
        Long crntTime = System.currentTimeMillis() / 1000;
        Row resourceRow = new Row("MEResourceToTenantMapping");
        try {

            resourceRow.set("ME_TENANT_ID", deviceIdentityBean.getMeTenantID());
            resourceRow.set("ME_RESOURCE_ID", resourceDO.getFirstRow("MEResource").get("ME_RESOURCE_ID"));
            resourceRow.set("ADDED_TIME", crntTime);
            resourceDO.addRow(resourceRow);
            logger.log(Level.INFO, sourceMethod + ": Device properties added to DB ");

        } catch (Exception ex) {
            logger.log(Level.WARNING, sourceMethod + ": Caught exception while populating resource details in DB: " + resourceRow, ex);
            throw new Exception("Error in add/updating MEResource table", ex);
        }
    }

    /**
     * Reads MEResource together with its primary-identifier and tenant-mapping rows, plus any
     * extra join the caller passes. A null criteria applies no filter, so every registered
     * resource is fetched. Returns null when the query throws, so callers must handle null as well
     * as an empty DataObject.
     */
    public DataObject checkRegisteredComputerInfo(Criteria criteria, Join join) {

        DataObject mcDo = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("MEResource"));

        if (criteria != null) {
            query.setCriteria(criteria);
        }

        Join resPri = new Join("MEResource", "MEResourcePrimaryIdentifier", new String[]{"ME_RESOURCE_ID"}, new String[]{"ME_RESOURCE_ID"}, 2);
        Join tenant = new Join("MEResource", "MEResourceToTenantMapping", new String[]{"ME_RESOURCE_ID"}, new String[]{"ME_RESOURCE_ID"}, 2);
        query.addJoin(resPri);
        query.addJoin(tenant);
        if (join != null) {
            query.addJoin(join);
        }
        // Selecting the wildcard column pulls every column of the base and joined tables into the
        // DataObject.
        query.addSelectColumn(Column.getColumn(null, "*"));
        try {
            mcDo = ASApiFactoryProvider.getPersistenceAPI().getPersistence().get(query);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error in fetching from Parent Resource Table {0}", ex);
        }
        return mcDo;
    }

    /**
     * Changes one column of the primary-identifier row whose ME_PRIMARY_ID equals resourceKey and
     * refreshes UPDATED_TIME. Returns null, without touching the database, when any argument is
     * null; returns null as well when no row matches. Otherwise it returns the row as read back
     * from the updated DataObject.
     */
    public static Row renamePrimaryUniqueParam(Long resourceKey, String paramColumn, Object paramValue) throws Exception {
        String sourceMethod = "renameResourceUniqueParam";
        Row resultRow = null;
        if (resourceKey != null && paramValue != null && paramColumn != null) {
            try {

                Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
                Row resRow = new Row("MEResourcePrimaryIdentifier");
                resRow.set("ME_PRIMARY_ID", resourceKey);
                // The row passed to get serves as a template, so only the ME_PRIMARY_ID value set
                // just above selects the row.
                DataObject resultDO = persistence.get("MEResourcePrimaryIdentifier", resRow);
                if (!resultDO.isEmpty()) {
                    resRow = resultDO.getRow("MEResourcePrimaryIdentifier");
                    resRow.set(paramColumn, paramValue);
                    resRow.set("UPDATED_TIME", (System.currentTimeMillis() / 1000));
                    resultDO.updateRow(resRow);
                    // Only the write is done under the shared lock, so updates from all three
                    // rename methods reach the database one at a time; the read before it is not
                    // locked.
                    synchronized (RESOURCE_TABLE_LOCK) {
                        resultDO = persistence.update(resultDO);
                    }
                    resultRow = resultDO.getRow("MEResourcePrimaryIdentifier");
                }
                return resultRow;
            } catch (Exception ex) {
                logger.log(Level.WARNING, sourceMethod + ": Caught exception while renaming domain for resource with resourceKey: " + resourceKey + "unique param update " + paramColumn, ex);
                throw new Exception("Error in updating unique params in MEResource table", ex);
            }
        }else
            return  null;
    }

    /**
     * Same flow as renamePrimaryUniqueParam, but against the computer-identifier row found by its
     * ME_PRIMARY_ID, and the time stamped is MODIFIED_TIME because that table has no UPDATED_TIME
     * column.
     */
    public static Row renameComputerUniqueParam(Long resourceKey, String paramColumn, Object paramValue) throws Exception {
        String sourceMethod = "renameResourceUniqueParam";
        Row resultRow = null;
        if (resourceKey != null && paramValue != null && paramColumn != null) {
            try {

                Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
                Row resRow = new Row("MEResourceComputerIdentifier");
                resRow.set("ME_PRIMARY_ID", resourceKey);

                DataObject resultDO = persistence.get("MEResourceComputerIdentifier", resRow);
                if (!resultDO.isEmpty()) {
                    resRow = resultDO.getRow("MEResourceComputerIdentifier");
                    resRow.set(paramColumn, paramValue);
                    resRow.set("MODIFIED_TIME", (System.currentTimeMillis() / 1000));
                    resultDO.updateRow(resRow);
                    synchronized (RESOURCE_TABLE_LOCK) {
                        resultDO = persistence.update(resultDO);
                    }
                    resultRow = resultDO.getRow("MEResourceComputerIdentifier");
                }
                return resultRow;
            } catch (Exception ex) {
                logger.log(Level.WARNING, sourceMethod + ": Caught exception while renaming domain for resource with resourceKey: " + resourceKey + "unique param update " + paramColumn, ex);
                throw new Exception("Error in updating unique params in MEResource table", ex);
            }
        }else
            return  null;
    }
    /**
     * Same read, modify and locked write flow applied to the MEResource row found by
     * ME_RESOURCE_UUID. The key check also returns null for an empty key or the text NA in any
     * letter case, so such placeholders never reach the query.
     */
    public static Row renameResourceUniqueParam(String resourceKey, String paramColumn, Object paramValue) throws Exception {
        String sourceMethod = "renameResourceUniqueParam";
        Row resultRow = null;
        if (resourceKey != null && !resourceKey.equalsIgnoreCase("NA") && !resourceKey.equalsIgnoreCase("") && paramValue != null && paramColumn != null) {
            try {

                Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
                Row resRow = new Row("MEResource");
                resRow.set("ME_RESOURCE_UUID", resourceKey);

                DataObject resultDO = persistence.get("MEResource", resRow);
                if (!resultDO.isEmpty()) {
                    resRow = resultDO.getRow("MEResource");
                    resRow.set(paramColumn, paramValue);
                    resRow.set("UPDATED_TIME", (System.currentTimeMillis() / 1000));
                    resultDO.updateRow(resRow);
                    synchronized (RESOURCE_TABLE_LOCK) {
                        resultDO = persistence.update(resultDO);
                    }
                    resultRow = resultDO.getRow("MEResource");
                }
                return resultRow;
            } catch (Exception ex) {
                logger.log(Level.WARNING, sourceMethod + ": Caught exception while renaming domain for resource with resourceKey: " + resourceKey + "unique param update " + paramColumn, ex);
                throw new Exception("Error in updating unique params in MEResource table", ex);
            }
        }else
            return  null;
    }
    /**
     * Maps a resource UUID to its numeric ME_RESOURCE_ID by an equality criteria on
     * ME_RESOURCE_UUID, returning null when nothing matches. The cast assumes the column holds a
     * Long; if several rows share the UUID, the first one's ID is used.
     */
    public static Long getResourceSno(String resourceKey) throws Exception {
        String sourceMethod = "getResourceSno";
        Long resId = null;
        try {
            Column resIdCol = Column.getColumn("MEResource", "ME_RESOURCE_UUID");
            Criteria cri = new Criteria(resIdCol, resourceKey, QueryConstants.EQUAL);
            DataObject resultDO = ASApiFactoryProvider.getPersistenceAPI().getPersistence().get("MEResource", cri);
            if (!resultDO.isEmpty()) {
                resId = (Long) resultDO.getFirstValue("MEResource", "ME_RESOURCE_ID");
            }
            return resId;
        } catch (Exception ex) {
            // logp is used so the class and method names appear in the log record alongside the
            // key that failed.
            logger.logp(Level.WARNING, "ResourceDataPopulator", sourceMethod, "Caught exception while retrieving resource details from DB for resourceId:" + resourceKey, ex);
            throw new Exception("Error in getting resource id ", ex);
        }
    }


    /**
     * Adds a computer-identifier row to the DataObject returned by addToPrimaryTables and hands
     * the same DataObject back; it does not save anything. The ME_PRIMARY_ID link is read from the
     * first MEResourcePrimaryIdentifier row in that object, so that row must be present. Failures
     * are logged, wrapped once, then rethrown unchecked so the method needs no throws clause.
     */
    public DataObject addComputerIdentifierToDB(DataObject resourceDO,DeviceIdentityBean dIB) {
        try{
            String sourceMethod = "addToComputerIdentifier";
            Long crntTime = System.currentTimeMillis() / 1000;
            Row resourceRow = new Row("MEResourceComputerIdentifier");
            try {
                // The lock here covers only the in-memory row building on resourceDO, which
                // serializes threads that share one DataObject but does not lock any database
                // write.
                synchronized (RESOURCE_TABLE_LOCK) {
                    resourceRow.set("DOMAIN_NAME", dIB.getComputer_Identifier().getDomain_name());
                    resourceRow.set("FULL_NAME", dIB.getComputer_Identifier().getFull_name());
                    resourceRow.set("ME_PRIMARY_ID", resourceDO.getFirstRow("MEResourcePrimaryIdentifier").get("ME_PRIMARY_ID"));
                    resourceRow.set("ADDED_TIME", crntTime);
                    resourceRow.set("MODIFIED_TIME", crntTime);
                    resourceDO.addRow(resourceRow);
                    logger.log(Level.INFO, sourceMethod + ": Device properties added to DB ");
                }
                return resourceDO;
            } catch (Exception ex) {
                logger.log(Level.WARNING, sourceMethod + ": Caught exception while populating resource details in DB: " + resourceRow, ex);
                throw new Exception("Error in add/updating MEResource table", ex);
            }
        }catch (Exception e){
            // Callers see a RuntimeException whose cause is the Exception built in the inner
            // catch, which in turn wraps the original error.
            throw new RuntimeException(e);
        }


    }

}
