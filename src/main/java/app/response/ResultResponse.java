/*
 * Parses an operation reply whose fields are all optional, so only null or malformed JSON returns
 * null.
 */
package app.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultResponse {

	public String operation;
	public int success;
	public String verbose;
	private JSONArray areas;

	public static ResultResponse parse(String json)
	{
		if (json != null)
			try
			{
				JSONObject obj = new JSONObject(json);
				ResultResponse result = new ResultResponse();
				result.operation = obj.optString("operation");
				// A missing success reads as 0, so isSuccess is false.
				result.success = obj.optInt("success");
				result.verbose = obj.optString("verbose");
				JSONArray arr = obj.optJSONArray("areas");
				// areas stays null when absent or not an array.
				if (arr != null)
					result.areas = arr;
				return result;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		return null;
	}

	public boolean isSuccess() { return success == 1; }
}
