/*
 * Public entry points for dynamic variables. They check input, delegate each call to a new
 * DynamicVariableDataHandler, and turn DataAccessException into MEAgentException with
 * EXTERNAL_ERROR. A bulk load reads a properties file under the server home and upserts all of its
 * entries in one batch. Reads return the variables as a JSONObject, or null when none are found.
 */
package com.calvodex.meagent.server.dynamicresolver;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.me.as.framework.server.fileaccess.ASFileAccessUtil;
import com.me.as.framework.server.util.ASSystemPropertiesHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DynamicVariableHandler {
    private static final Logger LOGGER = MELoggerHandler.getServerLogger();

    /**
     * Returns a new instance on each call; the class holds no instance state.
     */
    public static DynamicVariableHandler getInstance() {
        return new DynamicVariableHandler();
    }

    /**
     * `propertyPath` is resolved relative to the server home directory, not the working directory.
     */
    public void readAndAddDynamicVarFromProperty(String propertyPath) throws MEAgentException {
        if (MEApplicationUtil.isEmptyString(propertyPath)) {
            LOGGER.log(Level.WARNING, "The input is empty or invalid");
            throw new MEAgentException("DynamicVariableHandler#readAndAddDynamicVarFromProperty: The input is empty or invalid", MEAgentErrorCodes.INVALID_OBJECT);
        }
        try {
            String confPath = ASSystemPropertiesHandler.getServerHome() + File.separator + propertyPath;
            Properties dynamicProp = ASFileAccessUtil.readProperties(confPath);
            if (!dynamicProp.isEmpty()) {
                // The properties are copied through a raw Map, so their keys and values are
                // treated as Strings from here on.
                Map<String, String> dynamicVariables = new HashMap<>((Map) dynamicProp);
                List<String> keys = new ArrayList<>();
                if (!dynamicVariables.isEmpty()) {
                    // The key list passed for the batch prefetch is exactly the map's key set, so
                    // existing rows are found and updated rather than added again.
                    for (Map.Entry<String, String> entry : dynamicVariables.entrySet()) {
                        keys.add(entry.getKey());
                    }
                    DynamicVariableDataHandler dynamicVariableDataHandler = new DynamicVariableDataHandler();
                    dynamicVariableDataHandler.addOrUpdateDynamicVariable(dynamicVariables, keys);
                    LOGGER.log(Level.INFO, "DynamicVariableHandler#readAndAddDynamicVarFromProperty Adding Dynamic Variable from file {0}", propertyPath);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "DynamicVariableHandler#readAndAddDynamicVarFromProperty Exception while reading dynamic-variables.properties", e);
            throw new MEAgentException("Data Access Exception", MEAgentErrorCodes.EXTERNAL_ERROR);
        }
    }

    public void addOrUpdateDynamicVariable(String varId, String varValue) throws MEAgentException {
        // Both the name and the value must be non-empty, so this path cannot store an empty value.
        if (MEApplicationUtil.isEmptyString(varId) || MEApplicationUtil.isEmptyString(varValue)) {
            LOGGER.log(Level.WARNING, "DynamicVariableHandler#addOrUpdateDynamicVariable The input is empty or invalid");
            throw new MEAgentException("The input is empty or invalid", MEAgentErrorCodes.INVALID_OBJECT);
        }
        DynamicVariableDataHandler dynamicVariableDataHandler = new DynamicVariableDataHandler();
        try {
            dynamicVariableDataHandler.addOrUpdateDynamicVariable(varId, varValue);
            LOGGER.log(Level.INFO, "DynamicVariableHandler#addOrUpdateDynamicVariable Add or Update dynamic variable key:{0}, value:{1}", new Object[]{varId, varValue});
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "DynamicVariableHandler#addOrUpdateDynamicVariable Data Access Exception addDynamicVariable", e);
            throw new MEAgentException("Data Access Exception", MEAgentErrorCodes.EXTERNAL_ERROR);
        }
    }

    /**
     * An empty id is rejected here, before the data layer or the cache is reached.
     */
    public void deleteDynamicVariable(String varId) throws MEAgentException {
        if (MEApplicationUtil.isEmptyString(varId)) {
            LOGGER.log(Level.WARNING, "DynamicVariableHandler#deleteDynamicVariable The input is empty or invalid");
            throw new MEAgentException("The input is empty or invalid", MEAgentErrorCodes.INVALID_OBJECT);
        }
        DynamicVariableDataHandler dynamicVariableDataHandler = new DynamicVariableDataHandler();
        try {
            dynamicVariableDataHandler.deleteDynamicVariable(varId);
            LOGGER.log(Level.INFO, "DynamicVariableHandler#deleteDynamicVariable Deleted dynamic variable key:{0}", new Object[]{varId});
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "DynamicVariableHandler#deleteDynamicVariable Data Access Exception addDynamicVariable", e);
            throw new MEAgentException("Data Access Exception", MEAgentErrorCodes.EXTERNAL_ERROR);
        }
    }

    /**
     * Returns null, not an empty object, when the map is null or empty, and callers pass that null
     * on.
     */
    private JSONObject getDynamicVariableJSON(Map<String, String> dynamicVariables) {
        JSONObject dynamicVarJson = null;
        if (dynamicVariables != null && !dynamicVariables.isEmpty()) {
            dynamicVarJson = new JSONObject();
            for (Map.Entry<String, String> arg : dynamicVariables.entrySet()) {
                dynamicVarJson.put(arg.getKey(), arg.getValue());
            }
        }
        return dynamicVarJson;
    }

    /**
     * The empty JSONObject created first is replaced by the helper's result, so this returns null
     * when no variables exist.
     */
    public JSONObject getDynamicVariables() throws MEAgentException {
        JSONObject dynamicVarJson = new JSONObject();
        DynamicVariableDataHandler dynamicVariableDataHandler = new DynamicVariableDataHandler();
        try {
            Map<String, String> dynamicVariables = dynamicVariableDataHandler.getDynamicVariable(null);
            dynamicVarJson = getDynamicVariableJSON(dynamicVariables);
            LOGGER.log(Level.INFO, "DynamicVariableHandler#getDynamicVariables Fetch all dynamic variables");
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "DynamicVariableHandler#getDynamicVariables Data Access Exception addDynamicVariable", e);
            throw new MEAgentException("Data Access Exception", MEAgentErrorCodes.EXTERNAL_ERROR);
        }
        return dynamicVarJson;
    }

    /**
     * Unlike the no-argument overload, an empty key is rejected. A key with no stored value yields
     * null, because the data layer returns an empty map.
     */
    public JSONObject getDynamicVariables(String key) throws MEAgentException {
        if (MEApplicationUtil.isEmptyString(key)) {
            LOGGER.log(Level.WARNING, "DynamicVariableHandler#getDynamicVariables The input is empty or invalid");
            throw new MEAgentException("The input is empty or invalid", MEAgentErrorCodes.INVALID_OBJECT);
        }
        JSONObject dynamicVarJson = null;
        DynamicVariableDataHandler dynamicVariableDataHandler = new DynamicVariableDataHandler();
        try {
            Map<String, String> dynamicVariableMap = dynamicVariableDataHandler.getDynamicVariable(key);
            dynamicVarJson = getDynamicVariableJSON(dynamicVariableMap);
            LOGGER.log(Level.INFO, "DynamicVariableHandler#getDynamicVariables Fetch dynamic variable for key:{0}", key);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "DynamicVariableHandler#getDynamicVariables Data Access Exception addDynamicVariable", e);
            throw new MEAgentException("Data Access Exception", MEAgentErrorCodes.EXTERNAL_ERROR);
        }
        return dynamicVarJson;
    }

}
