package app.callbacks;

import app.sdkstatus.FileMapper;
import app.sdkstatus.ReportParser;
import app.sdkstatus.ResponseMapper;
import app.sdkstatus.StatusMapper;

import model.DataBuffer;
import common.ErrorInfo;
import common.RegistrationResult;
import common.ResponseData;

import plugin.types.FileType;
import plugin.types.InterfaceKind;
import plugin.types.InterfaceStatus;
import plugin.types.PluginAddressingMode;

import app.files.model.FileInfoHolder;
import app.files.model.FileRequest;

import app.neon.callbacks.BaseCallback;
import app.neon.callbacks.FileCallback;
import app.neon.callbacks.RfInterfaceCallback;
import app.neon.callbacks.SecureElementCallback;
import app.neon.callbacks.SessionCallback;
import app.neon.callbacks.TransactionCallback;

import app.neon.model.AdvertisingConfig;
import app.neon.model.KeyStorageMode;
import app.neon.model.LcIdType;
import app.neon.model.NeonFileInfo;
import app.neon.model.NeonFileStatus;
import app.neon.model.NfcState;
import app.neon.model.FileStatusReason;
import app.neon.model.ResultCode;
import app.neon.model.ResultStatus;
import app.neon.model.SecureFile;
import app.neon.model.TransportType;

import sdk.core.DatabaseHandle;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Class to dispatch internal callback events to registered listeners.
 */
public class CallbackDispatcher
{
    /**
     * Read only by the four notifiers that match a request against its stored file requests.
     */
    private DatabaseHandle store;
    /**
     * Each list is filled only by its own add method, so its elements share that method's
     * parameter type and the casts inside the tasks hold. The registration list takes any
     * BaseCallback, hence its instanceof checks.
     */
    private LinkedList readerListeners;
    private LinkedList connectionListeners;
    private LinkedList sessionListeners;
    private LinkedList stateListeners;
    private LinkedList registrationListeners;
    private LinkedList pendingListeners;
    private ExecutorService executor;

