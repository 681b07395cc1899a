/*
 * A connection of its own to the app's local SQLite file, for statements run outside the models.
 */
package sqlview;

import android.database.sqlite.SQLiteDatabase;

import storage.Storage;

public class Database {
    private final SQLiteDatabase db;

    public Database() {
        db = SQLiteDatabase.openDatabase(Storage.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void close() {
        db.close();
    }
}
