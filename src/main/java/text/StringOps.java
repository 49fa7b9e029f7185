package text;

/**
 * Adds no members. It is abstract and exposes the inherited static helpers under this name.
 */
public abstract class StringOps extends StringExtensions {
}
