/*
 * Stores named dynamic variables, each a name and a string value, in the MeDynamicVariableResolver
 * table, with a cache in front of it. Every write goes to the database first and then to the
 * cache. Each variable is cached under its own name, and the full set is cached as one map under
 * ALL_DYNAMIC_VARIABLES. Writes patch that full map only if it is already cached, and deletes drop
 * it. Reads try the cache first, fall back to the table, and then fill the cache from what they
 * found.
 */
package com.calvodex.meagent.server.dynamicresolver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.me.as.framework.server.cache.ASCacheAccessAPI;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DynamicVariableDataHandler {
    /**
     * Set once in the constructor and used by every query here, so each instance is tied to the
     * persistence service available when it was built.
     */
    Persistence persistence = null;
    private static final Logger LOGGER = MELoggerHandler.getServerLogger();
    /**
     * Cache key for the map of all variables, kept alongside the per-variable entries that are
     * keyed by the variable name itself.
     */
    private static final String ALL_DYNAMIC_VARIABLES = "ALL_DYNAMIC_VARIABLES";
    public DynamicVariableDataHandler() {
        persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
    }

    /**
     * Single upsert: it selects rows matching the name, changes the first one if any exist, or
     * adds a new row, then persists and refreshes the cache.
     */
    protected void addOrUpdateDynamicVariable(String key, String value) throws DataAccessException
    {
        Criteria c = new Criteria(Column.getColumn("MeDynamicVariableResolver", "DYNAMIC_VARIABLE"), key, QueryConstants.EQUAL);
        DataObject dobj = persistence.get(getSelectQuery(c));
        Long currentTime = System.currentTimeMillis(); // fetch only one for similar ops
        if (!dobj.isEmpty()) { // Check if the value has to be updated
            LOGGER.log(Level.FINE, "Dynamic variable is updated in the DB");
            // If several rows share the name, only the first one returned gets the new value.
            Row row = dobj.getFirstRow("MeDynamicVariableResolver");
            row.set("VALUE", value);
            row.set("MODIFIED_TIME", currentTime);
            dobj.updateRow(row);
        } else { // Since the value is not in the DB, add it up.
            Row row = new Row("MeDynamicVariableResolver");
            row.set("DYNAMIC_VARIABLE", key);
            row.set("VALUE", value);
            row.set("MODIFIED_TIME", currentTime);
            dobj.addRow(row);
            LOGGER.log(Level.FINE, "Dynamic variable is added in the DB");
        }
        // One update call persists either the changed row or the added row. Because the cache is
        // touched only after this returns, a DataAccessException here leaves the cache as it was.
        persistence.update(dobj);
        // update the cache
        ASCacheAccessAPI cacheAccessAPI = ASApiFactoryProvider.getCacheAccessAPI();
        if (cacheAccessAPI != null) {
            // An empty key is written to the database but never cached.
            if (!MEApplicationUtil.isEmptyString(key)) {
                cacheAccessAPI.putCache(key, value , 2);
                LOGGER.log(Level.FINE, "Dynamic variable {0} is updated in the cache", key);
                // Update the ALL_DYNAMIC_VARIABLES cache
                Object cachedAllKeys = cacheAccessAPI.getCache(ALL_DYNAMIC_VARIABLES, 2);
                // The full map is patched only when one is already cached. None is created here,
                // because a map holding just this key would be read back as the whole set.
                if (cachedAllKeys != null && cachedAllKeys instanceof Map) {
                    Map<String, String> allKeysCache = (Map<String, String>) cachedAllKeys;
                    allKeysCache.put(key, value);
                    cacheAccessAPI.putCache(ALL_DYNAMIC_VARIABLES, allKeysCache, 2);
                }
            }
        } else {
            LOGGER.log(Level.WARNING, "Cache access API is not available, skipping cache update");
        }
    }

    /**
     * Batch upsert: `keys` drives the IN query that prefetches existing rows, while the entries of
     * `dynamicMapper` drive the loop. A map key missing from `keys` is not found in the prefetched
     * rows and goes down the add branch.
     */
    protected void addOrUpdateDynamicVariable(Map<String, String> dynamicMapper, List<String> keys) throws DataAccessException
    {
        Criteria c = new Criteria(Column.getColumn("MeDynamicVariableResolver", "DYNAMIC_VARIABLE"), keys.toArray(), QueryConstants.IN);
        DataObject dobj = persistence.get(getSelectQuery(c));
        Long currentTime = System.currentTimeMillis(); // fetch only one for similar ops
        LOGGER.log(Level.FINE, "inside addOrUpdateDynamicVariable method");
        for (Map.Entry<String, String> entry : dynamicMapper.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Criteria criteria = new Criteria(Column.getColumn("MeDynamicVariableResolver", "DYNAMIC_VARIABLE"), key, QueryConstants.EQUAL);
            // This filters the rows already fetched into `dobj` in memory, so each entry costs no
            // extra query.
            Row row = dobj.getRow("MeDynamicVariableResolver", criteria);
            if (row != null) {
                row.set("VALUE", value);
                row.set("MODIFIED_TIME", currentTime);
                dobj.updateRow(row);
            } else {
                row = new Row("MeDynamicVariableResolver");
                row.set("DYNAMIC_VARIABLE", key);
                row.set("VALUE", value);
                row.set("MODIFIED_TIME", currentTime);
                dobj.addRow(row);
            }
        }
        // All adds and updates for the batch are sent in one call. The cache is updated only after
        // it succeeds.
        persistence.update(dobj);

        // update the cache
        ASCacheAccessAPI cacheAccessAPI = ASApiFactoryProvider.getCacheAccessAPI();
        if (cacheAccessAPI != null) {
            for (Map.Entry<String, String> entry : dynamicMapper.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Unlike the single-key upsert, there is no empty-key check here, so every entry
                // is cached.
                cacheAccessAPI.putCache(key, value , 2);
                LOGGER.log(Level.FINE, "Dynamic variable {0} is updated in the cache", key);
            }
            // Update the ALL_DYNAMIC_VARIABLES cache
            Object cachedAllKeys = cacheAccessAPI.getCache(ALL_DYNAMIC_VARIABLES, 2);
            if (cachedAllKeys != null && cachedAllKeys instanceof Map) {
                Map<String, String> allKeysCache = (Map<String, String>) cachedAllKeys;
                // putAll overwrites existing names. For example, a cached {a=1, b=2} merged with
                // {b=3, c=4} becomes {a=1, b=3, c=4}.
                allKeysCache.putAll(dynamicMapper);
                cacheAccessAPI.putCache(ALL_DYNAMIC_VARIABLES, allKeysCache, 2);
            }
        } else {
            LOGGER.log(Level.WARNING, "Cache access API is not available, skipping cache update");
        }

    }

    protected void deleteDynamicVariable(String key) throws DataAccessException
    {
        DeleteQuery query = new DeleteQueryImpl("MeDynamicVariableResolver");
        Criteria criteria = new Criteria(Column.getColumn("MeDynamicVariableResolver", "DYNAMIC_VARIABLE"), key, QueryConstants.EQUAL);
        query.setCriteria(criteria);
        persistence.delete(query);
        //remove from cache
        ASCacheAccessAPI cacheAccessAPI = ASApiFactoryProvider.getCacheAccessAPI();
        // Cache entries are cleared after the DB delete, so a read that misses the cache meanwhile
        // finds the row gone and does not cache it again. If the delete fails, the cache is kept.
        if (cacheAccessAPI != null && !MEApplicationUtil.isEmptyString(key)) {
            cacheAccessAPI.removeCache(key, 2);
            // The full map is dropped rather than patched, so the next read of all variables
            // rebuilds it from the table.
            cacheAccessAPI.removeCache(ALL_DYNAMIC_VARIABLES, 2);
            LOGGER.log(Level.FINE, "Dynamic variable {0} removed from cache", key);
        }
    }

    /**
     * Selects all columns of the table. A null criteria leaves the query unfiltered, so every row
     * is returned.
     */
    private SelectQuery getSelectQuery(Criteria criteria) {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("MeDynamicVariableResolver"));
        Column column = Column.getColumn(null, "*");
        selectQuery.addSelectColumn(column);
        if (criteria != null){
            selectQuery.setCriteria(criteria);
        }
        return selectQuery;
    }

    /**
     * An empty key means all variables, and any other key means one variable. The result maps
     * names to values. For example, with key "x" not cached and a row x=v, the result is {x=v} and
     * "x" is cached as v. If there is no such row, the result is empty, nothing is cached, and the
     * next call queries again.
     */
    protected Map<String, String> getDynamicVariable(String key) throws DataAccessException
    {
        DataObject dobj = null;
        Map<String, String> dynamicVariableMap = new HashMap<>();
        ASCacheAccessAPI cacheAccessAPI = ASApiFactoryProvider.getCacheAccessAPI();
        if (cacheAccessAPI != null) {
            if (!MEApplicationUtil.isEmptyString(key)) {
                // Try to get the variable from the cache
                String value = (String) cacheAccessAPI.getCache(key, 2);
                // A null from the cache counts as a miss, so the lookup falls through to the
                // database.
                if (value != null) {
                    dynamicVariableMap.put(key, value);
                    LOGGER.log(Level.FINE, "Dynamic variable {0} fetched from cache", key);
                    return dynamicVariableMap;
                }
            } else {
                // Try to get all the variables from the cache
                Object cachedAllKeys = cacheAccessAPI.getCache(ALL_DYNAMIC_VARIABLES, 2);
                if (cachedAllKeys != null && cachedAllKeys instanceof Map) {
                    dynamicVariableMap=(Map) cachedAllKeys;
                    LOGGER.log(Level.FINE, "Dynamic variables fetched from cache");
                    return (dynamicVariableMap);
                }
            }
        }
        if (!MEApplicationUtil.isEmptyString(key)) {
            Criteria criteria=new Criteria(Column.getColumn("MeDynamicVariableResolver", "DYNAMIC_VARIABLE"), key, QueryConstants.EQUAL);
            dobj = persistence.get(getSelectQuery(criteria));
        } else {
            // No criteria, so the full table is loaded.
            dobj = persistence.get(getSelectQuery(null));
        }
        if (dobj != null && !dobj.isEmpty()) {
            Iterator iterator = dobj.getRows("MeDynamicVariableResolver");
            // This replaces the map that was created up front, so the result holds only rows from
            // this query.
            dynamicVariableMap = new HashMap<>();
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String rowKey = (String) row.get("DYNAMIC_VARIABLE");
                String rowValue = (String) row.get("VALUE");
                dynamicVariableMap.put(rowKey, rowValue);
            }
        }
        // An empty result is never cached, which keeps an empty full map from hiding rows added
        // later.
        if (cacheAccessAPI != null && !dynamicVariableMap.isEmpty()) {
            if (!MEApplicationUtil.isEmptyString(key)) {
                cacheAccessAPI.putCache(key, dynamicVariableMap.get(key), 2);
                LOGGER.log(Level.FINE, "Dynamic variable {0} is updated in the cache", key);
            } else {
                cacheAccessAPI.putCache(ALL_DYNAMIC_VARIABLES, dynamicVariableMap, 2);
                LOGGER.log(Level.FINE, "All dynamic variables are updated in the cache");
            }
        }
        return dynamicVariableMap;
    }

    }
