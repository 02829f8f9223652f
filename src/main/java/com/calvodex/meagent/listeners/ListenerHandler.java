/*
 * Public entry point for managing named listeners and their class names. Each data method rejects
 * input that MEApplicationUtil.isEmptyString flags by throwing an MEAgentException with
 * INVALID_OBJECT, then creates a fresh ListenerDataHandler, delegates the database work to it and
 * logs the outcome. A DataAccessException from the data layer is logged at SEVERE and rethrown as
 * an MEAgentException with EXTERNAL_ERROR carrying the original message. The read methods query
 * with a LISTENER_NAME criteria through getListenerDO and inspect the joined rows, and
 * getClassInstance builds an object from a class name by reflection.
 */
package com.calvodex.meagent.listeners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.util.MEApplicationUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ListenerHandler {

    private final Logger logger = MELoggerHandler.getServerLogger();

    /**
     * Returns the id of the listener with this name, inserting it first when absent, so repeated
     * calls with the same name return the same id.
     */
    public Long createListener(String listenerName) throws MEAgentException {
        if (MEApplicationUtil.isEmptyString(listenerName)) {
            this.logger.log(Level.SEVERE, "ListenerHandler#createListener  Empty / invalid params are given ");
            throw new MEAgentException("Invalid Input", MEAgentErrorCodes.INVALID_OBJECT);
        }
        ListenerDataHandler listenerDataHandler = new ListenerDataHandler();
        Long listenerID = null;
        try {
            listenerID = listenerDataHandler.createListener(listenerName);
            // A null id from the data layer is treated as a failure; this MEAgentException is not
            // caught by the DataAccessException handler below and reaches the caller directly.
            if (listenerID == null) {
                this.logger.log(Level.WARNING, "ListenerHandler#createListener Error while creating the Listener ");
                throw new MEAgentException("Exception while creating Listener", MEAgentErrorCodes.EXTERNAL_ERROR);
            }
            this.logger.log(Level.INFO, "ListenerHandler#createListener Successfully created the listener: {0}", listenerName);
            return listenerID;
        } catch (DataAccessException e) {
            this.logger.log(Level.SEVERE, "ListenerHandler#createListener  Data Access Exception occurred ", e);
            throw new MEAgentException(e.getMessage(), MEAgentErrorCodes.EXTERNAL_ERROR);
        }
    }

    /**
     * Returns true whenever the data call finishes without a DataAccessException, including when
     * no listener with this name exists and so nothing was stored.
     */
    public boolean appendListener(String listenerName, String className) throws MEAgentException {
        if (MEApplicationUtil.isEmptyString(listenerName) || MEApplicationUtil.isEmptyString(className)) {
            this.logger.log(Level.SEVERE, "ListenerHandler#appendListener  Empty / invalid params are given ");
            throw new MEAgentException("Invalid Input", MEAgentErrorCodes.INVALID_OBJECT);
        }
        ListenerDataHandler listenerDataHandler = new ListenerDataHandler();
        try {
            listenerDataHandler.appendListener(listenerName, className);
            this.logger.log(Level.INFO, "ListenerHandler#appendListener  Successfully added class name: {0} to Listener: {1} ", new Object[]{className, listenerName});
            return true;
        } catch (DataAccessException e) {
            this.logger.log(Level.SEVERE, "ListenerHandler#appendListener  Data Access Exception occurred ", e);
            throw new MEAgentException(e.getMessage(), MEAgentErrorCodes.EXTERNAL_ERROR);
        }
    }

    /**
     * Replaces the listener's whole class list, or creates the listener with that list; an empty
     * list throws here, whereas the data layer on its own would just return.
     */
    public void addAllListenerList(String listenerName, List<String> classNames) throws MEAgentException {
        if (MEApplicationUtil.isEmptyString(listenerName) || classNames == null || classNames.isEmpty()) {
            this.logger.log(Level.SEVERE, "ListenerHandler#addAllListenerList  Empty / invalid params are given ");
            throw new MEAgentException("Invalid Input", MEAgentErrorCodes.INVALID_OBJECT);
        }
        ListenerDataHandler listenerDataHandler = new ListenerDataHandler();
        try {
            listenerDataHandler.addAllListenerToDB(listenerName, classNames);
            this.logger.log(Level.INFO, "ListenerHandler#addAllListenerList  Successfully added class name: {0} to Listener: {1} ", new Object[]{classNames.toString(), listenerName});
        } catch (DataAccessException e) {
            this.logger.log(Level.SEVERE, "ListenerHandler#addAllListenerList  Data Access Exception occurred ", e);
            throw new MEAgentException(e.getMessage(), MEAgentErrorCodes.EXTERNAL_ERROR);
        }
    }

    /**
     * True only when the joined result contains at least one MEListenerList row for this name, so
     * a listener with no registered classes gives false.
     */
    public boolean isListenerListPresent(String listenerName) throws MEAgentException {
        try {
            // The validation sits inside the try, but the MEAgentException it throws is not a
            // DataAccessException, so it reaches the caller unchanged.
            if (MEApplicationUtil.isEmptyString(listenerName)) {
                this.logger.log(Level.SEVERE, "ListenerHandler#isListenerListPresent  Empty / invalid params are given ");
                throw new MEAgentException("Invalid Input", MEAgentErrorCodes.INVALID_OBJECT);
            }
            ListenerDataHandler listenerDataHandler = new ListenerDataHandler();
            Criteria meListenerCriteria = new Criteria(new Column("MEListener", "LISTENER_NAME"), listenerName, QueryConstants.EQUAL);
            DataObject dataObject = listenerDataHandler.getListenerDO(meListenerCriteria);
            this.logger.log(Level.INFO, "ListenerHandler#isListenerListPresent  Successfully fetched class names for Listener: {0} ", new Object[]{listenerName});
            if (dataObject == null || dataObject.isEmpty()) {
                return false;
            }
            Iterator row = dataObject.getRows("MEListenerList");
            if (row.hasNext()) {
                return true;
            }
            return false;
        } catch (DataAccessException e) {
            this.logger.log(Level.SEVERE, "ListenerHandler#isListenerListPresent  Data Access Exception occurred ", e);
            throw new MEAgentException(e.getMessage(), MEAgentErrorCodes.EXTERNAL_ERROR);
        }
    }

    /**
     * Checks only whether the joined query returned any rows for this name; unlike
     * isListenerListPresent, it does not look at the MEListenerList rows.
     */
    public boolean isListenerPresent(String listenerName) throws MEAgentException {
        try {
            if (MEApplicationUtil.isEmptyString(listenerName)) {
                this.logger.log(Level.SEVERE, "ListenerHandler#isListenerPresent  Empty / invalid params are given ");
                throw new MEAgentException("Invalid Input", MEAgentErrorCodes.INVALID_OBJECT);
            }
            ListenerDataHandler listenerDataHandler = new ListenerDataHandler();
            Criteria meListenerCriteria = new Criteria(new Column("MEListener", "LISTENER_NAME"), listenerName, QueryConstants.EQUAL);
            DataObject dataObject = listenerDataHandler.getListenerDO(meListenerCriteria);
            this.logger.log(Level.INFO, "ListenerHandler#isListenerPresent  Successfully fetched class names for Listener: {0} ", new Object[]{listenerName});
            if (dataObject == null || dataObject.isEmpty()) {
                return false;
            }
            return true;
        } catch (DataAccessException e) {
            this.logger.log(Level.SEVERE, "ListenerHandler#isListenerPresent  Data Access Exception occurred ", e);
            throw new MEAgentException(e.getMessage(), MEAgentErrorCodes.EXTERNAL_ERROR);
        }
    }

    /**
     * Returns null when the query finds nothing for the name. Otherwise it returns a new list of
     * LISTENER_CLASSNAME values in the order the rows come back, and that list may be empty, so
     * callers must handle both cases.
     */
    public List<String> fetchListenerList(String listenerName) throws MEAgentException {
        if (MEApplicationUtil.isEmptyString(listenerName)) {
            this.logger.log(Level.SEVERE, "ListenerHandler#fetchListenerList  Empty / invalid params are given ");
            throw new MEAgentException("Invalid Input", MEAgentErrorCodes.INVALID_OBJECT);
        }
        List<String> classNameList = null;
        ListenerDataHandler listenerDataHandler = new ListenerDataHandler();
        Criteria meListenerCriteria = new Criteria(new Column("MEListener", "LISTENER_NAME"), listenerName, QueryConstants.EQUAL);
        try {
            DataObject listenerDO = listenerDataHandler.getListenerDO(meListenerCriteria);
            this.logger.log(Level.INFO, "ListenerHandler#fetchListenerList  Successfully fetched class list for Listener: {0} ", new Object[]{listenerName});
            if (listenerDO != null && !listenerDO.isEmpty()) {
                Iterator listenerListRows = listenerDO.getRows("MEListenerList");
                classNameList = new ArrayList<>();
                while (listenerListRows.hasNext()) {
                    Row listenerRow = (Row) listenerListRows.next();
                    String className = (String) listenerRow.get("LISTENER_CLASSNAME");
                    classNameList.add(className);
                }
            }
            return classNameList;
        } catch (DataAccessException e) {
            this.logger.log(Level.SEVERE, "ListenerHandler#fetchListenerList  Data Access Exception occurred ", e);
            throw new MEAgentException(e.getMessage(), MEAgentErrorCodes.EXTERNAL_ERROR);
        }
    }

    /**
     * Removes one class name from the listener and keeps the listener row and its other classes; a
     * missing listener or class ends quietly and is still logged as a success.
     */
    public void removeListenerClass(String listenerName, String className) throws MEAgentException {
        if (MEApplicationUtil.isEmptyString(listenerName) || MEApplicationUtil.isEmptyString(className)) {
            this.logger.log(Level.SEVERE, "ListenerHandler#removeListenerClass  Empty / invalid params are given ");
            throw new MEAgentException("Invalid Input", MEAgentErrorCodes.INVALID_OBJECT);
        }
        try {
            ListenerDataHandler listenerDataHandler = new ListenerDataHandler();
            listenerDataHandler.deleteListener(listenerName, className);
            this.logger.log(Level.INFO, "ListenerHandler#removeListenerClass  Successfully deleted class name {0} from Listener: {1} ", new Object[]{className, listenerName});
        } catch (DataAccessException e) {
            this.logger.log(Level.SEVERE, "ListenerHandler#removeListenerClass  Data Access Exception occurred ", e);
            throw new MEAgentException(e.getMessage(), MEAgentErrorCodes.EXTERNAL_ERROR);
        }
    }

    /**
     * Removes the MEListener row for this name through the data layer's one-argument
     * deleteListener.
     */
    public void deleteListener(String listenerName) throws MEAgentException {
        if (MEApplicationUtil.isEmptyString(listenerName)) {
            this.logger.log(Level.SEVERE, "ListenerHandler#deleteListener  Empty / invalid params are given ");
            throw new MEAgentException("Invalid Input", MEAgentErrorCodes.INVALID_OBJECT);
        }
        try {
            ListenerDataHandler listenerDataHandler = new ListenerDataHandler();
            listenerDataHandler.deleteListener(listenerName);
            this.logger.log(Level.INFO, "ListenerHandler#deleteListener  Successfully deleted Listener: {0} ", new Object[]{listenerName});
        } catch (DataAccessException e) {
            this.logger.log(Level.SEVERE, "ListenerHandler#deleteListener  Data Access Exception occurred ", e);
            throw new MEAgentException(e.getMessage(), MEAgentErrorCodes.EXTERNAL_ERROR);
        }
    }

    /**
     * Loads className with Class.forName and calls its no-argument constructor through
     * newInstance, so the class must be visible to this class's loader and have an accessible
     * no-argument constructor. Each reflective failure becomes EXTERNAL_ERROR with a message
     * naming the exception type, and the original exception is not attached. Exceptions thrown by
     * the constructor itself are not caught here.
     */
    public Object getClassInstance(String className) throws MEAgentException {
        if (MEApplicationUtil.isEmptyString(className)) {
            this.logger.log(Level.SEVERE, "ListenerHandler#getClassInstance  Empty / invalid params are given ");
            throw new MEAgentException("Invalid Input", MEAgentErrorCodes.INVALID_OBJECT);
        }
        try {
            if (className == null || className.trim().isEmpty()) {
                return null;
            }
            return Class.forName(className).newInstance();
        } catch (ClassNotFoundException e) {
            throw new MEAgentException("ListenerHandler#getClassInstance ClassNotFoundException exception ", MEAgentErrorCodes.EXTERNAL_ERROR);
        } catch (InstantiationException e) {
            throw new MEAgentException("ListenerHandler#getClassInstance InstantiationException exception ", MEAgentErrorCodes.EXTERNAL_ERROR);
        } catch (IllegalAccessException e) {
            throw new MEAgentException("ListenerHandler#getClassInstance IllegalAccessException exception ", MEAgentErrorCodes.EXTERNAL_ERROR);
        }
    }
}
