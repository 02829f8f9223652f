/*
 * Loads the agent framework's server settings once and offers them as a lazily built singleton,
 * along with the key names, file names, folder names and platform codes used elsewhere. On the
 * first getInstance call, getMeConstantsFromConf reads mefw-server.conf from the server home and
 * fills the public instance fields. It also pushes the optional boolean toggles into
 * MEAgentServerSettings. The static helpers then build tenant data paths from the loaded
 * contextPath and runTimeFilePath, so they trigger that load if nothing has yet.
 */
package com.calvodex.meagent.service;

import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.util.MEAgentApiFactoryProvider;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.me.as.framework.server.util.ASSystemPropertiesHandler;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEAgentServerConstants {
    private static final Logger LOGGER = MELoggerHandler.getServerLogger();
    /**
     * Set once inside the synchronized getInstance and then reused; there is no reset.
     */
    private static MEAgentServerConstants instance = null;
    /**
     * Key names looked up in the conf properties; the ones read in getMeConstantsFromConf fill the
     * instance fields below.
     */
    public static final String PUBLISHED_DIR_RELATIVE_URL = "PUBLISHED_DIR_RELATIVE_URL";
    public static final String LOCAL_DIR_RELATIVE_URL = "LOCAL_DIR_RELATIVE_URL";
    public static final String CONTEXT_PATH = "CONTEXT_PATH";
    public static final String PROVISIONING_CLASS = "PROVISIONING_CLASS";
    public static final String ME_APPMETADATA_CONFIGPARSER_CLASSNAME = "ME_APPMETADATA_CONFIGPARSER_CLASSNAME";
    public static final String AGENT_IMAGE_DETECT_DURATION = "AGENT_IMAGE_DETECT_DURATION";
    public static final String ME_PE_CLASSNAME = "ME_PE_CLASSNAME";
    public static final String IS_BINARYFILE_COPY = "IS_BINARYFILE_COPY";
    public static final String IS_BUILD_CHECKSUM = "IS_BUILD_CHECKSUM";
    public static final String IS_VERIFY_CHECKSUM = "IS_VERIFY_CHECKSUM";
    public static final String SERVER_UUID = "SERVER_UUID";
    public static final String DISABLE_AGENT_SLOT = "DISABLE_AGENT_SLOT";
    public static final String APPLICATION_STATUS_PROCESSOR = "APPLICATION_STATUS_PROCESSOR";
    //data dir
    public static final String RUNTIME_FILE_PATH = "RUNTIME_FILE_PATH";
    /**
     * Always appended as the last segment of contextPath, so every path built from contextPath
     * ends in this folder.
     */
    public static final String ME_AGENT_ROOT = "me-agent";
    public static final String ME_AGENT_DATA = "agent-data";
    public static final String AGENT_FOLDER = "agent";
    public static final String FILE_KEY = "name";
    public static final String FILE_PATH = "value";
    public static final String MOD_TIME = "modified_time";

    public static final String ME_ASYNC_SERVICE_CLASS = "com.calvodex.meagent.service.MEAgentAsyncService";

    public static final String ME_APP_STORE_WIN = "appagentstore-win";
    public static final String ME_APP_STORE_LINUX = "appagentstore-linux";
    public static final String ME_APP_STORE_MAC = "appagentstore-mac";

    /**
     * Synchronized so concurrent first callers wait and share one instance. The instance is stored
     * before the conf is read. If reading fails, the error is logged and callers still get the
     * object, with whatever fields were set before the failure and defaults for the rest.
     */
    public static synchronized MEAgentServerConstants getInstance() {
        if(instance == null) {
            instance = new MEAgentServerConstants();
            try {
                // Get all constants from conf file during initialization
                instance.getMeConstantsFromConf();
            }
            catch (Exception e){
                LOGGER.log(Level.SEVERE,"Exception while initializing Me fw constants....", e);
            }
        }
        return instance;
    }
    /**
     * For MeFwConstants
     */
    public static String meServerProvisioningFile ="server-provisioning.json";
    public static String meFwAgentMetaFile ="application-agent-store.json";
    public static String meAgentSettings ="hostagent-settings.json";
    public static final String ME_HOST_ROOT = "MeHostAgent";
    /**
     * Folder under which each target's data lives; used as "tenants/<targetId>" by both path
     * helpers below.
     */
    public static final String ME_TENANTS = "tenants";
    public static final String ME_HOST_AGENT_SETTINGS = "mehostagent-settings";
    public static final String ME_HOST_AGENT_WIN = "mehostagent-manifest-win";
    public static final String ME_HOST_AGENT_LIN = "mehostagent-manifest-linux";
    public static final String ME_HOST_AGENT_MAC = "mehostagent-manifest-mac";
    public static final String ME_HOST_AGENT_MANIFEST = "hostagent-manifest.json";
    public static final String ME_SERVER_PROVISIONING = "meserverprovisioning";

    public static final String ME_AGENT_APPLICATION = "ME Agent Framework";

    public static final String FORWARD_SLASH = "/";

    public static final String CONF_FILEPATH = "conf/MEAgentFramework";


    /**
     * Instance fields filled by getMeConstantsFromConf; each stays null, or at its default, until
     * then or if that read stops early.
     */
    public String publishedDirRelativeUrl = null;
    public String publisedDirwocontext = null;
    public String contextPath = null;
    public String localDirRelativeUrl = null;
    public String meUpdateServiceClass = null;
    public String mePeAppConfigClass = null;
    /**
     * Default of 10 kept when AGENT_IMAGE_DETECT_DURATION is absent from the conf.
     */
    public Long agentImageDetectDuration = 10L;
    public Properties properties;
    public String runTimeFilePath = null;

    /**
     * Application Details
     */
    public static final String ME_APPLICATION_TAG = "application_tag";
    public static final String ME_APPLICATION_VERSION = "application_version";
    public static final String ME_APPLICATION_LOCAL_URL = "application_local_url";
    public static final String ME_APPLICATION_PUBLISH_URL = "publish_url";

    /**
     * Checksum metadata
     */
    public static final String ME_HOST_AGENT_CHECKSUM = "host_agent_zip_checksum";
    public static final String CHECKSUM_VALUE = "checksum_value";
    public static final String SIGNED_DATA = "signed_data";
    public static final String DETACHED_SIGNATURE = "detached_signature";
    /**
     * Checksum metadata - host agent upgrader
     */
    public static final String ME_HOST_AGENT_UPGRADER_CHECKSUM = "host_agent_upgrader_checksum";
    public static final String ME_APPLICATION_UPGRADER_LOCAL_URL = "application_upgrader_local_url";
    public static final String ME_APPLICATION_UPGRADER_PUBLISH_URL = "application_upgrader_publish_url";

    /**
     * Application Type details
     */
    public static final Integer AGENT_BINARY = 0;
    public static final Integer AGENT_UPGRADER = 1;

    /**
     * Platform details
     */
    public static final String WINDOWS = "windows";
    public static final String LINUX_OS = "linux";
    public static final String MAC_OS = "mac";
    public static final int COMMON_PLATFORM= 0;
    public static final int WINDOWS_PLATFORM= 1;
    public static final int LINUX_PLATFORM= 2;
    public static final int MAC_PLATFORM= 3;



    /**
     * Asks the provisioning API to resolve the relative key "tenants/<targetId>" into a metadata
     * file path. Any exception is logged and null is returned, so callers must handle null.
     */
    public static String getFullClientDataDirByTargetId(String targetId) {
        String fullClientDataUrl = null;
        try {
            fullClientDataUrl = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(ME_TENANTS + FORWARD_SLASH + targetId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while getting Me agent server home..", e);
        }
            return  fullClientDataUrl;
    }
    /**
     * Builds the tenant path as text. For example, with CONTEXT_PATH "ctx" the contextPath is
     * "ctx/me-agent", and target "42" gives "ctx/me-agent/tenants/42". If RUNTIME_FILE_PATH is
     * "rt", the same call gives "rt/ctx/me-agent/tenants/42".
     */
    public static String getRelativeClientDataDir(String targetId){
        if(MEApplicationUtil.isEmptyString(getInstance().runTimeFilePath)){
           return getInstance().contextPath+FORWARD_SLASH+ME_TENANTS+FORWARD_SLASH+targetId;
        }
        else
            return getInstance().runTimeFilePath+FORWARD_SLASH+getInstance().contextPath+FORWARD_SLASH+ME_TENANTS+FORWARD_SLASH+targetId;
    }


    /**
     * Reads the conf file and sets the fields in a fixed order. Because one try block covers
     * everything, an exception part way leaves the earlier fields set and the later ones at their
     * defaults.
     */
    private void getMeConstantsFromConf(){
        try{
            // Path is <server home>/conf/MEAgentFramework/mefw-server.conf, joined with the
            // platform separator.
            String confFileName = ASSystemPropertiesHandler.getServerHome() + File.separator + CONF_FILEPATH + File.separator + "mefw-server.conf";
            properties = MEApplicationUtil.getInstance().readProperties(confFileName);
            // A missing CONTEXT_PATH counts as empty, which gives "/me-agent"; a value "ctx" gives
            // "ctx/me-agent".
            contextPath = (properties.getProperty(CONTEXT_PATH)==null?"":properties.getProperty(CONTEXT_PATH))+FORWARD_SLASH+ME_AGENT_ROOT;
            publisedDirwocontext = properties.getProperty(PUBLISHED_DIR_RELATIVE_URL);
            // Joined with File.separator rather than "/". On Unix, with PUBLISHED_DIR_RELATIVE_URL
            // "pub" and context "ctx/me-agent", this gives "pub/ctx/me-agent".
            publishedDirRelativeUrl = publisedDirwocontext + File.separator + contextPath;
            localDirRelativeUrl = properties.getProperty(LOCAL_DIR_RELATIVE_URL);
            meUpdateServiceClass = properties.getProperty(PROVISIONING_CLASS);
            mePeAppConfigClass = properties.getProperty(ME_PE_CLASSNAME);
            // A missing key becomes "" instead of null, which is what routes
            // getRelativeClientDataDir to its shorter form.
            runTimeFilePath = properties.getProperty(RUNTIME_FILE_PATH)==null?"":properties.getProperty(RUNTIME_FILE_PATH);
            // IS_BINARYFILE_COPY toggles binary file copy
            String isBinaryCopyEnable = properties.getProperty(IS_BINARYFILE_COPY);
            // Each toggle here changes MEAgentServerSettings only when its key has text; otherwise
            // that setting keeps its own value. parseBoolean returns true only for "true" in any
            // case, so values like "yes" or "1" set false.
            if(!MEApplicationUtil.isEmptyString(isBinaryCopyEnable)){
                MEAgentServerSettings.getInstance().setBinaryCopyEnable(Boolean.parseBoolean(isBinaryCopyEnable));
            }
            // IS_VERIFY_CHECKSUM toggles checksum verification
            String isVerifyChecksum = properties.getProperty(IS_VERIFY_CHECKSUM);
            if(!MEApplicationUtil.isEmptyString(isVerifyChecksum)){
                MEAgentServerSettings.getInstance().setVerifyChecksum(Boolean.parseBoolean(isVerifyChecksum));
            }
            // IS_BUILD_CHECKSUM toggles checksum building
            String isBuildChecksum = properties.getProperty(IS_BUILD_CHECKSUM);
            if(!MEApplicationUtil.isEmptyString(isBuildChecksum)){
                MEAgentServerSettings.getInstance().setBuildChecksum(Boolean.parseBoolean(isBuildChecksum));
            }
            // DISABLE_AGENT_SLOT toggles agent slot handling
            String isSlotDisable = properties.getProperty(DISABLE_AGENT_SLOT);
            if(!MEApplicationUtil.isEmptyString(isSlotDisable)){
                MEAgentServerSettings.getInstance().setSlotDisable(Boolean.parseBoolean(isSlotDisable));
            }
            // Read last on purpose or not, a non-numeric value makes parseLong throw. The
            // exception goes to the catch below, leaving the default of 10 while every field set
            // above is kept.
            agentImageDetectDuration = properties.getProperty(AGENT_IMAGE_DETECT_DURATION)==null? agentImageDetectDuration:Long.parseLong(properties.getProperty(AGENT_IMAGE_DETECT_DURATION));
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception while getting Me fw constants....", e);
        }
    }

}
