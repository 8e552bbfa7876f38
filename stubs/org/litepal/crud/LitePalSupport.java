// Small stand-in for LitePal (org.litepal), not the library's code: the model base class, written
// from this app's calls (save(), saveOrUpdate(conditions...)). Rows live in SQLite via LitePalDb.
package org.litepal.crud;

import org.litepal.LitePalDb;

import java.util.Arrays;
import java.util.List;

public class LitePalSupport {

    /** Row id once saved or loaded; 0 before. */
    private long baseObjId;

    public long getBaseObjId() {
        return baseObjId;
    }

    /** Used by the storage layer when a row id is known. */
    public void assignBaseObjId(long id) {
        baseObjId = id;
    }

    public boolean isSaved() {
        return baseObjId > 0;
    }

    /** Inserts this object, or updates its row when it was saved before. Returns false on failure. */
    public boolean save() {
        try {
            saveThrows();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Like {@link #save()} but throws on failure. */
    public void saveThrows() {
        try {
            if (baseObjId > 0) {
                int n = LitePalDb.update(this, "id = ?", new String[]{String.valueOf(baseObjId)});
                if (n > 0) return;
            }
            long id = LitePalDb.insert(this);
            if (id <= 0) throw new IllegalStateException("insert into " + getClass().getSimpleName() + " failed");
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Updates every row matching the conditions (conditions[0] the WHERE clause with '?', the rest its
     * arguments) with this object's values, or inserts this object when no row matches.
     * Without conditions this is {@link #save()}.
     */
    public boolean saveOrUpdate(String... conditions) {
        if (conditions == null || conditions.length == 0 || conditions[0] == null
                || conditions[0].trim().isEmpty()) {
            return save();
        }
        try {
            String clause = conditions[0];
            String[] args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
            List<Long> ids = LitePalDb.ids(getClass(), clause, args);
            if (ids.isEmpty()) {
                baseObjId = 0;
                return LitePalDb.insert(this) > 0;
            }
            for (Long id : ids) {
                LitePalDb.update(this, "id = ?", new String[]{String.valueOf(id)});
            }
            // the object now stands for the first matching row
            LitePalDb.assignId(this, ids.get(0));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Deletes this object's row; returns the number of rows deleted. */
    public int delete() {
        if (baseObjId <= 0) return 0;
        int n = LitePalDb.delete(getClass(), "id = ?", new String[]{String.valueOf(baseObjId)});
        baseObjId = 0;
        return n;
    }
}
