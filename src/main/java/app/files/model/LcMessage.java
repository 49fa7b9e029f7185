/*
 * An immutable outgoing LC message. toJson writes the source and destination as enum names, the
 * file info when present, the mobile app instance id, and the payload as standard Base64.
 */
package app.files.model;

import app.model.Destination;
import app.model.Source;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;

import plugin.types.InterfaceKind;

/**
 * An LC message waiting to be sent to the backend. Its JSON form carries the keys
 * app.model.MessageMapper reads.
 */
public class LcMessage {

    private final int version;
    private final int count;
    private final Source source;
    private final Destination destination;
    private final FileInfo fileInfo;
    private final long mobileAppId;
    private final String mobileAppInstanceId;
    private final InterfaceKind interfaceKind;
    /**
     * The array passed in is held as is, and toJson encodes it on each call.
     */
    private final byte[] data;

    public LcMessage(int version, int count, Source source, Destination destination, FileInfo fileInfo,
                     long mobileAppId, String mobileAppInstanceId, InterfaceKind interfaceKind, byte[] data) {
        this.version = version;
        this.count = count;
        this.source = source;
        this.destination = destination;
        this.fileInfo = fileInfo;
        this.mobileAppId = mobileAppId;
        this.mobileAppInstanceId = mobileAppInstanceId;
        this.interfaceKind = interfaceKind;
        this.data = data;
    }

    public static JSONObject toJson(LcMessage message) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("source", message.source.name());
        json.put("destination", message.destination.name());
        // Without file info, the key is left out entirely rather than written as null.
        if (message.fileInfo != null) {
            json.put("fileInfo", FileInfo.toJson(message.fileInfo));
        }
        // In org.json, putting a null value removes the key, so a null instance id leaves no
        // mobileAppInstanceId in the JSON.
        json.put("mobileAppInstanceId", message.mobileAppInstanceId);
        // A null data array makes the encoder throw NullPointerException.
        json.put("data", Base64.getEncoder().encodeToString(message.data));
        return json;
    }
}
