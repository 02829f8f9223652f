// Stand-in for the application server's persistence/query API: an in-memory set of rows from one or more tables.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.Iterator;

public interface DataObject {
    boolean isEmpty();

    int size(String tableName) throws DataAccessException;

    boolean containsTable(String tableName) throws DataAccessException;

    Iterator<Row> getRows(String tableName) throws DataAccessException;

    /** Rows of the table matching the criteria (null = all); the criteria may name another table of the result. */
    Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;
}
