// Stand-in for the application server's persistence/query API: an immutable filter condition.
package com.adventnet.ds.query;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.function.Function;

public class Criteria {
    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;
    private final String operator;
    private final Criteria left;
    private final Criteria right;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    /** caseSensitive false compares strings ignoring case. */
    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        // Only EQUAL, NOT_EQUAL, GREATER_THAN and IN are accepted, and any other comparator throws
        // here, whereas the real Criteria also takes comparators such as LIKE and LESS_THAN.
        if (comparator != QueryConstants.EQUAL && comparator != QueryConstants.NOT_EQUAL
                && comparator != QueryConstants.GREATER_THAN && comparator != QueryConstants.IN) {
            throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.operator = null;
        this.left = null;
        this.right = null;
    }

    private Criteria(String operator, Criteria left, Criteria right) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.caseSensitive = true;
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    /** Returns a new Criteria; this one is left as it was. */
    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria("AND", this, other);
    }

    /** Returns a new Criteria; this one is left as it was. */
    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria("OR", this, other);
    }

    /** The column of a simple criteria; for a combined one, the first column. */
    public Column getColumn() {
        return operator == null ? column : left.getColumn();
    }

    /** Adds every column this criteria reads to the given set. */
    public void collectColumns(Set<Column> out) {
        if (operator == null) {
            out.add(column);
        } else {
            left.collectColumns(out);
            right.collectColumns(out);
        }
    }

    /** Evaluates the criteria, reading column values through the given function. */
    public boolean matches(Function<Column, Object> values) {
        if (operator != null) {
            return "AND".equals(operator) ? left.matches(values) && right.matches(values)
                    : left.matches(values) || right.matches(values);
        }
        Object actual = values.apply(column);
        switch (comparator) {
            case QueryConstants.EQUAL:
                return equal(actual, value, caseSensitive);
            case QueryConstants.NOT_EQUAL:
                if (value == null) {
                    return actual != null;
                }
                return actual != null && !equal(actual, value, caseSensitive);
            case QueryConstants.GREATER_THAN:
                return actual != null && value != null && compare(actual, value, caseSensitive) > 0;
            default:
                for (Object candidate : inValues()) {
                    if (equal(actual, candidate, caseSensitive)) {
                        return true;
                    }
                }
                return false;
        }
    }

    private Collection<?> inValues() {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return Arrays.asList(value);
    }

    /** Null equals only null; numbers compare by value; other values by their text. */
    public static boolean equal(Object a, Object b, boolean caseSensitive) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb) == 0;
        }
        String sa = String.valueOf(a);
        String sb = String.valueOf(b);
        boolean ignoreCase = !caseSensitive || a instanceof Boolean || b instanceof Boolean;
        return ignoreCase ? sa.equalsIgnoreCase(sb) : sa.equals(sb);
    }

    /** Orders numbers by value and other values by their text; nulls sort first. */
    public static int compare(Object a, Object b, boolean caseSensitive) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        String sa = String.valueOf(a);
        String sb = String.valueOf(b);
        return caseSensitive ? sa.compareTo(sb) : sa.compareToIgnoreCase(sb);
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof String) {
            try {
                return new BigDecimal(((String) o).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        if (operator != null) {
            return "(" + left + " " + operator + " " + right + ")";
        }
        String op = comparator == QueryConstants.EQUAL ? "=" : comparator == QueryConstants.NOT_EQUAL ? "!="
                : comparator == QueryConstants.GREATER_THAN ? ">" : "IN";
        String shown = value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
        return column + " " + op + " " + shown + (caseSensitive ? "" : " (ignore case)");
    }
}
