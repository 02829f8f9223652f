/*
 * Creates implementation objects by reflection from class names, either looked up by key in
 * MEAgentProductClassLoader's maps or given directly. Both helpers need a public no-argument
 * constructor, and a blank name or any failure yields null after logging, so each public getter
 * can return null. The casts in the getters sit outside the try blocks and throw
 * ClassCastException if the configured class has the wrong type.
 */
package com.calvodex.meagent.util;

import com.calvodex.meagent.applicationagent.provision.MEAgentProvisionAPI;
import com.calvodex.meagent.applicationagent.provision.MEApplicationMetadataConfigParser;
import com.calvodex.meagent.hostagent.provision.MEHostAgentMetadataConfigParser;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MEAgentApiFactoryProvider {

	private static final Logger SERVER_LOGGER = MELoggerHandler.getServerLogger();


	/**
	 * Fallback class name used by getAgentMetaDataConfigParserAPI when no parser is configured
	 * under its key.
	 */
	private static final String ME_APPLICATION_CONFIG_PARSER_IMPL = "com.calvodex.meagent.applicationagent.provision.MEApplicationConfigParserImpl";

	/**
	 * The key is resolved through getSingleClass, so a key mapped to several comma-separated
	 * classes, or not mapped at all, gives null here.
	 */
	private static Object getImplClassInstance(final String key) {
		String classname = null;
		try {
			classname = MEAgentProductClassLoader.getSingleClass(key);
			SERVER_LOGGER.log(Level.FINE, "inside getImplClassInstance method for key: " + key + " CLASS NAME: " + classname);
			if (classname == null || classname.trim().length() == 0) {
				return null;
			}

			// Class.forName loads and initialises the class through this class's loader before the
			// no-argument constructor runs.
			return Class.forName(classname).newInstance();
		} catch (final ClassNotFoundException ce) {
			SERVER_LOGGER.log(Level.SEVERE, "ClassNotFoundException  during Instantiation for " + classname, ce);
			return null;
		} catch (final InstantiationException ie) {
			SERVER_LOGGER.log(Level.SEVERE, "InstantiationException During Instantiation  for " + classname, ie);
			return null;
		} catch (final IllegalAccessException ie) {
			SERVER_LOGGER.log(Level.SEVERE, "IllegalAccessException During Instantiation  for " + classname, ie);
			return null;
		} catch (final Exception ex) {
			SERVER_LOGGER.log(Level.SEVERE, "Exception During Instantiation  for " + classname, ex);
			return null;
		}

	}

	/**
	 * Same reflective construction as getImplClassInstance, but takes a fully qualified class name
	 * instead of a lookup key.
	 */
	public static Object getImplClassInstanceFromConf(final String classname) {
		try {
			SERVER_LOGGER.log(Level.FINE, "inside getImplClassInstanceFromConf method");
			if (classname == null || classname.trim().isEmpty()) {
				return null;
			}

			return Class.forName(classname).newInstance();
		} catch (final ClassNotFoundException ce) {
			SERVER_LOGGER.log(Level.SEVERE, "ClassNotFoundException  during Instantiation for " + classname, ce);
			return null;
		} catch (final InstantiationException ie) {
			SERVER_LOGGER.log(Level.SEVERE, "InstantiationException During Instantiation  for " + classname, ie);
			return null;
		} catch (final IllegalAccessException ie) {
			SERVER_LOGGER.log(Level.SEVERE, "IllegalAccessException During Instantiation  for " + classname, ie);
			return null;
		} catch (final Exception ex) {
			SERVER_LOGGER.log(Level.SEVERE, "Exception During Instantiation  for " + classname, ex);
			return null;
		}

	}

	public static MEAgentProvisionAPI getMeAgentProvisioningAPI() {
		return (MEAgentProvisionAPI) getImplClassInstance(MEAgentFactoryConstants.MEAGENT_PROVISION_CLASSNAME);
	}

	public static MEApplicationMetadataConfigParser getAgentMetaDataConfigParserAPI() {
		MEApplicationMetadataConfigParser meApplicationMetadataConfigParser = (MEApplicationMetadataConfigParser) getImplClassInstance(
		        MEAgentFactoryConstants.MEAGENT_APPMETADATA_CONFIGPARSER_CLASSNAME);
		// Null covers both an unconfigured key and a failed instantiation; either way the built-in
		// parser class is tried.
		if (meApplicationMetadataConfigParser == null) {
			SERVER_LOGGER.log(Level.FINE, "MEApplicationMetadataConfigParser is null, returning default implementation");
			meApplicationMetadataConfigParser = (MEApplicationMetadataConfigParser) getImplClassInstanceFromConf(ME_APPLICATION_CONFIG_PARSER_IMPL);
		}
		return meApplicationMetadataConfigParser;
	}

	public static MEPEHeaderAPI getPEHeaderApi() {
		// The class name comes from the mePeAppConfigClass field of MEAgentServerConstants rather
		// than the loader properties.
		return (MEPEHeaderAPI) getImplClassInstanceFromConf(MEAgentServerConstants.getInstance().mePeAppConfigClass);
	}

	/**
	 * No fallback here, unlike the application parser: an unconfigured key returns null.
	 */
	public static MEHostAgentMetadataConfigParser getHostAgentMetaDataConfigParserAPI() {
		return (MEHostAgentMetadataConfigParser) getImplClassInstance(
		        MEAgentFactoryConstants.MEAGENT_HOSTMETADATA_CONFIGPARSER_CLASSNAME);
	}

}