    /**
     * Create a new callback dispatcher instance.
     * @param database with the storage holding the known file requests
     */
    public CallbackDispatcher(final DatabaseHandle database)
    {
        store = database;
        readerListeners = new LinkedList();
        connectionListeners = new LinkedList();
        sessionListeners = new LinkedList();
        stateListeners = new LinkedList();
        registrationListeners = new LinkedList();
        pendingListeners = new LinkedList();
        // A cached pool starts a new thread whenever none is idle. The listeners of one event may
        // therefore run at the same time and finish in any order. The caller returns without
        // waiting, except in the two peer notifiers that call get().
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Returns the corresponding project or mobile application identification mode.
     * @param mode with the addressing mode information
     * @return with the corresponding project or mobile application identification mode
     */
    private LcIdType toProjectIdMode(final PluginAddressingMode mode)
    {
        // Any constant other than ProjectIdMode maps to the mobile app id. A null mode throws
        // NullPointerException from the switch.
        switch(mode)
        {
            case ProjectIdMode:
                return LcIdType.LC_PROJECT_ID;

            default:
                return LcIdType.LC_MOBILE_APP_ID;
        }
    }

    /**
     * Returns the corresponding key storage mode.
     * @param type with the storage key type
     * @return with the corresponding key storage mode information, or null if not mapped
     */
    private KeyStorageMode toKeyMode(final FileType type)
    {
        // Only these two types map; any other yields null, which listeners then receive as the
        // mode. A null type throws NullPointerException.
        switch(type)
        {
            case PLAIN:
                return KeyStorageMode.PLAIN;

            case ENCRYPTED_MACED_FILE_KEYS:
                return KeyStorageMode.ENCRYPTED_MACED_FILE_KEYS;

            default:
                return null;
        }
    }

    /**
     * Returns the corresponding transport interface mode.
     * @param interfaceKind with the transport interface mode
     * @return with the corresponding transport mode information, or null if not mapped
     */
    private TransportType toTransportMode(final InterfaceKind interfaceKind)
    {
        // Only the three listed kinds map; any other gives a null transport that is passed on to
        // listeners as is. A null kind throws NullPointerException.
        switch(interfaceKind)
        {
            case BLE_CENTRAL:
                return TransportType.BLE_CENTRAL;

            case BLE_PERIPHERAL:
                return TransportType.BLE_PERIPHERAL;

            case HCE:
                return TransportType.NFC_HCE;

            default:
                return null;
        }
    }

    /**
     * Returns the corresponding NFC hardware state.
     * @param interfaceStatus with the NFC hardware state code
     * @return with the corresponding publicly known NFC hardware state
     */
    private NfcState toHardwareState(final InterfaceStatus interfaceStatus)
    {
        // Never returns null: unlisted statuses become UNKNOWN. A null status still throws
        // NullPointerException from the switch.
        switch(interfaceStatus)
        {
            case HW_ENABLED:
                return NfcState.HARDWARE_ENABLED;

            case NOT_HW_ENABLED:
                return NfcState.NOT_HARDWARE_ENABLED;

            case ACTIVATED:
                return NfcState.ACTIVATED;

            case DEACTIVATED:
                return NfcState.DEACTIVATED;

            case NOT_SUPPORTED:
                return NfcState.NOT_SUPPORTED;

            default:
                return NfcState.UNKNOWN;
        }
    }

    /**
     * Notify registered state listeners of a deactivated RF interface.
     * @param lcId with the mobile app id or LC project id passed to the listeners
     * @param addressingMode with the addressing mode to use
     * @param interfaceKind with the transport interface
     */
    public void notifyInterfaceDeactivated(final long lcId, final PluginAddressingMode addressingMode, final InterfaceKind interfaceKind)
    {
        // The empty check comes first, so with no listeners nothing is mapped. Mapping sits before
        // the try, so once listeners exist a null mode or kind throws NullPointerException to the
        // caller instead of being swallowed.
        if(stateListeners.isEmpty()) return;
        final LcIdType addressing = toProjectIdMode(addressingMode);
        final TransportType transport = toTransportMode(interfaceKind);

        // Only exceptions raised on this thread reach the catch below. A listener's own exception
        // stays inside the Future that submit returns, and that Future is dropped, so the
        // exception is never seen.
        try
        {
            for(final Object listener : stateListeners)
            {
                // Each task holds its own listener reference, so a listener removed after this
                // loop still receives the event.
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener != null)
                        {
                            ((TransactionCallback)listener).onRfInterfaceDeactivated(lcId, addressing, transport);
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Notify registration service outcome.
     * @param info with the outcome of the execution
     */
    public void notifyRegistrationResult(final ErrorInfo info)
    {
        if(registrationListeners.isEmpty()) return;
        // The code is chosen from info.isSuccessful() before the try, so a null info throws
        // NullPointerException to the caller once any listener is registered. The single
        // ResultStatus is shared by every task.
        final ResultStatus result = StatusMapper.toStatus((info.isSuccessful())?(ResultCode.OK):(ResultCode.REGISTRATION_WITH_BACKEND_FAILED), info);

        try
        {
            for(final Object listener : registrationListeners)
            {
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        // addRegistrationListener accepts any BaseCallback, so only
                        // RfInterfaceCallback listeners are called here. For any other listener
                        // the task ends with an exception held in its dropped Future, and the
                        // other listeners are unaffected.
                        if(listener instanceof RfInterfaceCallback)
                        {
                            ((RfInterfaceCallback)listener).onInitiateRegistrationDone(result);
                        }
                        else
                        {
                            // listeners of another type are rejected
                            throw new ClassCastException(listener.getClass().getName());
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Notify reader listeners of the stored file matching the given request.
     * @param request with the file request to look up in the storage
     * @param interfaceKind with transport interface information
     * @param millis not used
     * @param nanos not used
     */
    public void notifyCardTransmitted(final FileRequest request, final InterfaceKind interfaceKind, final long millis, final long nanos)
    {
        if(readerListeners.isEmpty()) return;

        try
        {
            // use the stored instance equal to the given request
            final List fileList = store.getFiles();
            // indexOf matches by equals and returns the first equal entry. A request that is not
            // in the store ends the method with no notification.
            final int fileIndex = fileList.indexOf(request);
            if(fileIndex == -1) return;
            // Listeners see the fields of this stored instance, not those of the argument.
            final FileRequest fileData = (FileRequest) fileList.get(fileIndex);
            // Mapped once and shared by all listeners; a store or mapping exception means no
            // listener is notified.
            final NeonFileInfo fileInfo = FileMapper.toFileInfo(fileData);
            final TransportType transport = toTransportMode(interfaceKind);

            for(final Object listener : readerListeners)
            {
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener != null)
                        {
                            ((FileCallback)listener).onReaderWrite(fileInfo, transport);
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Notify reader listeners of the stored file matching the given request, with file data.
     * @param data with the file data to pass on
     * @param request with the file request to look up in the storage
     * @param interfaceKind with transport interface information
     * @param millis not used
     * @param nanos not used
     */
    public void notifyCardUpdated(final FileInfoHolder data, final FileRequest request, final InterfaceKind interfaceKind, final long millis, final long nanos)
    {
        if(readerListeners.isEmpty()) return;

        try
        {
            // use the stored instance equal to the given request
            final List fileList = store.getFiles();
            final int fileIndex = fileList.indexOf(request);
            if(fileIndex == -1) return;
            final FileRequest fileData = (FileRequest) fileList.get(fileIndex);
            final NeonFileInfo fileInfo = FileMapper.toFileInfo(fileData);
            // Mapped once and shared by all listeners; if either mapping throws, none is notified.
            final SecureFile secureFile = FileMapper.toSecureFile(data);
            final TransportType transport = toTransportMode(interfaceKind);

            for(final Object listener : readerListeners)
            {
                final Callable event = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener != null)
                        {
                            ((FileCallback)listener).onReaderReadSubFile(secureFile, fileInfo, transport);
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(event);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Notify connection listeners of a remote peer, using project identification.
     * @param uuid with the corresponding peer unique identifier
     * @param lcId with the mobile app id or LC project id passed to the listeners
     * @param iteration with the count passed to the listeners
     * @param interfaceKind with the corresponding transport to remote peer
     */
    public void notifyReaderConnectedByProjectId(final UUID uuid, final long lcId, final int iteration, final InterfaceKind interfaceKind)
    {
        if(connectionListeners.isEmpty()) return;
        // Mapping sits before the try, so a null kind throws NullPointerException to the caller
        // when listeners exist.
        final TransportType transport = toTransportMode(interfaceKind);

        try
        {
            for(final Object listener : connectionListeners)
            {
                final Callable event = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener != null)
                        {
                            // NOTE: using project identification
                            ((SessionCallback)listener).onReaderConnected(lcId, LcIdType.LC_PROJECT_ID, iteration, uuid, transport);
                        }
                        return null;
                    }
                };

                // waits for each listener before notifying the next
                final Future future = executor.submit(event);
                // get() blocks this thread until the listener returns. A listener's exception
                // comes back as ExecutionException and is dropped, so the next listener still
                // gets the event. An interrupt ends the loop and stays set on this thread.
                try
                {
                    future.get();
                }
                catch(ExecutionException e)
                {
                    // errors of one listener are ignored
                }
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
            if(e instanceof InterruptedException) Thread.currentThread().interrupt();
        }
    }

    /**
     * Register a new session listener; the oldest one is dropped once more than 50 are registered.
     * @param callback with the listener to add
     */
    public void addSessionListener(final SecureElementCallback callback)
    {
        if(callback == null) return;
        // A duplicate, matched by equals, returns before eviction, so re-adding a listener does
        // not move it to the tail.
        if(sessionListeners.contains(callback)) return;
        // Eviction only fires above 50, so the list settles at 51 entries. Adding to 51 entries
        // first drops the head, which is the oldest, leaving 50, then appends to reach 51 again.
        if(sessionListeners.size() > 50) sessionListeners.remove();
        sessionListeners.add(callback);
    }

    /**
     * Register a new connection listener; the oldest one is dropped once more than 50 are registered.
     * @param callback with the listener to add
     */
    public void addConnectionListener(final SessionCallback callback)
    {
        if(callback == null) return;
        if(connectionListeners.contains(callback)) return;
        // Same duplicate and 51-entry cap rules as addSessionListener.
        if(connectionListeners.size() > 50) connectionListeners.remove();
        connectionListeners.add(callback);
    }

    /**
     * Register a new reader listener; the oldest one is dropped once more than 50 are registered.
     * @param callback with the listener to add
     */
    public void addReaderListener(final FileCallback callback)
    {
        if(callback == null) return;
        if(readerListeners.contains(callback)) return;
        // Same duplicate and 51-entry cap rules as addSessionListener.
        if(readerListeners.size() > 50) readerListeners.remove();
        readerListeners.add(callback);
    }

    /**
     * Register a new state listener; the oldest one is dropped once more than 50 are registered.
     * @param callback with the listener to add
     */
    public void addStateListener(final TransactionCallback callback)
    {
        if(callback == null) return;
        if(stateListeners.contains(callback)) return;
        // Same duplicate and 51-entry cap rules as addSessionListener.
        if(stateListeners.size() > 50) stateListeners.remove();
        stateListeners.add(callback);
    }

    /**
     * Handle a wallet provisioning outcome; an empty task is dispatched per pending listener.
     * @param info with the outcome of the execution
     */
    public void notifyWalletProvisioned(final ErrorInfo info)
    {
        if(pendingListeners.isEmpty()) return;
        final ResultStatus result = StatusMapper.toStatus((info.isSuccessful())?(ResultCode.OK):(ResultCode.WALLET_PROVISIONING_FAILED), info);

        try
        {
            for(final Object listener : pendingListeners)
            {
                Objects.requireNonNull(listener);
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Register a new listener for automatic callback handling; the oldest one is dropped once more than 50 are registered.
     * @param listener with the registration callback handler
     */
    public void addRegistrationListener(final BaseCallback listener)
    {
        if(listener == null) return;
        if(registrationListeners.contains(listener)) return;
        // Same duplicate and 51-entry cap rules as addSessionListener.
        if(registrationListeners.size() > 50) registrationListeners.remove();
        registrationListeners.add(listener);
    }

    /**
     * Notify registry changes outcome.
     * @param info with the outcome of the execution
     */
    public void notifyRegistrationChanged(final ErrorInfo info)
    {
        // Uses the same failure code as notifyRegistrationResult; the two differ only in the
        // callback they invoke.
        if(registrationListeners.isEmpty()) return;
        final ResultStatus result = StatusMapper.toStatus((info.isSuccessful())?(ResultCode.OK):(ResultCode.REGISTRATION_WITH_BACKEND_FAILED), info);

        try
        {
            for(final Object listener : registrationListeners)
            {
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener instanceof RfInterfaceCallback)
                        {
                            ((RfInterfaceCallback)listener).onRegisterDone(result);
                        }
                        else
                        {
                            // listeners of another type are rejected
                            throw new ClassCastException(listener.getClass().getName());
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Notify neon file add request execution outcome.
     * @param info with the outcome of the execution
     */
    public void notifyNeonFileAdded(final ErrorInfo info)
    {
        if(readerListeners.isEmpty()) return;
        // The same OK-or-failure choice as the registration notifiers, made before the try, so a
        // null info throws to the caller.
        final ResultStatus result = StatusMapper.toStatus((info.isSuccessful())?(ResultCode.OK):(ResultCode.REQUEST_ADD_NEON_FILE_FAILED), info);

        try
        {
            for(final Object listener : readerListeners)
            {
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener != null)
                        {
                            ((FileCallback)listener).onRequestAddFileDone(result);
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Notify neon file remove request execution outcome.
     * @param info with the outcome of the execution
     */
    public void notifyNeonFileRemoved(final ErrorInfo info)
    {
        if(readerListeners.isEmpty()) return;
        final ResultStatus result = StatusMapper.toStatus((info.isSuccessful())?(ResultCode.OK):(ResultCode.REQUEST_REMOVE_NEON_FILE_FAILED), info);

        try
        {
            for(final Object listener : readerListeners)
            {
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener != null)
                        {
                            ((FileCallback)listener).onRequestRemoveFileDone(result);
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Notify synchronize with backend outcome.
     * @param info with the outcome of the execution
     */
    public void notifySynchronized(final ErrorInfo info)
    {
        if(registrationListeners.isEmpty()) return;
        final ResultStatus result = StatusMapper.toStatus((info.isSuccessful())?(ResultCode.OK):(ResultCode.SYNCHRONIZE_WITH_BACKEND_FAILED), info);

        try
        {
            for(final Object listener : registrationListeners)
            {
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener instanceof RfInterfaceCallback)
                        {
                            ((RfInterfaceCallback)listener).onSynchronizeDone(result);
                        }
                        else
                        {
                            // listeners of another type are rejected
                            throw new ClassCastException(listener.getClass().getName());
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Notify unregister with backend outcome.
     * @param info with the outcome of the execution
     */
    public void notifyUnregistered(final ErrorInfo info)
    {
        if(registrationListeners.isEmpty()) return;
        final ResultStatus result = StatusMapper.toStatus((info.isSuccessful())?(ResultCode.OK):(ResultCode.UNREGISTER_WITH_BACKEND_FAILED), info);

        try
        {
            for(final Object listener : registrationListeners)
            {
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener instanceof RfInterfaceCallback)
                        {
                            ((RfInterfaceCallback)listener).onUnregisterDone(result);
                        }
                        else
                        {
                            // listeners of another type are rejected
                            throw new ClassCastException(listener.getClass().getName());
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Notify registration listeners without a result.
     */
    public void notifyListenersEmpty()
    {
        // There is no argument to map, so nothing can throw before the loop.
        if(registrationListeners.isEmpty()) return;

        try
        {
            for(final Object listener : registrationListeners)
            {
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener instanceof RfInterfaceCallback)
                        {
                            ((RfInterfaceCallback)listener).onSynchronizeStarted();
                        }
                        else
                        {
                            // listeners of another type are rejected
                            throw new ClassCastException(listener.getClass().getName());
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Notify session listeners of data available on an interface.
     * @param pendingLcMessages with the count of buffered lifecycle messages passed to the listeners
     * @param interfaceKind with the corresponding transport to remote peer
     */
    public void notifyDataReceived(final int pendingLcMessages, final InterfaceKind interfaceKind)
    {
        if(sessionListeners.isEmpty()) return;
        final TransportType transport = toTransportMode(interfaceKind);

        try
        {
            for(final Object listener : sessionListeners)
            {
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener != null)
                        {
                            ((SecureElementCallback)listener).onDataAvailable(pendingLcMessages, transport);
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Notify registered state listeners of an activated RF interface.
     * @param lcId with the mobile app id or LC project id passed to the listeners
     * @param addressingMode with the addressing mode to use
     * @param interfaceKind with the transport interface
     */
    public void notifyInterfaceActivated(final long lcId, final PluginAddressingMode addressingMode, final InterfaceKind interfaceKind)
    {
        if(stateListeners.isEmpty()) return;
        final LcIdType addressing = toProjectIdMode(addressingMode);
        final TransportType transport = toTransportMode(interfaceKind);

        try
        {
            for(final Object listener : stateListeners)
            {
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener != null)
                        {
                            ((TransactionCallback)listener).onRfInterfaceActivated(lcId, addressing, transport);
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Notify all message listeners.
     * @param message with the original message
     */
    public void notifyReaderFound(final DataBuffer message)
    {
        if(connectionListeners.isEmpty()) return;

        try
        {
            // Parsing is inside the try, so a parse exception is swallowed and, like a null
            // report, notifies no one.
            final AdvertisingConfig report = ReportParser.parse(message);
            if(report == null) return;

            for(final Object listener : connectionListeners)
            {
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener != null)
                        {
                            ((SessionCallback)listener).onReaderFound(report);
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Notifies registered listeners regarding credentials request execution.
     * @param info with the execution outcome with possible error information
     */
    public void notifyCredentialInfo(final ErrorInfo info)
    {
        if(registrationListeners.isEmpty()) return;
        final ResultStatus result = StatusMapper.toStatus((info.isSuccessful())?(ResultCode.OK):(ResultCode.GET_CREDENTIAL_INFO_FAILED), info);

        try
        {
            for(final Object listener : registrationListeners)
            {
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener instanceof RfInterfaceCallback)
                        {
                            ((RfInterfaceCallback)listener).onCredentialInfoFailed(result);
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Notify listeners regarding connection to remote peer.
     * @param info with the error information
     * @param uuid with the corresponding peer unique identifier
     * @param interfaceKind with the corresponding transport to remote peer
     */
    public void notifyReaderConnectFailed(final ErrorInfo info, final UUID uuid, final InterfaceKind interfaceKind)
    {
        if(connectionListeners.isEmpty()) return;

        try
        {
            // Unlike most notifiers, mapping and the info check sit inside the try, so a null info
            // or kind is swallowed rather than thrown.
            final TransportType transport = toTransportMode(interfaceKind);
            final ResultStatus result = StatusMapper.toStatus((info.isSuccessful())?(ResultCode.OK):(ResultCode.CONNECT_TO_READER_FAILED), info);

            for(final Object listener : connectionListeners)
            {
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener != null)
                        {
                            ((SessionCallback)listener).onReaderConnectFailed(result, uuid, transport);
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Notifies registered listeners regarding data exchange
     * @param cmdData   with the response data to map to a file status
     * @param regData   with the detailed registration callback data
     */
    public void notifyDataExchanged(final ResponseData cmdData, final RegistrationResult regData)
    {
        if(registrationListeners.isEmpty()) return;

        try
        {
            final NeonFileStatus statusResult = ResponseMapper.toFileStatus(cmdData);
            final FileStatusReason requestResult = ResponseMapper.toRegistrationData(regData);

            for(final Object listener : registrationListeners)
            {
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener instanceof RfInterfaceCallback)
                        {
                            ((RfInterfaceCallback)listener).onCredentialInfoSuccess(statusResult, requestResult);
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Notify session listeners regarding a key event.
     * @param keyMode with the transmission key mode type
     * @param interfaceKind with the transport interface
     */
    public void notifyDataSent(final FileType keyMode, final InterfaceKind interfaceKind)
    {
        if(sessionListeners.isEmpty()) return;
        final TransportType transport = toTransportMode(interfaceKind);
        // mode is null for any key type other than the two mapped ones, and listeners receive it
        // as is.
        final KeyStorageMode mode = toKeyMode(keyMode);

        try
        {
            for(final Object listener : sessionListeners)
            {
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener != null)
                        {
                            ((SecureElementCallback)listener).onKeyEvent(mode, transport);
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Notify listeners regarding communication state change.
     * @param interfaceKind with the transport interface that changed
     * @param interfaceStatus with the updated communication interface status
     */
    public void notifyStateChanged(final InterfaceKind interfaceKind, final InterfaceStatus interfaceStatus)
    {
        if(stateListeners.isEmpty()) return;
        final TransportType transport = toTransportMode(interfaceKind);
        // state is never null; transport is null for kinds other than the three mapped ones.
        final NfcState state = toHardwareState(interfaceStatus);

        try
        {
            for(final Object listener : stateListeners)
            {
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener != null)
                        {
                            ((TransactionCallback)listener).onRfInterfaceStateChanged(transport, state);
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Notify reader listeners with basic information of the given request.
     * @param request with the corresponding file request
     */
    public void notifyCardRemoved(final FileRequest request)
    {
        if(readerListeners.isEmpty()) return;

        try
        {
            // No store lookup here: the given request is mapped directly, so it need not be
            // stored, and mapping errors are swallowed.
            final NeonFileInfo fileInfo = FileMapper.toFileInfo(request);

            for(final Object listener : readerListeners)
            {
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener != null)
                        {
                            ((FileCallback)listener).onFileChanged(fileInfo);
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Notify reader listeners of the stored file matching the given request.
     * @param request with the file request to look up in the storage
     * @param interfaceKind with transport interface information
     * @param millis not used
     * @param nanos not used
     */
    public void notifyCardRead(final FileRequest request, final InterfaceKind interfaceKind, final long millis, final long nanos)
    {
        if(readerListeners.isEmpty()) return;

        try
        {
            // use the stored instance equal to the given request
            final List fileList = store.getFiles();
            final int fileIndex = fileList.indexOf(request);
            if(fileIndex == -1) return;
            final FileRequest fileData = (FileRequest) fileList.get(fileIndex);
            final NeonFileInfo fileInfo = FileMapper.toFileInfo(fileData);
            final TransportType transport = toTransportMode(interfaceKind);

            for(final Object listener : readerListeners)
            {
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener != null)
                        {
                            ((FileCallback)listener).onReaderRead(fileInfo, transport);
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Notify reader listeners of the stored file matching the given request, with file data.
     * @param data with the file data to pass on
     * @param request with the file request to look up in the storage
     * @param interfaceKind with transport interface information
     * @param millis not used
     * @param nanos not used
     */
    public void notifyCardWritten(final FileInfoHolder data, final FileRequest request, final InterfaceKind interfaceKind, final long millis, final long nanos)
    {
        if(readerListeners.isEmpty()) return;

        try
        {
            // use the stored instance equal to the given request
            final List fileList = store.getFiles();
            final int fileIndex = fileList.indexOf(request);
            if(fileIndex == -1) return;
            final FileRequest fileData = (FileRequest) fileList.get(fileIndex);
            final NeonFileInfo fileInfo = FileMapper.toFileInfo(fileData);
            final SecureFile secureFile = FileMapper.toSecureFile(data);
            final TransportType transport = toTransportMode(interfaceKind);

            for(final Object listener : readerListeners)
            {
                final Callable event = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener != null)
                        {
                            ((FileCallback)listener).onReaderWriteSubFile(secureFile, fileInfo, transport);
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(event);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Handle a tag event; an empty task is dispatched per pending listener.
     * @param tag with the event name
     */
    public void notifyTagEvent(final String tag)
    {
        if(pendingListeners.isEmpty()) return;

        try
        {
            for(final Object listener : pendingListeners)
            {
                Objects.requireNonNull(listener);
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Notify connection listeners of a remote peer, using mobile application identification.
     * @param uuid with the corresponding peer unique identifier
     * @param lcId with the mobile app id or LC project id passed to the listeners
     * @param iteration with the count passed to the listeners
     * @param interfaceKind with the corresponding transport to remote peer
     */
    public void notifyReaderConnectedByMobileAppId(final UUID uuid, final long lcId, final int iteration, final InterfaceKind interfaceKind)
    {
        if(connectionListeners.isEmpty()) return;
        final TransportType transport = toTransportMode(interfaceKind);

        try
        {
            for(final Object listener : connectionListeners)
            {
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener != null)
                        {
                            // NOTE: using mobile application identification
                            ((SessionCallback)listener).onReaderConnected(lcId, LcIdType.LC_MOBILE_APP_ID, iteration, uuid, transport);
                        }
                        return null;
                    }
                };

                // waits for each listener before notifying the next
                final Future future = executor.submit(data);
                // Same rule as notifyReaderConnectedByProjectId: a listener exception is dropped, an interrupt
                // ends the loop and stays set.
                try
                {
                    future.get();
                }
                catch(ExecutionException e)
                {
                    // errors of one listener are ignored
                }
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
            if(e instanceof InterruptedException) Thread.currentThread().interrupt();
        }
    }

    /**
     * Notifies listeners regarding peer lost notification.
     * @param uuid with the affected peer unique identifier
     * @param interfaceKind with the corresponding transport to remote peer
     */
    public void notifyPeerLost(final UUID uuid, final InterfaceKind interfaceKind)
    {
        if(connectionListeners.isEmpty()) return;

        try
        {
            // Mapping is inside the try, so a null kind is swallowed here rather than thrown.
            final TransportType transport = toTransportMode(interfaceKind);

            for(final Object listener : connectionListeners)
            {
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener != null)
                        {
                            ((SessionCallback)listener).onReaderDisconnected(uuid, transport);
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Removes an existing registration listener.
     * @param listener with the registration callback handler
     */
    public void removeRegistrationListener(final BaseCallback listener)
    {
        if(listener == null) return;
        // contains and remove both match by equals. The add methods never store duplicates, so
        // remove drops the only match.
        if(!registrationListeners.contains(listener)) return;
        registrationListeners.remove(listener);
    }

    /**
     * Removes an existing session listener.
     * @param listener with the listener to remove
     * @see #addSessionListener(SecureElementCallback)
     */
    public void removeSessionListener(final SecureElementCallback listener)
    {
        if(listener == null) return;
        if(!sessionListeners.contains(listener)) return;
        sessionListeners.remove(listener);
    }

    /**
     * Removes an existing reader listener.
     * @param listener with the listener to remove
     * @see #addReaderListener(FileCallback)
     */
    public void removeReaderListener(final FileCallback listener)
    {
        if(listener == null) return;
        if(!readerListeners.contains(listener)) return;
        readerListeners.remove(listener);
    }

    /**
     * Removes an existing connection listener.
     * @param listener with the listener to remove
     * @see #addConnectionListener(SessionCallback)
     */
    public void removeConnectionListener(final SessionCallback listener)
    {
        if(listener == null) return;
        if(!connectionListeners.contains(listener)) return;
        connectionListeners.remove(listener);
    }

    /**
     * Removes an existing state listener.
     * @param listener with the listener to remove
     * @see #addStateListener(TransactionCallback)
     */
    public void removeStateListener(final TransactionCallback listener)
    {
        if(listener == null) return;
        if(!stateListeners.contains(listener)) return;
        stateListeners.remove(listener);
    }

    /**
     * Notify session listeners of data bytes with their key mode.
     * @param bytes with the bytes array
     * @param keyMode with the corresponding key storage mode
     * @param interfaceKind with the corresponding transport to remote peer
     */
    public void notifyBytesSent(final byte[] bytes, final FileType keyMode, final InterfaceKind interfaceKind)
    {
        if(sessionListeners.isEmpty()) return;
        // The array is captured without a copy, so every listener's task reads the same bytes, and
        // a change made by one listener is visible to the others.
        final TransportType transport = toTransportMode(interfaceKind);
        final KeyStorageMode mode = toKeyMode(keyMode);

        try
        {
            for(final Object listener : sessionListeners)
            {
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener != null)
                        {
                            ((SecureElementCallback)listener).onDataReceived(bytes, mode, transport);
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }

    /**
     * Notify session listeners of data bytes.
     * @param bytes with the bytes array
     * @param interfaceKind with the corresponding transport to remote peer
     */
    public void notifyBytesReceived(final byte[] bytes, final InterfaceKind interfaceKind)
    {
        if(sessionListeners.isEmpty()) return;
        // Same shared, uncopied array as in notifyBytesSent.
        final TransportType transport = toTransportMode(interfaceKind);

        try
        {
            for(final Object listener : sessionListeners)
            {
                final Callable data = new Callable()
                {
                    @Override
                    public Void call()
                    {
                        if(listener != null)
                        {
                            ((SecureElementCallback)listener).onDataSent(bytes, transport);
                        }
                        return null;
                    }
                };

                // NOTE: dispatch to all listeners in same thread pool
                executor.submit(data);
            }
        }
        catch(Exception e)
        {
            // errors while dispatching are ignored
        }
    }
}
