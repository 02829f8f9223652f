/*
 * Builds modified copies of binary files in memory and returns the bytes; it never writes them to
 * disk. One path parses a Windows PE executable with pecoff4j and enlarges its certificate-table
 * size so that an appended, space-padded block of argument text is covered by it. The other path
 * appends marker-delimited text to any file. Both read the whole file into memory and return null
 * after logging on any failure. The instance is created on first use and reused.
 */
package com.calvodex.meagent.util;

import com.kichik.pecoff4j.ImageDataDirectory;
import com.kichik.pecoff4j.OptionalHeader;
import com.kichik.pecoff4j.PE;
import com.kichik.pecoff4j.constant.ImageDataDirectoryType;
import com.kichik.pecoff4j.io.PEAssembler;
import com.kichik.pecoff4j.io.PEParser;
import com.calvodex.meagent.logging.MELoggerHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEHeaderHandler {

	private static MEHeaderHandler meHeaderHandler = null;
	
	private final Logger logger = MELoggerHandler.getServerLogger();

	private MEHeaderHandler() {
		
	}

    public static MEHeaderHandler getInstance() {

        if (meHeaderHandler == null) {
        	meHeaderHandler = new MEHeaderHandler();
        }

        return meHeaderHandler;
    }


	/**
	 * Example: a 100-byte argument gets 8092 leading spaces, which makes an 8192-byte block.
	 * Arguments longer than 8192 bytes get no padding, so the block is just the arguments.
	 * getBytes uses the platform default charset.
	 */
	public byte[] writeCustomDataToExe(String arguments, String filePath) {
		/*
		 * Size of the space-padded block holding the arguments,
		 * appended after the signature data
		 */
	    final int BYTE_OFFSET = 8192;

	    try {
	    	logger.log(Level.FINE, "inside writeCustomDataToExe method");
	        final PE pe = PEParser.parse(filePath);
	        final OptionalHeader optionalHeader = pe.getOptionalHeader();
	        final ImageDataDirectory[] dataDirectories = optionalHeader.getDataDirectories();
	        final int originalSignatureSize = dataDirectories[ImageDataDirectoryType.CERTIFICATE_TABLE].getSize();

	        byte[] argBytes = arguments.getBytes();
	        final int offsetSpaceCount = BYTE_OFFSET - argBytes.length;
	        final StringBuffer dummySpace = new StringBuffer();

	        for (int i = 0; i < offsetSpaceCount; i++) {
	            dummySpace.append(" ");
	        }

	        argBytes = combineByteArray(dummySpace.toString().getBytes(), argBytes);
	        // The recorded certificate-table size grows by the block length, so the table's extent
	        // covers the bytes appended after the reassembled image.
	        dataDirectories[ImageDataDirectoryType.CERTIFICATE_TABLE].setSize(originalSignatureSize + argBytes.length);

	        byte[] exeBytes = PEAssembler.toBytes(pe);
	        exeBytes = combineByteArray(exeBytes, argBytes);
	        return exeBytes;
	    } catch (Exception e) {
	    	logger.log(Level.SEVERE, "exception while writing to pe header", e);
	    }

	    return null;
	}
	
	/**
	 * The value is framed by start and end marker lines so that a reader can find it at the end of
	 * the file. Any file type is accepted, because the bytes are not parsed.
	 */
	public byte[] writeToBin(String value, String path) {

		try {
			logger.log(Level.FINE, "inside writeToBin method");
			byte[] fileAsBytes = Files.readAllBytes(new File(path).toPath());
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("\n::app_server_register::\n");
			stringBuilder.append(value);
			stringBuilder.append("\n::app_server_register_end::\n");
			byte[] valueAsBytes = stringBuilder.toString().getBytes();
			return combineByteArray(fileAsBytes, valueAsBytes);
		}catch (Exception e) {
			logger.log(Level.INFO, "Exception at writeToBin() ",e);
		}
		return null;
	}
	
	/**
	 * Returns a new array holding the first array followed by the second. Neither input is
	 * changed.
	 */
	private static byte[] combineByteArray(final byte[] bArray1, final byte[] bArray2) {
	    final byte[] combined = new byte[bArray1.length + bArray2.length];
	    System.arraycopy(bArray1, 0, combined, 0, bArray1.length);
	    System.arraycopy(bArray2, 0, combined, bArray1.length, bArray2.length);
	    return combined;
	}
}
