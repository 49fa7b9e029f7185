/*
 * Wraps one JSON file request. fromJson parses the "fileName" object into an AppletId and
 * Codec-decodes the optional "precondition" string. Any JSON, file or codec failure during that
 * parse becomes INVALID_PARAMETER. dataLength and dataOffset are read from the stored JSON only
 * when asked for, so a missing field fails at that call, also as INVALID_PARAMETER. Two requests
 * are equal when their file ids are equal.
 */
package app.lc;

import app.model.AppletId;
import app.model.FileException;
import app.codec.Codec;
import app.codec.CodecException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileRequest
{
    private AppletId fileId = null;
    private JSONObject request = null;
    /**
     * Starts empty, so getPrecondition never returns null even without a "precondition" key.
     */
    private byte[] precondition = new byte[0];
    private boolean hasPrecondition = false;

    private FileRequest()
    {
    }

    public static FileRequest fromJson(JSONObject jsonRequest) throws ApiException
    {
        FileRequest result = new FileRequest();
        try
        {
            result.request = jsonRequest;
            result.fileId = AppletId.parse(jsonRequest.getJSONObject("fileName"));

            result.hasPrecondition = jsonRequest.has("precondition");
            if (result.hasPrecondition())
            {
                // A present key whose value is not a string or does not decode makes the whole
                // parse fail, not just the precondition.
                result.precondition = Codec.decode(jsonRequest.getString("precondition"));
            }
        }
        catch (JSONException | FileException | CodecException err)
        {
            throw new ApiException(ErrorCode.INVALID_PARAMETER, err.getLocalizedMessage());
        }

        return result;
    }

    public int getDataLength() throws ApiException
    {
        try
        {
            return request.getInt("dataLength");
        }
        catch (Exception e)
        {
            throw new ApiException(ErrorCode.INVALID_PARAMETER, e.getLocalizedMessage());
        }
    }

    public int getDataOffset() throws ApiException
    {
        try
        {
            return request.getInt("dataOffset");
        }
        catch (Exception e)
        {
            throw new ApiException(ErrorCode.INVALID_PARAMETER, e.getLocalizedMessage());
        }
    }

    public AppletId getFileId()
    {
        return fileId;
    }

    public byte[] getPrecondition()
    {
        return hasPrecondition ? precondition : new byte[0];
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileRequest that = (FileRequest) o;
        return getFileId().equals(that.getFileId());
    }

    public boolean hasPrecondition()
    {
        return hasPrecondition;
    }

    @Override
    public int hashCode()
    {
        return (fileId == null) ? 0 : fileId.hashCode();
    }
}
