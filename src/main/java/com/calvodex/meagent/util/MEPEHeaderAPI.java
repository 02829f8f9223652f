/*
 * Default PE-header API that the provider instantiates from the configured mePeAppConfigClass
 * name, so a configured class must be this type or a subclass of it. applicationConfiguration
 * returns null here. serverInfoJson maps server properties onto fixed JSON keys. A missing
 * optional property gives null from getProperty, and org.json leaves that key out.
 */
package com.calvodex.meagent.util;

import java.util.Properties;

import org.json.JSONObject;

public class MEPEHeaderAPI {
	
    public JSONObject applicationConfiguration(String tenantUUID, String... args) {
        return null;
    }
    
    public JSONObject serverInfoJson(final Properties prop) throws Exception {
        final JSONObject serverInfo = new JSONObject();
        
        // Important parameter
        if(!prop.containsKey("protocol") ||  !prop.containsKey("httpPort") || !prop.containsKey("httpsPort")) {
            throw new Exception("Important parameter missing");            
        }
        
        serverInfo.put("serveripaddress", prop.getProperty("serverIP"));
        serverInfo.put("serversecipaddress", prop.getProperty("serverSecIP"));
        serverInfo.put("servername", prop.getProperty("serverHostName"));
        serverInfo.put("serverflatname", prop.getProperty("serverFlatName"));
        serverInfo.put("serverprotocol", prop.getProperty("protocol"));
        serverInfo.put("serverport", prop.getProperty("httpPort"));
        serverInfo.put("serversecureport", prop.getProperty("httpsPort"));
        
        return serverInfo;
    }

}
