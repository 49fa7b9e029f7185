/*
 * Checked exception that keeps a PluginConnectionError and builds its message from that error's
 * label, optionally followed by more text.
 */
package gatt.status;

public class PluginException extends Exception {
    private PluginConnectionError error;

    public PluginException(PluginConnectionError pluginConnectionError) {
        super("Plugin Error:" + pluginConnectionError);
        this.error = pluginConnectionError;
    }

    public PluginConnectionError getError() {
        return this.error;
    }

    public PluginException(PluginConnectionError pluginConnectionError, String message) {
        // For Timeout with message "lost" the text is "Plugin Error:Timeout:lost".
        super("Plugin Error:" + pluginConnectionError + ":" + message);
        this.error = pluginConnectionError;
    }

    public PluginException(PluginConnectionError pluginConnectionError, Throwable cause) {
        // The cause is appended to the message in its toString form.
        super("Plugin Error:" + pluginConnectionError + ":" + cause);
        this.error = pluginConnectionError;
    }
}
