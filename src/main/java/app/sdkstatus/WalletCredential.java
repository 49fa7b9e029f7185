/*
 * Holds a credential id and two link fields, set together through setCredential, and implements
 * NeonFileStatus with equality based on the id alone.
 */
package app.sdkstatus;

import app.neon.model.NeonFileStatus;

import java.util.Objects;

public class WalletCredential implements NeonFileStatus {
    private String credentialId;
    private boolean linkAvailable;
    private String linkUrl;

    public void setCredential(String credentialId, boolean linkAvailable, String linkUrl) {
        this.credentialId = credentialId;
        this.linkAvailable = linkAvailable;
        this.linkUrl = linkUrl;
    }

    public boolean hasLinkUrl() {
        // A null URL and an empty URL both count as no link.
        return linkUrl != null && !linkUrl.isEmpty();
    }

    public boolean isLinkAvailable() {
        return linkAvailable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WalletCredential that = (WalletCredential) o;
        // Only credentialId is compared, so two instances that differ just in their link fields
        // are equal; hashCode follows the same rule.
        if (!Objects.equals(credentialId, that.credentialId)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = 179398;
        // A null id adds zero, so every instance with a null id hashes to the starting constant.
        result = result + (credentialId != null ? credentialId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The text reports only the two link flags, not the id or the URL.
        String result = "Credential is available for Google Wallet: " + isLinkAvailable() + "\n";
        result += "Credential link is available: " + hasLinkUrl() + "\n";
        return result;
    }
}
