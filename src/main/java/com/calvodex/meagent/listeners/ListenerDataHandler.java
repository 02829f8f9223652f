/*
 * Stores named listeners and the class names registered under each, using two tables: MEListener
 * holds one row per LISTENER_NAME with its ME_LISTENER_ID, and MEListenerList holds
 * (ME_LISTENER_ID, LISTENER_CLASSNAME) rows that point back to it. Most methods first look the
 * listener up by name, take ME_LISTENER_ID from the first matching row, and then read, add or
 * delete MEListenerList rows keyed by that id. All access goes through the Persistence instance
 * fetched in the constructor, and DataAccessException is passed to the caller unchanged.
 * ListenerHandler validates input and then calls into these methods.
 */
package com.calvodex.meagent.listeners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ListenerDataHandler {

    /**
     * Set once per instance in the constructor; every query, insert and delete in this class goes
     * through it.
     */
    private Persistence persistence;

    private final Logger logger = MELoggerHandler.getServerLogger();

    /**
     * Package-private, so instances can only be built from this package; ListenerHandler creates a
     * new one for each operation, which fetches the persistence handle again each time.
     */
    ListenerDataHandler() {
        this.persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
    }

    /**
     * creates listener, or returns the id of the existing one
     *
     * @param listenerName
     * @return Long Id
     */
    protected Long createListener(String listenerName) throws DataAccessException {
        Long listenerID = null;
        // The name is looked up before inserting, so a repeated call with the same name returns
        // the existing id instead of adding a second MEListener row.
        SelectQuery meListenerSelectQuery = new SelectQueryImpl(Table.getTable("MEListener"));
        Criteria meListenerCriteria = new Criteria(new Column("MEListener", "LISTENER_NAME"), listenerName, QueryConstants.EQUAL);
        meListenerSelectQuery.setCriteria(meListenerCriteria);
        meListenerSelectQuery.addSelectColumn(new Column(null, "*"));
        DataObject dataObject = this.persistence.get(meListenerSelectQuery);
        this.logger.log(Level.FINE, "ListenerDataHandler#createListener  Data Access Exception occurred ");
        // When rows match, the id of the first one is returned and nothing is written; e.g. name
        // "x" already stored with id 5 gives 5.
        if (dataObject != null && !dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("MEListener");
            listenerID = (Long) row.get("ME_LISTENER_ID");
            return listenerID;
        }
        dataObject = new WritableDataObject();
        Row row = new Row("MEListener");
        row.set("LISTENER_NAME", listenerName);
        dataObject.addRow(row);
        // add returns the stored DataObject, and the id is read from that returned object, because
        // the row built above sets only LISTENER_NAME.
        dataObject = this.persistence.add(dataObject);
        row = dataObject.getRow("MEListener");
        listenerID = (Long) row.get("ME_LISTENER_ID");
        return listenerID;
    }

    /**
     * Return a Join dataobject of all listener data
     *
     * @param criteria
     * @return DataObject
     */
    public DataObject getListenerDO(Criteria criteria) throws DataAccessException {
        DataObject meListenerDataObject = null;
        this.logger.log(Level.FINE, "getListenerDO(): Fetching Listener details for ", criteria);
        SelectQuery meListenerSelectQuery = new SelectQueryImpl(Table.getTable("MEListener"));
        meListenerSelectQuery.addSelectColumn(new Column(null, "*"));
        // Joins MEListener to MEListenerList on ME_LISTENER_ID so that one query returns the
        // listener row together with its class-name rows; the join type is the constant 1.
        meListenerSelectQuery.addJoin(new Join("MEListener", "MEListenerList", new String[]{"ME_LISTENER_ID"}, new String[]{"ME_LISTENER_ID"}, 1));
        // A null criteria leaves the query unfiltered, so every listener and its class rows are
        // read.
        if (criteria != null) {
            meListenerSelectQuery.setCriteria(criteria);
        }
        meListenerDataObject = this.persistence.get(meListenerSelectQuery);
        return meListenerDataObject;
    }

    /**
     * Adds one class name to an existing listener, skipping the insert when that exact pair is
     * already stored; when no listener has this name, nothing is written and no exception is
     * raised.
     */
    protected void appendListener(String listenerName, String className) throws DataAccessException {
        SelectQuery meListenerSelectQuery = new SelectQueryImpl(Table.getTable("MEListener"));
        meListenerSelectQuery.addSelectColumn(new Column(null, "*"));
        Criteria meListenerCriteria = new Criteria(new Column("MEListener", "LISTENER_NAME"), listenerName, QueryConstants.EQUAL);
        meListenerSelectQuery.setCriteria(meListenerCriteria);
        DataObject meListerObj = this.persistence.get(meListenerSelectQuery);
        this.logger.log(Level.FINE, "addAllListenerToDB(): Fetching Listener details");
        if (meListerObj != null && !meListerObj.isEmpty()) {
            Row row = meListerObj.getFirstRow("MEListener");
            Long meListenerId = (Long) row.get("ME_LISTENER_ID");
            SelectQuery meListenerListSelectQuery = new SelectQueryImpl(Table.getTable("MEListenerList"));
            meListenerListSelectQuery.addSelectColumn(new Column(null, "*"));
            Criteria meListenerIdCriteria = new Criteria(new Column("MEListenerList", "ME_LISTENER_ID"), meListenerId, QueryConstants.EQUAL);
            Criteria meListenerClasNameCriteria = new Criteria(new Column("MEListenerList", "LISTENER_CLASSNAME"), className, QueryConstants.EQUAL);
            // Both the id and the class name must match, so only this exact pair counts as already
            // present; other class names of the same listener do not block the insert.
            meListenerListSelectQuery.setCriteria(meListenerIdCriteria.and(meListenerClasNameCriteria));
            DataObject meListerListObject = this.persistence.get(meListenerListSelectQuery);
            if (meListerListObject == null || meListerListObject.isEmpty()) {
                meListerListObject = new WritableDataObject();
                Row listenerRow = new Row("MEListenerList");
                listenerRow.set("ME_LISTENER_ID", meListenerId);
                listenerRow.set("LISTENER_CLASSNAME", className);
                meListerListObject.addRow(listenerRow);
                this.persistence.add(meListerListObject);
            }
        }
    }

    /**
     * Replaces the class list of the listener in the db, creating the listener if it does not exist
     *
     * @param listenerName,classNameList
     */
    protected void addAllListenerToDB(String listenerName, List<String> classNameList) throws DataAccessException {
        // Returns before any database call on an empty name or on a null or empty list, so an
        // empty list cannot be used here to clear a listener's classes.
        if (MEApplicationUtil.isEmptyString(listenerName) || classNameList == null || classNameList.isEmpty()) {
            return;
        }
        SelectQuery meListenerSelectQuery = new SelectQueryImpl(Table.getTable("MEListener"));
        meListenerSelectQuery.addSelectColumn(new Column(null, "*"));
        Criteria meListenerCriteria = new Criteria(new Column("MEListener", "LISTENER_NAME"), listenerName, QueryConstants.EQUAL);
        meListenerSelectQuery.setCriteria(meListenerCriteria);
        DataObject meListerObj = this.persistence.get(meListenerSelectQuery);
        this.logger.log(Level.FINE, "addAllListenerToDB(): Fetching Listener details");
        if (meListerObj != null && !meListerObj.isEmpty()) {
            Row row = meListerObj.getFirstRow("MEListener");
            Long meListenerId = (Long) row.get("ME_LISTENER_ID");
            // For an existing listener, all of its MEListenerList rows are deleted before the new
            // ones are added, so the stored list ends up equal to classNameList rather than merged
            // with it; e.g. stored [A, B] with input [B, C] leaves [B, C].
            DeleteQuery meListenerDeleteQuery = new DeleteQueryImpl("MEListenerList");
            Criteria meListenerDeleteCriteria = new Criteria(new Column("MEListenerList", "ME_LISTENER_ID"), row.get("ME_LISTENER_ID"), QueryConstants.EQUAL);
            meListenerDeleteQuery.setCriteria(meListenerDeleteCriteria);
            this.persistence.delete(meListenerDeleteQuery);
            this.logger.log(Level.FINE, "addAllListenerToDB(): Deleting existing Listener List");
            DataObject meNewListenerList = new WritableDataObject();
            // One row is built per list entry, in list order, so duplicate entries each produce
            // their own row.
            for (String listenerClassName : classNameList) {
                Row listenerRow = new Row("MEListenerList");
                listenerRow.set("ME_LISTENER_ID", meListenerId);
                listenerRow.set("LISTENER_CLASSNAME", listenerClassName);
                meNewListenerList.addRow(listenerRow);
            }
            this.persistence.add(meNewListenerList);
        } else {
            // For a new listener, the MEListener row and all of its MEListenerList rows are placed
            // in one DataObject and written with a single add call.
            DataObject meNewListenerDO = new WritableDataObject();
            Row meListenerRow = new Row("MEListener");
            meListenerRow.set("LISTENER_NAME", listenerName);
            meNewListenerDO.addRow(meListenerRow);
            for (String className : classNameList) {
                Row meListenerListRow = new Row("MEListenerList");
                meListenerListRow.set("LISTENER_CLASSNAME", className);
                meListenerListRow.set("ME_LISTENER_ID", meListenerRow.get("ME_LISTENER_ID"));
                meNewListenerDO.addRow(meListenerListRow);
            }
            this.persistence.add(meNewListenerDO);
        }
    }

    /**
     * Removes the class name from the listener's list but does not delete the listener
     *
     * @param listenerName
     * @param className
     */
    protected void deleteListener(String listenerName, String className) throws DataAccessException {
        // Null arguments return quietly; ListenerHandler already rejects empty strings before
        // calling this.
        if (listenerName == null || className == null) {
            return;
        }
        Criteria meListenerCriteria = new Criteria(new Column("MEListener", "LISTENER_NAME"), listenerName, QueryConstants.EQUAL);
        // Only the MEListener part of the joined result is used here, to turn the name into its
        // id.
        DataObject meListenerJoinDO = getListenerDO(meListenerCriteria);
        Row meListenerRow = meListenerJoinDO.getFirstRow("MEListener");
        // No listener has this name, so there is nothing to delete.
        if (meListenerRow == null) {
            return;
        }
        Long meListenerId = (Long) meListenerRow.get("ME_LISTENER_ID");
        DeleteQuery meListenerDeleteQuery = new DeleteQueryImpl("MEListenerList");
        Criteria meListenerCLassNameCriteria = new Criteria(new Column("MEListenerList", "LISTENER_CLASSNAME"), className, QueryConstants.EQUAL);
        Criteria meListenerIdCriteria = new Criteria(new Column("MEListenerList", "ME_LISTENER_ID"), meListenerId, QueryConstants.EQUAL);
        // Only rows carrying both this id and this class name are deleted; the MEListener row
        // stays, even if this leaves it with no classes.
        meListenerDeleteQuery.setCriteria(meListenerIdCriteria.and(meListenerCLassNameCriteria));
        this.persistence.delete(meListenerDeleteQuery);
    }

    /**
     * Deletes the listener from the db
     *
     * @param listenerName
     */
    protected void deleteListener(String listenerName) throws DataAccessException {
        if (listenerName == null) {
            return;
        }
        Criteria meListenerCriteria = new Criteria(new Column("MEListener", "LISTENER_NAME"), listenerName, QueryConstants.EQUAL);
        // Deletes the MEListener rows matching the name; this method itself issues no delete
        // against MEListenerList.
        DeleteQuery meListenerDeleteQuery = new DeleteQueryImpl("MEListener");
        meListenerDeleteQuery.setCriteria(meListenerCriteria);
        this.persistence.delete(meListenerDeleteQuery);
    }
}
