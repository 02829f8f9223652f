package com.calvodex.meagent.service;

import com.calvodex.meagent.LaunchedServer;
import com.kichik.pecoff4j.io.PEParser;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MEHostAgentHandlerTest {

    private static final JSONObject ARGUMENTS = new JSONObject().put("me_tenant_uuid", LaunchedServer.TENANT_UUID);

    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start();
    }

    /**
     * The smallest PE32 image pecoff4j reads: DOS header pointing at the PE signature, COFF header
     * (i386, no sections), optional header with 16 data directories, and a 16-byte certificate
     * table (directory 4, a file offset) at the end of the file.
     */
    private static byte[] minimalPe() {
        ByteBuffer pe = ByteBuffer.allocate(328).order(ByteOrder.LITTLE_ENDIAN);
        pe.putShort(0, (short) 0x5A4D).putInt(0x3C, 64);                  // "MZ", e_lfanew
        pe.putInt(64, 0x00004550);                                          // "PE\0\0"
        pe.putShort(68, (short) 0x14C).putShort(84, (short) 224).putShort(86, (short) 0x0102);
        int optional = 88;
        pe.putShort(optional, (short) 0x10B).putInt(optional + 28, 0x400000)  // PE32 magic, image base
                .putInt(optional + 32, 0x1000).putInt(optional + 36, 0x200)   // section / file alignment
                .putInt(optional + 56, 0x1000).putInt(optional + 60, 312)     // size of image / headers
                .putShort(optional + 68, (short) 2).putInt(optional + 92, 16);  // GUI subsystem, 16 directories
        pe.putInt(optional + 96 + 4 * 8, 312).putInt(optional + 96 + 4 * 8 + 4, 16);
        pe.putInt(312, 16).putShort(316, (short) 0x200).putShort(318, (short) 2);  // WIN_CERTIFICATE header
        return pe.array();
    }

    /** J29: the installer comes back with the arguments after a space-padded 8192-byte block that the certificate table now covers. */
    @Test
    void argumentsAreWrittenIntoTheInstallers() throws Exception {
        Path folder = Files.createDirectories(LaunchedServer.home().resolve("mehostagent"));
        byte[] exe = minimalPe();
        byte[] bin = "#!/bin/sh\necho install\n".getBytes(StandardCharsets.UTF_8);
        Files.write(folder.resolve("MEAgentInstaller.exe"), exe);
        Files.write(folder.resolve("MEAgentInstaller.bin"), bin);

        byte[] customised = MEHostAgentHandler.getInstance().addTheArgumentsToInstaller(ARGUMENTS);
        assertEquals(exe.length + 8192, customised.length);
        assertEquals(16 + 8192, PEParser.parse(new ByteArrayInputStream(customised)).getOptionalHeader().getDataDirectories()[4].getSize());
        String block = new String(customised, exe.length, 8192, StandardCharsets.UTF_8);
        assertEquals(ARGUMENTS.toString(), block.trim());
        assertEquals(' ', block.charAt(0));
        assertArrayEquals(exe, Files.readAllBytes(folder.resolve("MEAgentInstaller.exe")));

        byte[] customisedBin = MEHostAgentHandler.getInstance().addTheArgumentsToBin(ARGUMENTS);
        assertArrayEquals(bin, Arrays.copyOf(customisedBin, bin.length));
        assertEquals("\n::app_server_register::\n" + ARGUMENTS + "\n::app_server_register_end::\n",
                new String(customisedBin, bin.length, customisedBin.length - bin.length, StandardCharsets.UTF_8));
    }

    /** J29 error path: without the installers there is nothing to give back. */
    @Test
    void missingInstallersGiveNull() throws Exception {
        Path folder = LaunchedServer.home().resolve("mehostagent");
        Files.deleteIfExists(folder.resolve("MEAgentInstaller.exe"));
        Files.deleteIfExists(folder.resolve("MEAgentInstaller.bin"));
        assertNull(MEHostAgentHandler.getInstance().addTheArgumentsToInstaller(ARGUMENTS));
        assertNull(MEHostAgentHandler.getInstance().addTheArgumentsToBin(ARGUMENTS));
    }
}
