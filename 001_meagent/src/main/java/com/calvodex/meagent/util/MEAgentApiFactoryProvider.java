/*
 * Creates API implementation objects by reflection and returns them cast to the interface type
 * each getter needs. Class names come from one of two places: a key resolved through
 * MEAgentProductClassLoader, or a class name held in MEAgentServerConstants fields. Every getter
 * builds a new instance on each call, and nothing is cached. Any lookup or instantiation failure
 * is logged and turned into null, so callers must check for null.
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
     * Looks the key up in the product loader properties. It returns null without logging when the
     * key is unknown, is mapped to several classes, or has a blank value.
     */
    private static Object getImplClassInstance(String key) {
        String classname = null;
        try {
            classname = MEAgentProductClassLoader.getSingleClass(key);
            SERVER_LOGGER.log(Level.FINE, "inside getImplClassInstance method for key: "+key+" CLASS NAME: "+classname);

            if (classname == null || classname.trim().length() == 0) {
                return null;
            }

            // The class must be on the classpath and have an accessible no-argument constructor.
            return Class.forName(classname).newInstance();
        } catch (ClassNotFoundException ce) {
            SERVER_LOGGER.log(Level.SEVERE,"ClassNotFoundException  during Instantiation for "+classname,ce);
            return null;
        } catch (InstantiationException ie) {
            SERVER_LOGGER.log(Level.SEVERE,"InstantiationException During Instantiation  for "+classname, ie);
            return null;
        } catch (IllegalAccessException ie) {
            SERVER_LOGGER.log(Level.SEVERE,"IllegalAccessException During Instantiation  for "+classname, ie);
            return null;
        } catch (Exception ex) {
            SERVER_LOGGER.log(Level.SEVERE,"Exception During Instantiation  for "+classname, ex);
            return null;
        }

    }

    /**
     * Same reflective creation as the key-based path, but the argument is already a fully
     * qualified class name, so no properties lookup happens.
     */
    public static Object getImplClassInstanceFromConf(String classname) {
        try {
            SERVER_LOGGER.log(Level.FINE,"inside getImplClassInstanceFromConf method");
            if (classname == null || classname.trim().isEmpty()) {
                return null;
            }

            return Class.forName(classname).newInstance();
        } catch (ClassNotFoundException ce) {
            SERVER_LOGGER.log(Level.SEVERE,"ClassNotFoundException  during Instantiation for "+classname,ce);
            return null;
        } catch (InstantiationException ie) {
            SERVER_LOGGER.log(Level.SEVERE,"InstantiationException During Instantiation  for "+classname, ie);
            return null;
        } catch (IllegalAccessException ie) {
            SERVER_LOGGER.log(Level.SEVERE,"IllegalAccessException During Instantiation  for "+classname, ie);
            return null;
        } catch (Exception ex) {
            SERVER_LOGGER.log(Level.SEVERE,"Exception During Instantiation  for "+classname, ex);
            return null;
        }

    }

    public static MEAgentProvisionAPI getMeAgentProvisioningAPI() {
        // A null result from the lookup passes through the cast unchanged. A configured class of
        // another type would fail here with ClassCastException.
        return (MEAgentProvisionAPI) getImplClassInstance(MEAgentFactoryConstants.MEAGENT_PROVISION_CLASSNAME);
    }

    public static MEApplicationMetadataConfigParser getAgentMetaDataConfigParserAPI() {
        // The class name is read from the server constants singleton at every call, so a changed
        // value there takes effect on the next call.
        return (MEApplicationMetadataConfigParser)getImplClassInstanceFromConf(MEAgentServerConstants.getInstance().meAppConfigParserClass);
    }

    public static MEPEHeaderAPI getPEHeaderApi() {
        return (MEPEHeaderAPI)getImplClassInstanceFromConf(MEAgentServerConstants.getInstance().mePeAppConfigClass);
    }
    public static MEHostAgentMetadataConfigParser getHostAgentMetaDataConfigParserAPI() {
        return (MEHostAgentMetadataConfigParser)getImplClassInstance(MEAgentFactoryConstants.MEAGENT_HOSTMETADATA_CONFIGPARSER_CLASSNAME);
    }
}
