/*
 * Parses a JSON reply carrying a success code, optional text and an id; success means the code
 * equals 1.
 */
package app.response;

import org.json.JSONException;
import org.json.JSONObject;

public class IdResponse {

	public int success;
	public String verbose;
	public String id;

	public static IdResponse parse(String json)
	{
		if (json != null)
			try
			{
				JSONObject obj = new JSONObject(json);
				IdResponse idResponse = new IdResponse();
				idResponse.success = obj.getInt("success");
				idResponse.verbose = obj.optString("verbose");
				// A missing success or id makes getInt or getString throw, so parse returns null.
				idResponse.id = obj.getString("id");
				return idResponse;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		return null;
	}

	public boolean isSuccess() { return success == 1; }
}
