// Stand-in for the application server's persistence/query API: one row of a table, held by value.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Row {
    private final String tableName;
    /** The columns set in this row, in schema spelling where the schema knows them. */
    final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    /** Id of the stored row this row was read as or written to; 0 for a row never stored. */
    long storeId;
    /** True while the generated key column still holds the key given on construction. */
    boolean autoKey;

    /** A new row; for a table with a generated key the row carries a fresh unique key at once. */
    public Row(String tableName) {
        InMemoryStore.TableDef def = InMemoryStore.getInstance().tableDef(tableName);
        this.tableName = def == null ? tableName : def.name;
        if (def != null && def.generated != null) {
            values.put(def.generated, InMemoryStore.getInstance().newKey(def.types.get(def.generated)));
            autoKey = true;
        }
    }

    Row(Row other) {
        this.tableName = other.tableName;
        this.values.putAll(other.values);
        this.storeId = other.storeId;
        this.autoKey = other.autoKey;
    }

    Row(String tableName, Map<String, Object> stored, long storeId) {
        this.tableName = tableName;
        this.values.putAll(stored);
        this.storeId = storeId;
    }

    String table() {
        return tableName;
    }

    private String column(String name) {
        InMemoryStore.TableDef def = InMemoryStore.getInstance().tableDef(tableName);
        String canonical = def == null ? null : def.column(name);
        return canonical == null ? name : canonical;
    }

    public Object get(String columnName) {
        return values.get(column(columnName));
    }

    /** Sets a column; the value is converted to the column's type when the schema knows the column. */
    public void set(String columnName, Object value) {
        String col = column(columnName);
        InMemoryStore.TableDef def = InMemoryStore.getInstance().tableDef(tableName);
        Object stored = value;
        if (def != null && def.types.containsKey(col)) {
            try {
                stored = InMemoryStore.convert(value, def.types.get(col));
            } catch (IllegalArgumentException e) {
                stored = value; // rejected with a DataAccessException when the row is written
            }
            if (col.equals(def.generated)) {
                autoKey = false;
            }
        }
        values.put(col, stored);
    }

    public String getString(String columnName) {
        Object v = get(columnName);
        if (v instanceof byte[]) {
            return new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8);
        }
        return v == null ? null : v.toString();
    }

    /** The column names of the table (or, for a table the schema does not know, the columns set). */
    public List<String> getColumns() {
        InMemoryStore.TableDef def = InMemoryStore.getInstance().tableDef(tableName);
        List<String> cols = new ArrayList<>(def == null ? values.keySet() : def.types.keySet());
        for (String c : values.keySet()) {
            if (!cols.contains(c)) {
                cols.add(c);
            }
        }
        return cols;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(tableName).append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            sb.append(first ? "" : ", ").append(e.getKey()).append('=');
            Object v = e.getValue();
            sb.append(v instanceof byte[] ? "<" + ((byte[]) v).length + " bytes>" : String.valueOf(v));
            first = false;
        }
        return sb.append('}').toString();
    }
}
