/*
 * Stores byte-array records in SQLite tables through one attached database handle, locking every
 * public method that touches SQLite on a caller-supplied object. Writes by string key go through
 * upsertBlob, which updates first and falls back to insertBlob. Reads go through cursor helpers
 * and copy each row into a payload before the cursor closes. A table named OWPAC gets an integer
 * key and a val4 column and supports insertRecord, markRecords, getMarkedRecords and
 * deleteMarkedRecords, driven by the val1 flag. An attach method must run first, or checkOpen
 * rejects the call.
 */
package app.storage;

import common.ErrorInfo;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import model.CipherPayload;
import app.files.model.FileRequest;
import sdk.core.ErrorCode;
import sdk.core.ErrorFactory;
import sdk.provisioning.KeyedPayload;
import sdk.provisioning.LabeledPayload;
import sdk.provisioning.PairedPayload;

public class SqliteRecordStore implements RecordStore {

    /**
     * Lock supplied by the creator; stores given the same object take turns on SQLite.
     */
    private final Object dataSourceMutex;
    /**
     * Set only by the attach methods, which overwrite it, so the last attach decides the database
     * for every later call; null until then.
     */
    private SQLiteDatabase database;


    public SqliteRecordStore(Object dataSourceMutex) {
        this.dataSourceMutex = dataSourceMutex;
    }

    @Override
    public void putRecord(String tableName, LabeledPayload record) throws StoreException {

        // The lock covers the check and the write together, so both see the same database field.
        synchronized (dataSourceMutex) {
            try {
                checkOpen();

                // Upsert by label: an existing row keeps its val columns and only its record blob
                // is replaced.
                upsertBlob(tableName, record.getLabel(), record.getData());

            } catch (Exception e) {
                throw new StoreException(toStoreException(e));
            }
        }
    }

    @Override
    public void putEntry(String tableName, CipherPayload entry) throws StoreException {

        synchronized (dataSourceMutex) {
            try {
                checkOpen();

                // Same path as putRecord; only the payload type differs.
                upsertBlob(tableName, entry.getLabel(), entry.getData());

            } catch (Exception e) {
                throw new StoreException(toStoreException(e));
            }
        }
    }

    @Override
    public long getSize(String tableName) throws StoreException {
        throw new StoreException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Not Implemented in V2.3"));
    }

