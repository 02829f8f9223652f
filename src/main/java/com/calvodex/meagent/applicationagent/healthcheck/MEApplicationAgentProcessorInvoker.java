/*
 * Dispatches parsed application agent statuses to listener classes registered through
 * ListenerHandler under the fixed name MEApplicationAgentStatus. Constructing an instance asks
 * ListenerHandler to create that listener entry, and addListener appends class names to it.
 * invokeListener instantiates each registered class as MEApplicationAgentStatusInterface and hands
 * it the resource UUID and status list. Every MEAgentException is logged rather than thrown.
 * getInstance builds a new instance, so the create call runs on every getInstance.
 */
package com.calvodex.meagent.applicationagent.healthcheck;

import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.listeners.ListenerHandler;
import com.calvodex.meagent.logging.MELoggerHandler;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEApplicationAgentProcessorInvoker {

    private final String listenerName = "MEApplicationAgentStatus";
    private final Logger appAgentProcessorLogger = MELoggerHandler.getMEApplicationAgentStatusProcessor();

    private MEApplicationAgentProcessorInvoker() {
        ListenerHandler listenerHandler = new ListenerHandler();
        try {
            listenerHandler.createListener(listenerName);
        } catch (MEAgentException e) {
            appAgentProcessorLogger.log(Level.SEVERE, "Exception when initializing MEApplicationAgentProcessorInvoker", e);
        }
    }

    public static MEApplicationAgentProcessorInvoker getInstance() {
        return new MEApplicationAgentProcessorInvoker();
    }

    /**
     * Add a status listener class if needed
     *
     * @param listenerClassName listener class name
     */
    public void addListener(String listenerClassName) {
        ListenerHandler listenerHandler = new ListenerHandler();
        try {
            listenerHandler.appendListener(listenerName, listenerClassName);
        } catch (MEAgentException e) {
            appAgentProcessorLogger.log(Level.SEVERE, "Exception when addListener MEApplicationAgentProcessorInvoker", e);
        }
    }

    /**
     * Call the listeners
     *
     * @param meResourceUUID                    resource UUID of the ME target
     * @param meApplicationAgentComponentStatus list of application agent component statuses
     */
    public void invokeListener(String meResourceUUID, List<MEApplicationAgentComponentStatus> meApplicationAgentComponentStatus) {
        ListenerHandler listenerHandler = new ListenerHandler();
        try {
            // Listeners run in list order on the calling thread. A MEAgentException from fetching
            // or instantiating ends the loop, so later listeners are skipped. A registered class
            // that does not implement the interface fails the cast with a ClassCastException,
            // which is not caught here.
            List<String> listenerList = listenerHandler.fetchListenerList(listenerName);
            for (String listenerClass : listenerList) {
                MEApplicationAgentStatusInterface statusInterface = (MEApplicationAgentStatusInterface) listenerHandler.getClassInstance(listenerClass);
                statusInterface.processApplicationAgentStatus(meResourceUUID, meApplicationAgentComponentStatus);
            }
        } catch (MEAgentException e) {
            appAgentProcessorLogger.log(Level.SEVERE, "Exception when invokeListener MEApplicationAgentProcessorInvoker", e);
        }
    }

    /**
     * Checks whether any application agent status listeners are registered
     *
     * @return true if a listener list is present, else false
     */
    public boolean isMEApplicationAgentStatusProcessor() {
        ListenerHandler listenerHandler = new ListenerHandler();
        try {
            // The queue processor uses this to decide whether to start a listener thread, and an
            // error counts as having no listeners.
            return listenerHandler.isListenerListPresent(listenerName);
        } catch (MEAgentException e) {
            appAgentProcessorLogger.log(Level.SEVERE, "Exception when invokeListener MEApplicationAgentProcessorInvoker", e);
            return false;
        }
    }
}
