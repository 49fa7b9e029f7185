/*
 * Declares the storage operations the app runs against named tables. These cover attaching one of
 * two databases, explicit begin, commit and rollback of transactions, creating and dropping tables
 * and indexes, and writing and reading blobs by key. They also cover a flag-then-delete flow over
 * rows marked through markRecords, getMarkedRecords and deleteMarkedRecords. The implementation
 * shown rejects every database call until an attach method has run. Failures surface as
 * StoreException.
 */
package app.storage;

import java.util.ArrayList;
import java.util.List;

import model.CipherPayload;
import app.files.model.FileRequest;
import sdk.provisioning.KeyedPayload;
import sdk.provisioning.LabeledPayload;
import sdk.provisioning.PairedPayload;

public interface RecordStore {

    void attachDatabase(RecordStoreHelper storeHelper);

    void attachAltDatabase(RecordStoreHelper storeHelper);

    void beginTransaction() throws StoreException;

    void enableAutoVacuum() throws StoreException;

    void commitTransaction() throws StoreException;

    void rollbackTransaction() throws StoreException;

    boolean hasTable(String tableName) throws StoreException;

    void createTable(String tableName) throws StoreException;

    void dropTable(String tableName) throws StoreException;

    void createIndex(String tableName, String key, String columnId) throws StoreException;

    void putRecord(String tableName, LabeledPayload record) throws StoreException;

    void putEntry(String tableName, CipherPayload entry) throws StoreException;

    long getSize(String tableName) throws StoreException;

    ArrayList<LabeledPayload> getAllRecords(String tableName) throws StoreException;

    KeyedPayload getRecord(String tableName, String key) throws StoreException;

    KeyedPayload getRecordByIndex(String tableName, int i) throws StoreException;

    int countRecords(String tableName) throws StoreException;

    void deleteRecord(String tableName, String key) throws StoreException;

    int deleteMarkedRecords(String tableName) throws StoreException;

    List<PairedPayload> getMarkedRecords(String tableName) throws StoreException;

    List<Integer> getIntValues(String tableName) throws StoreException;

    /**
     * index is a number of rows to flag, taken lowest id first, not a row position; the result is
     * how many rows the update touched.
     */
    int markRecords(String tableName, int index) throws StoreException;

    void insertRecord(String tableName, PairedPayload record) throws StoreException;

    void setLongValue(String tableName, long val) throws StoreException;

    long getLongFor(String tableName, FileRequest fileRequest) throws StoreException;
}
