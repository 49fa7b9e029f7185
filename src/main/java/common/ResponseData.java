/*
 * Immutable credential data read from a credential-info reply.
 */
package common;

import org.json.JSONObject;

/**
 * The credential of a credential-info reply: its id and its wallet link. Missing keys read as
 * empty or false.
 */
public class ResponseData {

    private final String credentialId;
    private final boolean linkAvailable;
    private final String linkUrl;

    public ResponseData(String credentialId, boolean linkAvailable, String linkUrl) {
        this.credentialId = credentialId;
        this.linkAvailable = linkAvailable;
        this.linkUrl = linkUrl;
    }

    public static ResponseData fromJson(JSONObject response) {
        // optString gives an empty string and optBoolean gives false for a missing key, so parsing
        // never throws. For example, {"credentialId":"c1"} yields id c1, no link and an empty link
        // URL.
        return new ResponseData(response.optString("credentialId"), response.optBoolean("linkAvailable"),
                response.optString("linkUrl"));
    }

    public String getCredentialId() {
        return credentialId;
    }

    public boolean isLinkAvailable() {
        return linkAvailable;
    }

    public String getLinkUrl() {
        return linkUrl;
    }
}
