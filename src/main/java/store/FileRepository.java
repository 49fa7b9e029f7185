/*
 * A single call: a JSONArray of operations goes in and a JSONArray of results comes out; malformed
 * input fails with ParseException.
 */
package store;

import common.ParseException;

import org.json.JSONArray;

/**
 * Runs the secure element operations a file synchronization receives and returns their results,
 * which go back to the backend with the next request.
 */
public interface FileRepository {

    JSONArray processOperations(JSONArray operations) throws ParseException;
}
