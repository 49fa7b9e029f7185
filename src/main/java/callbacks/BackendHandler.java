/*
 * Adapts the SDK core's database handle to the lifecycle message store. prepare asks the core to
 * mark its queued lifecycle messages pending, getMessages returns the pending ones as a JSON
 * array, and commit asks the core to remove them. Every core failure is rethrown as ParseException
 * carrying the core's own ErrorInfo, with the core exception kept as the cause, so callers see one
 * exception type.
 */
package callbacks;

import common.ParseException;

import sdk.core.DatabaseHandle;
import sdk.core.SdkCoreException;

import store.LcMessageStore;

import org.json.JSONArray;

/**
 * The SDK core's queue of lifecycle messages, as the lifecycle message synchronization sends it.
 */
public class BackendHandler implements LcMessageStore {

    private final DatabaseHandle handle;

    public BackendHandler(DatabaseHandle handle) {
        this.handle = handle;
    }

    @Override
    public void prepare() throws ParseException {
        try {
            handle.markLcPending();
        } catch (SdkCoreException e) {
            throw new ParseException(e.getError(), e);
        }
    }

    @Override
    public JSONArray getMessages() throws ParseException {
        try {
            return handle.getPendingLcMessages();
        } catch (SdkCoreException e) {
            throw new ParseException(e.getError(), e);
        }
    }

    @Override
    public void commit() throws ParseException {
        try {
            handle.removePendingLcMessages();
        } catch (SdkCoreException e) {
            throw new ParseException(e.getError(), e);
        }
    }
}
