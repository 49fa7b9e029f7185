/*
 * Passed with the reader id to the plugin-interface calls and events of DatabaseHandle.
 */
package plugin.types;

/**
 * How a reader addresses the phone: by project id or by mobile app id.
 */
public enum PluginAddressingMode {
    Unknown,
    ProjectIdMode,
    MobileAppIdMode
}
