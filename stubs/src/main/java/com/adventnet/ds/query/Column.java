// Stand-in for the application server's persistence/query API: a column of a query, optionally counted.
package com.adventnet.ds.query;

public class Column {
    private final String tableName;
    private final String columnName;
    private String alias;
    private boolean distinct;
    private boolean count;

    /** A null table with column "*" means every column of every table in the query. */
    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    public Column distinct() {
        Column c = copy();
        c.distinct = true;
        return c;
    }

    public Column count() {
        Column c = copy();
        c.count = true;
        return c;
    }

    public void setColumnAlias(String alias) {
        this.alias = alias;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnAlias() {
        return alias;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public boolean isCount() {
        return count;
    }

    private Column copy() {
        Column c = new Column(tableName, columnName);
        c.alias = alias;
        c.distinct = distinct;
        c.count = count;
        return c;
    }

    @Override
    public String toString() {
        String name = tableName == null ? columnName : tableName + "." + columnName;
        return count ? "COUNT(" + (distinct ? "DISTINCT " : "") + name + ")" : name;
    }
}
