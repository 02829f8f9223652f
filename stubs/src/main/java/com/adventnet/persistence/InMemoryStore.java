// Stand-in for the application server's persistence/query API: the in-memory relational store behind it.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tables, column types, primary keys and the generated key come from a schema file; rows live in memory.
 * Every operation holds the store's one lock. Rows handed out are copies of the stored ones.
 */
public final class InMemoryStore {
    private static final Logger LOGGER = Logger.getLogger(InMemoryStore.class.getName());
    private static final InMemoryStore INSTANCE = new InMemoryStore();
    private static final Set<String> TYPES = Set.of("BIGINT", "INTEGER", "CHAR", "BOOLEAN", "BLOB");

    /** One table of the schema. */
    static final class TableDef {
        final String name;
        final LinkedHashMap<String, String> types = new LinkedHashMap<>();
        final Map<String, String> byLowerName = new HashMap<>();
        final List<String> primaryKey = new ArrayList<>();
        /** Column -> {parent table, parent column}: rows go when the row they refer to is deleted. */
        final Map<String, String[]> foreignKeys = new HashMap<>();
        String generated;

        TableDef(String name) {
            this.name = name;
        }

        /** The schema spelling of a column name, or null if the table has no such column. */
        String column(String col) {
            return col == null ? null : byLowerName.get(col.toLowerCase());
        }
    }

    private volatile Map<String, TableDef> defs = Collections.emptyMap();
    private Map<String, TreeMap<Long, Map<String, Object>>> data = new HashMap<>();
    private long nextRowId = 1;
    private final AtomicLong nextKey = new AtomicLong(1);
    private final Persistence persistence = new StorePersistence();

    private InMemoryStore() {
    }

    public static InMemoryStore getInstance() {
        return INSTANCE;
    }

    public Persistence getPersistence() {
        return persistence;
    }

    /** Replaces all table definitions and drops all rows. Throws an unchecked exception on a bad file. */
    public void loadSchema(File schemaJson) {
        JSONObject root = new JSONObject(read(schemaJson));
        Map<String, TableDef> newDefs = new HashMap<>();
        for (String tableName : new java.util.TreeSet<>(root.keySet())) {
            JSONObject t = root.getJSONObject(tableName);
            TableDef def = new TableDef(tableName);
            JSONArray pk = t.optJSONArray("primaryKey");
            JSONObject cols = t.getJSONObject("columns");
            List<String> order = new ArrayList<>();
            for (int i = 0; pk != null && i < pk.length(); i++) {
                order.add(pk.getString(i));
            }
            for (String c : new java.util.TreeSet<>(cols.keySet())) {
                if (!order.contains(c)) {
                    order.add(c);
                }
            }
            for (String c : order) {
                String type = cols.optString(c, "").toUpperCase();
                if (!TYPES.contains(type)) {
                    throw new IllegalArgumentException("Table " + tableName + ": column " + c + " has no valid type (" + type + ")");
                }
                def.types.put(c, type);
                def.byLowerName.put(c.toLowerCase(), c);
            }
            def.primaryKey.addAll(order.subList(0, pk == null ? 0 : pk.length()));
            if (t.has("generated")) {
                def.generated = def.column(t.getString("generated"));
                if (def.generated == null || !(def.types.get(def.generated).equals("BIGINT") || def.types.get(def.generated).equals("INTEGER"))) {
                    throw new IllegalArgumentException("Table " + tableName + ": generated key must be a BIGINT or INTEGER column");
                }
            }
            JSONObject fks = t.optJSONObject("foreignKeys");
            for (String c : fks == null ? Collections.<String>emptySet() : fks.keySet()) {
                def.foreignKeys.put(def.column(c), fks.getString(c).split("\\."));
            }
            newDefs.put(tableName.toLowerCase(), def);
        }
        synchronized (this) {
            defs = Collections.unmodifiableMap(newDefs);
            data = new HashMap<>();
            for (TableDef def : newDefs.values()) {
                data.put(def.name, new TreeMap<>());
            }
            nextKey.set(1);
        }
        LOGGER.log(Level.INFO, "Loaded schema of {0} tables from {1}", new Object[]{newDefs.size(), schemaJson});
    }

