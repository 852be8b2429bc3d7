/*
 * Maps beans to SQLite rows by reflection. Each call opens the database through a new helper, does
 * its work and closes it in a finally block, and answers the listener on the caller's thread.
 * table and fields derive the table name and the columns from the bean class.
 */
package m.xz.universal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * SQLite storage of beans: a bean class XxxBean is stored in table xxx, one column per field, with
 * the integer primary key id. Listeners are answered before each call returns.
 */
public class DbUtils {
    private static final String DB_NAME = "universal.db";

    private static SQLiteDatabase open(Context context) {
        // At version 1, onCreate makes only the translate table, and onUpgrade does nothing.
        return new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table translate (id integer primary key autoincrement, "
                        + "strOrigin text, strResult text, originLan text)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    public static <T> void query(Context context, String sql, String[] args, Class<T> type, DbQueryListener listener) {
        List<T> list = new ArrayList<>();
        SQLiteDatabase db = open(context);
        // The cursor closes when the try block ends, before the database closes in finally.
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                T bean = type.newInstance();
                for (Field field : fields(type)) {
                    // Columns are matched to fields by name; a missing column or a NULL leaves the
                    // field at its default.
                    int column = cursor.getColumnIndex(field.getName());
                    if (column < 0 || cursor.isNull(column)) {
                        continue;
                    }
                    // int fields read getInt, and every other field is set from getString, so a
                    // field of another type makes set throw, and the query ends in onMessage.
                    if (field.getType() == int.class) {
                        field.setInt(bean, cursor.getInt(column));
                    } else {
                        field.set(bean, cursor.getString(column));
                    }
                }
                list.add(bean);
            }
            // The listener gets the list even when it is empty.
            listener.onSuccess(list);
        } catch (Exception e) {
            listener.onMessage(String.valueOf(e.getMessage()));
        } finally {
            db.close();
        }
    }

    public static void insert(Context context, Object bean, DbResultListener listener) {
        SQLiteDatabase db = open(context);
        try {
            ContentValues values = new ContentValues();
            for (Field field : fields(bean.getClass())) {
                // id is left out so SQLite assigns it through autoincrement.
                if (!field.getName().equals("id")) {
                    Object value = field.get(bean);
                    // Every value is stored as its string form, for example 3 as "3", and null
                    // stays NULL.
                    values.put(field.getName(), value == null ? null : String.valueOf(value));
                }
            }
            // SQLiteDatabase.insert returns -1 when the row was not written.
            if (db.insert(table(bean.getClass()), null, values) == -1) {
                listener.onMessage("insert failed");
            } else {
                listener.onSuccess("insert");
            }
        } catch (IllegalAccessException e) {
            listener.onMessage(String.valueOf(e.getMessage()));
        } finally {
            db.close();
        }
    }

    public static void delete(Context context, String table, String column, String[] args, DbResultListener listener) {
        SQLiteDatabase db = open(context);
        try {
            // args must hold exactly one value, for the single placeholder in column=?.
            int rows = db.delete(table, column + "=?", args);
            // Deleting zero rows is reported through onMessage, not as success.
            if (rows > 0) {
                listener.onSuccess("delete " + rows);
            } else {
                listener.onMessage("nothing deleted");
            }
        } finally {
            db.close();
        }
    }

    private static String table(Class<?> type) {
        // Drops a trailing "Bean" and lowercases, so TranslateBean maps to table translate.
        return type.getSimpleName().replaceFirst("Bean$", "").toLowerCase();
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // Only fields declared on the class itself are used, not inherited ones, and static ones
        // are skipped.
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
