// Small stand-in for LitePal (org.litepal), not the library's code: the query builder returned by
// LitePal.where(...), written from this app's calls (findFirst).
package org.litepal;

import java.util.Arrays;
import java.util.List;

/**
 * Only part of LitePal's query builder is imitated: LitePal's select, sum, average, max and min,
 * among others, are absent here.
 */
public class FluentQuery {

    private String clause;
    private String[] args;
    private String orderBy;
    private String limit;
    private String offset;

    FluentQuery() {
    }

    public FluentQuery where(String... conditions) {
        clause = clauseOf(conditions);
        args = argsOf(conditions);
        return this;
    }

    /** ORDER BY text, e.g. "id desc". */
    public FluentQuery order(String column) {
        orderBy = column;
        return this;
    }

    public FluentQuery limit(int value) {
        limit = String.valueOf(value);
        return this;
    }

    public FluentQuery offset(int value) {
        offset = String.valueOf(value);
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return LitePalDb.query(modelClass, clause, args, orderBy, limit, offset);
    }

    public <T> T findFirst(Class<T> modelClass) {
        String order = orderBy != null ? orderBy : "id asc";
        List<T> rows = LitePalDb.query(modelClass, clause, args, order, "1", offset);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public <T> T findLast(Class<T> modelClass) {
        String order = orderBy != null ? orderBy : "id desc";
        List<T> rows = LitePalDb.query(modelClass, clause, args, order, "1", offset);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count(Class<?> modelClass) {
        return LitePalDb.count(modelClass, clause, args);
    }

    static String clauseOf(String[] conditions) {
        if (conditions == null || conditions.length == 0) return null;
        String c = conditions[0];
        return c == null || c.trim().isEmpty() ? null : c;
    }

    static String[] argsOf(String[] conditions) {
        if (conditions == null || conditions.length <= 1) return null;
        return Arrays.copyOfRange(conditions, 1, conditions.length);
    }
}
