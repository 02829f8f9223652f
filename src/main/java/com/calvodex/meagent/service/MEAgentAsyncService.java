/*
 * Runs the agent framework's startup sequence as a scheduler task. The steps run in order: the
 * service initializer, pre-provisioning through the class named by PROVISIONING_CLASS, manifest
 * parsing, post-provisioning through a new instance of that class, and then registration of the
 * status-processor listeners named in the conf. The first exception stops the remaining steps and
 * is logged.
 */
package com.calvodex.meagent.service;

import com.calvodex.meagent.applicationagent.healthcheck.MEApplicationAgentProcessorInvoker;
import com.calvodex.meagent.applicationagent.provision.MEManifestGenerationHandler;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.startup.MEAgentServiceInvoker;
import com.me.as.framework.server.scheduler.ASSchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Async service class for MEAgent
 */
public class MEAgentAsyncService implements ASSchedulerExecutionInterface {


    private final Logger logger = MELoggerHandler.getServerLogger();

    /**
     * Method to initialize async task
     */
    public void meAgentInitialize() {
        try {
            logger.log(Level.FINE,"Async task started at :"+System.currentTimeMillis());
            logger.log(Level.INFO,"***************** Starting ME Agent Initializer *************");
            MEAgentServiceInvoker.INSTANCE.initializer();

            logger.log(Level.INFO,"***************** Starting ME Agent Pre Provisioning *************");
            // Comes from PROVISIONING_CLASS in mefw-server.conf; both provisioning hooks are
            // skipped when it is null or empty.
            String meUpdateServiceClass = MEAgentServerConstants.getInstance().meUpdateServiceClass;
            if(meUpdateServiceClass != null && !meUpdateServiceClass.isEmpty()) {
                // Loaded by reflection, so the class needs an accessible no-argument constructor
                // and must implement MEAgentServerInterface, or a ClassCastException ends the
                // sequence.
                MEAgentServerInterface meAgentServerInterface = (MEAgentServerInterface) Class.forName(meUpdateServiceClass).newInstance();
                meAgentServerInterface.preProvisioningService();
            }
            logger.log(Level.INFO,"***************** Starting ME Agent Server Component Service *************");
            MEManifestGenerationHandler.getInstance().manifestParser();
            logger.log(Level.INFO,"***************** End of ME Agent Post Provisioning *************");
            if(meUpdateServiceClass != null && !meUpdateServiceClass.isEmpty()) {
                // A second, separate instance is created, so nothing stored on the
                // pre-provisioning object carries over here.
                MEAgentServerInterface meAgentServerInterface = (MEAgentServerInterface) Class.forName(meUpdateServiceClass).newInstance();
                meAgentServerInterface.postProvisioningService();
            }

            //Register application processors which does custom processing based on application status
            //Add other application status processor in prop file
            Properties mefwConf = MEAgentServerConstants.getInstance().properties;
            String classesToInvoke = mefwConf.getProperty("APPLICATION_STATUS_PROCESSOR");
            if(classesToInvoke != null) {
                // Split on commas only, so each entry is passed to addListener exactly as written,
                // including any surrounding spaces.
                String[] arrayOfClasses = classesToInvoke.split(",");
                for (String className: arrayOfClasses) {
                    MEApplicationAgentProcessorInvoker.getInstance().addListener(className);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while starting me agent async service",e);
        } finally {
            logger.log(Level.FINE,"Async task end at "+System.currentTimeMillis());
        }
    }

    @Override
    public void executeTask(Properties properties) {
            meAgentInitialize();
    }
}
