/*
 * The app's local SQLite file: init opens it once, and a new version drops and recreates the
 * tables of the given models.
 */
package storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import database.TableModel;

public class Storage {
    private static SQLiteDatabase db;
    private static String path;

    public static synchronized void init(String name, int version, Context context, TableModel... models) {
        if (db != null && db.isOpen()) {
            return;
        }
        path = name;
        db = SQLiteDatabase.openOrCreateDatabase(name, null);
        if (db.getVersion() != version) {
            for (TableModel model : models) {
                db.execSQL("DROP TABLE IF EXISTS " + model.getTableName());
            }
            db.setVersion(version);
        }
        for (TableModel model : models) {
            db.execSQL(model.createSql());
        }
    }

    public static SQLiteDatabase getDatabase() {
        return db;
    }

    public static String getPath() {
        return path;
    }
}
