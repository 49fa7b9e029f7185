/*
 * Exposes the SDK core (a DatabaseHandle) through the MobileSdk API as one process-wide instance
 * that is created lazily. Most public methods follow the same path: they run precondition checks
 * (started, registered, interface hardware-enabled or active, non-null listener), map API enums to
 * core types, call the core, and turn any SdkCoreException into an SdkException that carries a
 * ResultStatus. Several void methods do not throw on failure; they report the ErrorInfo back
 * through a core method such as abortRegistration or onReaderConnectFailed. start must have
 * succeeded before any method guarded by checkStarted. File activation and RF interface activation
 * serialize on one per-instance lock.
 */
package app.sdk;

import app.sdkstatus.FileMapper;
import app.sdkstatus.NeonFileImpl;
import app.sdkstatus.ReportParser;
import app.sdkstatus.StatusMapper;

import model.DataBuffer;

import plugin.types.InterfaceKind;

import android.app.Service;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.model.NotificationChannel;

import app.neon.callbacks.BaseCallback;
import app.neon.callbacks.FileCallback;
import app.neon.callbacks.RfInterfaceCallback;
import app.neon.callbacks.SecureElementCallback;
import app.neon.callbacks.SessionCallback;
import app.neon.callbacks.TransactionCallback;

import app.neon.model.AdvertisingConfig;
import app.neon.model.Channel;
import app.neon.model.NeonFileInfo;
import app.neon.model.PushType;
import app.neon.model.ResultCode;
import app.neon.model.ResultStatus;
import app.neon.model.TransportType;

import app.files.model.FileInfo;
import app.files.model.FileRequest;
import app.model.ProjectFile;
import app.files.model.PushKind;

import common.ErrorInfo;
import common.RfInterfaces;

import api.MobileSdk;
import error.SdkException;

import sdk.core.DatabaseHandle;
import sdk.core.ErrorCode;
import sdk.core.ErrorFactory;
import sdk.core.SdkCoreException;

/**
 * Entry point of the SDK, delegating to the SDK core.
 * The class SdkManager has to be initialized with an Android Context which
 * must be non-null:<br>
 *
 * <pre>
 * {@code
 * <code>SdkManager mgr = SdkManager.getInstance(context);</code>
 * } *
 * </pre>
 *
 */
@SuppressWarnings("unused")
public class SdkManager implements MobileSdk {

  /**
   * The single instance built by getInstance; it is assigned only while holding lock, and
   * getInstance reads it first without the lock.
   */
  private static MobileSdk instance;
  /**
   * Context handed to the core: the application context, or the Service itself when the Service
   * has no application context.
   */
  private static Context appContext;

  /**
   * Guards creation of instance so that concurrent first calls to getInstance build only one
   * SdkManager.
   */
  private static final Object lock = new Object();
  /**
   * Core object that every API call delegates to; it is created in the constructor and never
   * reassigned.
   */
  private final DatabaseHandle sdk;
  /**
   * Per-instance monitor held by setNeonFileActive and setRfInterfaceActive for the whole of each
   * call.
   */
  private final Object syncLock;

  /**
   * Creates the core, gives it the context and then initializes its components, in that order. A
   * core failure becomes an SdkException with GENERAL_ERROR, so getInstance callers only ever see
   * SdkException from construction.
   */
  private SdkManager(Context context) throws SdkException {
      sdk = new sdk.core.SdkManager();

      syncLock = new Object();

      sdk.setContext(context);

      try {
        sdk.initializeComponents();
      } catch (SdkCoreException e) {
        ResultStatus status = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
        throw new SdkException(status);
      }
  }

  /**
   * A null input and a parser result of null both map to READER_FOUND_REPORT_INVALID and differ
   * only in the message. The returned buffer is therefore never null.
   */
  private DataBuffer parseReport(AdvertisingConfig advertisingReport) throws SdkCoreException {
    if (advertisingReport == null) {
      String msg = "Reader found report is null";
      ErrorInfo error = ErrorFactory.create(ErrorCode.READER_FOUND_REPORT_INVALID, msg);
      throw new SdkCoreException(error, msg);
    }

    final DataBuffer data = ReportParser.parse(advertisingReport);

    if (data == null) {
      String msg = "Reader found report is not valid";
      ErrorInfo error = ErrorFactory.create(ErrorCode.READER_FOUND_REPORT_INVALID, msg);
      throw new SdkCoreException(error, msg);
    }

    return data;
  }

