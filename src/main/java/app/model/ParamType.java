/*
 * System parameter names; each constant's string equals its name, so ParamEntry resolves them
 * through valueOf.
 */
package app.model;

public enum ParamType {
    displayName("displayName"),
    icon("icon"),
    description("description"),
    vcp("vcp"),
    rfInterfaceBleEnabled("rfInterfaceBleEnabled"),
    rfInterfaceHceEnabled("rfInterfaceHceEnabled");

    private final String name;

    ParamType(String name) {
        this.name = name;
    }
}
