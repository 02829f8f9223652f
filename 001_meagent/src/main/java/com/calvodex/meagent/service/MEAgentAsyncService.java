/*
 * Runs the agent framework's startup sequence when the scheduler executes this task: service
 * initialization, build history logging, the configured provisioning class's pre-provisioning
 * hook, manifest parsing, its post-provisioning hook, and registration of application status
 * processors. All steps share one try block, so an exception in any step is logged and every later
 * step is skipped.
 */
package com.calvodex.meagent.service;

import com.calvodex.meagent.applicationagent.healthcheck.MEApplicationAgentProcessorInvoker;
import com.calvodex.meagent.applicationagent.provision.MEManifestGenerationHandler;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.startup.MEAgentBuildHistoryLogger;
import com.calvodex.meagent.service.startup.MEAgentServiceInvoker;
import com.me.as.framework.server.scheduler.ASSchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEAgentAsyncService implements ASSchedulerExecutionInterface {
    private final Logger logger = MELoggerHandler.getServerLogger();

    public void meAgentInitialize(){
        try {
            logger.log(Level.FINE, "Async task started at :" + System.currentTimeMillis());
            logger.log(Level.INFO,"***************** Starting ME Agent Initializer *************");
            MEAgentServiceInvoker.INSTANCE.initializer();
            MEAgentBuildHistoryLogger.INSTANCE.logMEAgentBuildHistory();
            logger.log(Level.INFO,"***************** Starting ME Agent Pre Provisioning *************");
            // The provisioning class name comes from PROVISIONING_CLASS in mefw-server.conf; when
            // it is null or empty, both provisioning hooks are skipped.
            String meUpdateServiceClass =  MEAgentServerConstants.getInstance().meUpdateServiceClass;
            if(meUpdateServiceClass != null && !meUpdateServiceClass.isEmpty())
            {
                // The class is loaded by reflection, so it needs an accessible no-argument
                // constructor and must implement MEAgentServerInterface, or the cast fails.
                MEAgentServerInterface meAgentServerInterface = (MEAgentServerInterface) Class.forName(meUpdateServiceClass).newInstance();
                meAgentServerInterface.preProvisioningService();
            }
            logger.log(Level.INFO,"***************** Starting ME Agent Server Component Service *************");
            MEManifestGenerationHandler.getInstance().manifestParser();

            logger.log(Level.INFO,"***************** End of ME Agent Post Provisioning *************");
            if(meUpdateServiceClass != null && !meUpdateServiceClass.isEmpty())
            {
                // A second, separate instance is created here, so the post hook cannot rely on
                // fields set on the object used for the pre hook.
                MEAgentServerInterface meAgentServerInterface = (MEAgentServerInterface) Class.forName(meUpdateServiceClass).newInstance();
                meAgentServerInterface.postProvisioningService();
            }

            Properties mefwConf = MEAgentServerConstants.getInstance().properties;
            String classesToInvoke = mefwConf.getProperty(MEAgentServerConstants.APPLICATION_STATUS_PROCESSOR);
            if(classesToInvoke != null){
                // The comma-separated list is split without trimming, so each name is passed
                // exactly as written, including any spaces.
                String[] arrayOfClasses = classesToInvoke.split(",");
                for (String className: arrayOfClasses){
                    MEApplicationAgentProcessorInvoker.getInstance().addListener(className);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while starting me agent async service", e);
        }finally{
            logger.log(Level.FINE, "Async task end at "+System.currentTimeMillis());
        }
    }

    /**
     * The properties supplied by the scheduler are not used; all settings come from
     * MEAgentServerConstants.
     */
    @Override
    public void executeTask(Properties properties) {
        meAgentInitialize();
    }

}
