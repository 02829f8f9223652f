/*
 * Produces agent installer bytes with a JSON argument payload written into them, for the .exe and
 * the .bin installer kept under <server home>/mehostagent. Each method turns the JSON into a
 * string and passes it with the file path to MEHeaderHandler, then returns the resulting bytes, or
 * null after logging any exception.
 */
package com.calvodex.meagent.service;

import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.util.MEHeaderHandler;
import com.me.as.framework.server.util.ASSystemPropertiesHandler;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MEHostAgentHandler {

    private final Logger logger = MELoggerHandler.getMeHostAgentLogger();

    /**
     * A new instance per call; it holds no state besides the logger.
     */
    public static MEHostAgentHandler getInstance() {
        return new MEHostAgentHandler();
    }

    public byte[] addTheArgumentsToInstaller(JSONObject arguments) {
        try {
            // Fixed path <server home>/mehostagent/MEAgentInstaller.exe.
            String installerFilePath = ASSystemPropertiesHandler.getServerHome() + File.separator + "mehostagent" + File.separator + "MEAgentInstaller.exe";
            // Write Custom Data In .exe
            return MEHeaderHandler.getInstance().writeCustomDataToExe(arguments.toString(), installerFilePath);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught exception while addTheArgumentsToInstaller" + e);
            // Null signals failure, so callers must check before sending the bytes.
            return null;
        }
    }

    public byte[] addTheArgumentsToBin(JSONObject arguments) {
        try {
                String binFilePath = ASSystemPropertiesHandler.getServerHome() + File.separator +"mehostagent" + File.separator + "MEAgentInstaller.bin";
                // The full argument JSON is written to the log at INFO level.
                logger.log(Level.INFO,"bin file location and arg " + binFilePath  + " " + arguments.toString() );
                return MEHeaderHandler.getInstance().writeToBin(arguments.toString(),binFilePath);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while addTheArgumentsToBin ", e);
            return null;
        }
    }
}
