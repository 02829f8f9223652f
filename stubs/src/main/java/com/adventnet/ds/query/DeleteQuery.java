// Stand-in for the application server's persistence/query API: a delete of the rows matching a criteria.
package com.adventnet.ds.query;

public interface DeleteQuery {
    void setCriteria(Criteria criteria);
}
