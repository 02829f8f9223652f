/*
 * Produces the VM name list that is published as vm-list.json in the agent metadata area.
 * generateVMListJSON asks compareVMData for the JSON text. compareVMData reads a config file under
 * the server home, or falls back to a built-in list, and seeds the server metadata store under
 * vm_name_list and the modified-time key when nothing is stored there yet. generateVMListJSON then
 * parses that text and writes it to the path the provisioning API resolves for
 * agent-data/vm-list.json. All state lives in the metadata store and on disk; the single eagerly
 * built instance holds only constant keys.
 */
package com.calvodex.meagent.hostagent;

import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.server.MEAgentServerDataProvider;
import com.calvodex.meagent.util.MEAgentApiFactoryProvider;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.util.ASSystemPropertiesHandler;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MEVMManager {

    private static final Logger LOGGER = MELoggerHandler.getMeHostAgentLogger();
    /**
     * Metadata key under which the VM list JSON text is stored; it also matches the top-level key
     * of the built-in default list.
     */
    private final String vmKey = "vm_name_list";
    public static final String VM_LIST_JSON = "vm-list-json";
    public static final String VM_MODIFIED_TIME = "vm_list_last_modified_time";
    private static final String FORWARD_SLASH = "/";
    public static final String VM_LIST_JSON_URL_PATH = "agent-data" + FORWARD_SLASH + "vm-list.json";
    public static final MEVMManager MEVM_MANAGER = new MEVMManager();

    public static MEVMManager getInstance() {
        return MEVM_MANAGER;
    }

    /**
     * Returns the JSON text to publish, or null if a failure happens before any text is set. The
     * store is written only when it holds no value for vmKey; an existing stored value is never
     * updated here. The stored text is returned only when it matches the candidate ignoring case,
     * otherwise the candidate is returned.
     */
    private String compareVMData() {
        String vmWareFile = null;
        try {
            String filePath = ASSystemPropertiesHandler.getServerHome() + File.separator + "conf/MEAgentFramework" + File.separator + "vm-list.json";
            if(ASApiFactoryProvider.getFileAccessAPI().isFileExists(filePath)) {
                LOGGER.log(Level.INFO, new StringBuilder().append("vm-list json created from default file").toString());
                vmWareFile = ASApiFactoryProvider.getFileAccessAPI().readFileIntoString(filePath);
                String fromDB = MEAgentServerDataProvider.getInstance().getSingleServerMetadataParams(vmKey);
                // When a stored value exists, the file content is the result in both branches,
                // apart from letter case.
                if(fromDB != null) {
                    if(fromDB.equalsIgnoreCase(vmWareFile)) {
                        return fromDB;
                    }
                    else {
                        return vmWareFile;
                    }
                }
                else {
                    if(vmWareFile != null) {
                        MEAgentServerDataProvider.getInstance().addorUpdateMetadataParams(vmKey, vmWareFile);
                        // The time is stored in epoch seconds, e.g. 1700000000123 ms becomes
                        // "1700000000".
                        MEAgentServerDataProvider.getInstance().addorUpdateMetadataParams(VM_MODIFIED_TIME, String.valueOf(System.currentTimeMillis() / 1000L));
                    }
                    return vmWareFile;
                }

            }
            else {
                LOGGER.log(Level.INFO, new StringBuilder().append("vm-list json created from default values").toString());
                // Built-in list, used only when no config file exists at filePath.
                vmWareFile = "{\"vm_name_list\":[\"Virtual\",\"KVM\",\"VirtualBox\",\"HVM\",\"VMware\"]}";
                String fromDB = MEAgentServerDataProvider.getInstance().getSingleServerMetadataParams(vmKey);
                if(fromDB != null) {
                    if(!fromDB.equalsIgnoreCase(vmWareFile)) {
                        return vmWareFile;
                    }
                    else {
                        return fromDB;
                    }
                }
                else {
                    MEAgentServerDataProvider.getInstance().addorUpdateMetadataParams(vmKey, vmWareFile);
                    MEAgentServerDataProvider.getInstance().addorUpdateMetadataParams(VM_MODIFIED_TIME, String.valueOf(System.currentTimeMillis() / 1000L));
                    return vmWareFile;
                }
            }

        } catch (Exception e) {
            // Failures, including those from the store calls, are only logged; the method then
            // returns whatever text was read by that point, possibly null.
            LOGGER.log(Level.WARNING, "Caught exception while comparing/adding vm-list json", e);
        }
        return vmWareFile;
    }

    public void generateVMListJSON() {
        try {
            // Parsing before writing means text that is not valid JSON raises an exception here
            // and nothing is written. The file receives the re-serialised JSONObject, not the raw
            // text.
            JSONObject vmWareListJson = new JSONObject(compareVMData());
            String filePath = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(VM_LIST_JSON_URL_PATH);
            // getBytes() encodes with the platform default charset.
            ASApiFactoryProvider.getFileAccessAPI().writeFile(filePath, vmWareListJson.toString().getBytes());
            LOGGER.log(Level.FINE, "VMList json is written.");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, new StringBuilder().append("Caught exception while generating vmware-list json.").toString(), e);
        }
    }

}