    @Override
    public ArrayList<LabeledPayload> getAllRecords(String tableName) throws StoreException {
        ArrayList<LabeledPayload> records = new ArrayList<>();

        synchronized (dataSourceMutex) {
            Cursor cursor = null;

            try {
                checkOpen();

                // The helper sorts by id descending, and the list keeps that order.
                cursor = queryAllCursor(tableName);

                // An empty table yields an empty list, not null.
                if (cursor.getCount() > 0) {
                    // Column indexes are looked up by name once, before the loop.
                    int idColumn = cursor.getColumnIndex("id");
                    int recordColumn = cursor.getColumnIndex("record");

                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        String id = cursor.getString(idColumn);
                        byte[] record = cursor.getBlob(recordColumn);

                        records.add(new LabeledPayload(id, record));

                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                throw new StoreException(toStoreException(e));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return records;
    }

    @Override
    public KeyedPayload getRecord(String tableName, String id) throws StoreException {
        Cursor cursor = null;

        synchronized (dataSourceMutex) {
            try {
                checkOpen();

                cursor = queryRecordCursor(tableName, id);
                // id is the primary key, so normally there are 0 or 1 rows; the StoreException
                // thrown for more is caught below and wrapped again as GENERAL_ERROR, with the
                // count message in its cause.
                int count = cursor.getCount();
                if (count > 1) {
                    throw new StoreException(
                            ErrorFactory.create(
                                    ErrorCode.GENERAL_ERROR,
                                    "Error while loading record, more found as expected, count:"
                                            + count));
                } else if (count == 1) {
                    cursor.moveToFirst();

                    int iRecordColumn = cursor.getColumnIndex("record");

                    // The blob is copied into the payload before finally closes the cursor.
                    return new KeyedPayload(id, cursor.getBlob(iRecordColumn));
                }
            } catch (Exception e) {
                throw new StoreException(toStoreException(e));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // A key with no row gives null, not an exception.
        return null;
    }

    @Override
    public KeyedPayload getRecordByIndex(String tableName, int i) throws StoreException {
        throw new StoreException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Not Implemented in V2.3"));
    }

    @Override
    public int countRecords(String tableName) throws StoreException {
        synchronized (dataSourceMutex) {
            Cursor cursor = null;
            try {
                checkOpen();

                // A null id skips the WHERE clause, so every row's record column is fetched just
                // to count the rows.
                cursor = queryRecordCursor(tableName, null);

                return cursor.getCount();
            } catch (Exception e) {
                throw new StoreException(toStoreException(e));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public void deleteRecord(String tableName, String id) throws StoreException {

        synchronized (dataSourceMutex) {
            try {
                checkOpen();

                // deleteById treats zero removed rows as an error, so deleting a missing key
                // throws.
                deleteById(tableName, id);
            } catch (Exception e) {
                throw new StoreException(toStoreException(e));
            }
        }
    }

    @Override
    public int deleteMarkedRecords(String tableName) throws StoreException {

        int deleted = 0;
        synchronized (dataSourceMutex) {
            try {
                checkOpen();

                // Removes only rows that markRecords flagged with val1=1 and returns how many
                // went, 0 when none were flagged.
                String sqlDelete = "DELETE FROM '" + tableName + "' where val1=1";

                SQLiteStatement statementDelete = database.compileStatement(sqlDelete);
                deleted = statementDelete.executeUpdateDelete();

            } catch (Exception e) {
                throw new StoreException(toStoreException(e));
            }
        }
        return deleted;
    }

    @Override
    public List<PairedPayload> getMarkedRecords(String tableName) throws StoreException {
        ArrayList<PairedPayload> records = new ArrayList<>();

        synchronized (dataSourceMutex) {
            Cursor cursor = null;

            try {
                checkOpen();

                // The query needs the OWPAC layout, since the text-keyed layout has no val4 column
                // and would fail. No ORDER BY is given, so rows come in whatever order SQLite
                // yields.
                cursor = database.query(tableName, new String[]{"id, val4, record"}, "val1=1", null, null, null, null);

                if (cursor.getCount() > 0) {
                    int primaryKey = cursor.getColumnIndex("id");
                    int monotonicValue = cursor.getColumnIndex("val4");
                    int recordColumn = cursor.getColumnIndex("record");

                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        // id is read as int because this layout's key is INTEGER; the last payload
                        // argument is an empty array because only the record blob is read.
                        int id = cursor.getInt(primaryKey);
                        long largeValue = cursor.getLong(monotonicValue);
                        byte[] record = cursor.getBlob(recordColumn);

                        records.add(new PairedPayload(id, largeValue, record, new byte[0]));
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                throw new StoreException(toStoreException(e));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return records;
    }

    @Override
    public void dropTable(String tableName) throws StoreException {

        synchronized (dataSourceMutex) {
            try {
                checkOpen();

                // No IF EXISTS is given, so dropping a missing table throws.
                String sqEntry = "DROP TABLE '" + tableName + "'";

                SQLiteStatement statementEntry = database.compileStatement(sqEntry);

                statementEntry.execute();

            } catch (Exception e) {
                throw new StoreException(toStoreException(e));
            }
        }
    }

    @Override
    public void beginTransaction() throws StoreException {
        synchronized (dataSourceMutex) {
            try {
                checkOpen();

                // Each begin must be followed by commitTransaction or rollbackTransaction on the
                // same attached database.
                database.beginTransactionNonExclusive();
            } catch (Exception e) {
                throw new StoreException(toStoreException(e));
            }
        }
    }

    @Override
    public void enableAutoVacuum() throws StoreException {
        synchronized (dataSourceMutex) {
            try {
                checkOpen();
                // The value 1 selects full auto-vacuum; SQLite only switches this mode on a
                // database with no tables yet, or after a VACUUM, so it belongs before
                // createTable.
                SQLiteStatement statement = database.compileStatement("PRAGMA auto_vacuum = '1';");
                statement.execute();
            } catch (Exception e) {
                throw new StoreException(toStoreException(e));
            }
        }
    }

    @Override
    public void commitTransaction() throws StoreException {
        synchronized (dataSourceMutex) {
            try {
                checkOpen();

                // Marking success before endTransaction is what makes the end commit; without it
                // the same end rolls back, which rollbackTransaction relies on.
                database.setTransactionSuccessful();
                database.endTransaction();

            } catch (Exception e) {
                throw new StoreException(toStoreException(e));
            }
        }
    }

    @Override
    public void rollbackTransaction() throws StoreException {
        synchronized (dataSourceMutex) {
            try {
                checkOpen();

                // No setTransactionSuccessful, so the changes since beginTransaction are
                // discarded.
                database.endTransaction();
            } catch (Exception e) {
                throw new StoreException(toStoreException(e));
            }
        }
    }


    @Override
    public boolean hasTable(String tableName) throws StoreException {

        synchronized (dataSourceMutex) {
            Cursor cursor = null;
            try {
                checkOpen();

                // sqlite_master also lists indexes with their owning table in tbl_name, hence
                // DISTINCT; the name is bound as a parameter and matched exactly.
                String tableQuery = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
                cursor = database.rawQuery(tableQuery, new String[]{tableName});

                if (cursor != null && cursor.getCount() > 0) {
                    return true;
                }
                return false;
            } catch (Exception e) {
                throw new StoreException(toStoreException(e));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }


    @Override
    public void createTable(String tableName) throws StoreException {

        synchronized (dataSourceMutex) {
            // Only the exact, case-sensitive name OWPAC gets the integer-keyed layout; any other
            // name gets a text key.
            boolean isMaster = (tableName.equals("OWPAC"));
            try {
                checkOpen();

                String sqEntry;

                // This table uses an integer key and an extra val4 column
                if (isMaster) {
                    // INTEGER PRIMARY KEY makes id the rowid, so insertRecord can leave id out and
                    // SQLite assigns it, which gives markRecords its oldest-first order.
                    sqEntry = "CREATE TABLE '" + tableName
                            + "'(id INTEGER PRIMARY KEY, val0 INTEGER DEFAULT 0, val1 INTEGER DEFAULT 0, val2 BLOB, val3 BLOB, val4 INTEGER DEFAULT 0, record BLOB)";
                } else {
                    sqEntry = "CREATE TABLE '" + tableName
                            + "'(id TEXT PRIMARY KEY, val0 INTEGER DEFAULT 0, val1 INTEGER DEFAULT 0, val2 BLOB, val3 BLOB , record BLOB)";
                }

                SQLiteStatement statementEntry = database.compileStatement(sqEntry);

                // No IF NOT EXISTS, so creating an existing table throws; hasTable can be checked
                // first.
                statementEntry.execute();

            } catch (Exception e) {
                throw new StoreException(toStoreException(e));
            }
        }
    }

    @Override
    public void createIndex(String tableName, String key, String columnId) throws StoreException {

        synchronized (dataSourceMutex) {
            try {
                checkOpen();

                // The index name joins table and key, e.g. table A with key k gives A_k.
                // Identifiers here are unquoted, unlike the other statements, and an existing
                // index of that name makes this throw.
                String data = "CREATE INDEX " + tableName + "_" + key + " on " + tableName + " (" + columnId + ")";

                SQLiteStatement statement = database.compileStatement(data);
                statement.execute();

            } catch (Exception e) {
                throw new StoreException(toStoreException(e));
            }
        }
    }

    @Override
    public List<Integer> getIntValues(String tableName) throws StoreException {
        ArrayList<Integer> intValues = new ArrayList<>();
        synchronized (dataSourceMutex) {
            Cursor cursor = null;

            try {
                checkOpen();

                // Reads val4 of every row in ascending id order, so only a table made with the
                // OWPAC layout works here; values are read with getInt.
                cursor = database.query(tableName, new String[]{"val4"}, null, null, null, null, "id ASC");

                if (cursor.getCount() > 0) {
                    int intColumn = cursor.getColumnIndex("val4");

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        intValues.add(cursor.getInt(intColumn));

                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                throw new StoreException(toStoreException(e));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return intValues;
    }

    @Override
    public void insertRecord(String tableName, PairedPayload record) throws StoreException {
        synchronized (dataSourceMutex) {
            SQLiteStatement statement = null;
            try {
                checkOpen();

                // id is left out so SQLite assigns the integer key, and val1 takes its default 0,
                // so the new row starts unflagged.
                String data = "INSERT INTO '" + tableName + "' (record, val4) VALUES(?, ?)";

                statement = database.compileStatement(data);

                statement.bindBlob(1, record.getData());

                long val = record.getSecondaryId();

                statement.bindLong(2, val);

                // executeInsert returns -1 on failure; the StoreException thrown here is caught
                // below and wrapped once more.
                if (statement.executeInsert() == -1) {
                    throw new StoreException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while inserting data"));
                }

            } catch (Exception e) {
                throw new StoreException(toStoreException(e));
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    @Override
    public int markRecords(String tableName, int index) throws StoreException {
        int markedRecords = 0;
        synchronized (dataSourceMutex) {
            try {
                checkOpen();

                // Flags the given number of oldest rows by setting val1
                String sqlMark = "UPDATE '" + tableName + "'"
                        + " set val1=1 WHERE id IN (select id from '"
                        + tableName
                        + "' ORDER BY id ASC LIMIT ?)";

                SQLiteStatement statementMarkRecords = database.compileStatement(sqlMark);
                // With ids 1 to 5 and index 2, rows 1 and 2 get val1=1 and 2 is returned. Rows
                // already flagged count again, and SQLite reads a negative LIMIT as no limit, so
                // every row gets flagged.
                statementMarkRecords.bindLong(1, index);
                markedRecords = statementMarkRecords.executeUpdateDelete();
            } catch (Exception e) {
                throw new StoreException(toStoreException(e));
            }
        }
        return markedRecords;
    }

    @Override
    public void attachDatabase(RecordStoreHelper storeHelper) {
        // Needs RecordStoreHelper.getInstance to have run, since the helper reads its static
        // primary instance; opening it writable may create the database file.
        database = storeHelper.getInstanceDatabase();
    }

    @Override
    public void setLongValue(String tableName, long val) throws StoreException {
        throw new StoreException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Not Implemented in V2.3"));
    }

    @Override
    public long getLongFor(String tableName, FileRequest fileRequest) throws StoreException {
        throw new StoreException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Not Implemented in V2.3"));
    }

    @Override
    public void attachAltDatabase(RecordStoreHelper storeHelper) {
        // Replaces any database set by attachDatabase, as both write the same field.
        database = storeHelper.getAltInstanceDatabase();
    }

    // Updates the row's record, inserting a new row when none matched
    private void upsertBlob(String table, String id, byte[] blob) throws StoreException {
        if (database == null) {
            throw new StoreException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to open database"));
        }
        SQLiteStatement statementUpdate = null;
        try {
            String sqlUpdate = "UPDATE '" + table + "' SET record=? WHERE id=?";

            statementUpdate = database.compileStatement(sqlUpdate);

            statementUpdate.bindBlob(1, blob);
            statementUpdate.bindString(2, id);

            // The count is the number of rows whose id matched; 0 means the key is new and the
            // insert runs. Inside beginTransaction, both statements commit or roll back together.
            int updateCounts = statementUpdate.executeUpdateDelete();

            if (updateCounts <= 0) {
                insertBlob(table, id, blob);
            }
        } catch (Exception e) {
            // Any failure, the StoreException from insertBlob included, is wrapped again, so an
            // error code set lower down sits in the cause rather than at the top.
            throw new StoreException(toStoreException(e));
        } finally {
            if (statementUpdate != null) {
                statementUpdate.close();
            }
        }
    }

    private void deleteById(String table, String id) throws StoreException {
        if (database == null) {
            throw new StoreException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to open database"));
        }
        SQLiteStatement statement = null;
        try {
            String sql = "DELETE FROM '" + table + "' WHERE id=?";

            statement = database.compileStatement(sql);
            statement.bindString(1, id);

            // With id as primary key this is 0 or 1.
            int record = statement.executeUpdateDelete();

            if (record <= 0) {
                throw new StoreException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while removing data"));
            }

        } catch (Exception e) {
            throw new StoreException(toStoreException(e));
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    private Cursor queryRecordCursor(String tableName, String id) throws StoreException {
        if (database == null) {
            throw new StoreException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to open database"));
        }
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(tableName);
        if (id != null) {
            queryBuilder.appendWhere("id=");
            queryBuilder.appendWhereEscapeString(id);
        }
        // Only the record column is selected; countRecords uses the same cursor just for its row
        // count.
        return queryBuilder.query(database, new String[]{"record"},
                null, null, null, null, "id DESC");
    }

    private Cursor queryAllCursor(String tableName) throws StoreException {
        if (database == null) {
            throw new StoreException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to open database"));
        }
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(tableName);
        // The single string holds both column names and goes into the SELECT as written, giving
        // columns id and record.
        return queryBuilder.query(database, new String[]{"id, record"},
                null, null, null, null, "id DESC");
    }

    /**
     * Maps SQLiteFullException to DEVICE_STORAGE_FULL and everything else, StoreException
     * included, to GENERAL_ERROR, keeping the original exception as the cause.
     */
    private ErrorInfo toStoreException(Exception e) {
        ErrorInfo error = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);

        if (e instanceof SQLiteFullException) {
            error = ErrorFactory.create(ErrorCode.DEVICE_STORAGE_FULL, "Disk full", e);
        }
        return error;
    }

    /**
     * Runs first in each public method that queries; the private helpers repeat the same null
     * check.
     */
    private void checkOpen() throws StoreException {
        if (database == null) {
            throw new StoreException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to open database"));
        }
    }

    /**
     * Inserts id and record only, so the val columns take their defaults. A duplicate id breaks
     * the primary key and throws, which upsertBlob avoids by calling this only after its update
     * matched no row.
     */
    private void insertBlob(String table, String id, byte[] blob) throws StoreException {
        if (database == null) {
            throw new StoreException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Unable to open database"));
        }
        SQLiteStatement statement = null;
        try {
            String sqlEntryTypeRecord = "INSERT INTO '" + table + "' (id, record) VALUES(?, ?)";

            statement = database.compileStatement(sqlEntryTypeRecord);

            statement.bindString(1, id);
            statement.bindBlob(2, blob);

            if (statement.executeInsert() == -1) {
                throw new StoreException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while inserting data"));
            }
        } catch (Exception e) {
            throw new StoreException(toStoreException(e));
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }
}
