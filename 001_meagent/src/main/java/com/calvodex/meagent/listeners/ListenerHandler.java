/*
 * Validates listener names and class names, hands storage of listeners and their class lists to a
 * new ListenerDataHandler on every call, and turns each DataAccessException into an
 * MEAgentException with EXTERNAL_ERROR, while blank input becomes INVALID_OBJECT. Lookups filter
 * the MEListener table on LISTENER_NAME and read class entries from the MEListenerList rows of the
 * returned DataObject. No state is shared between calls apart from the server logger, so the
 * methods can be called in any order. getClassInstance can then turn a class name, such as one
 * from fetchListenerList, into an object by reflection.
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
	/**
	 * Named server logger from MELoggerHandler; every instance of this class writes to the same
	 * java.util.logging logger.
	 */
	private final Logger logger = MELoggerHandler.getServerLogger();
	/**
	 * Creates a listener row for the name and returns the id the data layer reports; a null id is
	 * treated as a failure and raised as EXTERNAL_ERROR rather than returned.
	 */
	public Long createListener(String listenerName) throws MEAgentException{
		if(MEApplicationUtil.isEmptyString(listenerName)){
			logger.log(Level.SEVERE,"ListenerHandler#createListener  Empty / invalid params are given ");
			throw new MEAgentException("Invalid Input",MEAgentErrorCodes.INVALID_OBJECT);
		}
		ListenerDataHandler listenerDataHandler=new ListenerDataHandler();
		Long listenerID=null;
		
		try {
			listenerID=listenerDataHandler.createListener(listenerName);
			if(listenerID==null){
				logger.log(Level.WARNING,"ListenerHandler#createListener Error while creating the Listener ");
				throw new MEAgentException("Exception while creating Listener",MEAgentErrorCodes.EXTERNAL_ERROR);
			}
			logger.log(Level.INFO,"ListenerHandler#createListener Successfully created the listener: ",listenerName);
			return listenerID;
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE,"ListenerHandler#createListener  Data Access Exception occurred ",e);
			// Only the message of the DataAccessException is kept here and in the other methods;
			// the cause is logged just above but is not chained into the MEAgentException.
			throw new MEAgentException(e.getMessage(),MEAgentErrorCodes.EXTERNAL_ERROR);
		}
	}//End createListener

	/**
	 * Adds one class name to the named listener's list and returns true whenever the data layer
	 * does not throw, so the result is never false.
	 */
	public boolean appendListener(String listenerName, String className) throws MEAgentException{
		if(MEApplicationUtil.isEmptyString(listenerName) || MEApplicationUtil.isEmptyString(className)){
			logger.log(Level.SEVERE,"ListenerHandler#appendListener  Empty / invalid params are given ");
			throw new MEAgentException("Invalid Input",MEAgentErrorCodes.INVALID_OBJECT);
		}
		ListenerDataHandler listenerDataHandler=new ListenerDataHandler();
		
		try {
			listenerDataHandler.appendListener(listenerName,className);
			logger.log(Level.INFO,"ListenerHandler#appendListener  Successfully added class name: {0} to Listener: {1} ",
					new Object[]{className,listenerName});
			return true;
		
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE,"ListenerHandler#appendListener  Data Access Exception occurred ",e);
			throw new MEAgentException(e.getMessage(),MEAgentErrorCodes.EXTERNAL_ERROR);
		}
	}//End appendListener
	
	
	
	/**
	 * Stores a whole list of class names for the listener in one data-layer call; a null or empty
	 * list is rejected up front instead of being treated as a no-op.
	 */
	public void addAllListenerList(String listenerName, List<String> classNames) throws MEAgentException{
		if(MEApplicationUtil.isEmptyString(listenerName) || (classNames==null || classNames.isEmpty())){
			logger.log(Level.SEVERE,"ListenerHandler#addAllListenerList  Empty / invalid params are given ");
			throw new MEAgentException("Invalid Input",MEAgentErrorCodes.INVALID_OBJECT);
		}
		ListenerDataHandler listenerDataHandler=new ListenerDataHandler();
		
		try {
			listenerDataHandler.addAllListenerToDB(listenerName,classNames);
			logger.log(Level.INFO,"ListenerHandler#addAllListenerList  Successfully added class name: {0} to Listener: {1} ",
					new Object[]{classNames.toString(),listenerName});
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE,"ListenerHandler#addAllListenerList  Data Access Exception occurred ",e);
			throw new MEAgentException(e.getMessage(),MEAgentErrorCodes.EXTERNAL_ERROR);
		}
	}//End addAllListenerList
	
	/**
	 * True only when the listener exists and at least one MEListenerList row came back with it; a
	 * listener with no classes gives false, the same as a missing listener.
	 */
	public boolean isListenerListPresent(String listenerName) throws MEAgentException{
		try {
			
			if(MEApplicationUtil.isEmptyString(listenerName)){
				logger.log(Level.SEVERE,"ListenerHandler#isListenerListPresent  Empty / invalid params are given ");
				// This throw sits inside the try but is not a DataAccessException, so it passes
				// straight out to the caller.
				throw new MEAgentException("Invalid Input",MEAgentErrorCodes.INVALID_OBJECT);
			}
			ListenerDataHandler listenerDataHandler=new ListenerDataHandler();
			Criteria meListenerCriteria=new Criteria(
					new Column("MEListener", "LISTENER_NAME"),listenerName, QueryConstants.EQUAL);
			DataObject dataObject=listenerDataHandler.getListenerDO(meListenerCriteria);
			logger.log(Level.INFO,"ListenerHandler#isListenerListPresent  Successfully fetched class names for Listener: {0} ",
					new Object[]{listenerName});
			// A null or empty DataObject means no MEListener row matched the name.
			if(dataObject==null || dataObject.isEmpty()){
				return false;
			}else{
				Iterator row=dataObject.getRows("MEListenerList");
				if(row.hasNext()){
					return true;
				}else{
					return false;
				}
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE,"ListenerHandler#isListenerListPresent  Data Access Exception occurred ",e);
			throw new MEAgentException(e.getMessage(),MEAgentErrorCodes.EXTERNAL_ERROR);
		}
		
	}//End isListenerListPresent
	
	/**
	 * Unlike isListenerListPresent, any non-empty DataObject counts, so a listener with zero
	 * classes still returns true.
	 */
	public boolean isListenerPresent(String listenerName) throws MEAgentException{
		try {
			
			if(MEApplicationUtil.isEmptyString(listenerName)){
				logger.log(Level.SEVERE,"ListenerHandler#isListenerPresent  Empty / invalid params are given ");
				throw new MEAgentException("Invalid Input",MEAgentErrorCodes.INVALID_OBJECT);
			}
			ListenerDataHandler listenerDataHandler=new ListenerDataHandler();
			Criteria meListenerCriteria=new Criteria(
					new Column("MEListener", "LISTENER_NAME"),listenerName, QueryConstants.EQUAL);
			DataObject dataObject=listenerDataHandler.getListenerDO(meListenerCriteria);
			logger.log(Level.INFO,"ListenerHandler#isListenerPresent  Successfully fetched class names for Listener: {0} ",
					new Object[]{listenerName});
			if(dataObject==null || dataObject.isEmpty()){
				return false;
			}else{
				return true;
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE,"ListenerHandler#isListenerPresent  Data Access Exception occurred ",e);
			throw new MEAgentException(e.getMessage(),MEAgentErrorCodes.EXTERNAL_ERROR);
		}
	}//End isListenerPresent
	


	/**
	 * Returns null when no listener matches but an empty list when the listener exists without
	 * MEListenerList rows, so callers must handle both; for a listener holding classes A and B the
	 * result holds A and B in the order the rows iterate.
	 */
	public List<String> fetchListenerList(String listenerName) throws MEAgentException{
		if(MEApplicationUtil.isEmptyString(listenerName)){
			logger.log(Level.SEVERE,"ListenerHandler#fetchListenerList  Empty / invalid params are given ");
			throw new MEAgentException("Invalid Input",MEAgentErrorCodes.INVALID_OBJECT);
		}
		List<String> classNameList = null;
		ListenerDataHandler listenerDataHandler=new ListenerDataHandler();
		
		Criteria meListenerCriteria=new Criteria(
				new Column("MEListener", "LISTENER_NAME"),listenerName, QueryConstants.EQUAL);
		
		
		try {
			DataObject listenerDO=listenerDataHandler.getListenerDO(meListenerCriteria);
			logger.log(Level.INFO,"ListenerHandler#fetchListenerList  Successfully fetched class list for Listener: {0} ",
					new Object[]{listenerName});
			if(listenerDO!=null && !listenerDO.isEmpty()){
				Iterator listenerListRows=listenerDO.getRows("MEListenerList");
				classNameList=new ArrayList<String>();
				while(listenerListRows.hasNext()){
					Row listenerRow=(Row) listenerListRows.next();
					// The LISTENER_CLASSNAME value is cast to String, and a null column value is
					// added to the list as null.
					String className=(String) listenerRow.get("LISTENER_CLASSNAME");
					classNameList.add(className);
				}
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE,"ListenerHandler#fetchListenerList  Data Access Exception occurred ",e);
			throw new MEAgentException(e.getMessage(),MEAgentErrorCodes.EXTERNAL_ERROR);
		}
		return classNameList;
	}//End fetchListenerList
	
	
	
	/**
	 * Removes one class from the listener through the two-argument deleteListener of the data
	 * handler; deleteListener below uses the one-argument form to drop the whole listener.
	 */
	public void removeListenerClass(String listenerName, String className) throws MEAgentException{
		if(MEApplicationUtil.isEmptyString(listenerName) || MEApplicationUtil.isEmptyString(className)){
			logger.log(Level.SEVERE,"ListenerHandler#removeListenerClass  Empty / invalid params are given ");
			throw new MEAgentException("Invalid Input",MEAgentErrorCodes.INVALID_OBJECT);
		}
		try {
			
			ListenerDataHandler listenerDataHandler=new ListenerDataHandler();
			listenerDataHandler.deleteListener(listenerName,className);
			logger.log(Level.INFO,"ListenerHandler#removeListenerClass  Successfully deleted class name {0} from Listener: {1} ",
					new Object[]{className,listenerName});
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE,"ListenerHandler#removeListenerClass  Data Access Exception occurred ",e);
			throw new MEAgentException(e.getMessage(),MEAgentErrorCodes.EXTERNAL_ERROR);
		}
	}//End removeListenerClass
	
	public void deleteListener(String listenerName) throws MEAgentException{
		if(MEApplicationUtil.isEmptyString(listenerName)){
			logger.log(Level.SEVERE,"ListenerHandler#deleteListener  Empty / invalid params are given ");
			throw new MEAgentException("Invalid Input",MEAgentErrorCodes.INVALID_OBJECT);
		}
		try {
			ListenerDataHandler listenerDataHandler=new ListenerDataHandler();
			listenerDataHandler.deleteListener(listenerName);
			logger.log(Level.INFO,"ListenerHandler#deleteListener  Successfully deleted Listener: {0} ",new Object[]{listenerName});
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE,"ListenerHandler#deleteListener  Data Access Exception occurred ",e);
			throw new MEAgentException(e.getMessage(),MEAgentErrorCodes.EXTERNAL_ERROR);
		}
	}

	/**
	 * Loads the class with Class.forName and builds it through its no-argument constructor;
	 * class-not-found, instantiation and access failures each become EXTERNAL_ERROR with a fixed
	 * message and without the original exception.
	 */
	public Object getClassInstance(String className) throws MEAgentException {
		if (MEApplicationUtil.isEmptyString(className)) {
			logger.log(Level.SEVERE,
					"ListenerHandler#getClassInstance  Empty / invalid params are given ");
			throw new MEAgentException("Invalid Input",
					MEAgentErrorCodes.INVALID_OBJECT);
		}
		try {
			// A whitespace-only name that gets past the first check returns null here instead of
			// an instance.
			if (className == null || className.trim().isEmpty()) {
				return null;
			}
			// Class.newInstance rethrows whatever the constructor throws, checked exceptions
			// included, and those are not caught by the handlers below.
			return Class.forName(className).newInstance();
		} catch (ClassNotFoundException e) {
			throw new MEAgentException(
					"ListenerHandler#getClassInstance ClassNotFoundException exception ",
					MEAgentErrorCodes.EXTERNAL_ERROR);
		} catch (InstantiationException e) {
			throw new MEAgentException(
					"ListenerHandler#getClassInstance InstantiationException exception ",
					MEAgentErrorCodes.EXTERNAL_ERROR);
		} catch (IllegalAccessException e) {
			throw new MEAgentException(
					"ListenerHandler#getClassInstance IllegalAccessException exception ",
					MEAgentErrorCodes.EXTERNAL_ERROR);
		}
	}
}//End ListenerHandler
