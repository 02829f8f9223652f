/*
 * Exercises ListenerHandler against the database of the launched server. Listener names live in
 * MEListener and their class names in MEListenerList, and both are checked through the handler's
 * own queries and by reading the tables directly. The lifecycle test depends on its step order,
 * because each assertion reads the state the previous calls left. The error test covers refusals
 * with MEAgentException codes and the silent outcomes for listeners that do not exist.
 */
package com.calvodex.meagent.listeners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.meagent.LaunchedServer;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ListenerHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        LaunchedServer.start();
    }

    /** A listener is created once, its class list appended to, replaced and trimmed, and the listener deleted. */
    @Test
    void listenerLifecycle() throws Exception {
        ListenerHandler handler = new ListenerHandler();
        Long id = handler.createListener("audit");
        // createListener is idempotent: a second call for the same name returns the same id and
        // adds no row, as the count below shows.
        assertEquals(id, handler.createListener("audit"));
        assertEquals(1, LaunchedServer.rows("MEListener", new Criteria(new Column("MEListener", "LISTENER_NAME"), "audit", 0)).size());
        assertTrue(handler.isListenerPresent("audit"));
        // A listener with no classes yet is present but has no list.
        assertFalse(handler.isListenerListPresent("audit"));

        handler.appendListener("audit", "a.First");
        // A repeated class name is not stored twice: two appends of a.First plus one of a.Second
        // leave two rows.
        handler.appendListener("audit", "a.First");
        handler.appendListener("audit", "a.Second");
        assertEquals(List.of("a.First", "a.Second"), handler.fetchListenerList("audit"));
        assertEquals(2, LaunchedServer.rows("MEListenerList", new Criteria(new Column("MEListenerList", "ME_LISTENER_ID"), id, 0)).size());

        // addAllListenerList replaces the whole list instead of appending to it.
        handler.addAllListenerList("audit", List.of("b.Only"));
        assertEquals(List.of("b.Only"), handler.fetchListenerList("audit"));
        handler.removeListenerClass("audit", "b.Only");
        assertEquals(List.of(), handler.fetchListenerList("audit"));
        // After the last class is removed, fetchListenerList gives an empty list while the
        // listener still exists, and isListenerListPresent reports false.
        assertFalse(handler.isListenerListPresent("audit"));

        handler.deleteListener("audit");
        assertFalse(handler.isListenerPresent("audit"));
        // After deletion fetchListenerList returns null, which tells a missing listener apart from
        // an empty one.
        assertNull(handler.fetchListenerList("audit"));

        // addAllListenerList creates a listener that is absent
        handler.addAllListenerList("created", List.of("c.One", "c.Two"));
        assertEquals(List.of("c.One", "c.Two"), handler.fetchListenerList("created"));
    }

    /** Error paths: blank names and empty lists are refused; appending to an unknown listener stores nothing and removing from one does nothing; unknown classes are not instantiated. */
    @Test
    void invalidInputIsRefused() throws Exception {
        ListenerHandler handler = new ListenerHandler();
        assertEquals(MEAgentErrorCodes.INVALID_OBJECT, assertThrows(MEAgentException.class, () -> handler.createListener("")).getErrorCodes());
        assertEquals(MEAgentErrorCodes.INVALID_OBJECT, assertThrows(MEAgentException.class, () -> handler.appendListener("audit2", null)).getErrorCodes());
        assertEquals(MEAgentErrorCodes.INVALID_OBJECT, assertThrows(MEAgentException.class, () -> handler.addAllListenerList("audit2", List.of())).getErrorCodes());
        // Appending to a listener that was never created still returns true, yet creates no
        // listener.
        assertTrue(handler.appendListener("never-created", "x.Y"));
        assertFalse(handler.isListenerPresent("never-created"));
        // There is no assertion here: removing from an unknown listener must simply not throw.
        handler.removeListenerClass("never-created", "x.Y");
        // A class name that cannot be loaded surfaces as EXTERNAL_ERROR.
        assertEquals(MEAgentErrorCodes.EXTERNAL_ERROR, assertThrows(MEAgentException.class, () -> handler.getClassInstance("no.such.Listener")).getErrorCodes());
    }
}
