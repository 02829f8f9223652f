// Stand-in for the application server's persistence/query API: the GROUP BY columns of a query.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause {
    private final List<Column> columns = new ArrayList<>();

    public GroupByClause(List<?> columns) {
        for (Object c : columns) {
            this.columns.add((Column) c);
        }
    }

    public List<Column> getGroupByColumns() {
        return new ArrayList<>(columns);
    }
}
