/*
 * Modules that own keys; CORE is the only one.
 */
package common;

/**
 * The SDK module a key store holds keys for. Its name names the module's master key.
 */
public enum ModuleType {
    CORE
}
