// Stand-in for the application server's persistence/query API: a select over joined tables.
package com.adventnet.ds.query;

public interface SelectQuery {
    void addSelectColumn(Column column);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    void addSortColumn(SortColumn sortColumn);

    void setGroupByClause(GroupByClause groupByClause);
}
