// Stand-in for the application server's agent contact register: the last contact of each
// resource, kept in memory.
package com.me.as.framework.server.agent.contact;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ASAgentLastContactUtil {

    private static final Logger LOGGER = Logger.getLogger(ASAgentLastContactUtil.class.getName());
    private static final ASAgentLastContactUtil INSTANCE = new ASAgentLastContactUtil();

    private final Map<Long, Contact> lastContacts = new ConcurrentHashMap<>();

    private ASAgentLastContactUtil() {
    }

    public static ASAgentLastContactUtil getInstance() {
        return INSTANCE;
    }

    /** Records the contact unless a later one is already known for the resource. */
    public void agentLastContactUpdate(Long resourceSno, Long contactTime, String contactType) {
        if (resourceSno == null || contactTime == null) {
            LOGGER.log(Level.WARNING, "Agent contact ignored: resource {0}, time {1}", new Object[]{resourceSno, contactTime});
            return;
        }
        Contact contact = new Contact(contactTime, contactType);
        lastContacts.merge(resourceSno, contact, (old, now) -> now.time >= old.time ? now : old);
        LOGGER.log(Level.FINE, "Agent contact: resource {0}, time {1}, type {2}", new Object[]{resourceSno, contactTime, contactType});
    }

    private static final class Contact {
        final long time;
        final String type;

        Contact(long time, String type) {
            this.time = time;
            this.type = type;
        }
    }
}
