/*
 * Defines the keys, file names, folder names and platform codes shared by the host agent server
 * side, and loads a server conf file into one lazily created shared instance. The first
 * getInstance call builds the instance and reads the conf. That read derives the context and
 * published paths, stores the class names and runtime path, and pushes any boolean flags it finds
 * into MEAgentServerSettings. Later calls return the same object. The client data directory
 * helpers build per-tenant paths, either through the provisioning API or from the loaded context
 * and runtime paths.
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

/**
 * Holds host agent related server constants and the values read from the server conf file.
 */
public class MEAgentServerConstants {

    private static final Logger LOGGER = MELoggerHandler.getServerLogger();
    /**
     * Stays null until the first getInstance call; it is only written inside the synchronized
     * getInstance.
     */
    private static MEAgentServerConstants instance = null;

    /*
    constants from conf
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
    public static final String ME_FILE_UPDATES = "ME_FILE_UPDATES";
    public static final String RUNTIME_FILE_PATH = "RUNTIME_FILE_PATH";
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
     * Synchronized so that concurrent first callers cannot create two instances. The instance is
     * stored before the conf is read. If the read fails, the partly filled instance is kept, and
     * later calls return it without reading the conf again.
     */
    public static synchronized MEAgentServerConstants getInstance() {
        if (instance == null) {
            instance = new MEAgentServerConstants();
            try {
                instance.getMeConstantsFromConf();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while initializing Me fw constants....", e);
            }
        }
        return instance;
    }

    /*
    file names
     */
    public static String meServerProvisioningFile = "server-provisioning.json";
    public static String meFwAgentMetaFile = "application-agent-store.json";
    public static String meAgentSettings = "hostagent-settings.json";

    /* Host agent constants
         1. ME_HOST_ROOT - Root folder for hostAgent
         2. ME_TENANTS  - Tenants folder
         3. ME_HOST_AGENT_SETTINGS - host Agent settings
         4. ME_HOST_AGENT_WIN  - host Agent windows manifest
         5. ME_HOST_AGENT_LIN - host Agent linux manifest
         6. ME_HOST_AGENT_MAC - host Agent mac manifest
         7. ME_SERVER_PROVISIONING - ME Server provisioning
    */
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

    /*
    public server application conf properties.
     */
    public static final String CONF_FILEPATH = "conf/MEAgentFramework";
    /**
     * relative url for server published context. it is relative to server home
     */
    public String publishedDirRelativeUrl = null;
    //    published directory without context path
    public String publisedDirwocontext = null;

    //    context path including the me-agent root
    public String contextPath = null;
    /**
     * relative url for Application context
     */
    public String localDirRelativeUrl = null;

    public String meUpdateServiceClass = null;

    public String mePeAppConfigClass = null;

    /**
     * Default of 10. It is kept when the conf has no AGENT_IMAGE_DETECT_DURATION, or when an
     * earlier step of the conf read throws.
     */
    public Long agentImageDetectDuration = 10l;

    /**
     * Raw conf properties. It stays null if reading the conf throws before this field is assigned.
     */
    public Properties properties;

    /**
     * Set to an empty string when the conf has no RUNTIME_FILE_PATH. getRelativeClientDataDir
     * checks it to decide whether to prefix the tenant path.
     */
    public String runTimeFilePath = null;

    /*
    MeAgent related
     */

    public static final String ME_APPLICATION_TAG = "application_tag";
    public static final String ME_APPLICATION_VERSION = "application_version";
    public static final String ME_APPLICATION_LOCAL_URL = "application_local_url";
    public static final String ME_APPLICATION_PUBLISH_URL = "publish_url";

    /*
    Agent image checksum and signature constants
     */
    public static final String ME_HOST_AGENT_CHECKSUM = "host_agent_zip_checksum";
    public static final String CHECKSUM_VALUE = "checksum_value";

    public static final String SIGNED_DATA = "signed_data";
    public static final String DETACHED_SIGNATURE = "detached_signature";
    public static final String ME_HOST_AGENT_UPGRADER_CHECKSUM = "host_agent_upgrader_checksum";
    public static final String ME_APPLICATION_UPGRADER_LOCAL_URL = "application_upgrader_local_url";
    public static final String ME_APPLICATION_UPGRADER_PUBLISH_URL = "application_upgrader_publish_url";
    public static final Integer AGENT_BINARY = 0; //Stores constants for getting Agent binary values
    public static final Integer AGENT_UPGRADER = 1;  //Stores constants for getting Agent upgrader values

    /*
       platform details
    */
    public static final String WINDOWS = "windows";
    public static final String LINUX_OS = "linux";
    public static final String MAC_OS = "mac";
    public static final int COMMON_PLATFORM = 0;
    public static final int WINDOWS_PLATFORM = 1;
    public static final int LINUX_PLATFORM = 2;
    public static final int MAC_PLATFORM = 3;


