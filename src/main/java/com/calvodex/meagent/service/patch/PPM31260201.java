/*
 * Deletes the previously published Windows host agent archives and the upgrader executable from
 * the published agent-data directory. postPPM31260201 is the entry point; it logs any exception
 * from deleteOldZipFiles instead of rethrowing it. The paths are built from the server home and
 * MEAgentServerConstants.publishedDirRelativeUrl, so the first use triggers the conf load.
 */
package com.calvodex.meagent.service.patch;

import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.util.ASSystemPropertiesHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PPM31260201
{
    private static final Logger LOGGER = MELoggerHandler.getServerLogger();
    private static final String FORWARD_SLASH = "/";

    public static void postPPM31260201()
    {
        try
        {
            deleteOldZipFiles();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error occurred during postPPM31260201 :: Exception is :: ", e);
        }
    }

    /**
     * Targets four files under <server home>/<published dir>/agent-data/MeHostAgent/windows: the
     * root zip, the ARM64 and x86 zips, and the upgrader exe. Each file is checked for existence
     * first, so absent files are skipped. An exception from any check or delete stops the
     * remaining ones and propagates.
     */
    public static void deleteOldZipFiles() throws Exception{
        String publishUrlSuffix = MEAgentServerConstants.ME_AGENT_DATA + FORWARD_SLASH + MEAgentServerConstants.ME_HOST_ROOT + FORWARD_SLASH + "windows";
        // If publishedDirRelativeUrl is null, Java string concatenation inserts the text "null"
        // into these paths.
        String publishUrlArmFile = ASSystemPropertiesHandler.getServerHome() + FORWARD_SLASH + MEAgentServerConstants.getInstance().publishedDirRelativeUrl + FORWARD_SLASH + publishUrlSuffix + FORWARD_SLASH + "ARM64" + FORWARD_SLASH + "mehostagentwin.zip";
        String publishUrlx86File = ASSystemPropertiesHandler.getServerHome() + FORWARD_SLASH + MEAgentServerConstants.getInstance().publishedDirRelativeUrl + FORWARD_SLASH + publishUrlSuffix + FORWARD_SLASH + "x86" + FORWARD_SLASH + "mehostagentwin.zip";
        String publishUrlWinFile = ASSystemPropertiesHandler.getServerHome() + FORWARD_SLASH + MEAgentServerConstants.getInstance().publishedDirRelativeUrl + FORWARD_SLASH + publishUrlSuffix + FORWARD_SLASH + "mehostagentwin.zip";
        String publishUrlWinExeFile = ASSystemPropertiesHandler.getServerHome() + FORWARD_SLASH + MEAgentServerConstants.getInstance().publishedDirRelativeUrl + FORWARD_SLASH + publishUrlSuffix + FORWARD_SLASH + "mehostagentupgrader.exe";

        if (ASApiFactoryProvider.getFileAccessAPI().isFileExists(publishUrlWinFile))
        {
            ASApiFactoryProvider.getFileAccessAPI().deleteFile(publishUrlWinFile);
        }

        if (ASApiFactoryProvider.getFileAccessAPI().isFileExists(publishUrlArmFile))
        {
            ASApiFactoryProvider.getFileAccessAPI().deleteFile(publishUrlArmFile);
        }

        if (ASApiFactoryProvider.getFileAccessAPI().isFileExists(publishUrlx86File))
        {
            ASApiFactoryProvider.getFileAccessAPI().deleteFile(publishUrlx86File);
        }

        if (ASApiFactoryProvider.getFileAccessAPI().isFileExists(publishUrlWinExeFile))
        {
            ASApiFactoryProvider.getFileAccessAPI().deleteFile(publishUrlWinExeFile);
        }

        // Logged once all four checks finish without an exception, including when none of the
        // files existed.
        LOGGER.info("Old host agent zip files deleted successfully.");

    }
}
