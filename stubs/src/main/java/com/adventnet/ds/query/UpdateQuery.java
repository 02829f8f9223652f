// Stand-in for the application server's persistence/query API: sets columns on the rows matching a criteria.
package com.adventnet.ds.query;

public interface UpdateQuery {
    void setCriteria(Criteria criteria);

    void setUpdateColumn(String columnName, Object value);
}
