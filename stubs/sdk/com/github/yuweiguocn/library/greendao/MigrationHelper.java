// Stands in for MigrationHelper of GreenDaoUpgradeHelper (com.github.yuweiguocn, served on JitPack
// only): the called members, with the work they do, so a schema upgrade keeps the stored rows.
package com.github.yuweiguocn.library.greendao;

import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.List;

public final class MigrationHelper {

    public interface ReCreateAllTableListener {
        void onCreateAllTables(Database db, boolean ifNotExists);

        void onDropAllTables(Database db, boolean ifExists);
    }

    private MigrationHelper() {
    }

    /**
     * Moves each table aside, has the listener drop and create all tables in their new form, then
     * copies the old rows back: columns of both forms keep their values, a new NOT NULL column
     * without a value gets 0, columns no longer in the schema are left behind.
     */
    @SafeVarargs
    public static void migrate(Database db, ReCreateAllTableListener listener,
                               Class<? extends AbstractDao<?, ?>>... daoClasses) {
        List<String> moved = new ArrayList<>();
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            String table = new DaoConfig(db, daoClass).tablename;
            if (columns(db, table).isEmpty()) {
                moved.add(null);
                continue;
            }
            db.execSQL("DROP TABLE IF EXISTS \"" + table + "_TEMP\"");
            db.execSQL("ALTER TABLE \"" + table + "\" RENAME TO \"" + table + "_TEMP\"");
            moved.add(table);
        }
        listener.onDropAllTables(db, true);
        listener.onCreateAllTables(db, false);
        for (String table : moved) {
            if (table == null) {
                continue;
            }
            List<String[]> oldColumns = columns(db, table + "_TEMP");
            StringBuilder into = new StringBuilder();
            StringBuilder select = new StringBuilder();
            for (String[] column : columns(db, table)) {
                String value = null;
                for (String[] old : oldColumns) {
                    if (old[0].equals(column[0])) {
                        value = "\"" + column[0] + "\"";
                    }
                }
                if (value == null && "1".equals(column[1])) {
                    value = "0";
                }
                if (value != null) {
                    into.append(into.length() == 0 ? "" : ",").append('"').append(column[0]).append('"');
                    select.append(select.length() == 0 ? "" : ",").append(value);
                }
            }
            db.execSQL("INSERT INTO \"" + table + "\" (" + into + ") SELECT " + select + " FROM \"" + table + "_TEMP\"");
            db.execSQL("DROP TABLE \"" + table + "_TEMP\"");
        }
    }

    /** Name and NOT NULL flag ("1"/"0") of each column; empty if the table does not exist. */
    private static List<String[]> columns(Database db, String table) {
        List<String[]> columns = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null)) {
            while (c.moveToNext()) {
                columns.add(new String[]{c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("notnull"))});
            }
        }
        return columns;
    }
}
