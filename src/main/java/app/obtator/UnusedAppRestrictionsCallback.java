package app.obtator;

import android.os.IInterface;

public interface UnusedAppRestrictionsCallback extends IInterface {
    /**
     * The '$' signs become dots at class load; the result must match the descriptor the other
     * process uses.
     */
    String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportCallback".replace('$', '.');

    abstract class Stub extends android.os.Binder implements UnusedAppRestrictionsCallback {
        /**
         * Null binder gives null, a same-process stub is returned as is, anything else is wrapped
         * in a Proxy.
         */
        public static UnusedAppRestrictionsCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && ((iin instanceof UnusedAppRestrictionsCallback)))) {
                return ((UnusedAppRestrictionsCallback) iin);
            }
            return new Stub.Proxy(obj);
        }

        private static class Proxy implements UnusedAppRestrictionsCallback {
            private android.os.IBinder binder;

            Proxy(android.os.IBinder remote) {
                binder = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return binder;
            }

        }

    }

}
