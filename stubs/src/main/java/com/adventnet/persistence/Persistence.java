// Stand-in for the application server's persistence/query API: reads and writes rows of the store.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;

public interface Persistence {
    /** The de-duplicated rows of every table in the query; never null. */
    DataObject get(SelectQuery query) throws DataAccessException;

    /** The rows of the table matching the criteria (null = all); never null. */
    DataObject get(String tableName, Criteria criteria) throws DataAccessException;

    /** The rows of the table equal to the template on every column set in it; never null. */
    DataObject get(String tableName, Row template) throws DataAccessException;

    /** Inserts the new rows of the data object (and applies its updated rows); returns the stored rows. */
    DataObject add(DataObject dataObject) throws DataAccessException;

    /** Inserts rows added with addRow and updates rows passed to updateRow; returns the stored rows. */
    DataObject update(DataObject dataObject) throws DataAccessException;

    /** Deletes the rows matching the query's criteria; returns how many were deleted. */
    int delete(DeleteQuery query) throws DataAccessException;

    /** Deletes the stored row this row was read as, or else the rows equal to it on its set columns. */
    int delete(Row row) throws DataAccessException;

    DataObject constructDataObject() throws DataAccessException;
}
