/*
 * Holds the agent framework's fixed key names, file names and folder names, plus a lazily created
 * single instance whose fields come from mefw-server.conf under the server home. The first
 * getInstance call reads that file, derives the context path and directory URLs, picks up the
 * configured class names and duration, and pushes the boolean flags found there into
 * MEAgentServerSettings. Other classes read the instance's public fields, such as the provisioning
 * class used by MEAgentAsyncService. The static helpers build per-tenant data paths.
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
     * Set once by getInstance and never reset, so the configuration is read only on the first
     * call.
     */
    private static MEAgentServerConstants instance = null;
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
     * Synchronized so that concurrent first calls create and load only one instance. Loading
     * errors are logged and the instance is still kept, leaving any fields not yet read at their
     * defaults. Later calls do not retry.
     */
    public static synchronized MEAgentServerConstants getInstance(){
        if(instance == null){
            instance = new MEAgentServerConstants();
            try{
                instance.getMeConstantsFromConf();
            }catch (Exception e){
                LOGGER.log(Level.SEVERE,"Exception while initializing Me fw constants....",e);
            }
        }
        return instance;
    }

    /**
     * Asks the provisioning API for the full path of tenants/<targetId>, for example tenants/42;
     * on any exception the error is logged and null is returned.
     */
    public static String getFullClientDataDirByTargetId(String targetId){
        String fullClientDataUrl = null;
        try{
            fullClientDataUrl = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(ME_TENANTS+"/"+targetId);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception while getting Me agent server home..",e);
        }
        return fullClientDataUrl;
    }

    /**
     * Builds a path under the context path: with CONTEXT_PATH /app the result for target 42 is
     * /app/me-agent/tenants/42, and with no CONTEXT_PATH it is /me-agent/tenants/42. Calling it
     * loads the configuration if that has not happened yet.
     */
    public static String getRelativeClientDataDir(String targetId){
        return getInstance().contextPath + MEAgentServerConstants.FORWARD_SLASH+MEAgentServerConstants.ME_TENANTS+MEAgentServerConstants.FORWARD_SLASH+targetId;
    }

    public static String meServerProvisioningFile = "server-provisioning.json";
    public static String meFwAgentMetaFile = "application-agent-store.json";
    public static String meAgentSettings = "hostagent-settings.json";

    public static final String ME_HOST_ROOT = "MeHostAgent";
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
    public String publishedDirRelativeUrl = null;
    public String publisedDirwocontext =  null;
    public String contextPath = null;
    public String localDirRelativeUrl = null;
    public String meUpdateServiceClass = null;
    public String mePeAppConfigClass = null;
    /**
     * Default parser class, kept when ME_APPMETADATA_CONFIGPARSER_CLASSNAME is absent from the
     * configuration.
     */
    public String meAppConfigParserClass = "com.calvodex.meagent.applicationagent.provision.MEApplicationConfigParserImpl";
    /**
     * Default kept when AGENT_IMAGE_DETECT_DURATION is absent.
     */
    public Long agentImageDetectDuration = 10L;
    public Properties properties;

    public static final String ME_APPLICATION_TAG = "application_tag";
    public static final String ME_APPLICATION_VERSION = "application_version";
    public static final String ME_APPLICATION_LOCAL_URL = "application_local_url";
    public static final String ME_APPLICATION_PUBLISH_URL = "publish_url";
    public static final String ME_HOST_AGENT_CHECKSUM = "host_agent_zip_checksum";
    public static final String CHECKSUM_VALUE = "checksum_value";
    public static final String SIGNED_DATA = "signed_data";
    public static final String DETACHED_SIGNATURE = "detached_signature";

    public static final String ME_HOST_AGENT_UPGRADER_CHECKSUM = "host_agent_upgrader_checksum";
    public static final String ME_APPLICATION_UPGRADER_LOCAL_URL = "application_upgrader_local_url";
    public static final String ME_APPLICATION_UPGRADER_PUBLISH_URL = "application_upgrader_publish_url";

    public static final Integer AGENT_BINARY = 0;
    public static final Integer AGENT_UPGRADER = 1;

    public static final String WINDOWS = "windows";
    public static final String LINUX_OS = "linux";
    public static final String MAC_OS = "mac";

    public static final int COMMON_PLATFORM = 0;
    public static final int WINDOWS_PLATFORM = 1;
    public static final int LINUX_PLATFORM = 2;
    public static final int MAC_PLATFORM = 3;


    /**
     * Reads the configuration and fills the instance fields in order. One catch covers all steps,
     * so an exception, such as a non-numeric duration, is logged after the earlier fields and
     * flags have already been set.
     */
    private void getMeConstantsFromConf() {
        try{
            String confFileName = ASSystemPropertiesHandler.getServerHome() + File.separator + MEAgentServerConstants.CONF_FILEPATH + File.separator + "mefw-server.conf";
            properties = MEApplicationUtil.getInstance().readProperties(confFileName);
            // An absent CONTEXT_PATH becomes an empty prefix, and /me-agent is always appended, so
            // /app becomes /app/me-agent.
            this.contextPath = (properties.getProperty(MEAgentServerConstants.CONTEXT_PATH) == null ?  "" : properties.getProperty(MEAgentServerConstants.CONTEXT_PATH)) + MEAgentServerConstants.FORWARD_SLASH + MEAgentServerConstants.ME_AGENT_ROOT;
            this.publisedDirwocontext = properties.getProperty(MEAgentServerConstants.PUBLISHED_DIR_RELATIVE_URL);
            // Joins with the platform separator before the context path, which already begins with
            // a slash; for example, pub and /app/me-agent give pub//app/me-agent on Unix.
            this.publishedDirRelativeUrl = this.publisedDirwocontext + File.separator + this.contextPath;
            this.localDirRelativeUrl = properties.getProperty(MEAgentServerConstants.LOCAL_DIR_RELATIVE_URL);
            this.meUpdateServiceClass = properties.getProperty(MEAgentServerConstants.PROVISIONING_CLASS);
            this.mePeAppConfigClass = properties.getProperty(MEAgentServerConstants.ME_PE_CLASSNAME);
            this.meAppConfigParserClass = properties.getProperty(MEAgentServerConstants.ME_APPMETADATA_CONFIGPARSER_CLASSNAME) == null ? meAppConfigParserClass : properties.getProperty(MEAgentServerConstants.ME_APPMETADATA_CONFIGPARSER_CLASSNAME);

            // Each flag below changes MEAgentServerSettings only when its property is present and
            // non-empty; otherwise the settings default stands. Boolean.parseBoolean treats
            // anything but true, in any letter case, as false, so a value like yes turns the flag
            // off.
            String isBinaryCopyEnable = properties.getProperty(MEAgentServerConstants.IS_BINARYFILE_COPY);
            if(!MEApplicationUtil.isEmptyString(isBinaryCopyEnable)){
                MEAgentServerSettings.getInstance().setBinaryCopyEnable(Boolean.parseBoolean(isBinaryCopyEnable));
            }

            String isVerifyChecksum = properties.getProperty(MEAgentServerConstants.IS_VERIFY_CHECKSUM);
            if(!MEApplicationUtil.isEmptyString(isVerifyChecksum)){
                MEAgentServerSettings.getInstance().setVerifyChecksum(Boolean.parseBoolean(isVerifyChecksum));
            }

            String isBuildChecksum = properties.getProperty(MEAgentServerConstants.IS_BUILD_CHECKSUM);
            if(!MEApplicationUtil.isEmptyString(isBuildChecksum)){
                MEAgentServerSettings.getInstance().setBuildChecksum(Boolean.parseBoolean(isBuildChecksum));
            }

            String isSlotDisable = properties.getProperty(MEAgentServerConstants.DISABLE_AGENT_SLOT);
            if(!MEApplicationUtil.isEmptyString(isSlotDisable)){
                MEAgentServerSettings.getInstance().setSlotDisable(Boolean.parseBoolean(isSlotDisable));
            }
            // A value that is not a whole number throws NumberFormatException, which the catch
            // below logs, leaving the duration at its default.
            this.agentImageDetectDuration = (properties.getProperty(AGENT_IMAGE_DETECT_DURATION) == null) ? agentImageDetectDuration : Long.parseLong(properties.getProperty(AGENT_IMAGE_DETECT_DURATION));

        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception while getting Me fw constants....",e);
        }
    }
}