    /**
     * Inserts seed rows: {"Table": [{"COL": value, ...}, ...], ...}. Values are converted to the column
     * types (a BLOB is given as Base64 text); generated keys given are kept and later keys come after them.
     */
    public void loadRows(File rowsJson) {
        JSONObject root = new JSONObject(read(rowsJson));
        int count = 0;
        synchronized (this) {
            List<Runnable> undo = new ArrayList<>();
            try {
                for (String tableName : root.keySet()) {
                    TableDef def = requireDef(tableName);
                    JSONArray list = root.getJSONArray(tableName);
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject o = list.getJSONObject(i);
                        Map<String, Object> values = new LinkedHashMap<>();
                        for (String col : o.keySet()) {
                            Object v = o.isNull(col) ? null : o.get(col);
                            String c = def.column(col);
                            if (v instanceof String && c != null && "BLOB".equals(def.types.get(c))) {
                                v = Base64.getDecoder().decode((String) v);
                            }
                            values.put(col, v);
                        }
                        insert(def, values, undo);
                        count++;
                    }
                }
            } catch (DataAccessException | RuntimeException e) {
                rollback(undo);
                throw new IllegalArgumentException("Cannot load rows from " + rowsJson + ": " + e.getMessage(), e);
            }
        }
        LOGGER.log(Level.INFO, "Loaded {0} seed rows from {1}", new Object[]{count, rowsJson});
    }

    /** Runs a select for RelationalAPI: plain columns, COUNT / COUNT(DISTINCT) under their aliases, GROUP BY. */
    public DataSet executeQuery(SelectQuery query) throws DataAccessException {
        SelectQueryImpl q = impl(query);
        synchronized (this) {
            List<String> tables = new ArrayList<>();
            List<Map<String, Long>> tuples = select(q, tables);
            List<Column> cols = new ArrayList<>();
            boolean aggregate = q.getGroupByClause() != null;
            List<Column> selected = q.getSelectColumns().isEmpty() ? List.of(new Column(null, "*")) : q.getSelectColumns();
            for (Column c : selected) {
                if ("*".equals(c.getColumnName())) {
                    for (String t : tables) {
                        if (c.getTableName() == null || requireDef(c.getTableName()).name.equals(t)) {
                            for (String name : defs.get(t.toLowerCase()).types.keySet()) {
                                cols.add(new Column(t, name));
                            }
                        }
                    }
                } else {
                    checkColumn(c, tables);
                    cols.add(c);
                    aggregate |= c.isCount();
                }
            }
            List<List<Map<String, Long>>> groups = new ArrayList<>();
            if (aggregate) {
                List<Column> by = q.getGroupByClause() == null ? List.of() : q.getGroupByClause().getGroupByColumns();
                for (Column c : by) {
                    checkColumn(c, tables);
                }
                Map<List<Object>, List<Map<String, Long>>> byKey = new LinkedHashMap<>();
                for (Map<String, Long> tuple : tuples) {
                    List<Object> key = new ArrayList<>();
                    for (Column c : by) {
                        key.add(normalize(value(tuple, c, tables)));
                    }
                    byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(tuple);
                }
                groups.addAll(byKey.values());
                if (groups.isEmpty() && by.isEmpty()) {
                    groups.add(new ArrayList<>());
                }
            } else {
                for (Map<String, Long> tuple : tuples) {
                    groups.add(List.of(tuple));
                }
            }
            List<Map<String, Object>> records = new ArrayList<>();
            for (List<Map<String, Long>> group : groups) {
                Map<String, Object> record = new LinkedHashMap<>();
                for (Column c : cols) {
                    String label = c.getColumnAlias() != null ? c.getColumnAlias() : c.isCount() ? c.toString() : c.getColumnName();
                    if (record.containsKey(label)) {
                        continue;
                    }
                    if (c.isCount()) {
                        List<Object> seen = new ArrayList<>();
                        Set<Object> distinct = new HashSet<>();
                        for (Map<String, Long> tuple : group) {
                            Object v = "*".equals(c.getColumnName()) ? Boolean.TRUE : value(tuple, c, tables);
                            if (v != null) {
                                seen.add(v);
                                distinct.add(normalize(v));
                            }
                        }
                        record.put(label, c.isDistinct() ? distinct.size() : seen.size());
                    } else {
                        record.put(label, group.isEmpty() ? null : value(group.get(0), c, tables));
                    }
                }
                records.add(record);
            }
            return new DataSet(records);
        }
    }

    // ---------------------------------------------------------------- schema helpers

    TableDef tableDef(String name) {
        return name == null ? null : defs.get(name.toLowerCase());
    }

    private TableDef requireDef(String name) throws DataAccessException {
        TableDef def = tableDef(name);
        if (def == null) {
            throw new DataAccessException("Unknown table " + name + " (not in the schema)");
        }
        return def;
    }

    /** A fresh generated key in the column's Java type. */
    Object newKey(String type) {
        long k = nextKey.getAndIncrement();
        return "INTEGER".equals(type) ? (Object) (int) k : (Object) k;
    }

    /** Converts a value to a column type: BIGINT Long, INTEGER Integer, CHAR String, BOOLEAN Boolean, BLOB byte[]. */
    static Object convert(Object v, String type) {
        if (v == null) {
            return null;
        }
        try {
            switch (type) {
                case "BIGINT":
                    if (v instanceof Number) {
                        return ((Number) v).longValue();
                    }
                    if (v instanceof String) {
                        return Long.parseLong(((String) v).trim());
                    }
                    break;
                case "INTEGER":
                    if (v instanceof Number) {
                        return Math.toIntExact(((Number) v).longValue());
                    }
                    if (v instanceof String) {
                        return Integer.parseInt(((String) v).trim());
                    }
                    break;
                case "CHAR":
                    return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v.toString();
                case "BOOLEAN":
                    if (v instanceof Boolean) {
                        return v;
                    }
                    if (v instanceof Number) {
                        return ((Number) v).longValue() != 0;
                    }
                    if ("true".equalsIgnoreCase(v.toString().trim()) || "false".equalsIgnoreCase(v.toString().trim())) {
                        return Boolean.parseBoolean(v.toString().trim());
                    }
                    break;
                case "BLOB":
                    if (v instanceof byte[]) {
                        return ((byte[]) v).clone();
                    }
                    if (v instanceof InputStream) {
                        return ((InputStream) v).readAllBytes();
                    }
                    if (v instanceof String) {
                        return ((String) v).getBytes(StandardCharsets.UTF_8);
                    }
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException | ArithmeticException | IOException e) {
            throw new IllegalArgumentException("Cannot store " + v + " as " + type, e);
        }
        throw new IllegalArgumentException("Cannot store a " + v.getClass().getSimpleName() + " as " + type);
    }

    private static Object convertStrict(Object v, TableDef def, String col) throws DataAccessException {
        try {
            return convert(v, def.types.get(col));
        } catch (IllegalArgumentException e) {
            throw new DataAccessException(def.name + "." + col + ": " + e.getMessage(), e);
        }
    }

    /** True if the row has every primary key column set (a key given on construction does not count). */
    static boolean hasKey(TableDef def, Row row) {
        if (def.primaryKey.isEmpty()) {
            return false;
        }
        for (String k : def.primaryKey) {
            if (row.values.get(k) == null || (k.equals(def.generated) && row.autoKey)) {
                return false;
            }
        }
        return true;
    }

    static boolean sameKey(TableDef def, Row a, Row b) {
        for (String k : def.primaryKey) {
            if (!Criteria.equal(a.values.get(k), b.values.get(k), true)) {
                return false;
            }
        }
        return true;
    }

    private static Object normalize(Object v) {
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof byte[]) {
            return java.util.Arrays.toString((byte[]) v);
        }
        return v;
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + f, e);
        }
    }

    private static SelectQueryImpl impl(SelectQuery q) throws DataAccessException {
        if (!(q instanceof SelectQueryImpl)) {
            throw new DataAccessException("Unsupported query " + q);
        }
        return (SelectQueryImpl) q;
    }

    // ---------------------------------------------------------------- select engine

    /** The joined, filtered and sorted tuples (table name to stored row id) of a query. */
    private List<Map<String, Long>> select(SelectQueryImpl q, List<String> tables) throws DataAccessException {
        TableDef base = requireDef(q.getTable().getTableName());
        tables.add(base.name);
        List<Map<String, Long>> tuples = new ArrayList<>();
        for (Long id : data.get(base.name).keySet()) {
            Map<String, Long> t = new HashMap<>();
            t.put(base.name, id);
            tuples.add(t);
        }
        List<Join> pending = new ArrayList<>(q.getJoins());
        while (!pending.isEmpty()) {
            boolean progress = false;
            for (java.util.Iterator<Join> it = pending.iterator(); it.hasNext();) {
                Join j = it.next();
                TableDef from = requireDef(j.getBaseTableName());
                TableDef to = requireDef(j.getJoinTableName());
                String[] fromCols = j.getBaseColumns();
                String[] toCols = j.getJoinColumns();
                if (tables.contains(to.name) && !tables.contains(from.name)) {
                    TableDef d = from;
                    from = to;
                    to = d;
                    String[] c = fromCols;
                    fromCols = toCols;
                    toCols = c;
                } else if (!tables.contains(from.name) || tables.contains(to.name)) {
                    continue;
                }
                tuples = join(tuples, from, fromCols, to, toCols, j.getJoinType() == Join.LEFT_JOIN);
                tables.add(to.name);
                it.remove();
                progress = true;
            }
            if (!progress) {
                throw new DataAccessException("Cannot place joins " + pending + " in a query on " + tables);
            }
        }
        Criteria criteria = q.getCriteria();
        if (criteria != null) {
            Set<Column> cols = new HashSet<>();
            criteria.collectColumns(cols);
            for (Column c : cols) {
                checkColumn(c, tables);
            }
            List<Map<String, Long>> kept = new ArrayList<>();
            for (Map<String, Long> t : tuples) {
                if (criteria.matches(c -> value(t, c, tables))) {
                    kept.add(t);
                }
            }
            tuples = kept;
        }
        List<SortColumn> sorts = q.getSortColumns();
        for (SortColumn s : sorts) {
            checkColumn(s.getColumn(), tables);
        }
        if (!sorts.isEmpty()) {
            tuples.sort((a, b) -> {
                for (SortColumn s : sorts) {
                    int r = Criteria.compare(value(a, s.getColumn(), tables), value(b, s.getColumn(), tables), true);
                    if (r != 0) {
                        return s.isAscending() ? r : -r;
                    }
                }
                return 0;
            });
        }
        return tuples;
    }

    private List<Map<String, Long>> join(List<Map<String, Long>> tuples, TableDef from, String[] fromCols,
                                         TableDef to, String[] toCols, boolean left) throws DataAccessException {
        String[] fc = new String[fromCols.length];
        String[] tc = new String[toCols.length];
        for (int i = 0; i < fc.length; i++) {
            fc[i] = from.column(fromCols[i]);
            tc[i] = to.column(toCols[i]);
            if (fc[i] == null || tc[i] == null) {
                throw new DataAccessException("Unknown join column " + from.name + "." + fromCols[i] + " / " + to.name + "." + toCols[i]);
            }
        }
        Map<List<Object>, List<Long>> index = new HashMap<>();
        for (Map.Entry<Long, Map<String, Object>> e : data.get(to.name).entrySet()) {
            List<Object> key = new ArrayList<>();
            for (String c : tc) {
                key.add(normalize(e.getValue().get(c)));
            }
            if (!key.contains(null)) {
                index.computeIfAbsent(key, k -> new ArrayList<>()).add(e.getKey());
            }
        }
        List<Map<String, Long>> out = new ArrayList<>();
        for (Map<String, Long> t : tuples) {
            Long fromId = t.get(from.name);
            List<Long> matches = null;
            if (fromId != null) {
                Map<String, Object> rec = data.get(from.name).get(fromId);
                List<Object> key = new ArrayList<>();
                for (String c : fc) {
                    key.add(normalize(rec.get(c)));
                }
                matches = index.get(key);
            }
            if (matches == null) {
                if (left) {
                    out.add(t);
                }
                continue;
            }
            for (Long id : matches) {
                Map<String, Long> n = new HashMap<>(t);
                n.put(to.name, id);
                out.add(n);
            }
        }
        return out;
    }

    private void checkColumn(Column c, List<String> tables) throws DataAccessException {
        if (c.getTableName() == null) {
            return;
        }
        TableDef def = requireDef(c.getTableName());
        if (!tables.contains(def.name)) {
            throw new DataAccessException("Column " + c + " names a table that is not in the query " + tables);
        }
        if (!"*".equals(c.getColumnName()) && def.column(c.getColumnName()) == null) {
            throw new DataAccessException("Unknown column " + c);
        }
    }

    private Object value(Map<String, Long> tuple, Column c, List<String> tables) {
        if (c.getTableName() == null) {
            for (String t : tables) {
                String col = defs.get(t.toLowerCase()).column(c.getColumnName());
                if (col != null) {
                    Long id = tuple.get(t);
                    return id == null ? null : data.get(t).get(id).get(col);
                }
            }
            return null;
        }
        TableDef def = tableDef(c.getTableName());
        Long id = tuple.get(def.name);
        return id == null ? null : data.get(def.name).get(id).get(def.column(c.getColumnName()));
    }

    /** Ids of the stored rows of one table matching a criteria (null = all). */
    private List<Long> matching(TableDef def, Criteria criteria) throws DataAccessException {
        SelectQueryImpl q = new SelectQueryImpl(new Table(def.name));
        q.setCriteria(criteria);
        List<Long> ids = new ArrayList<>();
        for (Map<String, Long> t : select(q, new ArrayList<>())) {
            ids.add(t.get(def.name));
        }
        return ids;
    }

    /** A criteria equal to the template on every column set in it (a key given on construction is skipped). */
    private static Criteria templateCriteria(TableDef def, Row template) throws DataAccessException {
        Criteria c = null;
        for (Map.Entry<String, Object> e : template.values.entrySet()) {
            if (e.getKey().equals(def.generated) && template.autoKey) {
                continue;
            }
            String col = def.column(e.getKey());
            if (col == null) {
                throw new DataAccessException("Unknown column " + def.name + "." + e.getKey());
            }
            Criteria one = new Criteria(Column.getColumn(def.name, col), convertStrict(e.getValue(), def, col), 0);
            c = c == null ? one : c.and(one);
        }
        return c;
    }

    private WritableDataObject toDataObject(List<Map<String, Long>> tuples, List<String> tables) {
        WritableDataObject dobj = new WritableDataObject();
        Map<String, Map<Long, Row>> seen = new HashMap<>();
        for (Map<String, Long> t : tuples) {
            Map<String, Row> tuple = new LinkedHashMap<>();
            for (String table : tables) {
                Long id = t.get(table);
                if (id == null) {
                    continue;
                }
                Map<Long, Row> rowsOfTable = seen.computeIfAbsent(table, k -> new HashMap<>());
                Row r = rowsOfTable.get(id);
                if (r == null) {
                    r = new Row(table, data.get(table).get(id), id);
                    rowsOfTable.put(id, r);
                    dobj.rows.add(r);
                }
                tuple.put(table, r);
            }
            dobj.tuples.add(tuple);
        }
        return dobj;
    }

    // ---------------------------------------------------------------- writes

    private static void rollback(List<Runnable> undo) {
        for (int i = undo.size() - 1; i >= 0; i--) {
            undo.get(i).run();
        }
    }

    private void bumpKey(Object key) {
        long k = ((Number) key).longValue();
        nextKey.accumulateAndGet(k + 1, Math::max);
    }

    private void checkUnique(TableDef def, Map<String, Object> rec, long selfId) throws DataAccessException {
        if (def.primaryKey.isEmpty()) {
            return;
        }
        for (Map.Entry<Long, Map<String, Object>> e : data.get(def.name).entrySet()) {
            if (e.getKey() == selfId) {
                continue;
            }
            boolean same = true;
            for (String k : def.primaryKey) {
                same &= Criteria.equal(normalize(e.getValue().get(k)), normalize(rec.get(k)), true);
            }
            if (same) {
                throw new DataAccessException("Duplicate primary key " + def.primaryKey + " in " + def.name + ": " + rec);
            }
        }
    }

    /** Inserts a row from column values; returns its store id. */
    private long insert(TableDef def, Map<String, Object> values, List<Runnable> undo) throws DataAccessException {
        Map<String, Object> rec = new LinkedHashMap<>();
        for (String c : def.types.keySet()) {
            rec.put(c, null);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String c = def.column(e.getKey());
            if (c == null) {
                throw new DataAccessException("Unknown column " + def.name + "." + e.getKey());
            }
            rec.put(c, convertStrict(e.getValue(), def, c));
        }
        if (def.generated != null) {
            if (rec.get(def.generated) == null) {
                rec.put(def.generated, newKey(def.types.get(def.generated)));
            } else {
                bumpKey(rec.get(def.generated));
            }
        }
        checkUnique(def, rec, 0);
        long id = nextRowId++;
        TreeMap<Long, Map<String, Object>> table = data.get(def.name);
        table.put(id, rec);
        undo.add(() -> table.remove(id));
        return id;
    }

    /** Sets the given columns on a stored row. */
    private void updateStored(TableDef def, long id, Map<String, Object> values, List<Runnable> undo) throws DataAccessException {
        TreeMap<Long, Map<String, Object>> table = data.get(def.name);
        Map<String, Object> old = table.get(id);
        Map<String, Object> rec = new LinkedHashMap<>(old);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String c = def.column(e.getKey());
            if (c == null) {
                throw new DataAccessException("Unknown column " + def.name + "." + e.getKey());
            }
            rec.put(c, convertStrict(e.getValue(), def, c));
        }
        if (def.generated != null && rec.get(def.generated) != null) {
            bumpKey(rec.get(def.generated));
        }
        checkUnique(def, rec, id);
        table.put(id, rec);
        undo.add(() -> table.put(id, old));
    }

    private static Map<String, Object> writable(TableDef def, Row r) {
        Map<String, Object> v = new LinkedHashMap<>(r.values);
        if (r.autoKey && def.generated != null) {
            v.remove(def.generated);
        }
        return v;
    }

    /** add (insertAll true) or update of a data object; see Persistence. */
    private synchronized DataObject write(DataObject dataObject, boolean insertAll) throws DataAccessException {
        if (!(dataObject instanceof WritableDataObject)) {
            throw new DataAccessException("Unsupported data object " + dataObject);
        }
        WritableDataObject w = (WritableDataObject) dataObject;
        List<Runnable> undo = new ArrayList<>();
        Map<Row, Long> written = new IdentityHashMap<>();
        Set<Row> failed = Collections.newSetFromMap(new IdentityHashMap<>());
        try {
            for (Row r : new ArrayList<>(w.rows)) {
                boolean isAdded = w.added.contains(r);
                boolean isUpdated = w.updated.contains(r);
                TableDef def = requireDef(r.table());
                boolean stored = r.storeId != 0 && data.get(def.name).containsKey(r.storeId);
                if (stored) {
                    if (isUpdated) {
                        updateStored(def, r.storeId, writable(def, r), undo);
                        written.put(r, r.storeId);
                    }
                } else if (isAdded || insertAll) {
                    written.put(r, insert(def, r.values, undo)); // keeps a key given on construction
                } else if (isUpdated) {
                    Long id = null;
                    if (hasKey(def, r)) {
                        Row probe = new Row(def.name, new LinkedHashMap<>(), 0);
                        for (String k : def.primaryKey) {
                            probe.values.put(k, r.values.get(k));
                        }
                        List<Long> ids = matching(def, templateCriteria(def, probe));
                        id = ids.isEmpty() ? null : ids.get(0);
                    }
                    if (id == null) {
                        failed.add(r);
                    } else {
                        updateStored(def, id, writable(def, r), undo);
                        written.put(r, id);
                    }
                }
            }
        } catch (DataAccessException e) {
            rollback(undo);
            throw e;
        } catch (RuntimeException e) {
            rollback(undo);
            throw new DataAccessException("Write failed: " + e, e);
        }
        for (Map.Entry<Row, Long> e : written.entrySet()) {
            Row r = e.getKey();
            r.values.clear();
            r.values.putAll(data.get(r.table()).get(e.getValue()));
            r.storeId = e.getValue();
            r.autoKey = false;
            w.added.remove(r);
            w.updated.remove(r);
        }
        return w.copy(failed);
    }

    synchronized int update(UpdateQueryImpl q) throws DataAccessException {
        TableDef def = requireDef(q.getTableName());
        List<Runnable> undo = new ArrayList<>();
        List<Long> ids = matching(def, q.getCriteria());
        try {
            for (Long id : ids) {
                updateStored(def, id, q.getUpdateColumns(), undo);
            }
        } catch (DataAccessException e) {
            rollback(undo);
            throw e;
        }
        return ids.size();
    }

    // ---------------------------------------------------------------- transactions

    /** The stored rows as they are now (stored rows are never changed in place, so a shallow copy suffices). */
    synchronized Object snapshot() {
        Map<String, TreeMap<Long, Map<String, Object>>> copy = new HashMap<>();
        for (Map.Entry<String, TreeMap<Long, Map<String, Object>>> e : data.entrySet()) {
            copy.put(e.getKey(), new TreeMap<>(e.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    synchronized void restore(Object snapshot) {
        Map<String, TreeMap<Long, Map<String, Object>>> copy = (Map<String, TreeMap<Long, Map<String, Object>>>) snapshot;
        data = new HashMap<>();
        for (Map.Entry<String, TreeMap<Long, Map<String, Object>>> e : copy.entrySet()) {
            data.put(e.getKey(), new TreeMap<>(e.getValue()));
        }
    }

    // ---------------------------------------------------------------- Persistence

    private final class StorePersistence implements Persistence {
        @Override
        public DataObject get(SelectQuery query) throws DataAccessException {
            SelectQueryImpl q = impl(query);
            synchronized (InMemoryStore.this) {
                List<String> tables = new ArrayList<>();
                return toDataObject(select(q, tables), tables);
            }
        }

        @Override
        public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
            SelectQueryImpl q = new SelectQueryImpl(new Table(tableName));
            q.setCriteria(criteria);
            return get(q);
        }

        @Override
        public DataObject get(String tableName, Row template) throws DataAccessException {
            return get(tableName, templateCriteria(requireDef(tableName), template));
        }

        @Override
        public DataObject add(DataObject dataObject) throws DataAccessException {
            return write(dataObject, true);
        }

        @Override
        public DataObject update(DataObject dataObject) throws DataAccessException {
            return write(dataObject, false);
        }

        @Override
        public int delete(DeleteQuery query) throws DataAccessException {
            if (!(query instanceof DeleteQueryImpl)) {
                throw new DataAccessException("Unsupported delete query " + query);
            }
            DeleteQueryImpl q = (DeleteQueryImpl) query;
            synchronized (InMemoryStore.this) {
                TableDef def = requireDef(q.getTableName());
                List<Long> ids = matching(def, q.getCriteria());
                removeRows(def, ids);
                return ids.size();
            }
        }

        @Override
        public int delete(Row row) throws DataAccessException {
            synchronized (InMemoryStore.this) {
                TableDef def = requireDef(row.table());
                TreeMap<Long, Map<String, Object>> table = data.get(def.name);
                if (row.storeId != 0 && table.containsKey(row.storeId)) {
                    removeRows(def, Collections.singletonList(row.storeId));
                    return 1;
                }
                Criteria c = templateCriteria(def, row);
                if (c == null) {
                    throw new DataAccessException("Refusing to delete with a row that has no column set: " + row);
                }
                List<Long> ids = matching(def, c);
                removeRows(def, ids);
                return ids.size();
            }
        }

        @Override
        public DataObject constructDataObject() throws DataAccessException {
            return new WritableDataObject();
        }
    }

    /** Removes the rows and, as the schema's foreign keys say, the rows that refer to them. */
    private void removeRows(TableDef def, List<Long> ids) {
        List<Map<String, Object>> removed = new ArrayList<>();
        for (Long id : ids) {
            Map<String, Object> rec = data.get(def.name).remove(id);
            if (rec != null) {
                removed.add(rec);
            }
        }
        for (TableDef child : defs.values()) {
            for (Map.Entry<String, String[]> fk : child.foreignKeys.entrySet()) {
                if (removed.isEmpty() || !fk.getValue()[0].equalsIgnoreCase(def.name)) {
                    continue;
                }
                Set<Object> keys = new HashSet<>();
                for (Map<String, Object> rec : removed) {
                    keys.add(rec.get(def.column(fk.getValue()[1])));
                }
                List<Long> childIds = new ArrayList<>();
                for (Map.Entry<Long, Map<String, Object>> e : data.get(child.name).entrySet()) {
                    if (e.getValue().get(fk.getKey()) != null && keys.contains(e.getValue().get(fk.getKey()))) {
                        childIds.add(e.getKey());
                    }
                }
                removeRows(child, childIds);
            }
        }
    }

    @Override
    public String toString() {
        Map<String, Integer> sizes = new TreeMap<>();
        synchronized (this) {
            for (Map.Entry<String, TreeMap<Long, Map<String, Object>>> e : data.entrySet()) {
                sizes.put(e.getKey(), e.getValue().size());
            }
        }
        return "InMemoryStore" + sizes;
    }
}
