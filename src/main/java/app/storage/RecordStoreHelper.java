/*
 * Keeps two static SQLiteOpenHelper singletons, a primary and an alternate. Each factory creates
 * its helper once, using the name and version of the first call, and later calls get the same
 * object even with other arguments. onCreate and onUpgrade do nothing, so tables are made at run
 * time by the store.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecordStoreHelper extends SQLiteOpenHelper {

    private static RecordStoreHelper instance = null;
    private static RecordStoreHelper altInstance = null;

    private RecordStoreHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    public static synchronized RecordStoreHelper getInstance(Context context, String name, int version) {
        if (instance == null) {
            instance = new RecordStoreHelper(context, name, version);
        }
        return instance;
    }

    public static synchronized RecordStoreHelper getAltInstance(Context context, String name, int version) {
        if (altInstance == null) {
            altInstance = new RecordStoreHelper(context, name, version);
        }
        return altInstance;
    }

    /**
     * Reads the static primary helper rather than this object, so getInstance must have run first,
     * or instance is null; the same holds for getAltInstanceDatabase and getAltInstance.
     */
    SQLiteDatabase getInstanceDatabase() {
        return instance.getWritableDatabase();
    }

    SQLiteDatabase getAltInstanceDatabase() {
        return altInstance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