  /**
   * Only the three transports shown are accepted; NFC_HCE maps to the core's HCE kind. Any other
   * constant is rejected with WRONG_PARAMETER, which callers wrap according to their own
   * ResultCode.
   */
  private InterfaceKind toRfInterface(TransportType transport) throws SdkCoreException {
    switch (transport) {
      case BLE_PERIPHERAL:
        return InterfaceKind.BLE_PERIPHERAL;
      case BLE_CENTRAL:
        return InterfaceKind.BLE_CENTRAL;
      case NFC_HCE:
        return InterfaceKind.HCE;
      default:
        String msg = "RF interface not supported";
        throw new SdkCoreException(ErrorFactory.create(ErrorCode.WRONG_PARAMETER, msg), msg);
    }
  }

  /**
   * A file id takes precedence over a file definition; a file with neither is FILE_INVALID.
   * Every exception, including the SdkException thrown here, is rewrapped with GENERAL_ERROR.
   */
  private FileRequest prepareFile(NeonFileInfo nfi) throws SdkException {
    try {
      if (nfi == null) {
        String msgFileNotValid = "File not valid";
        throw new SdkException(
            StatusMapper.toStatus(
                ResultCode.GENERAL_ERROR, ErrorFactory.create(ErrorCode.FILE_INVALID, msgFileNotValid)));
      }

      FileRequest fileRequest;
      if (nfi.hasFileId()) {
        FileInfo f =
            new FileInfo(nfi.getProjectId(), nfi.getFileId());
        fileRequest = sdk.getFile(f);
      } else if (nfi.hasDefinition()) {
        ProjectFile f =
            new ProjectFile(nfi.getProjectId(), nfi.getDefinitionName());
        fileRequest = sdk.getFileByDefinition(f);
      } else {
        String msgFileNotValid = "File not valid";
        throw new SdkException(StatusMapper.toStatus(ResultCode.GENERAL_ERROR, ErrorFactory.create(ErrorCode.FILE_INVALID, msgFileNotValid)));
      }

      return fileRequest;
    } catch (Exception e) {
      ResultStatus status = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
      throw new SdkException(status);
    }
  }

  /**
   * FCM is the only push type mapped; any other value is rejected with WRONG_PARAMETER.
   */
  private PushKind toPushType(PushType t) throws SdkCoreException {
    switch (t) {
      case FCM:
        return PushKind.FCM;
      default:
        String msg = "Unknown Push Type";
        throw new SdkCoreException(ErrorFactory.create(ErrorCode.WRONG_PARAMETER, msg), msg);
    }
  }



  /**
   * The context matters only on the call that creates the instance. Once instance is set, every
   * later call returns it and ignores the argument, so a null context is then not rejected.
   */
  @SuppressWarnings("unused")
  public static MobileSdk getInstance(Context context) throws SdkException {
    MobileSdk ret = instance;
    if (ret == null) {
      synchronized (lock) {
        // Reading instance again under the lock means that a thread which waited on the lock
        // returns the instance built by the first thread and does not create a second one.
        if ((ret = instance) == null) {
          if (context == null) {
            ErrorInfo err = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Context is null, not valid");
            throw new SdkException(StatusMapper.toStatus(ResultCode.GENERAL_ERROR, err));
          }
          appContext = context.getApplicationContext();
          // This fallback applies only when getApplicationContext returns null and the given
          // context is a Service; any other context with no application context fails below.
          if (appContext == null && context instanceof Service) {
            appContext = context;
          }
          if (appContext == null) {
            ErrorInfo err = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Context is null, not valid");
            throw new SdkException(StatusMapper.toStatus(ResultCode.GENERAL_ERROR, err));
          }
          // If the constructor throws, instance stays null, so the next getInstance call tries the
          // construction again.
          ret = instance = new SdkManager(appContext);
        }
      }
    }
    return ret;
  }

