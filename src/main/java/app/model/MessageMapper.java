/*
 * Converts a message JSON object into the outgoing form: source and destination become their
 * lowercase strings, with sourceId added for MOB sources and fileInfo for LCPROJ destinations,
 * then data is copied.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageMapper {

    public static JSONObject mapMessage(JSONObject jsonData) throws JSONException {
        JSONObject result = new JSONObject();

        // valueOf needs the constant name, such as "MOB", which is written out as "mob"; an
        // unknown name throws IllegalArgumentException, not JSONException.
        Source sourceType = Source.valueOf(jsonData.getString("source"));
        result.put("source", sourceType.getValue());
        switch (sourceType) {
            case MOB:
                result.put("sourceId", jsonData.getString("mobileAppInstanceId"));
                break;
            case UNKNOWN:
                throw new JSONException("Invalid data");
            case HOST:
                break;
        }

        Destination destinationType = Destination.valueOf(jsonData.getString("destination"));
        result.put("destination", destinationType.getValue());
        switch (destinationType) {
            case LCPROJ:
                result.put("fileInfo", jsonData.getJSONObject("fileInfo"));
                break;
            case LCMOB:
                break;
            case UNKNOWN:
                throw new JSONException("Invalid data");
        }

        result.put("data", jsonData.getString("data"));
        return result;
    }
}
