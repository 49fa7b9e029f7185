/*
 * Holds the default push kind and OS type, both UNKNOWN; the fields are package-private, so only
 * classes in sdk.provisioning can read them.
 */
package sdk.provisioning;

import app.files.model.PushKind;
import app.files.model.OsType;

/**
 * <h1>DefaultSettings</h1>
 * Default values for settings.
 */
public abstract class DefaultSettings {

    static final PushKind defaultPushKind = PushKind.UNKNOWN;
    static final OsType defaultMode = OsType.UNKNOWN;
}
