/*
 * Read access to an identifier: a boxed numeric id, a value and a label.
 */
package app.neon.model;

public interface IdentifierInfo {
    Long getId();

    String getValue();

    String getLabel();
}
