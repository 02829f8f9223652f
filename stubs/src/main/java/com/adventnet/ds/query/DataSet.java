// Stand-in for the application server's persistence/query API: a forward-only cursor over query records.
package com.adventnet.ds.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet {
    private final List<Map<String, Object>> records = new ArrayList<>();
    private int position = -1;
    private boolean closed;

    /** Each record maps a column name or alias to its value. */
    public DataSet(List<Map<String, Object>> records) {
        for (Map<String, Object> r : records) {
            this.records.add(new LinkedHashMap<>(r));
        }
    }

    public boolean next() throws SQLException {
        if (closed) {
            throw new SQLException("DataSet is closed");
        }
        if (position < records.size()) {
            position++;
        }
        return position < records.size();
    }

    /** The value under a column name or alias (any case) in the current record; null if absent. */
    public Object getValue(String name) throws SQLException {
        if (closed || position < 0 || position >= records.size()) {
            throw new SQLException("DataSet has no current record");
        }
        Map<String, Object> record = records.get(position);
        if (record.containsKey(name)) {
            return record.get(name);
        }
        for (Map.Entry<String, Object> e : record.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    public void close() throws SQLException {
        closed = true;
    }
}
