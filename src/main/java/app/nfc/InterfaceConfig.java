/*
 * Holds one target AppletId with four flags, all set only by the constructor and read through
 * getters, so an instance never changes after it is created.
 */
package app.nfc;

import app.model.AppletId;

public class InterfaceConfig {
    private AppletId target;
    private boolean visible;
    private boolean secure;
    private boolean persistent;
    private boolean ready;

    /**
     * Parameters map by position to differently named fields: isEnabled to visible, isProtected to
     * secure, saveChanges to persistent and isReady to ready.
     */
    public InterfaceConfig(AppletId nodeId, boolean isEnabled, boolean isProtected, boolean saveChanges, boolean isReady) {
        this.target = nodeId;
        this.visible = isEnabled;
        this.secure = isProtected;
        this.persistent = saveChanges;
        this.ready = isReady;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public AppletId getTarget() {
        return this.target;
    }

    public boolean isSecure() {
        return this.secure;
    }

    public boolean isPersistent() {
        return this.persistent;
    }

    public boolean isReady() {
        return this.ready;
    }
}
