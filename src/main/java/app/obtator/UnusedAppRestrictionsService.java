package app.obtator;

import android.os.IInterface;

public interface UnusedAppRestrictionsService extends IInterface {
    String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportService".replace('$', '.');

    void registerCallback(UnusedAppRestrictionsCallback callback);

    abstract class Stub extends android.os.Binder implements UnusedAppRestrictionsService {
        static final int TRANSACTION_registerCallback = android.os.IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this stub so queryLocalInterface(DESCRIPTOR) returns it and same-process
            // callers skip parceling.
            attachInterface(((android.os.IInterface) this), DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // Only codes in the user range carry an interface token; system codes such as
            // INTERFACE_TRANSACTION are answered without the check.
            if ((code >= android.os.IBinder.FIRST_CALL_TRANSACTION) && (code <= android.os.IBinder.LAST_CALL_TRANSACTION)) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
            }

            switch (code) {
                case TRANSACTION_registerCallback: {
                    UnusedAppRestrictionsCallback _arg0;
                    // A null binder in the parcel becomes a null callback, passed on unchanged.
                    _arg0 = UnusedAppRestrictionsCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0);
                    return true;
                }
                default: {
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }

        }

    }

}
