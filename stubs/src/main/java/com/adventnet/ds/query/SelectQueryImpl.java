// Stand-in for the application server's persistence/query API: the one SelectQuery implementation.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final Table table;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private GroupByClause groupByClause;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    public Table getTable() {
        return table;
    }

    public List<Column> getSelectColumns() {
        return Collections.unmodifiableList(selectColumns);
    }

    public List<Join> getJoins() {
        return Collections.unmodifiableList(joins);
    }

    public List<SortColumn> getSortColumns() {
        return Collections.unmodifiableList(sortColumns);
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public GroupByClause getGroupByClause() {
        return groupByClause;
    }

    @Override
    public String toString() {
        return "SELECT " + selectColumns + " FROM " + table + " " + joins
                + (criteria == null ? "" : " WHERE " + criteria)
                + (groupByClause == null ? "" : " GROUP BY " + groupByClause.getGroupByColumns())
                + (sortColumns.isEmpty() ? "" : " ORDER BY " + sortColumns);
    }
}
