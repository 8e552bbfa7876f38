// Small stand-in for LitePal (org.litepal), not the library's code: written from this app's calls
// (LitePal.where(...).findFirst(Class)), plus the obvious static companions.
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public final class LitePal {

    private LitePal() {
    }

    /** Records the application context used to open the database. */
    public static void initialize(Context context) {
        LitePalApplication.sContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    /** The SQLite database holding the model tables. */
    public static SQLiteDatabase getDatabase() {
        return LitePalDb.db();
    }

    /** Starts a query: conditions[0] is the WHERE clause with '?' placeholders, the rest its arguments. */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery().where(conditions);
    }

    public static FluentQuery order(String column) {
        return new FluentQuery().order(column);
    }

    public static FluentQuery limit(int value) {
        return new FluentQuery().limit(value);
    }

    /** Rows of the model's table; with ids, only those rows. */
    public static <T> List<T> findAll(Class<T> modelClass, long... ids) {
        if (ids == null || ids.length == 0) {
            return LitePalDb.query(modelClass, null, null, null, null, null);
        }
        StringBuilder clause = new StringBuilder("id in (");
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            clause.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(ids[i]);
        }
        clause.append(')');
        return LitePalDb.query(modelClass, clause.toString(), args, null, null, null);
    }

    public static <T> T find(Class<T> modelClass, long id) {
        List<T> rows = LitePalDb.query(modelClass, "id = ?", new String[]{String.valueOf(id)}, null, "1", null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static <T> T findFirst(Class<T> modelClass) {
        return new FluentQuery().findFirst(modelClass);
    }

    public static <T> T findLast(Class<T> modelClass) {
        return new FluentQuery().findLast(modelClass);
    }

    public static int count(Class<?> modelClass) {
        return new FluentQuery().count(modelClass);
    }

    /** Deletes the row with this id; returns the number of rows deleted. */
    public static int delete(Class<?> modelClass, long id) {
        return LitePalDb.delete(modelClass, "id = ?", new String[]{String.valueOf(id)});
    }

    /** Deletes rows matching the conditions (all rows without conditions). */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return LitePalDb.delete(modelClass, FluentQuery.clauseOf(conditions), FluentQuery.argsOf(conditions));
    }
}