    /*
    client data directory helpers
     */
    public static String getFullClientDataDirByTargetId(String targetId) {
        String fullClientDataUrl = null;
        try {
            fullClientDataUrl = MEAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath(ME_TENANTS + FORWARD_SLASH + targetId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting Me agent server home..", e);
        }
        return fullClientDataUrl;
    }

    /**
     * For example, with CONTEXT_PATH "app" and target "t1", contextPath is "app/me-agent" and the
     * result is "app/me-agent/tenants/t1". With a runtime path of "rt", the same call gives
     * "rt/app/me-agent/tenants/t1". Each call goes through getInstance, so the first call also
     * triggers the conf load.
     */
    public static String getRelativeClientDataDir(String targetId) {
        if (MEApplicationUtil.isEmptyString(MEAgentServerConstants.getInstance().runTimeFilePath)) {
            return MEAgentServerConstants.getInstance().contextPath + FORWARD_SLASH + ME_TENANTS + FORWARD_SLASH + targetId;
        } else {
            return MEAgentServerConstants.getInstance().runTimeFilePath + FORWARD_SLASH + MEAgentServerConstants.getInstance().contextPath + FORWARD_SLASH + ME_TENANTS + FORWARD_SLASH + targetId;
        }
    }

    /**
     * Reads <server home>/conf/MEAgentFramework/mefw-server.conf, using File.separator, and fills
     * the instance fields in order. Any exception stops the remaining steps, but fields assigned
     * before the failure keep their new values.
     */
    private void getMeConstantsFromConf() {
        try {
            String confFileName = ASSystemPropertiesHandler.getServerHome() + File.separator + CONF_FILEPATH + File.separator + "mefw-server.conf";
            properties = MEApplicationUtil.getInstance().readProperties(confFileName);
            // The context path always ends in the me-agent root. For example, CONTEXT_PATH "app"
            // gives "app/me-agent", and an absent key gives "/me-agent".
            contextPath = (properties.getProperty(CONTEXT_PATH) == null ? "" : properties.getProperty(CONTEXT_PATH)) + FORWARD_SLASH + ME_AGENT_ROOT;
            publisedDirwocontext = properties.getProperty(PUBLISHED_DIR_RELATIVE_URL);
            // A non-blank published directory is joined to the context path with File.separator.
            // For example, "webapps" on Unix with contextPath "app/me-agent" gives
            // "webapps/app/me-agent". A blank or absent value leaves just contextPath.
            publishedDirRelativeUrl = ((publisedDirwocontext != null && !publisedDirwocontext.trim().isEmpty()) ? (publisedDirwocontext + File.separator) : "") + contextPath;
            localDirRelativeUrl = properties.getProperty(LOCAL_DIR_RELATIVE_URL);
            meUpdateServiceClass = properties.getProperty(PROVISIONING_CLASS);
            mePeAppConfigClass = properties.getProperty(ME_PE_CLASSNAME);
            runTimeFilePath = (properties.getProperty(RUNTIME_FILE_PATH) == null) ? "" : properties.getProperty(RUNTIME_FILE_PATH);
            String isBinaryCopyEnable = properties.getProperty(IS_BINARYFILE_COPY);
            // Each settings flag is only overwritten when its key has a value; otherwise
            // MEAgentServerSettings keeps whatever it already holds. Boolean.parseBoolean turns
            // any text other than a case-insensitive "true" into false.
            if (!MEApplicationUtil.isEmptyString(isBinaryCopyEnable)) {
                MEAgentServerSettings.getInstance().setBinaryCopyEnable(Boolean.parseBoolean(isBinaryCopyEnable));
            }

            String isVerifyChecksum = properties.getProperty(IS_VERIFY_CHECKSUM);
            if (!MEApplicationUtil.isEmptyString(isVerifyChecksum)) {
                MEAgentServerSettings.getInstance().setVerifyChecksum(Boolean.parseBoolean(isVerifyChecksum));
            }

            String isBuildChecksum = properties.getProperty(IS_BUILD_CHECKSUM);
            if (!MEApplicationUtil.isEmptyString(isBuildChecksum)) {
                MEAgentServerSettings.getInstance().setBuildChecksum(Boolean.parseBoolean(isBuildChecksum));
            }

            String isSlotDisable = properties.getProperty(DISABLE_AGENT_SLOT);
            if (!MEApplicationUtil.isEmptyString(isSlotDisable)) {
                MEAgentServerSettings.getInstance().setSlotDisable(Boolean.parseBoolean(isSlotDisable));
            }
            // Long.parseLong throws NumberFormatException on a non-numeric value. The catch below
            // then leaves the default in place, while every field set earlier in this method keeps
            // its new value.
            agentImageDetectDuration = properties.getProperty(AGENT_IMAGE_DETECT_DURATION) == null ? agentImageDetectDuration : Long.parseLong(properties.getProperty(AGENT_IMAGE_DETECT_DURATION));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting Me fw constants....", e);
        }
    }
}
