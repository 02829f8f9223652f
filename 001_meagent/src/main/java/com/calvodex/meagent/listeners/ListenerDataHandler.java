/*
 * Keeps named listeners in the MEListener table and the class names registered under each in
 * MEListenerList, linked by ME_LISTENER_ID. Every method first finds a listener by LISTENER_NAME
 * and then acts on its MEListenerList rows. createListener returns or creates an ID,
 * appendListener adds one class name if absent, and addAllListenerToDB replaces the whole class
 * list. The two deleteListener overloads remove either one class or the listener rows. All of them
 * share one persistence handle taken at construction, and database errors reach callers as
 * DataAccessException.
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

	private Persistence persistence;
	private final Logger logger = MELoggerHandler.getServerLogger();

	/**
	 * Package-private, so instances are made only within the listeners package; the persistence
	 * handle fetched here is reused by every method.
	 */
	ListenerDataHandler() {
		persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
	}

	/**
	 * Returns the ID of the first MEListener row with this name when one exists. Otherwise it
	 * inserts a row holding only the name and reads the ID back from the DataObject that
	 * persistence.add returns, because the row built here was never given one. A second call with
	 * the same name finds the stored row and returns its ID instead of inserting again.
	 */
	protected Long createListener(String listenerName) throws DataAccessException {
		SelectQuery meListenerSelectQuery = new SelectQueryImpl(
				Table.getTable("MEListener"));
    	Criteria meListenerCriteria = new Criteria(new Column("MEListener", "LISTENER_NAME"),listenerName, QueryConstants.EQUAL);
    	meListenerSelectQuery.setCriteria(meListenerCriteria);
    	meListenerSelectQuery.addSelectColumn(new Column(null, "*"));
    	DataObject dataObject = persistence.get(meListenerSelectQuery);
    	logger.log(Level.FINE, "ListenerDataHandler#createListener  Data Access Exception occurred ");

    	if (dataObject != null && !dataObject.isEmpty()) {
    		Row row = dataObject.getFirstRow("MEListener");
    		Long meListenerID = (Long) row.get("ME_LISTENER_ID");
    		return meListenerID;
    	}
    	dataObject = new WritableDataObject();
    	Row row = new Row("MEListener");
    	row.set("LISTENER_NAME",listenerName);
    	dataObject.addRow(row);
    	dataObject = persistence.add(dataObject);
    	row = dataObject.getRow("MEListener");
    	Long meListenerID = (Long) row.get("ME_LISTENER_ID");
		return meListenerID;
	}

	/**
	 * Returns listener rows joined with their MEListenerList rows. Null criteria applies no
	 * filter, so every listener is fetched, and criteria may refer to columns of either table.
	 */
	public DataObject getListenerDO(Criteria criteria) throws DataAccessException {

        DataObject meListenerDataObject = null;
        logger.log(Level.FINE, "getListenerDO(): Fetching Listener details for ", criteria);
        SelectQuery meListenerSelectQuery = new SelectQueryImpl(Table.getTable("MEListener"));
        meListenerSelectQuery.addSelectColumn(new Column(null, "*"));
        meListenerSelectQuery.addJoin(new Join("MEListener", "MEListenerList", new String[]{"ME_LISTENER_ID"}, new String[]{"ME_LISTENER_ID"}, 1));
        if (criteria != null) {
        	meListenerSelectQuery.setCriteria(criteria);
        }
        meListenerDataObject = persistence.get(meListenerSelectQuery);
        return meListenerDataObject;
	}

	/**
	 * Adds className under an existing listener only when that exact ID and class name pair is not
	 * already stored, so repeated calls do not duplicate rows. If no listener has this name the
	 * call does nothing; unlike addAllListenerToDB, it never creates the listener.
	 */
	protected void appendListener(String listenerName, String className) throws DataAccessException {
		SelectQuery meListenerSelectQuery = new SelectQueryImpl(
				Table.getTable("MEListener"));
    	meListenerSelectQuery.addSelectColumn(new Column(null, "*"));
    	Criteria meListenerCriteria = new Criteria(new Column("MEListener", "LISTENER_NAME"),listenerName, QueryConstants.EQUAL);
    	meListenerSelectQuery.setCriteria(meListenerCriteria);
    	DataObject meListerObj = persistence.get(meListenerSelectQuery);
    	logger.log(Level.FINE, "addAllListenerToDB(): Fetching Listener details");
    	if (meListerObj != null && !meListerObj.isEmpty()) {
    		Row row = meListerObj.getFirstRow("MEListener");
    		Long meListenerId = (Long) row.get("ME_LISTENER_ID");
    		
    		SelectQuery meListenerListSelectQuery = new SelectQueryImpl(
    				Table.getTable("MEListenerList"));
    		meListenerListSelectQuery.addSelectColumn(new Column(null, "*"));
    		Criteria meListenerIdCriteria = new Criteria(new Column("MEListenerList", "ME_LISTENER_ID"),meListenerId, QueryConstants.EQUAL);
    		Criteria meListenerClasNameCriteria = new Criteria(new Column("MEListenerList", "LISTENER_CLASSNAME"),className, QueryConstants.EQUAL);
    		meListenerListSelectQuery.setCriteria(meListenerIdCriteria.and(meListenerClasNameCriteria));
    		
    		DataObject meListerListObject = persistence.get(meListenerListSelectQuery);
    		if (meListerListObject == null || meListerListObject.isEmpty()) {
    			meListerListObject = new WritableDataObject();
    			Row listenerRow = new Row("MEListenerList");
    			listenerRow.set("ME_LISTENER_ID", meListenerId);
    			listenerRow.set("LISTENER_CLASSNAME", className);
    			meListerListObject.addRow(listenerRow);
    			persistence.add(meListerListObject);
    			
    		}
    	}
	}

	/**
	 * Makes the stored class list for listenerName equal to classNameList. A name rejected by
	 * MEApplicationUtil.isEmptyString, or a null or empty list, does nothing, so this cannot be
	 * used to clear a list. Duplicate entries in classNameList are stored as duplicate rows.
	 */
	protected void addAllListenerToDB(String listenerName, List<String> classNameList) throws DataAccessException {
		if(!MEApplicationUtil.isEmptyString(listenerName) && classNameList!=null && !classNameList.isEmpty()) {
	    	SelectQuery meListenerSelectQuery = new SelectQueryImpl(
	    			Table.getTable("MEListener"));
	    	meListenerSelectQuery.addSelectColumn(new Column(null, "*"));
	    	Criteria meListenerCriteria = new Criteria(new Column("MEListener", "LISTENER_NAME"),listenerName, QueryConstants.EQUAL);
	    	meListenerSelectQuery.setCriteria(meListenerCriteria);
	    	DataObject meListerObj = persistence.get(meListenerSelectQuery);
	    	logger.log(Level.FINE, "addAllListenerToDB(): Fetching Listener details");
	    	if (meListerObj != null && !meListerObj.isEmpty()) {
	    		Row row = meListerObj.getFirstRow("MEListener");
	    		Long meListenerId = (Long) row.get("ME_LISTENER_ID");
	    		// For an existing listener, all of its current class rows are deleted first and
	    		// the new list is added afterwards in a separate call, so classes left out of
	    		// classNameList are removed.
	    		DeleteQuery meListenerDeleteQuery = new DeleteQueryImpl("MEListenerList");
	    		Criteria meListenerDeleteCriteria = new Criteria(new Column("MEListenerList", "ME_LISTENER_ID"),row.get("ME_LISTENER_ID"), QueryConstants.EQUAL);
	    		meListenerDeleteQuery.setCriteria(meListenerDeleteCriteria);
	    		persistence.delete(meListenerDeleteQuery);
	    		logger.log(Level.FINE, "addAllListenerToDB(): Deleting existing Listener List");
	    		DataObject meNewListenerList = new WritableDataObject();
	    		for (String listenerClassName  : classNameList) {
	    			Row listenerRow = new Row("MEListenerList");
	    			listenerRow.set("ME_LISTENER_ID", meListenerId);
	    			listenerRow.set("LISTENER_CLASSNAME", listenerClassName);
	    			meNewListenerList.addRow(listenerRow);
	    		}

	    		persistence.add(meNewListenerList);
	    	}
	    	else {
	    		// For a new listener, the listener row and its class rows go into one DataObject.
	    		// Each class row takes its ME_LISTENER_ID from the listener row before the add,
	    		// and a single persistence.add writes them all.
	    		DataObject meNewListenerDO= new WritableDataObject();
	    		Row meListenerRow = new Row("MEListener");
	    		meListenerRow.set("LISTENER_NAME", listenerName);
	    		meNewListenerDO.addRow(meListenerRow);
	    		for (String className : classNameList) {
	    			Row meListenerListRow = new Row("MEListenerList");
	    			meListenerListRow.set("LISTENER_CLASSNAME", className);
	    			meListenerListRow.set("ME_LISTENER_ID", meListenerRow.get("ME_LISTENER_ID"));
	    			meNewListenerDO.addRow(meListenerListRow);
	    		}
	    		persistence.add(meNewListenerDO);
	    	}
		}
	}

	/**
	 * Removes one class name from the named listener. Nothing happens if either argument is null
	 * or no listener has this name.
	 */
	protected void deleteListener(String listenerName,String className) throws DataAccessException {
		if (listenerName != null && className != null) {
			Criteria meListenerCriteria = new Criteria(new Column("MEListener", "LISTENER_NAME"),listenerName, QueryConstants.EQUAL);
			DataObject meListenerJoinDO = getListenerDO(meListenerCriteria);
			Row meListenerRow = meListenerJoinDO.getFirstRow("MEListener");
			if (meListenerRow == null) {
				return;
			}
			Long meListenerId = (Long) meListenerRow.get("ME_LISTENER_ID");
			DeleteQuery meListenerDeleteQuery = new DeleteQueryImpl("MEListenerList");
			Criteria meListenerCLassNameCriteria = new Criteria(new Column("MEListenerList", "LISTENER_CLASSNAME"),className, QueryConstants.EQUAL);
			Criteria meListenerIdCriteria = new Criteria(new Column("MEListenerList", "ME_LISTENER_ID"),meListenerId, QueryConstants.EQUAL);
			// Only the row matching both this listener's ID and the class name is deleted; the
			// listener row and its other classes stay.
			meListenerDeleteQuery.setCriteria(meListenerIdCriteria.and(meListenerCLassNameCriteria));
			persistence.delete(meListenerDeleteQuery);
		}
	}

	/**
	 * Deletes every MEListener row with this name; a null name does nothing.
	 */
	protected void deleteListener(String listenerName) throws DataAccessException {
		if (listenerName != null) {
			Criteria meListenerCriteria = new Criteria(new Column("MEListener", "LISTENER_NAME"),listenerName, QueryConstants.EQUAL);
			DeleteQuery meListenerDeleteQuery = new DeleteQueryImpl("MEListener");
			meListenerDeleteQuery.setCriteria(meListenerCriteria);
			persistence.delete(meListenerDeleteQuery);
		}
	}
}
