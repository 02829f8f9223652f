/*
 * Loads a properties file once, at class initialisation, mapping keys to one or more
 * comma-separated class names, and splits it into two static maps for single and multiple
 * implementations. Only the static block fills the maps; getSingleClass and getMultipleClass then
 * read them. A missing server home or file leaves both maps empty, so every lookup returns null.
 */
package com.calvodex.meagent.util;

import com.calvodex.meagent.logging.MELoggerHandler;
import com.me.as.framework.server.util.ASSystemPropertiesHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEAgentProductClassLoader {

	private final static Logger LOGGER = MELoggerHandler.getServerLogger();
	private static final Logger ACTIVITY_LOGGER = MELoggerHandler.getActivityLogger();
	private static HashMap<String, String> singleClassMap = new HashMap<String, String>();
	private static HashMap<String, String[]> multipleClassMap = new HashMap<String, String[]>();

	static {
		LOGGER.log(Level.INFO, "Process ME Agent Class Loaders Properties");

		String serverHome = null;
		try {
			serverHome = ASSystemPropertiesHandler.getServerHome();
			// Canonicalising can throw IOException; serverHome then keeps the raw value, or stays
			// null if getServerHome itself failed, and a non-blank value is still used.
			serverHome = new File(serverHome).getCanonicalPath();

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failed to get Server canonical path");
		}
		LOGGER.log(Level.INFO, "Server Home: " + serverHome);
		ACTIVITY_LOGGER.log(Level.INFO, "Server Home: " + serverHome);
		if (serverHome != null && serverHome.trim().length() != 0) {
			String propFilePath = serverHome + File.separator + "conf" + File.separator + "MEAgentProductLoaderProperties"
			        + File.separator + "MEAgentProductLoader.properties";

			File propertyFile = new File(propFilePath);
			if (propertyFile.exists()) {
				try {
					// A read failure is logged and leaves the maps as filled so far.
					Properties properties = MEApplicationUtil.getInstance().readProperties(propFilePath);
					addPropToMap(properties);
					LOGGER.log(Level.FINE, "single key properties added to map " + singleClassMap.toString());
					LOGGER.log(Level.FINE, "multiple key properties added to map " + multipleClassMap.toString());

				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while reading property file.. ", e);

				}
			}
		}

	}

	private static void addPropToMap(Properties prop) {
		Set set = prop.keySet();
		Iterator itr = set.iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			// Values are not trimmed and Java's split drops trailing empty strings, so "a.B,a.C"
			// goes to the multiple map with two entries while "a.B," yields one element and goes
			// to the single map.
			String[] value = prop.getProperty(key).split(",");
			if (value.length == 1) {
				singleClassMap.put(key, value[0]);
			} else {
				for (String val : value) {
					// Blank entries such as the middle of "a.B,,a.C" are logged, yet the array is
					// stored unchanged.
					if (val.trim().equals("")) {
						LOGGER.log(Level.SEVERE, "empty value found... halting ");
					}
				}
				multipleClassMap.put(key, value);
			}

		}

	}

	/**
	 * Gives a one-element array for a single-class key, the stored array for a multi-class key,
	 * and null for an unknown key.
	 */
	public static String[] getMultipleClass(String key) {
		if (!singleClassMap.containsKey(key)) {
			return multipleClassMap.get(key);
		} else {
			if (singleClassMap.containsKey(key)) {
				return new String[] { singleClassMap.get(key) };
			} else {
				LOGGER.log(Level.SEVERE, key + " is not exist...");
				return null;

			}
		}
	}

	/**
	 * @param key
	 *            key to get corresponding class name
	 * @return class name of given key
	 */
	public static String getSingleClass(String key) {
		// Returns null for a multi-class key, so this method cannot pick one of several
		// implementations; an unknown key also returns null.
		if (!multipleClassMap.containsKey(key)) {
			String value = singleClassMap.get(key);
			LOGGER.log(Level.FINE, "Key : " + key + " value : " + value);
			return value;
		} else {
			if (multipleClassMap.containsKey(key)) {
				LOGGER.log(Level.FINE, key + " is not supported for single implementation");
				return null;
			} else {
				LOGGER.log(Level.SEVERE, key + " is not exist...");
				return null;
			}

		}

	}

}
