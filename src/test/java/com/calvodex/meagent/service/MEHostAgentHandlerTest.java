/*
 * Checks that the host-agent handler produces tenant-specific copies of the shipped installers.
 * The Windows executable gets the argument JSON appended as a space-padded 8192-byte block, and
 * its certificate table is stretched to cover that block. The .bin file gets the JSON wrapped in
 * register markers. Both tests share the installer folder of the one launched server, and the
 * second test deletes the files the first one reads, so they must run in the order given.
 */
package com.calvodex.meagent.service;

import com.calvodex.meagent.LaunchedServer;
import com.kichik.pecoff4j.io.PEParser;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Order annotations are honoured only with this orderer; without it the deleting test could run
 * first and the customising test would fail.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MEHostAgentHandlerTest {

    private static final JSONObject ARGUMENTS = new JSONObject().put("me_tenant_uuid", LaunchedServer.TENANT_UUID);

    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start();
    }

    /** The shipped installer comes back with the arguments after a space-padded 8192-byte block that the certificate table now covers. */
    @Test
    @Order(1)
    void argumentsAreWrittenIntoTheInstallers() throws Exception {
        Path folder = LaunchedServer.home().resolve("mehostagent");
        byte[] exe = Files.readAllBytes(folder.resolve("MEAgentInstaller.exe"));
        byte[] bin = Files.readAllBytes(folder.resolve("MEAgentInstaller.bin"));

        byte[] customised = MEHostAgentHandler.getInstance().addTheArgumentsToInstaller(ARGUMENTS);
        assertEquals(exe.length + 8192, customised.length);
        // Data directory 4 of a PE header is the certificate table; its size must come to 16 plus
        // the appended 8192 bytes.
        assertEquals(16 + 8192, PEParser.parse(new ByteArrayInputStream(customised)).getOptionalHeader().getDataDirectories()[4].getSize());
        // The block starts right after the original bytes, at offset exe.length, so everything
        // before it must still be the shipped executable.
        String block = new String(customised, exe.length, 8192, StandardCharsets.UTF_8);
        assertEquals(ARGUMENTS.toString(), block.trim());
        // The first character being a space shows that the padding sits in front of the JSON and
        // not only behind it.
        assertEquals(' ', block.charAt(0));
        // The installer on disk must be unchanged afterwards, so customising leaves the shipped
        // file as it was.
        assertArrayEquals(exe, Files.readAllBytes(folder.resolve("MEAgentInstaller.exe")));

        byte[] customisedBin = MEHostAgentHandler.getInstance().addTheArgumentsToBin(ARGUMENTS);
        // The .bin copy must begin with the untouched original bytes, with the marked JSON
        // appended after them.
        assertArrayEquals(bin, Arrays.copyOf(customisedBin, bin.length));
        assertEquals("\n::app_server_register::\n" + ARGUMENTS + "\n::app_server_register_end::\n",
                new String(customisedBin, bin.length, customisedBin.length - bin.length, StandardCharsets.UTF_8));
    }

    /** Error path: without the installers there is nothing to give back. */
    @Test
    @Order(2)
    void missingInstallersGiveNull() throws Exception {
        Path folder = LaunchedServer.home().resolve("mehostagent");
        Files.deleteIfExists(folder.resolve("MEAgentInstaller.exe"));
        Files.deleteIfExists(folder.resolve("MEAgentInstaller.bin"));
        assertNull(MEHostAgentHandler.getInstance().addTheArgumentsToInstaller(ARGUMENTS));
        assertNull(MEHostAgentHandler.getInstance().addTheArgumentsToBin(ARGUMENTS));
    }
}
