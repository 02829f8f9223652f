/*
 * Runs the Windows package cleanup patch through the launcher and checks that the four listed old
 * packages disappear while the current Windows manifest and the Linux package remain.
 */
package com.calvodex.meagent.service.patch;

import com.calvodex.meagent.LaunchedServer;
import com.me.as.framework.server.launcher.MEAgentServerLauncher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PPM31260201Test {

    private static final String[] OLD_WINDOWS_PACKAGES = {"mehostagentwin.zip", "ARM64/mehostagentwin.zip", "x86/mehostagentwin.zip", "mehostagentupgrader.exe"};

    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start();
    }

    /** The launcher's patch run removes the old Windows host-agent packages and leaves the rest. */
    @Test
    void patchRemovesOldWindowsPackages() throws Exception {
        Path windows = LaunchedServer.published("agent-data/MeHostAgent/windows");
        // Only the ARM64 and x86 zips are written here; the checks below need the other two listed
        // files to be present in the published folder already.
        for (String old : new String[]{"ARM64/mehostagentwin.zip", "x86/mehostagentwin.zip"}) {
            Files.createDirectories(windows.resolve(old).getParent());
            Files.writeString(windows.resolve(old), "old package");
        }
        for (String old : OLD_WINDOWS_PACKAGES) {
            assertTrue(Files.exists(windows.resolve(old)), old);
        }

        MEAgentServerLauncher.runPatch(PPM31260201.class.getName(), "postPPM31260201");
        for (String old : OLD_WINDOWS_PACKAGES) {
            assertFalse(Files.exists(windows.resolve(old)), old);
        }
        // Files outside the old list must survive, so a patch that emptied the whole windows
        // folder would fail here.
        assertTrue(Files.exists(LaunchedServer.published("agent-data/MeHostAgent/windows/hostagent-manifest.json")));
        assertTrue(Files.exists(LaunchedServer.published("agent-data/MeHostAgent/linux/x64/mehostagentlinux.zip")));
    }
}
