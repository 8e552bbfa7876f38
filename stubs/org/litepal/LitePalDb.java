// Small stand-in for LitePal (org.litepal), not the library's code, written from this app's calls: the SQLite storage behind
// LitePal / FluentQuery / LitePalSupport. One table per model class, named after the class's simple
// name; one column per non-static, non-transient field of a supported type; "id" is the
// INTEGER PRIMARY KEY. Missing tables and columns are created on first use.
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import org.litepal.crud.LitePalSupport;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LitePalDb {

    private static final String DEFAULT_DB_NAME = "litepal.db";

    private static SQLiteOpenHelper helper;
    private static final Set<Class<?>> READY = Collections.synchronizedSet(new HashSet<Class<?>>());
    private static final Map<Class<?>, Model> MODELS = new HashMap<>();

    private LitePalDb() {
    }

    // ------------------------------------------------------------------ model description

    /** Columns of one model class. */
    static final class Model {
        final String table;
        final Field idField;                       // may be null
        final LinkedHashMap<String, Field> columns = new LinkedHashMap<>();

        Model(String table, Field idField) {
            this.table = table;
            this.idField = idField;
        }
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class
                || t == boolean.class || t == Boolean.class || t == Date.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) return "REAL";
        if (t == String.class || t == char.class || t == Character.class) return "TEXT";
        if (t == byte[].class) return "BLOB";
        return null;
    }

    static synchronized Model model(Class<?> cls) {
        Model m = MODELS.get(cls);
        if (m != null) return m;
        Field idField = null;
        LinkedHashMap<String, Field> cols = new LinkedHashMap<>();
        for (Class<?> c = cls; c != null && c != Object.class && c != LitePalSupport.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) continue;
                // Fields of other types are skipped without notice here. LitePal instead maps
                // fields that refer to other models, and collections, as associations or separate
                // tables.
                if (sqlType(f.getType()) == null) continue;
                String name = f.getName();
                if (name.equalsIgnoreCase("id")) {
                    Class<?> t = f.getType();
                    if (idField == null && (t == int.class || t == Integer.class || t == long.class || t == Long.class)) {
                        f.setAccessible(true);
                        idField = f;
                    }
                    continue;
                }
                String key = name.toLowerCase(Locale.ROOT);
                boolean seen = false;
                for (String k : cols.keySet()) {
                    if (k.toLowerCase(Locale.ROOT).equals(key)) { seen = true; break; }
                }
                if (seen) continue;
                f.setAccessible(true);
                cols.put(name, f);
            }
        }
        m = new Model(cls.getSimpleName(), idField);
        m.columns.putAll(cols);
        MODELS.put(cls, m);
        return m;
    }

    private static String q(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    // ------------------------------------------------------------------ database

    private static String dbName(Context ctx) {
        try (InputStream in = ctx.getAssets().open("litepal.xml")) {
            byte[] buf = new byte[8192];
            StringBuilder sb = new StringBuilder();
            int n;
            while ((n = in.read(buf)) > 0) sb.append(new String(buf, 0, n, "UTF-8"));
            // Only dbname is read from litepal.xml here. LitePal also reads the version and the
            // mapping list, and this stub ignores both.
            Matcher mt = Pattern.compile("<dbname\\s+value\\s*=\\s*\"([^\"]+)\"").matcher(sb);
            if (mt.find()) {
                String name = mt.group(1).trim();
                if (!name.isEmpty()) return name.endsWith(".db") ? name : name + ".db";
            }
        } catch (Exception ignored) {
            // no litepal.xml: default name
        }
        return DEFAULT_DB_NAME;
    }

    public static synchronized SQLiteDatabase db() {
        if (helper == null) {
            Context ctx = LitePalApplication.getContext();
            // The version is fixed at 1 and onUpgrade does nothing. LitePal upgrades its tables
            // when the version in litepal.xml is raised, whereas this stub only ever adds missing
            // columns, in ready.
            helper = new SQLiteOpenHelper(ctx, dbName(ctx), null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // tables are created per model on first use
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    /** Creates the model's table if missing and adds columns for fields added since. */
    static Model ready(Class<?> cls) {
        Model m = model(cls);
        if (READY.contains(cls)) return m;
        synchronized (LitePalDb.class) {
            if (READY.contains(cls)) return m;
            SQLiteDatabase db = db();
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(q(m.table)).append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Map.Entry<String, Field> e : m.columns.entrySet()) {
                sql.append(", ").append(q(e.getKey())).append(' ').append(sqlType(e.getValue().getType()));
            }
            sql.append(')');
            db.execSQL(sql.toString());

            Set<String> existing = new HashSet<>();
            try (Cursor c = db.rawQuery("PRAGMA table_info(" + q(m.table) + ")", null)) {
                int nameIdx = c.getColumnIndex("name");
                while (c.moveToNext()) existing.add(c.getString(nameIdx).toLowerCase(Locale.ROOT));
            }
            for (Map.Entry<String, Field> e : m.columns.entrySet()) {
                if (!existing.contains(e.getKey().toLowerCase(Locale.ROOT))) {
                    db.execSQL("ALTER TABLE " + q(m.table) + " ADD COLUMN " + q(e.getKey()) + ' '
                            + sqlType(e.getValue().getType()));
                }
            }
            READY.add(cls);
        }
        return m;
    }

    // ------------------------------------------------------------------ value conversion

    private static void bind(SQLiteStatement st, int index, Object v) {
        if (v == null) {
            st.bindNull(index);
        } else if (v instanceof Boolean) {
            st.bindLong(index, ((Boolean) v) ? 1 : 0);
        } else if (v instanceof Float || v instanceof Double) {
            st.bindDouble(index, ((Number) v).doubleValue());
        } else if (v instanceof Number) {
            st.bindLong(index, ((Number) v).longValue());
        } else if (v instanceof Date) {
            st.bindLong(index, ((Date) v).getTime());
        } else if (v instanceof byte[]) {
            st.bindBlob(index, (byte[]) v);
        } else {
            st.bindString(index, v.toString());
        }
    }

    private static Object read(Cursor c, int idx, Class<?> t) {
        if (c.isNull(idx)) return null;
        if (t == int.class || t == Integer.class) return c.getInt(idx);
        if (t == long.class || t == Long.class) return c.getLong(idx);
        if (t == short.class || t == Short.class) return c.getShort(idx);
        if (t == byte.class || t == Byte.class) return (byte) c.getInt(idx);
        if (t == boolean.class || t == Boolean.class) return c.getInt(idx) != 0;
        if (t == float.class || t == Float.class) return c.getFloat(idx);
        if (t == double.class || t == Double.class) return c.getDouble(idx);
        if (t == Date.class) return new Date(c.getLong(idx));
        if (t == byte[].class) return c.getBlob(idx);
        if (t == char.class || t == Character.class) {
            String s = c.getString(idx);
            return s == null || s.isEmpty() ? null : s.charAt(0);
        }
        return c.getString(idx);
    }

    /** Records a row id on the object: its LitePalSupport id and its own "id" field, if any. */
    public static void assignId(Object obj, long id) {
        setId(model(obj.getClass()), obj, id);
    }

    private static void setId(Model m, Object obj, long id) {
        if (obj instanceof LitePalSupport) ((LitePalSupport) obj).assignBaseObjId(id);
        if (m.idField == null) return;
        try {
            Class<?> t = m.idField.getType();
            if (t == int.class || t == Integer.class) m.idField.set(obj, (int) id);
            else m.idField.set(obj, id);
        } catch (IllegalAccessException ignored) {
            // setAccessible was called; nothing else to do
        }
    }

    // ------------------------------------------------------------------ operations

    /** Inserts the object's fields as a new row; returns the new id (or -1). */
    public static long insert(Object obj) throws IllegalAccessException {
        Model m = ready(obj.getClass());
        SQLiteDatabase db = db();
        long id;
        if (m.columns.isEmpty()) {
            id = db.insert(q(m.table), "id", new ContentValues());
        } else {
            StringBuilder names = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            for (String col : m.columns.keySet()) {
                if (names.length() > 0) { names.append(','); marks.append(','); }
                names.append(q(col));
                marks.append('?');
            }
            SQLiteStatement st = db.compileStatement(
                    "INSERT INTO " + q(m.table) + " (" + names + ") VALUES (" + marks + ")");
            try {
                int i = 1;
                for (Field f : m.columns.values()) bind(st, i++, f.get(obj));
                id = st.executeInsert();
            } finally {
                st.close();
            }
        }
        if (id > 0) setId(m, obj, id);
        return id;
    }

    /** Writes the object's fields to the rows matching the clause; returns the number of rows changed. */
    public static int update(Object obj, String clause, String[] args) throws IllegalAccessException {
        Model m = ready(obj.getClass());
        if (m.columns.isEmpty()) return 0;
        StringBuilder sql = new StringBuilder("UPDATE ").append(q(m.table)).append(" SET ");
        boolean first = true;
        for (String col : m.columns.keySet()) {
            if (!first) sql.append(',');
            sql.append(q(col)).append("=?");
            first = false;
        }
        if (clause != null) sql.append(" WHERE ").append(clause);
        SQLiteStatement st = db().compileStatement(sql.toString());
        try {
            int i = 1;
            for (Field f : m.columns.values()) bind(st, i++, f.get(obj));
            if (args != null) {
                for (String a : args) bind(st, i++, a);
            }
            return st.executeUpdateDelete();
        } finally {
            st.close();
        }
    }

    /** Ids of the rows matching the clause, in id order. */
    public static List<Long> ids(Class<?> cls, String clause, String[] args) {
        Model m = ready(cls);
        String sql = "SELECT id FROM " + q(m.table) + (clause != null ? " WHERE " + clause : "") + " ORDER BY id";
        List<Long> out = new ArrayList<>();
        try (Cursor c = db().rawQuery(sql, args)) {
            while (c.moveToNext()) out.add(c.getLong(0));
        }
        return out;
    }

    public static int delete(Class<?> cls, String clause, String[] args) {
        Model m = ready(cls);
        return db().delete(q(m.table), clause, args);
    }

    public static int count(Class<?> cls, String clause, String[] args) {
        Model m = ready(cls);
        String sql = "SELECT COUNT(*) FROM " + q(m.table) + (clause != null ? " WHERE " + clause : "");
        try (Cursor c = db().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Rows matching the clause, each read into a new instance of the model class. */
    public static <T> List<T> query(Class<T> cls, String clause, String[] args, String orderBy,
                                    String limit, String offset) {
        Model m = ready(cls);
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(q(m.table));
        if (clause != null) sql.append(" WHERE ").append(clause);
        if (orderBy != null) sql.append(" ORDER BY ").append(orderBy);
        if (limit != null) sql.append(" LIMIT ").append(limit);
        if (offset != null) {
            if (limit == null) sql.append(" LIMIT -1");
            sql.append(" OFFSET ").append(offset);
        }
        List<T> out = new ArrayList<>();
        try (Cursor c = db().rawQuery(sql.toString(), args)) {
            int idIdx = c.getColumnIndex("id");
            while (c.moveToNext()) {
                T obj = newInstance(cls);
                for (Map.Entry<String, Field> e : m.columns.entrySet()) {
                    int idx = c.getColumnIndex(e.getKey());
                    if (idx < 0) continue;
                    Field f = e.getValue();
                    Object v = read(c, idx, f.getType());
                    if (v == null && f.getType().isPrimitive()) continue;
                    try {
                        f.set(obj, v);
                    } catch (IllegalAccessException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
                if (idIdx >= 0) setId(m, obj, c.getLong(idIdx));
                out.add(obj);
            }
        }
        return out;
    }

    private static <T> T newInstance(Class<T> cls) {
        try {
            Constructor<T> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("LitePal model " + cls.getName() + " needs a no-argument constructor", e);
        }
    }
}
