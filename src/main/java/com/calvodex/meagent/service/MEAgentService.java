/*
 * Server lifecycle service for the agent framework. Create and destroy only log banners, and stop
 * does nothing. Start hands the real startup work to the scheduler to run asynchronously, so start
 * returns without waiting for that work.
 */
package com.calvodex.meagent.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEAgentService implements Service {
    private final Logger logger = MELoggerHandler.getServerLogger();

    @Override
    public void create(DataObject dataObject) throws Exception {
        logger.log(Level.INFO,"_____________________________________________________________________");
        logger.log(Level.INFO,"Creating ME Agent Server Component Service...");
        logger.log(Level.INFO,"_____________________________________________________________________");
    }

    @Override
    public void start() throws Exception {
        invokeAsyncScheduler();
    }

    private void invokeAsyncScheduler() throws Exception {
        // The scheduler receives the task class by the fully qualified name in
        // ME_ASYNC_SERVICE_CLASS, which names MEAgentAsyncService, so moving or renaming that
        // class means updating the constant. The empty map and properties carry no settings, and
        // its executeTask ignores them.
        ASApiFactoryProvider.getSchedulerAPI().executeAsynchronously(MEAgentServerConstants.ME_ASYNC_SERVICE_CLASS, new HashMap<>(), new Properties(), null);
    }

    @Override
    public void stop() throws Exception {

    }

    @Override
    public void destroy() throws Exception {
        logger.log(Level.INFO,"_____________________________________________________________________");
        logger.log(Level.INFO,"Destroying ME Agent Server Component Service...");
        logger.log(Level.INFO,"_____________________________________________________________________");
    }
}
