/*
 * The calls must go in the order prepare, getMessages, commit, and any of them may fail with
 * ParseException.
 */
package store;

import common.ParseException;

import org.json.JSONArray;

/**
 * The queue of lifecycle messages: prepare marks the messages to send, getMessages reads them, and
 * commit removes them once the backend has accepted them.
 */
public interface LcMessageStore {

    void prepare() throws ParseException;

    JSONArray getMessages() throws ParseException;

    void commit() throws ParseException;
}
