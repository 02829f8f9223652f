/*
 * Maps configuration keys to implementation class names read once, when the class loads, from
 * conf/MEAgentProductLoaderProperties/MEAgentProductLoader.properties under the server home. Each
 * property value is split on commas. Single names go into one map and lists go into the other, and
 * the two getters read only from these maps. If the server home cannot be found or the file is
 * absent, both maps stay empty and every lookup returns null.
 */
package com.calvodex.meagent.util;

import com.calvodex.meagent.logging.MELoggerHandler;
import com.me.as.framework.server.util.ASSystemPropertiesHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEAgentProductClassLoader {

    private static final Logger LOGGER = MELoggerHandler.getServerLogger();

    private static final Logger ACTIVITY_LOGGER = MELoggerHandler.getActivityLogger();

    /**
     * Each key lands in exactly one of the two maps, because the loading code routes it by how
     * many comma-separated parts its value has.
     */
    private static HashMap<String, String> singleClassMap = new HashMap<String, String>();
    private static HashMap<String, String[]> multipleClassMap = new HashMap<String, String[]>();

    static {
        LOGGER.log(Level.INFO, "Process ME Agent Class Loaders Properties");

        String serverHome = null;
        try {

            serverHome = ASSystemPropertiesHandler.getServerHome();

            File serverHomeFile = new File(serverHome);
            // If getServerHome throws, serverHome stays null. If only the canonicalisation fails,
            // the raw path is kept.
            serverHome = serverHomeFile.getCanonicalPath();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to get Server canonical path");
        }

        LOGGER.log(Level.INFO, "Server Home: " + serverHome);
        ACTIVITY_LOGGER.log(Level.INFO, "Server Home: " + serverHome);

        // Without a server home the file cannot be located, so loading is skipped and both maps
        // remain empty.
        if (serverHome != null && serverHome.trim().length() != 0) {

            String propFilePath = serverHome + File.separator + "conf" + File.separator + "MEAgentProductLoaderProperties" + File.separator + "MEAgentProductLoader.properties";
            File propertyFile = new File(propFilePath);

            if (propertyFile.exists()) {
                Properties properties;
                try {
                    properties = MEApplicationUtil.getInstance().readProperties(propFilePath);
                    addPropToMap(properties);

                    LOGGER.log(Level.FINE,"single key properties added to map " + singleClassMap.toString());
                    LOGGER.log(Level.FINE,"multiple key properties added to map " + multipleClassMap.toString());
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while reading property file.. ", e);
                }
            }
        }

    }

    /**
     * Example: "x=a.B" goes to the single map. "x=a.B,c.D" goes to the multiple map as
     * ["a.B","c.D"]. "x=a.B," also counts as single, because split drops trailing empty strings.
     * Parts are stored untrimmed, so "a.B, c.D" keeps the leading space in " c.D".
     */
    private static void addPropToMap(Properties prop) {


        Set set = prop.keySet();

        keys:
        for (Object o : set) {
            String key = (String) o;

            String[] value = prop.getProperty(key).split(",");

            if (value.length == 1) {
                singleClassMap.put(key, value[0]);
                continue;
            }

            for (String val : value) {
                if (val.trim().equals("")) {
                    LOGGER.log(Level.SEVERE, "empty value found... skipping " + key);
                    // A blank entry such as "a.B,,c.D" leaves the whole key out of the map.
                    continue keys;
                }
            }
            multipleClassMap.put(key, value);
        }
    }

    /**
     * A single-class key comes back wrapped in a one-element array. An unknown key returns null
     * from the multiple map without logging.
     */
    public static String[] getMultipleClass(String key) {

        if (!singleClassMap.containsKey(key)) {
            return multipleClassMap.get(key);
        } else if (singleClassMap.containsKey(key)) {
            return new String[]{singleClassMap.get(key)};
        } else {
            LOGGER.log(Level.SEVERE, key + " is not exist...");
            return null;
        }
    }

    /**
     * Keys configured with several classes return null. Otherwise the single-map value is
     * returned, or null when the key is absent.
     */
    public static String getSingleClass(String key) {

        if (!multipleClassMap.containsKey(key)) {
            String value = singleClassMap.get(key);
            LOGGER.log(Level.FINE, "Key : "+ key + " value : "+value);
            return value;
        } else if (multipleClassMap.containsKey(key)) {
            LOGGER.log(Level.FINE, key + " is not supported for single implementation");
            return null;
        } else {
            LOGGER.log(Level.SEVERE, key + " is not exist...");
            return null;
        }
    }
}
