// Stand-in for the application server's persistence/query API: an equi-join (type 1 left, 2 inner).
package com.adventnet.ds.query;

import java.util.Arrays;

public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final String baseTableName;
    private final String joinTableName;
    private final String[] baseColumns;
    private final String[] joinColumns;
    private final int joinType;

    public Join(String baseTable, String joinTable, String[] baseColumns, String[] joinColumns, int joinType) {
        if (baseColumns == null || joinColumns == null || baseColumns.length != joinColumns.length || baseColumns.length == 0) {
            throw new IllegalArgumentException("Join columns must be given in pairs");
        }
        if (joinType != LEFT_JOIN && joinType != INNER_JOIN) {
            throw new IllegalArgumentException("Unsupported join type " + joinType);
        }
        this.baseTableName = baseTable;
        this.joinTableName = joinTable;
        this.baseColumns = baseColumns.clone();
        this.joinColumns = joinColumns.clone();
        this.joinType = joinType;
    }

    public Join(Table baseTable, Table joinTable, String[] baseColumns, String[] joinColumns, int joinType) {
        this(baseTable.getTableName(), joinTable.getTableName(), baseColumns, joinColumns, joinType);
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public String getJoinTableName() {
        return joinTableName;
    }

    public String[] getBaseColumns() {
        return baseColumns.clone();
    }

    public String[] getJoinColumns() {
        return joinColumns.clone();
    }

    public int getJoinType() {
        return joinType;
    }

    @Override
    public String toString() {
        return (joinType == LEFT_JOIN ? "LEFT JOIN " : "INNER JOIN ") + joinTableName + " ON "
                + baseTableName + Arrays.toString(baseColumns) + "=" + joinTableName + Arrays.toString(joinColumns);
    }
}
