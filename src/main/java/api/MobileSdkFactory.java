package api;

import android.content.Context;

import error.SdkException;
import app.sdk.SdkManager;

/**
 * Provides access to the SDK.
 */
public abstract class MobileSdkFactory {

    /**
     * Returns the SDK for the given context.
     * @param context the Context used to obtain the SDK
     */
    public static MobileSdk create(Context context) throws SdkException {
        // Delegates to SdkManager.getInstance. The factory is abstract and holds no state of its
        // own.
        return SdkManager.getInstance(context);
    }
}
