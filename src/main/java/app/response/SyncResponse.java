/*
 * Parses a sync reply; missing fields default to empty strings or 0, and only null or malformed
 * JSON gives null.
 */
package app.response;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncResponse {

	public String operation;
	public int success;
	public int cansync;
	public String verbose;

	public static SyncResponse parse(String json)
	{
		if (json != null)
			try
			{
				JSONObject obj = new JSONObject(json);
				SyncResponse result = new SyncResponse();
				result.operation = obj.optString("operation");
				result.success = obj.optInt("success");
				result.cansync = obj.optInt("cansync");
				result.verbose = obj.optString("verbose");
				return result;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

		return null;
	}

	/**
	 * A missing cansync reads as 0, so this returns false.
	 */
	public boolean isCanSync() { return cansync == 1; }
	public boolean isSuccess() { return success == 1; }
}
