/*
 * Identifies who sent a request; the dispatcher accepts only the LC name.
 */
package app.lc;

public enum CallerType
{
    LC,
    SDK
}
