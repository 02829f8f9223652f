/*
 * Looks up the listener classes registered for a message's listener name and calls processMessage
 * on an instance of each, on the caller's thread. One shared instance serves every caller, and
 * each dispatch uses a fresh ListenerHandler for both the lookup and the instantiation. Failures
 * are only logged and never thrown back to the caller.
 */
package com.calvodex.meagent.listeners;

import com.calvodex.meagent.logging.MELoggerHandler;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands a message to every listener class registered under the message's listener name.
 */
public class ListenerDispatch {

    private static final ListenerDispatch LISTENER_DISPATCH = new ListenerDispatch();
    private final Logger logger = MELoggerHandler.getServerLogger();

    public static ListenerDispatch getInstance() {
        return LISTENER_DISPATCH;
    }

    /**
     * Listeners run in list order on the calling thread. A failing listener is logged and the
     * rest still receive the message.
     */
    public <T> void dispatchMessage(ListenerMessage<T> listenerMessage) {
        ListenerHandler listenerHandler = new ListenerHandler();
        try {
            List<String> listenerList = listenerHandler.fetchListenerList(listenerMessage.getListenerName().getListenerName());
            // A name with no registered list is not an error: the message is dropped without any
            // log entry.
            if (listenerList == null) {
                return;
            }
            for (String listenerClass : listenerList) {
                // If a registered class does not implement MEListenerInterface, the cast throws;
                // the catch below logs it and moves on to the next class.
                try {
                    ((MEListenerInterface) listenerHandler.getClassInstance(listenerClass)).processMessage(listenerMessage);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception when dispatching " + listenerMessage + " to " + listenerClass, e);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when dispatching " + listenerMessage, e);
        }
    }
}
