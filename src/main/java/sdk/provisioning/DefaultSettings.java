package sdk.provisioning;

import push.PushKind;
import push.PushMode;

/**
 * <h1>DefaultSettings</h1>
 * Default values for settings.
 */
public abstract class DefaultSettings {

    /**
     * Both defaults are UNKNOWN. They are package-private, so only sdk.provisioning reads them.
     */
    static final PushKind defaultStatus = PushKind.UNKNOWN;
    static final PushMode defaultMode = PushMode.UNKNOWN;
}
