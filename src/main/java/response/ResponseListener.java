/*
 * A single callback method that receives the CallResult of one backend call.
 */
package response;

import app.http.CallResult;

/**
 * Receives the one result of a backend call: HttpConnector delivers it, and each backend response
 * handler implements it.
 */
public interface ResponseListener {

    void handleResponse(CallResult call);
}
