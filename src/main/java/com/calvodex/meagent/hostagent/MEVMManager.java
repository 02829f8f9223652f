/*
 * Keeps a list of VM names in server metadata and publishes it as a JSON file for agents.
 * generateVMListJSON gets the list text from compareVMData, which reads a config file under the
 * server home or falls back to a built-in list. compareVMData stores that text in metadata only
 * when nothing is stored yet, then returns either the stored copy or the source text. The chosen
 * text is parsed as JSON and written to the metadata path resolved for agent-data/vm-list.json.
 * Failures in either step are logged, not rethrown, so callers never see an exception.
 */
package com.calvodex.meagent.hostagent;

import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.server.MEAgentServerDataProvider;
import com.calvodex.meagent.util.MEAgentApiFactoryProvider;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.fileaccess.ASFileAccessUtil;
import com.me.as.framework.server.util.ASSystemPropertiesHandler;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Builds the VM name list that is published as agent-data/vm-list.json. A single shared instance
 * is exposed through getInstance.
 */
public class MEVMManager {

    private static final Logger LOGGER = MELoggerHandler.getMeHostAgentLogger();
    /**
     * Metadata key under which the whole list text is stored and later read back for comparison.
     */
    private final String vmKey ="vm_name_list";

    public static final String VM_LIST_JSON="vm-list-json";
    /**
     * Metadata key set beside vmKey, and only when the list is first stored.
     */
    public static final String VM_MODIFIED_TIME="vm_list_last_modified_time";
    private static final String FORWARD_SLASH = "/";
    public static final String VM_LIST_JSON_URL_PATH = "agent-data/vm-list.json";

    /**
     * Created when the class loads; getInstance returns this same object on every call.
     */
    public static final MEVMManager MEVM_MANAGER = new MEVMManager();

    public static MEVMManager getInstance() {
        return MEVM_MANAGER;
    }

    /**
     * The source is conf/MEAgentFramework/vm-list.json if present, else the built-in default. The
     * database copy is written only when none exists. When it differs (case-insensitive), the file
     * or default is returned, but the stored copy is not updated.
     */
    private String compareVMData() {
        String vmWareFile = null;
        try {
            String filePath = ASSystemPropertiesHandler.getServerHome() +
                    File.separator + "conf/MEAgentFramework" + File.separator +
                    "vm-list.json";
            if(new File(filePath).exists()){
                LOGGER.log(Level.INFO, "vm-list json created from default file");
                InputStream inputStream = ASFileAccessUtil.getFileAsInputStream(filePath);
                vmWareFile = MEApplicationUtil.readFileToString(inputStream);
                String fromDB = MEAgentServerDataProvider.getInstance().getSingleServerMetadataParams(vmKey);
                if (fromDB != null) {
                    // The texts match ignoring case, so the stored copy is returned and may differ
                    // from the file only in letter case.
                    if (fromDB.equalsIgnoreCase(vmWareFile)){
                        return fromDB;
                    }
                    else {
                        return vmWareFile;
                    }
                } else {
                    // A null read leaves metadata untouched, and null is returned to the caller.
                    if(vmWareFile != null) {
                        MEAgentServerDataProvider.getInstance().addorUpdateMetadataParams(vmKey, vmWareFile);
                        // Modified time is stored in epoch seconds, not milliseconds.
                        MEAgentServerDataProvider.getInstance().addorUpdateMetadataParams(VM_MODIFIED_TIME, String.valueOf(System.currentTimeMillis()/1000));
                    }
                    return vmWareFile;
                }
            } else {
                LOGGER.log(Level.INFO, "vm-list json created from default values");
                vmWareFile = "{\"vm_name_list\":[\"Virtual\",\"KVM\",\"VirtualBox\",\"HVM\",\"VMware\"]}";
                String fromDB = MEAgentServerDataProvider.getInstance().getSingleServerMetadataParams(vmKey);
                // First run with no stored list: the default is saved along with its time, and
                // then returned.
                if (fromDB == null) {
                    MEAgentServerDataProvider.getInstance().addorUpdateMetadataParams(vmKey, vmWareFile);
                    MEAgentServerDataProvider.getInstance().addorUpdateMetadataParams(VM_MODIFIED_TIME, String.valueOf(System.currentTimeMillis()/1000));
                    return vmWareFile;
                } else if (!fromDB.equalsIgnoreCase(vmWareFile)) {
                    return vmWareFile;
                } else {
                    return fromDB;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Caught exception while comparing/adding vm-list json", e);
        }
        // Reached only after an exception. It returns whatever was read before the failure,
        // possibly null.
        return vmWareFile;
    }

    public void generateVMListJSON(){
        try {
            // If the returned text is not valid JSON, parsing throws and the catch below logs it,
            // so no file is written.
            JSONObject vmWareListJson = new JSONObject(compareVMData());
            // The provisioning API maps the relative URL path to the file location that is written
            // next.
            String filePath = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(VM_LIST_JSON_URL_PATH);
            // The JSON is serialized with the platform default charset.
            ASApiFactoryProvider.getFileAccessAPI().writeFile(filePath, vmWareListJson.toString().getBytes());
            LOGGER.log(Level.FINE , "VMList json is written.");
        } catch(Exception e) {
            LOGGER.log(Level.WARNING, "Caught exception while generating vmware-list json.", e);
        }
    }
}
