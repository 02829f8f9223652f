/*
 * Keeps the comma-separated list of device unique-parameter names (service_tag, device_uuid) at
 * two levels. The server-wide level is a pair of MEServerParams rows, an on/off flag plus the
 * list, copied into the AS cache under the same names. The tenant level is one METenantParams row
 * per tenant. Reads check the tenant row first and fall back to the server-wide list only while
 * the flag is on. readConfigurationSettingsFromFile syncs the server-wide rows and cache from the
 * agent properties, and setMeHostAgentDeviceConfigurationParam writes a tenant's row and then
 * republishes that tenant's resources and agent settings.
 */
package com.calvodex.meagent.deviceregistration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.server.MEAgentServerFilesHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.me.as.framework.server.cache.ASCacheAccessAPI;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEDeviceRegistrationConfiguration {
    
    /**
     * Used as the PARAM_NAME in both tables and as the cache key for the server-wide list.
     */
    public static final String DEVICE_UNIQUE_PARAMS = "DEVICE_UNIQUE_PARAMS";
    public static final String COMP_UNIQUE_PARAMS = "COMP_UNIQUE_PARAMS";
    
    public static MEDeviceRegistrationConfiguration meDeviceRegConfig = null;
    /**
     * PARAM_NAME and cache key of the server-wide on/off flag; values are read with
     * Boolean.parseBoolean, so only "true" in any letter case counts as on.
     */
    public static final String SET_DEVICE_UNIQUE_PARAMS_FOR_ALL = "SET_DEVICE_UNIQUE_PARAMS_FOR_ALL";
    
    private final Logger activityLogger = Logger.getLogger("MeHostAgentActivityLogger");
    private final Logger logger = MELoggerHandler.getMeHostAgentLogger();
    
    /**
     * Each call builds a new object; instances hold only their loggers.
     */
    public static MEDeviceRegistrationConfiguration getInstance() {
        return new MEDeviceRegistrationConfiguration();
    }
    
    /**
     * Returns the server-wide list only while the flag is on, else null. The cached list is
     * preferred; on a cache miss it reads both MEServerParams rows and takes the
     * DEVICE_UNIQUE_PARAMS one, without refilling the cache. Example: a cached
     * "service_tag,device_uuid" gives {service_tag, device_uuid}.
     */
    private String[] getCommonUniqueParamConfigurationParam() throws DataAccessException {
        String[] selectedParams = null;
        ASCacheAccessAPI cacheAccessAPI = ASApiFactoryProvider.getCacheAccessAPI();
        Boolean flg = getSetDeviceUniqueParamsForAll();
        Criteria deviceCrit = new Criteria(Column.getColumn("MEServerParams", "PARAM_NAME"), DEVICE_UNIQUE_PARAMS, QueryConstants.EQUAL);
        if(flg){
            Object paramsFromCache = cacheAccessAPI.getCache(DEVICE_UNIQUE_PARAMS);
            if (paramsFromCache != null) {
                selectedParams = paramsFromCache.toString().split(",");
            }
            // Fall back to the database when the params are not cached
            if (selectedParams == null) {
                DataObject dObj = getParamConfigurationParam();
                if (!dObj.isEmpty()) {
                    selectedParams = ((String)dObj.getRow("MEServerParams", deviceCrit).get("PARAM_VALUE")).split(",");
                }
            }
        }
        return selectedParams;
    }
    
    /**
     * Fetches all columns of the flag row and the list row in one query, because PARAM_NAME may
     * match either name. The result holds zero, one or two rows, and callers pick one out with a
     * PARAM_NAME criteria.
     */
    private DataObject getParamConfigurationParam() throws DataAccessException {
        Persistence per = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
        Criteria flagCrit = new Criteria(Column.getColumn("MEServerParams", "PARAM_NAME"), SET_DEVICE_UNIQUE_PARAMS_FOR_ALL, QueryConstants.EQUAL);
        Criteria deviceCrit = new Criteria(Column.getColumn("MEServerParams", "PARAM_NAME"), DEVICE_UNIQUE_PARAMS, QueryConstants.EQUAL);
        SelectQuery getQuery = new SelectQueryImpl(Table.getTable("MEServerParams"));
        getQuery.addSelectColumn(Column.getColumn("MEServerParams", "*"));
        getQuery.setCriteria(flagCrit.or(deviceCrit));
        DataObject dobj = per.get(getQuery);
        return dobj;
    }
    
    /**
     * Checks the cache first; on a miss it reads the flag row and caches the parsed value. When no
     * row exists or the read fails it returns false without caching, so the next call queries the
     * database again.
     */
    public Boolean getSetDeviceUniqueParamsForAll() {
        ASCacheAccessAPI cacheAccessAPI = ASApiFactoryProvider.getCacheAccessAPI();
        Object flagFromCache = cacheAccessAPI.getCache(SET_DEVICE_UNIQUE_PARAMS_FOR_ALL);
        boolean flag = false;
        if (flagFromCache != null) {
            flag = Boolean.parseBoolean(flagFromCache.toString());
        } else {
            Persistence per = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
            Row row = new Row("MEServerParams");
            row.set("PARAM_NAME", SET_DEVICE_UNIQUE_PARAMS_FOR_ALL);
            try {
                DataObject dobj = per.get("MEServerParams", row);
                if (!dobj.isEmpty()) {
                    flag = Boolean.parseBoolean((String) dobj.getFirstRow("MEServerParams").get("PARAM_VALUE"));
                    cacheAccessAPI.putCache(SET_DEVICE_UNIQUE_PARAMS_FOR_ALL, flag);
                }
            } catch (DataAccessException e) {
                logger.log(Level.WARNING, "Error in fetching SET_DEVICE_UNIQUE_PARAMS_FOR_ALL");
            }
        }
        return flag;
    }
    
    /**
     * True only when the tenant has a DEVICE_UNIQUE_PARAMS row in METenantParams; the row's value
     * is not checked. A database error gives false, which sends callers to the server-wide
     * setting.
     */
    public Boolean getSetDeviceUniqueParamsForTenant(Long tenantId) {
        Boolean flag = false;
        Persistence per = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
        Row row = new Row("METenantParams");
        row.set("ME_TENANT_ID", tenantId);
        row.set("PARAM_NAME", DEVICE_UNIQUE_PARAMS);
        try {
            DataObject dobj = per.get("METenantParams", row);
            if (!dobj.isEmpty()) {
                flag = true;
            }
        } catch (DataAccessException e) {
            logger.log(Level.WARNING, "Error in fetching SET_DEVICE_UNIQUE_PARAMS_FOR_ALL");
        }
        return flag;
    }
    
    /**
     * A tenant row wins, and its stored value is split on commas. Without one, the server-wide
     * list is used, which is null while the flag is off. The result is null after a caught
     * DataAccessException.
     */
    public String[] getCompIdParamsForTenant(Long tenantId){
        Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
        DataObject dataObject = null;
        String[] selectedParams = null;
        Row row = new Row("METenantParams");
        row.set("PARAM_NAME", "DEVICE_UNIQUE_PARAMS");
        row.set("ME_TENANT_ID", tenantId);
        try{
            Boolean flg = getSetDeviceUniqueParamsForTenant(tenantId);
            if(flg){
                dataObject =  persistence.get("METenantParams", row);
                if(!dataObject.isEmpty()){
                    Row select = dataObject.getFirstRow("METenantParams");
                    selectedParams = ((String)select.get("PARAM_VALUE")).split(",");
                }
            }else{
                selectedParams = getCommonUniqueParamConfigurationParam();
            }
        }catch (DataAccessException e){
            logger.log(Level.WARNING,"Error in fetching unique param configuration for tenant id: {0}",tenantId.toString());
        }      
        return selectedParams;
    }
    
    /**
     * Same lookup as getCompIdParamsForTenant: the tenant value split on commas, else the
     * server-wide list while the flag is on, else null.
     */
    public String[] getMeHostAgentDeviceConfigurationParam(Long tenantId) {
        Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
        DataObject dataObject = null;
        String[] selectedParams = null;
        Row row = new Row("METenantParams");
        row.set("PARAM_NAME", "DEVICE_UNIQUE_PARAMS");
        row.set("ME_TENANT_ID",tenantId);
        try {
            Boolean flg = getSetDeviceUniqueParamsForTenant(tenantId);
            if (flg) {
                dataObject = persistence.get("METenantParams", row);
                if (!dataObject.isEmpty()) {
                    Row select = dataObject.getFirstRow("METenantParams");
                    selectedParams = ((String) select.get("PARAM_VALUE")).split(",");
                }
            }else {
              selectedParams = getCommonUniqueParamConfigurationParam();
            }
        }catch (DataAccessException e){
            logger.log(Level.WARNING,"Error in fetching unique param configuration for tenant id: {0}",tenantId.toString());
        }
        return selectedParams;
    }
    /**
     * Replaces a tenant's list, or removes it when selectedParams is null, then rebuilds that
     * tenant's resource JSON and publishes its agent settings. After removal, later reads fall
     * back to the server-wide setting. A DataAccessException is logged and rethrown inside a
     * RuntimeException, and both republish steps are skipped.
     */
    public void setMeHostAgentDeviceConfigurationParam(String selectedParams,Long tenantId) throws Exception{
        Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
        DataObject dataObject = null;
        String[] uniqParmArray = null;
        
        if (tenantId == null) {
            logger.log(Level.SEVERE,"Error in adding unique param configuration since tenant ID passed is null");
            throw new Exception("Tenant ID is mandatory");
        }
        try{
            // Names are trimmed, matched case-insensitively and stored in lower case; other names
            // are dropped and duplicates are kept. Example: " Service_Tag,foo,DEVICE_UUID" gives
            // {service_tag, device_uuid}.
            if (selectedParams != null) {
                String[] uniqParmArrayFromConf = selectedParams.split(",");
                // Sized for the case where every entry is recognised; itr counts the filled slots.
                uniqParmArray = new String[uniqParmArrayFromConf.length];
                int itr = 0;
                for (String uniqParam : uniqParmArrayFromConf) {
                    uniqParam = uniqParam.trim();
                    if (uniqParam.equalsIgnoreCase("service_tag")) {
                        uniqParmArray[itr++] = "service_tag";
                    } else if (uniqParam.equalsIgnoreCase("device_uuid")) {
                        uniqParmArray[itr++] = "device_uuid";
                    }
                }
                // Drop the slots left empty by unrecognised params
                uniqParmArray = Arrays.copyOf(uniqParmArray, itr);
            }
            Row row = new Row("METenantParams");
            row.set("PARAM_NAME", "DEVICE_UNIQUE_PARAMS");
            row.set("ME_TENANT_ID",tenantId);
            // The existing row, if any, decides between insert and update below.
            dataObject = persistence.get("METenantParams",row);
            if(uniqParmArray!=null){
                row.set("PARAM_VALUE", String.join(",", uniqParmArray));
                if (dataObject.isEmpty()) {
                    dataObject.addRow(row);
                    persistence.add(dataObject);
                } else {
                    // The update path edits the fetched row, not the key-only row built above.
                    row = dataObject.getRow("METenantParams");
                    row.set("PARAM_VALUE", String.join(",", uniqParmArray));
                    dataObject.updateRow(row);
                    persistence.update(dataObject);
                }
            }else{
                // Reached only when selectedParams was null; a non-null string with no recognised
                // names still stores an empty value.
                persistence.delete(row);
            }
            // Runs only after the write above succeeded.
            MEHostAgentResourceHandler.getInstance().regenerateResourceJSONForUniqueParams(tenantId);

            MEAgentServerFilesHandler.getInstance().updateAndPublishAgentSettingsJson(tenantId);
        }catch (DataAccessException e){
            logger.log(Level.WARNING,"Error in adding unique param configuration to tenant id: {0}",tenantId.toString());
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Syncs the server-wide rows and cache with the DEVICE_UNIQUE_PARAMS and
     * SET_DEVICE_UNIQUE_PARAMS_FOR_ALL properties. With the flag off and no list, a stored true
     * flag is turned off and the list is dropped. A configured list sets the flag on, then inserts
     * both rows or rewrites a changed list. With the flag on, no list and no rows, the flag is
     * stored as false. With the flag on, no list and existing rows, nothing changes.
     */
    public void readConfigurationSettingsFromFile() throws DataAccessException {
        boolean uniqueParamUpdated = false;
        String[] uniqParmArray = null;
        String[] uniqParamFromDB = null;
        String uniqueParamsFromConf = null;
        Properties prop = MEAgentServerConstants.getInstance().properties;
        // Uses the same normalisation as setMeHostAgentDeviceConfigurationParam; uniqParmArray
        // stays null when the key is absent.
        if (prop.containsKey(DEVICE_UNIQUE_PARAMS)) {
            uniqueParamsFromConf = prop.getProperty(DEVICE_UNIQUE_PARAMS);
            if (uniqueParamsFromConf != null) {
                String[] uniqParmArrayFromConf = uniqueParamsFromConf.split(",");
                uniqParmArray = new String[uniqParmArrayFromConf.length];
                int itr = 0;
                for (String uniqParam : uniqParmArrayFromConf) {
                    uniqParam = uniqParam.trim();
                    if (uniqParam.equalsIgnoreCase("service_tag")) {
                        uniqParmArray[itr++] = "service_tag";
                    } else if (uniqParam.equalsIgnoreCase("device_uuid")) {
                        uniqParmArray[itr++] = "device_uuid";
                    }
                }
                // Drop the slots left empty by unrecognised params
                uniqParmArray = Arrays.copyOf(uniqParmArray, itr);
            }
        }
        // A missing property parses as false.
        boolean setForAll = Boolean.parseBoolean(prop.getProperty(SET_DEVICE_UNIQUE_PARAMS_FOR_ALL));
        Persistence per = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
        ASCacheAccessAPI cacheAccessAPI = ASApiFactoryProvider.getCacheAccessAPI();
        Criteria flagCrit = new Criteria(Column.getColumn("MEServerParams", "PARAM_NAME"), SET_DEVICE_UNIQUE_PARAMS_FOR_ALL, QueryConstants.EQUAL);
        Criteria deviceCrit = new Criteria(Column.getColumn("MEServerParams", "PARAM_NAME"), DEVICE_UNIQUE_PARAMS, QueryConstants.EQUAL);
        DataObject dobj = getParamConfigurationParam();
        // With the flag off and no list in the properties, any stored list is removed.
        if (!setForAll && uniqueParamsFromConf == null) {
            if (!dobj.isEmpty()) {
                Row row = dobj.getRow("MEServerParams", flagCrit);
                // Only a stored true is acted on, so uniqueParamUpdated is set just when the
                // server-wide setting actually changes.
                if (Boolean.parseBoolean((String) row.get("PARAM_VALUE"))) {
                    row.set("PARAM_VALUE", Boolean.valueOf(false));
                    dobj.updateRow(row);
                    per.update(dobj);
                    row = new Row("MEServerParams");
                    row.set("PARAM_NAME", DEVICE_UNIQUE_PARAMS);
                    per.delete(row);
                    uniqueParamUpdated = true;
                    cacheAccessAPI.putCache(SET_DEVICE_UNIQUE_PARAMS_FOR_ALL, Boolean.valueOf(false));
                    cacheAccessAPI.removeCache(DEVICE_UNIQUE_PARAMS);
                    activityLogger.log(Level.INFO, "SET_DEVICE_UNIQUE_PARAMS_FOR_ALL set to false");
                }
            } else {
                // No rows yet: storing the flag as false gives getSetDeviceUniqueParamsForAll a
                // row to find and cache.
                dobj = new WritableDataObject();
                Row row = new Row("MEServerParams");
                row.set("PARAM_NAME", SET_DEVICE_UNIQUE_PARAMS_FOR_ALL);
                row.set("PARAM_VALUE", Boolean.valueOf(false));
                dobj.addRow(row);
                per.add(dobj);
                row = new Row("MEServerParams");
                row.set("PARAM_NAME", DEVICE_UNIQUE_PARAMS);
                if (!per.get("MEServerParams", row).isEmpty()) {
                    per.delete(row);
                }
                cacheAccessAPI.putCache(SET_DEVICE_UNIQUE_PARAMS_FOR_ALL, Boolean.valueOf(false));
                activityLogger.log(Level.INFO, "SET_DEVICE_UNIQUE_PARAMS_FOR_ALL set to false");
            }
        } else if (!dobj.isEmpty()) {
            // A list in the properties turns the flag on even when the flag property is false.
            if (uniqueParamsFromConf != null) {
                Row row = dobj.getRow("MEServerParams", flagCrit);
                // The stored list is read for comparison only while the stored flag is true.
                if (row.get("PARAM_VALUE").equals("true")) {
                    Row deviceParamsRow = dobj.getRow("MEServerParams", deviceCrit);
                    uniqParamFromDB = ((String) deviceParamsRow.get("PARAM_VALUE")).split(",");
                }
                // This flag change reaches the database only through one of the per.update calls
                // below.
                row.set("PARAM_VALUE", Boolean.valueOf(true));
                dobj.updateRow(row);
                row = dobj.getRow("MEServerParams", deviceCrit);
                if (row != null) {
                    // Arrays.equals is order-sensitive: a stored "service_tag,device_uuid" against
                    // a configured "device_uuid,service_tag" counts as a change and is rewritten.
                    if (uniqParamFromDB != null && !Arrays.equals(uniqParamFromDB, uniqParmArray)) {
                        row.set("PARAM_VALUE", String.join(",", uniqParmArray));
                        dobj.updateRow(row);
                        per.update(dobj);
                        uniqueParamUpdated = true;
                    }
                } else {
                    row = new Row("MEServerParams");
                    row.set("PARAM_NAME", DEVICE_UNIQUE_PARAMS);
                    row.set("PARAM_VALUE", String.join(",", uniqParmArray));
                    dobj.addRow(row);
                    per.update(dobj);
                    uniqueParamUpdated = true;
                }
                // On this path the cache is refreshed whether or not the database changed.
                cacheAccessAPI.putCache(DEVICE_UNIQUE_PARAMS, String.join(",", uniqParmArray));
                cacheAccessAPI.putCache(SET_DEVICE_UNIQUE_PARAMS_FOR_ALL, Boolean.valueOf(true));
                activityLogger.log(Level.INFO, "DEVICE_UNIQUE_PARAMS set to " + String.join(",", uniqParmArray));
                activityLogger.log(Level.INFO, "SET_DEVICE_UNIQUE_PARAMS_FOR_ALL set to true");
            } 
        } else if (uniqueParamsFromConf != null) {
            dobj = new WritableDataObject();
            Row row = new Row("MEServerParams");
            row.set("PARAM_NAME", DEVICE_UNIQUE_PARAMS);
            row.set("PARAM_VALUE", String.join(",", uniqParmArray));
            dobj.addRow(row);
            row = new Row("MEServerParams");
            row.set("PARAM_NAME", SET_DEVICE_UNIQUE_PARAMS_FOR_ALL);
            row.set("PARAM_VALUE", Boolean.valueOf(true));
            dobj.addRow(row);
            per.add(dobj);
            cacheAccessAPI.putCache(DEVICE_UNIQUE_PARAMS, String.join(",", uniqParmArray));
            cacheAccessAPI.putCache(SET_DEVICE_UNIQUE_PARAMS_FOR_ALL, Boolean.valueOf(true));
            activityLogger.log(Level.INFO, "SET_DEVICE_UNIQUE_PARAMS_FOR_ALL set to true");
            activityLogger.log(Level.INFO, "DEVICE_UNIQUE_PARAMS set to " + String.join(",", uniqParmArray));
        } else {
            // Reached only when the flag property is true but no list is configured and no rows
            // exist; the flag is still stored as false because there is no list to apply.
            dobj = new WritableDataObject();
            Row row = new Row("MEServerParams");
            row.set("PARAM_NAME", SET_DEVICE_UNIQUE_PARAMS_FOR_ALL);
            row.set("PARAM_VALUE", Boolean.valueOf(false));
            dobj.addRow(row);
            per.add(dobj);
            cacheAccessAPI.putCache(SET_DEVICE_UNIQUE_PARAMS_FOR_ALL, Boolean.valueOf(false));
            activityLogger.log(Level.INFO, "SET_DEVICE_UNIQUE_PARAMS_FOR_ALL set to false");
        } 
        // Regenerates with a null tenant only when stored server-wide params were changed or
        // removed.
        if (uniqueParamUpdated)
            MEHostAgentResourceHandler.getInstance().regenerateResourceJSONForUniqueParams(null); 
        logger.log(Level.INFO, "Device unique Params: SET_DEVICE_UNIQUE_PARAMS_FOR_ALL= {0}", Arrays.toString(uniqParmArray));
    }
}