  /**
   * Throws SDK_NOT_REGISTERED whenever the core reports that it is not registered; it has no other
   * effect.
   */
  private void checkRegistered() throws SdkCoreException {
    String msg = "SDK is not registered";
    ErrorInfo error = ErrorFactory.create(ErrorCode.SDK_NOT_REGISTERED, msg);
    if (!sdk.isRegistered()) throw new SdkCoreException(error, msg);
  }

  /**
   * The exception message names the interface; the ErrorInfo keeps the generic text.
   */
  private void checkInterfaceActive(InterfaceKind intf) throws SdkCoreException {
    String msg = "RF Interface not active";
    ErrorInfo error = ErrorFactory.create(ErrorCode.INTERFACE_NOT_ACTIVE, msg);
    if (!sdk.isInterfaceActivated(intf)) throw new SdkCoreException(error, "Rf Interface " + intf + "not active");
  }

  /**
   * A null token passes. The limit is counted in UTF-8 bytes, not chars: 2048 two-byte characters
   * make 4096 bytes and pass, while 2049 make 4098 and fail. The SdkCoreException catch rethrows
   * before the generic one, so WRONG_PARAMETER is not replaced by the GENERAL_ERROR "Error".
   */
  private void checkPushToken(String token) throws SdkCoreException {
    String msg = "Error";
    try {
      String msgWrongParameter;
      if (token != null) {
        if (token.getBytes("UTF-8").length > 4096) {
          msgWrongParameter = "Push token must not be greater than 4096 bytes";
          throw new SdkCoreException(ErrorFactory.create(ErrorCode.WRONG_PARAMETER, msgWrongParameter), msgWrongParameter);
        }
      }
    } catch (SdkCoreException e) {
      throw e;
    } catch (Exception e) {
      throw new SdkCoreException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, msg), msg);
    }
  }

  /**
   * Used by the add/remove methods that reject null; other add/remove methods return silently on
   * null instead.
   */
  private void checkListener(BaseCallback listener) throws SdkCoreException {
    if (listener == null) {
      String msg = "Listener is not valid";
      ErrorInfo error = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, msg);
      throw new SdkCoreException(error, msg);
    }
  }

  /**
   * Passes only once the core reports that it is initialized. Most API methods call it before
   * touching the core.
   */
  private void checkStarted() throws SdkCoreException {
    if (!sdk.isInitialized()) {
      String msg = "SDK is not started. Call start(...) at least once.";
      ErrorInfo error = ErrorFactory.create(ErrorCode.NOT_STARTED, msg);
      throw new SdkCoreException(error, msg);
    }
  }

  /**
   * Reloads the interface states before the check, so the answer comes from this load and not from
   * an earlier one.
   */
  private void checkInterfaceHwEnabled(InterfaceKind intf) throws SdkCoreException {
    refreshState();

    String msg = "RF Interface not hardware enabled";
    ErrorInfo error = ErrorFactory.create(ErrorCode.INTERFACE_NOT_HW_ENABLED, msg);
    if (!sdk.isInterfaceEnabled(intf)) throw new SdkCoreException(error, "Rf Interface " + intf + "not active");
  }

  // Queries the current RF interface states from the core.
  private void refreshState() throws SdkCoreException {
    sdk.loadInterfaces();
  }

  private void beginCall() {
  }

  private void endCall() {
  }

  //region Api methods
  @Override
  public List getNeonFiles() throws SdkException {

    // Builds a new list on each call by converting every core FileRequest with FileMapper; it is
    // empty when the core holds no files.
    try {
      beginCall();
      checkStarted();

      // The core holds FileRequests; the API hands out NeonFileInfos.
      List cards = new ArrayList();
      for (Object file : sdk.getFiles()) {
        cards.add(FileMapper.toFileInfo((FileRequest) file));
      }
      return cards;
    } catch (SdkCoreException e) {
      ResultStatus status = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
      throw new SdkException(status);
    } finally {
      endCall();
    }
  }

  @Override
  public boolean isRegistered() throws SdkException {

    // A call before start throws NOT_STARTED wrapped as GENERAL_ERROR; it does not return false.
    try {
      beginCall();
      checkStarted();

      return sdk.isRegistered();
    } catch (SdkCoreException e) {
      ResultStatus status = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
      throw new SdkException(status);
    } finally {
      endCall();
    }
  }

  @Override
  public void setEnabled(boolean on) throws SdkException {

    // Passes the flag straight to the core's push setting once the SDK is started.
    try {
      beginCall();
      checkStarted();

      sdk.setPushEnabled(on);
    } catch (SdkCoreException e) {
      ResultStatus status = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
      throw new SdkException(status);
    } finally {
      endCall();
    }
  }

  @Override
  public void addSessionCallback(SessionCallback callback) throws SdkException {

    // A null callback fails with WRONG_PARAMETER. No started check is made, so callbacks can be
    // added before start.
    try {
      beginCall();
      checkListener(callback);
      sdk.addSessionCallback(callback);
    } catch (SdkCoreException e) {
      ResultStatus status = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
      throw new SdkException(status);
    } finally {
      endCall();
    }
  }

  @Override
  public void register(String smsCode) {

    // Never throws to the caller. Any failure, including not started, is handed to the core's
    // onRegistrationChanged.
    try {
      beginCall();
      checkStarted();
      sdk.confirmRegistration(smsCode);
    } catch (SdkCoreException e) {
      sdk.onRegistrationChanged(e.getError());
    } finally {
      endCall();
    }
  }

  @Override
  public void removeSessionCallback(SessionCallback callback) {

    // A null callback is ignored without error, unlike removeTransactionCallback and the other
    // remove methods.
    try {
      beginCall();

      if (callback != null) {
        sdk.removeSessionCallback(callback);
      }
    } finally {
      endCall();
    }
  }


  @Override
  public boolean isRfInterfaceHardwareEnabled(TransportType transport) throws SdkException {

    // The transport is mapped before refreshState, so an unsupported transport fails without
    // reloading interface states.
    try {
      beginCall();
      checkStarted();

      InterfaceKind kind = toRfInterface(transport);

      refreshState();

      return sdk.isInterfaceEnabled(kind);
    } catch (SdkCoreException e) {
      ResultStatus status = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
      throw new SdkException(status);
    } finally {
      endCall();
    }
  }

  @Override
  public void connectReader(AdvertisingConfig advertisingReport, int timeoutMs) {
    DataBuffer report = null;
    // The report is parsed before checkStarted, so an invalid report is reported as
    // READER_FOUND_REPORT_INVALID even when the SDK is not started. After a successful parse,
    // later failures can carry the report's own UUID. Every failure goes to onReaderConnectFailed
    // with BLE_CENTRAL and none is thrown.
    try {
      beginCall();
      report = parseReport(advertisingReport);
      checkStarted();
      checkInterfaceHwEnabled(InterfaceKind.BLE_CENTRAL);
      checkInterfaceActive(InterfaceKind.BLE_CENTRAL);

      sdk.connectReader(report, timeoutMs);
    } catch (SdkCoreException e) {
      final UUID sessionId;
      // report is still null only when parseReport threw, because it never returns null. In that
      // case no report UUID exists, so a constant UUID is sent.
      if (report == null) {
        sessionId = UUID.fromString("00000000-0000-0000-0000-000000000000");
      } else {
        sessionId = report.getUuid();
      }
      sdk.onReaderConnectFailed(e.getError(), sessionId, InterfaceKind.BLE_CENTRAL);
    } finally {
      endCall();
    }
  }

  @Override
  public void removeRfInterfaceCallback(RfInterfaceCallback listener) {

    // A null listener is ignored without error.
    try {
      beginCall();

      if (listener == null) return;
      sdk.removeRfInterfaceCallback(listener);
    } finally {
      endCall();
    }
  }

  @Override
  public boolean isRfInterfaceActive(TransportType transport) throws SdkException {

    // Unlike isRfInterfaceHardwareEnabled, this does not reload interface states before querying
    // the core.
    try {
      beginCall();
      checkStarted();
      InterfaceKind kind = toRfInterface(transport);

      return sdk.isInterfaceActivated(kind);
    } catch (SdkCoreException e) {
      ResultStatus status = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
      throw new SdkException(status);
    } finally {
      endCall();
    }
  }

  @Override
  public void addTransactionCallback(TransactionCallback transactionCallback) {

    // A null callback returns without error; there is no started check.
    try {
      beginCall();

      if (transactionCallback == null) return;
      sdk.addTransactionCallback(transactionCallback);
    } finally {
      endCall();
    }
  }

  @Override
  public boolean isStarted() throws SdkException {

    // Skips checkStarted so that it can be called before start; any exception from the core is
    // wrapped as GENERAL_ERROR.
    try {
      beginCall();

      return sdk.isInitialized();
    } catch (Exception e) {
      ResultStatus status = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
      throw new SdkException(status);
    } finally {
      endCall();
    }
  }

  @Override
  public void addSecureElementCallback(SecureElementCallback callback) {

    // A null callback is ignored without error.
    try {
      beginCall();

      if (callback == null) return;
      sdk.addSecureElementCallback(callback);
    } finally {
      endCall();
    }
  }

  @Override
  public void addFileCallback(FileCallback listener) {

    // A null listener is ignored without error.
    try {
      beginCall();
      if (listener == null) return;
      sdk.addFileCallback(listener);
    } finally {
      endCall();
    }
  }

  @Override
  public void setNeonFileActive(NeonFileInfo nfi, boolean activate) throws SdkException {

    // syncLock is shared with setRfInterfaceActive, so file activation and interface changes never
    // interleave.
    synchronized (syncLock) {
      try {
        beginCall();
        checkStarted();
        // prepareFile throws SdkException, not SdkCoreException, so file lookup failures pass
        // through with its GENERAL_ERROR status and not SET_NEON_FILE_ACTIVE_FAILED.
        FileRequest fileRequest = prepareFile(nfi);

        // Activation goes through activateFile and deactivation through setFileActive(false). The
        // caller's object is marked active or inactive only after the core call returns; that step
        // casts it to NeonFileImpl.
        if (activate) {
          sdk.activateFile(fileRequest);
        } else {
          sdk.setFileActive(fileRequest, false);
        }

        ((NeonFileImpl) nfi).setActive(activate);
      } catch (SdkCoreException e) {
        ResultStatus status = StatusMapper.fromThrowable(ResultCode.SET_NEON_FILE_ACTIVE_FAILED, e);
        throw new SdkException(status);
      } finally {
        endCall();
      }
    }
  }

  @Override
  public boolean isRfInterfaceSupported(TransportType transport) throws SdkException {

    // The hardware check runs first, so a transport whose hardware is disabled throws
    // INTERFACE_NOT_HW_ENABLED and does not return false. Interfaces are then loaded again, and
    // the flag for the requested transport is read from that result.
    try {
      beginCall();
      checkStarted();
      InterfaceKind intf = toRfInterface(transport);
      checkInterfaceHwEnabled(intf);

      RfInterfaces interfaceStates = sdk.loadInterfaces();
      switch (transport) {
        case BLE_PERIPHERAL:
          return interfaceStates.isBlePeripheral();
        case BLE_CENTRAL:
          return interfaceStates.isBleCentral();
        case NFC_HCE:
          return interfaceStates.isNfcHce();
        default:
          return false;
      }
    } catch (SdkCoreException e) {
      ResultStatus status = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
      throw new SdkException(status);
    } finally {
      endCall();
    }
  }

  @Override
  public void initiateRegistration(String registrationId, Channel channel, String pushToken, PushType pushType) {

    // Failures never reach the caller; they go to abortRegistration. An EMAIL or SMS channel is
    // passed through and every other channel becomes NONE. The push token is checked before the
    // push type, so an oversized token is reported even when the type is also unsupported.
    try {
      beginCall();
      checkStarted();
      final NotificationChannel ch;
      switch (channel) {
        case EMAIL:
          ch = NotificationChannel.EMAIL;
          break;
        case SMS:
          ch = NotificationChannel.SMS;
          break;
        default:
          ch = NotificationChannel.NONE;
      }

      checkPushToken(pushToken);

      final PushKind type;
      try {
        type = toPushType(pushType);
      } catch (SdkCoreException e) {
        // An unknown push type is reported and startRegistration is skipped.
        sdk.abortRegistration(e.getError());
        return;
      }

      sdk.startRegistration(
          registrationId,
          pushToken,
          type,
          ch);
    } catch (SdkCoreException e) {
      sdk.abortRegistration(e.getError());
    } finally {
      endCall();
    }
  }


  @Override
  public void removeTransactionCallback(TransactionCallback listener) throws SdkException {

    // A null listener fails with WRONG_PARAMETER, while addTransactionCallback ignores null.
    try {
      beginCall();
      checkListener(listener);
      sdk.removeTransactionCallback(listener);
    } catch (SdkCoreException e) {
      ResultStatus status = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
      throw new SdkException(status);
    } finally {
      endCall();
    }
  }

  @Override
  public void start(long mobileAppId, String username, String password, String serverUrl) throws SdkException {

    // No started check is made, so start can be called again. A NullPointerException raised by the
    // core's initialize is wrapped as GENERAL_ERROR, like a core exception.
    try {
      beginCall();
      sdk.initialize(mobileAppId, username, password, serverUrl);
    } catch (NullPointerException | SdkCoreException e) {
      ResultStatus status = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
      throw new SdkException(status);
    } finally {
      endCall();
    }
  }

  @Override
  public String getVersion() {
    // Reads the version directly, with no started check and no exception wrapping.
    return sdk.getSdkVersion();
  }

  @Override
  public void unregister() {

    // Requires both started and registered. Failures go to onUnrecoverableError and are not
    // thrown.
    try {
      beginCall();
      checkStarted();
      checkRegistered();

      sdk.unregister();
    } catch (SdkCoreException e) {
      sdk.onUnrecoverableError(e.getError());
    } finally {
      endCall();
    }
  }


  @Override
  public void setRfInterfaceActive(TransportType transport, boolean on) throws SdkException {

    // Requires the SDK to be started and registered and the interface to be hardware-enabled.
    // Deactivating also requires the interface to be active, while activating does not check its
    // current state. Every core failure is reported as SET_RF_INTERFACE_ACTIVE_FAILED.
    synchronized (syncLock) {
      try {
        beginCall();
        checkStarted();
        checkRegistered();
        InterfaceKind intf = toRfInterface(transport);
        checkInterfaceHwEnabled(intf);
        if (on) {
          sdk.activateInterface(intf);
        } else {
          checkInterfaceActive(intf);
          sdk.deactivateInterface(intf);
        }
      } catch (SdkCoreException e) {
        ResultStatus status = StatusMapper.fromThrowable(ResultCode.SET_RF_INTERFACE_ACTIVE_FAILED, e);
        throw new SdkException(status);
      } finally {
        endCall();
      }
    }
  }

  @Override
  public void removeFileCallback(FileCallback callback) throws SdkException {

    // A null callback fails with WRONG_PARAMETER.
    try {
      beginCall();
      checkListener(callback);
      sdk.removeFileCallback(callback);
    } catch (SdkCoreException e) {
      ResultStatus status = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
      throw new SdkException(status);
    } finally {
      endCall();
    }
  }

  @Override
  public void removeSecureElementCallback(SecureElementCallback callback) throws SdkException {

    // A null callback fails with WRONG_PARAMETER, unlike addSecureElementCallback, which ignores
    // null.
    try {
      beginCall();
      checkListener(callback);
      sdk.removeSecureElementCallback(callback);
    } catch (SdkCoreException e) {
      ResultStatus status = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
      throw new SdkException(status);
    } finally {
      endCall();
    }
  }

  @Override
  public void addRfInterfaceCallback(RfInterfaceCallback callback) throws SdkException {

    // A null callback fails with WRONG_PARAMETER, while removeRfInterfaceCallback ignores null.
    try {
      beginCall();
      checkListener(callback);
      sdk.addRfInterfaceCallback(callback);
    } catch (SdkCoreException e) {
      ResultStatus status = StatusMapper.fromThrowable(ResultCode.GENERAL_ERROR, e);
      throw new SdkException(status);
    } finally {
      endCall();
    }
  }

  @Override
  public void synchronize() {

    // Resumes the core once the SDK is started. Failures, including not started, go to
    // reportFailure and are not thrown.
    try {
      beginCall();
      checkStarted();
      sdk.resume();
    } catch (SdkCoreException e) {
      sdk.reportFailure(e.getError());
    } finally {
      endCall();
    }
  }
}
