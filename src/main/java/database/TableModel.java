/*
 * Base of the row models: the public fields of the subclass are the columns of its table, and
 * Insert and Read store and fetch one row by its primary key.
 */
package database;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import storage.Storage;

public abstract class TableModel {
    /**
     * getDeclaredFields on this class gives only the fields it declares itself, so fields
     * inherited from a superclass are not columns.
     */
    private final Class<?> type;
    private String tableName;
    /**
     * The key column is id unless SetPrimaryKey changes it; Read needs it to name a public field.
     */
    private String primaryKey = "id";

    protected TableModel(Class<?> type) {
        this.type = type;
        this.tableName = type.getSimpleName();
    }

    public void SetTableName(String name) {
        tableName = name;
    }

    public void SetPrimaryKey(String name) {
        primaryKey = name;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Returns public non-static fields in the order reflection returns them, which sets the column
     * order of CREATE TABLE.
     */
    private List<Field> columns() {
        List<Field> list = new ArrayList<>();
        for (Field f : type.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isPublic(m) && !Modifier.isStatic(m)) {
                list.add(f);
            }
        }
        return list;
    }

    /**
     * Only long maps to INTEGER and double to REAL; int, boolean and every other type become TEXT.
     */
    private static String sqlType(Class<?> c) {
        if (c == long.class) return "INTEGER";
        if (c == double.class) return "REAL";
        return "TEXT";
    }

    public String createSql() {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName + " (");
        String sep = "";
        for (Field f : columns()) {
            sb.append(sep).append(f.getName()).append(' ').append(sqlType(f.getType()));
            // Only the field whose name equals the primary key gets PRIMARY KEY; if no field
            // matches, the table has no declared key.
            if (f.getName().equals(primaryKey)) sb.append(" PRIMARY KEY");
            sep = ", ";
        }
        return sb.append(")").toString();
    }

    public boolean Insert() {
        try {
            ContentValues values = new ContentValues();
            for (Field f : columns()) {
                Object v = f.get(this);
                // Every value is stored as its toString text, so a long 5 is sent as "5" and
                // turned back into a number by the INTEGER column's affinity.
                values.put(f.getName(), v == null ? null : v.toString());
            }
            // insert returns -1 when the row can't be added, for example on a duplicate primary
            // key, and that becomes false.
            return Storage.getDatabase().insert(tableName, null, values) != -1;
        } catch (IllegalAccessException ex) {
            return false;
        }
    }

    public boolean Read() {
        try {
            // The key's current value, as text, selects the row to load.
            Field key = type.getField(primaryKey);
            Cursor c = Storage.getDatabase().query(tableName, null, primaryKey + " = ?",
                    new String[] {String.valueOf(key.get(this))}, null, null, null);
            try {
                // When no row has this key, Read returns false and the fields keep their values.
                if (!c.moveToFirst()) return false;
                for (Field f : columns()) {
                    int i = c.getColumnIndex(f.getName());
                    Class<?> t = f.getType();
                    // Each field is filled from the column of the same name according to its Java
                    // type, matching the choices in sqlType.
                    if (t == long.class) f.setLong(this, c.getLong(i));
                    else if (t == double.class) f.setDouble(this, c.getDouble(i));
                    else f.set(this, c.getString(i));
                }
                return true;
            } finally {
                c.close();
            }
        } catch (ReflectiveOperationException ex) {
            return false;
        }
    }
}
