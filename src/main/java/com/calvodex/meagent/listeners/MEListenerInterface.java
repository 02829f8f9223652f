/*
 * The contract for dispatched listeners; ListenerDispatch catches and logs whatever this throws.
 */
package com.calvodex.meagent.listeners;

/**
 * Implemented by the classes registered under a listener name; each receives the messages
 * dispatched to that name.
 */
public interface MEListenerInterface {

    void processMessage(ListenerMessage<?> listenerMessage) throws Exception;
}
