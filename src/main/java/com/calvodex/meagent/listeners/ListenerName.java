/*
 * Maps each dispatch target to the string key under which its listener classes are registered;
 * ListenerDispatch looks the classes up by that string.
 */
package com.calvodex.meagent.listeners;

import com.calvodex.meagent.service.MEAgentServerConstants;

/**
 * The listeners that messages are dispatched to; each stands in the MEListener table under its
 * listener name.
 */
public enum ListenerName {
    ME_FILE_UPDATE_LISTENER(MEAgentServerConstants.ME_FILE_UPDATES);

    private final String listenerName;

    ListenerName(String listenerName) {
        this.listenerName = listenerName;
    }

    public String getListenerName() {
        return listenerName;
    }
}
