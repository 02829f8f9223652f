// Stand-in for the application server's persistence/query API: the one DataObject implementation.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WritableDataObject implements DataObject {
    /** All rows, in the order they were read or added. */
    final List<Row> rows = new ArrayList<>();
    final Set<Row> added = Collections.newSetFromMap(new IdentityHashMap<>());
    final Set<Row> updated = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The joined tuples (table name to row) that produced this object, for criteria on other tables. */
    final List<Map<String, Row>> tuples = new ArrayList<>();

    public WritableDataObject() {
    }

    private static String table(String name) {
        InMemoryStore.TableDef def = InMemoryStore.getInstance().tableDef(name);
        return def == null ? name : def.name;
    }

    private List<Row> rowsOf(String tableName) {
        String t = table(tableName);
        List<Row> out = new ArrayList<>();
        for (Row r : rows) {
            if (r.table().equals(t)) {
                out.add(r);
            }
        }
        return out;
    }

    private boolean contains(Row row) {
        for (Row r : rows) {
            if (r == row) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public int size(String tableName) throws DataAccessException {
        return rowsOf(tableName).size();
    }

    @Override
    public boolean containsTable(String tableName) throws DataAccessException {
        return !rowsOf(tableName).isEmpty();
    }

    @Override
    public Iterator<Row> getRows(String tableName) throws DataAccessException {
        return rowsOf(tableName).iterator();
    }

    @Override
    public Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException {
        return filter(tableName, criteria).iterator();
    }

    @Override
    public Row getRow(String tableName) throws DataAccessException {
        return getFirstRow(tableName);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> found = filter(tableName, criteria);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public Row getFirstRow(String tableName) throws DataAccessException {
        List<Row> found = rowsOf(tableName);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        Row r = getFirstRow(tableName);
        return r == null ? null : r.get(columnName);
    }

    @Override
    public void addRow(Row row) throws DataAccessException {
        if (row == null) {
            throw new DataAccessException("Cannot add a null row");
        }
        if (!contains(row)) {
            rows.add(row);
        }
        added.add(row);
    }

    /**
     * Marks a row of this object as modified. A row not held here replaces the held row with the same
     * primary key, or else is kept to update the stored row with its primary key.
     */
    @Override
    public void updateRow(Row row) throws DataAccessException {
        if (row == null) {
            throw new DataAccessException("Cannot update a null row");
        }
        if (contains(row)) {
            updated.add(row);
            return;
        }
        InMemoryStore.TableDef def = InMemoryStore.getInstance().tableDef(row.table());
        if (def != null && InMemoryStore.hasKey(def, row)) {
            for (Row held : rowsOf(row.table())) {
                if (InMemoryStore.sameKey(def, held, row)) {
                    held.values.putAll(row.values);
                    updated.add(held);
                    return;
                }
            }
        }
        rows.add(row);
        updated.add(row);
    }

    /** Rows of the table matching the criteria, read from the row itself or from its joined tuples. */
    private List<Row> filter(String tableName, Criteria criteria) {
        List<Row> candidates = rowsOf(tableName);
        if (criteria == null) {
            return candidates;
        }
        String t = table(tableName);
        Set<Column> cols = new HashSet<>();
        criteria.collectColumns(cols);
        boolean ownTableOnly = true;
        for (Column c : cols) {
            if (c.getTableName() != null && !table(c.getTableName()).equals(t)) {
                ownTableOnly = false;
            }
        }
        List<Row> out = new ArrayList<>();
        for (Row r : candidates) {
            if (ownTableOnly) {
                if (criteria.matches(c -> r.get(c.getColumnName()))) {
                    out.add(r);
                }
                continue;
            }
            boolean inTuple = false;
            boolean match = false;
            for (Map<String, Row> tuple : tuples) {
                if (tuple.get(t) != r) {
                    continue;
                }
                inTuple = true;
                if (criteria.matches(c -> valueIn(tuple, t, c))) {
                    match = true;
                    break;
                }
            }
            if (!inTuple) {
                Map<String, Row> alone = new LinkedHashMap<>();
                alone.put(t, r);
                match = criteria.matches(c -> valueIn(alone, t, c));
            }
            if (match) {
                out.add(r);
            }
        }
        return out;
    }

    private static Object valueIn(Map<String, Row> tuple, String ownTable, Column c) {
        if (c.getTableName() == null) {
            Row own = tuple.get(ownTable);
            if (own != null && own.values.containsKey(c.getColumnName())) {
                return own.get(c.getColumnName());
            }
            for (Row r : tuple.values()) {
                if (r != null && r.values.containsKey(c.getColumnName())) {
                    return r.get(c.getColumnName());
                }
            }
            return null;
        }
        Row r = tuple.get(table(c.getTableName()));
        return r == null ? null : r.get(c.getColumnName());
    }

    /** A copy holding copies of the rows (all but the excluded ones) and the tuples remapped to them. */
    WritableDataObject copy(Set<Row> excluded) {
        WritableDataObject out = new WritableDataObject();
        Map<Row, Row> map = new IdentityHashMap<>();
        for (Row r : rows) {
            if (!excluded.contains(r)) {
                Row c = new Row(r);
                map.put(r, c);
                out.rows.add(c);
                if (added.contains(r)) {
                    out.added.add(c);
                }
                if (updated.contains(r)) {
                    out.updated.add(c);
                }
            }
        }
        for (Map<String, Row> tuple : tuples) {
            Map<String, Row> t = new LinkedHashMap<>();
            for (Map.Entry<String, Row> e : tuple.entrySet()) {
                Row c = map.get(e.getValue());
                if (c != null) {
                    t.put(e.getKey(), c);
                }
            }
            if (!t.isEmpty()) {
                out.tuples.add(t);
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return "DataObject" + rows;
    }
}
