/*
 * File lifecycle states; each constant's string equals its name, so valueOf and getValue
 * round-trip the same text, such as "requestAdd".
 */
package app.model;

public enum FileState {
    deployed("deployed"),
    available("available"),
    removed("removed"),
    deployInProgress("deployInProgress"),
    removeInProgress("removeInProgress"),
    rejected("rejected"),
    requestAdd("requestAdd"),
    requestRemove("requestRemove");

    private final String value;

    FileState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
