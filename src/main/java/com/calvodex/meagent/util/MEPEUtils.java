/*
 * Builds the JSON body an agent server sends to register itself for a tenant, from the singleton's
 * server settings and the shared server properties. The private constructor fills the four address
 * settings with the local host name, and the setters overwrite entries in one Properties map.
 * getMEApplicationRegisterJson passes that map to the header API as server info. constructMePeJson
 * wraps the register block and the header API's configuration under a top-level "meagent" key.
 */
package com.calvodex.meagent.util;

import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MEPEUtils {

    /**
     * Created when the class is initialized, so every caller of getInstance shares one settings
     * map.
     */
    private static MEPEUtils mepeUtils = new MEPEUtils();
    /**
     * Holds the keys serverIP, serverSecIP, serverHostName, serverFlatName, httpPort, httpsPort
     * and protocol. Properties is a Hashtable, so passing null to the port or protocol setters
     * throws NullPointerException.
     */
    private Properties serverSettings = new Properties();

    /**
     * A null argument falls back to the local host name, not to an address. If that name cannot be
     * resolved, the setting is left as it was.
     */
    public void setServerIP(String serverIP) {
        try {
            if(serverIP == null) {
                serverIP = InetAddress.getLocalHost().getHostName();
            }
        } catch (UnknownHostException e) {
            logger.log(Level.SEVERE, "Error in fetching Server communication settings {0}", e);
            return;
        }
        serverSettings.put("serverIP", serverIP);
    }

    /**
     * Same local-host fallback and failure handling as setServerIP, stored under serverHostName.
     */
    public void setServerHostName(String serverHostName) {
        try {
            if(serverHostName == null) {
                serverHostName = InetAddress.getLocalHost().getHostName();
            }
        } catch (UnknownHostException e) {
            logger.log(Level.SEVERE, "Error in fetching Server communication settings {0}", e);
            return;
        }
        serverSettings.put("serverHostName", serverHostName);
    }

    public void setServerFlatName(String serverFlatName) {
        try {
            if(serverFlatName == null) {
                serverFlatName = InetAddress.getLocalHost().getHostName();
            }
        } catch (UnknownHostException e) {
            logger.log(Level.SEVERE, "Error in fetching Server communication settings {0}", e);
            return;
        }
        serverSettings.put("serverFlatName", serverFlatName);
    }

    public void setServerSecIP(String serverSecIP) {
        try {
            if(serverSecIP == null) {
                serverSecIP = InetAddress.getLocalHost().getHostName();
            }
        } catch (UnknownHostException e) {
            logger.log(Level.SEVERE, "Error in fetching Server communication settings {0}", e);
            return;
        }
        serverSettings.put("serverSecIP", serverSecIP);
    }

    public void setHttpPort(String httpPort ) {
        serverSettings.put("httpPort", httpPort);
    }

    public void setHttpsPort(String httpsPort ) {
        serverSettings.put("httpsPort", httpsPort);
    }

    public void setProtocol(String protocol ) {
        serverSettings.put("protocol", protocol);
    }

    /**
     * Instance field initializers run before the constructor body, wherever they are placed, so
     * logger is already set when the constructor's setters may log.
     */
    private final Logger logger = MELoggerHandler.getServerLogger();

    private MEPEUtils() {
        setServerIP(null);
        setServerSecIP(null);
        setServerHostName(null);
        setServerFlatName(null);
    }

    public static MEPEUtils getInstance() {
        return mepeUtils;
    }



    /**
     * For a tenant "t1" the result looks like {"meagent": {"application_server_register": {...},
     * "configuration": ...}}. If the UUID is empty, the register call returns null and the next
     * put throws. That error, like any other exception here, is logged and an empty object {} is
     * returned.
     */
    public JSONObject constructMePeJson(String meTenantUUID, String...args) {
        JSONObject meAgentJson = new JSONObject();
        JSONObject applicationJson = new JSONObject();
        try {
            applicationJson = getMEApplicationRegisterJson(applicationJson, meTenantUUID);
            // Uses the header API from the factory provider when one is registered, otherwise a
            // default instance.
            MEPEHeaderAPI mePEHeaderAPI = MEAgentApiFactoryProvider.getPEHeaderApi() == null ? new MEPEHeaderAPI() : MEAgentApiFactoryProvider.getPEHeaderApi();
            applicationJson.put("configuration",mePEHeaderAPI.applicationConfiguration(meTenantUUID, args));
            meAgentJson.put("meagent",applicationJson);
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Error in writting Server MEPE Json {0}", e);
        }
        return meAgentJson;
    }

    private JSONObject getSlotObject(Properties props) {
        JSONObject refreshObject = new JSONObject();
        refreshObject.put("refresh_time_interval", "90");
        return refreshObject;
    }

    /**
     * Adds the register block to the given object and returns that same object. It returns null
     * when the UUID is empty, so callers must check the result.
     */
    public JSONObject getMEApplicationRegisterJson(JSONObject jsonObject, String meTenantUUID) throws Exception {
        if (!MEApplicationUtil.isEmptyString(meTenantUUID)) {
            logger.log(Level.FINE, "Tenant UUID is not null");
            Properties props = MEAgentServerConstants.getInstance().properties;
            JSONObject applicationRegisterJson = new JSONObject();
            String server_uuid = props.getProperty("SERVER_UUID");
            applicationRegisterJson.put("server_uuid", server_uuid);
            // org.json drops a key whose value is null, so a missing SERVER_UUID or CONTEXT_PATH
            // property leaves that key out rather than writing null.
            applicationRegisterJson.put("server_base_url", props.getProperty("CONTEXT_PATH"));
            applicationRegisterJson.put("me_tenant_uuid", meTenantUUID);
            MEPEHeaderAPI mePEHeaderAPI = MEAgentApiFactoryProvider.getPEHeaderApi() == null ? new MEPEHeaderAPI() : MEAgentApiFactoryProvider.getPEHeaderApi();
            JSONObject serverInfo = mePEHeaderAPI.serverInfoJson(serverSettings);
            applicationRegisterJson.put("serverinfo",serverInfo);
            jsonObject.put("application_server_register" ,applicationRegisterJson);
        } else {
            logger.log(Level.WARNING, "Tenant UUID can't be null or empty");
            return null;
        }
        return jsonObject;
    }

}
