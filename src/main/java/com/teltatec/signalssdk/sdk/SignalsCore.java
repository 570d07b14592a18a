package com.teltatec.signalssdk.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.collector.InitTask;
import com.teltatec.signalssdk.collector.MetadataSender;
import com.teltatec.signalssdk.collector.PayloadBatcher;
import com.teltatec.signalssdk.collector.PointerManager;
import com.teltatec.signalssdk.collector.SessionInitTask;
import com.teltatec.signalssdk.collector.Utils;
import com.teltatec.signalssdk.gesture.GestureTracker;
import com.teltatec.signalssdk.gesture.SessionTag;
import com.teltatec.signalssdk.state.AppState;
import com.teltatec.signalssdk.state.ErrorReport;
import com.teltatec.signalssdk.state.Globals;
import com.teltatec.signalssdk.state.SdkState;
import com.teltatec.signalssdk.lifecycle.AppEventsListener;
import com.teltatec.signalssdk.lifecycle.LayoutChangeListener;
import com.teltatec.signalssdk.lifecycle.LifecycleTracker;
import com.teltatec.signalssdk.metrics.MetricsCollector;
import com.teltatec.signalssdk.keyboard.listener.TextChangeListener;
import com.teltatec.signalssdk.maint.Constants;
import com.teltatec.signalssdk.network.ServiceClient;
import com.teltatec.signalssdk.sdk.layout.LayoutManager;
import com.teltatec.signalssdk.token.EnvelopeCache;
import com.teltatec.signalssdk.token.PongManager;
import com.teltatec.signalssdk.token.TokenProvider;
import com.teltatec.signalssdk.util.DelayedTaskRunner;
import com.teltatec.signalssdk.util.Logger;
import com.teltatec.signalssdk.util.RemoteLogger;
import com.teltatec.signalssdk.util.TaskExecutor;

class SignalsCore implements AppEventsListener, InitializationCallback {
	@Nullable
	private static SignalsCore instance;
	@NonNull
	private final Globals deviceInfo;
	@NonNull
	private final AppState appState;
	@NonNull
	private final SdkState sdkState;
	@NonNull
	private final PayloadBatcher tagStore;
	@NonNull
	private final PointerManager serverClient;
	@NonNull
	private final POInitParams initParams;
	@NonNull
	private final ServiceClient authenticator;
	@Nullable
	private LifecycleTracker lifecycleObserver;
	@NonNull
	private final MetricsCollector dataQueue;
	@NonNull
	private final LayoutManager requestBuilder;
	@NonNull
	private final RemoteLogger logger;
	@NonNull
	private final MetadataSender dataProvider;
	@NonNull
	private final InitTask sessionTracker;
	// The time used for initialize the SDK
	private final long initTime;
	@NonNull
	private final TokenProvider collectionController;

	static void initialize(@NonNull final Context context,
	                       @NonNull final POInitParams initParams,
	                       @Nullable final POSilentInitParams silentInitParams) {
		// Fast path without locking; a second call after success only logs and keeps the first
		// instance and its parameters.
		if (instance != null) {
			instance.logAlreadyInitialized();
			return;
		}

		// Re-checked under the class lock so two concurrent first calls cannot both construct an
		// instance.
		synchronized (SignalsCore.class) {
			if (instance != null) {
				instance.logAlreadyInitialized();
				return;
			}

			// A failed constructor leaves instance null, so every static entry point keeps logging
			// "not initialized" and a later initialize call may retry.
			try {
				instance = new SignalsCore(context, initParams, silentInitParams);
			} catch (Exception e) {
				Logger.log(6, "SDK initialization failed", new Object[]{e});
				EventDispatcher.getInstance().postErrorReport(new ErrorReport(e, "SDK initialization failed", 1000));
			}
		}
	}

	/**
	 * Silent mode has no app secret or server URL, so fixed placeholder strings satisfy the
	 * POInitParams constructor; only the env id comes from the caller.
	 */
	static void initializeSilently(@NonNull final Context context, @NonNull final POSilentInitParams silentInitParams) {
		try {
			final String dummyAppSecret = "app_secret";
			final String dummyCdnEndpoint = "server_url";
			final POInitParams initParams = new POInitParams(silentInitParams.getEnvId(), dummyAppSecret, dummyCdnEndpoint).setDirectAPIEnabled(false);
			initialize(context, initParams, silentInitParams);
		} catch (Exception e) {
			Logger.log(6, "SDK initialization failed", new Object[]{e});
		}
	}

	private void logAlreadyInitialized() {
		Logger.log(5, "SDK already initialized", new Object[0]);
	}

	/**
	 * Construction order matters: deviceInfo and logger feed every collaborator, serverClient and
	 * authenticator must exist before the token, sender and batcher objects, and lifecycle
	 * registration runs last because the trackers use all of them.
	 */
	private SignalsCore(@NonNull Context context, @NonNull POInitParams initParams, @Nullable POSilentInitParams silentInitParams) throws IllegalArgumentException {
		long start = SystemClock.elapsedRealtime();
		final POInitParams localInitParams = new InitValidator(context, initParams).validate();
		// Set before anything else logs so the validated console-log flag applies to the rest of
		// startup.
		Logger.setEnabled(localInitParams.isConsoleLogEnabled());
		final Context appContext = context.getApplicationContext();
		String appVersionName = null;
		String appVersionCode = null;
		try {
			// Version lookup is best effort; on NameNotFoundException both version values stay
			// null and are passed on as null.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersionName = packageInfo.versionName;
			appVersionCode = String.valueOf(packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.debug("can't get package info", new Object[]{e});
		}

		final String sdkVersion = Constants.SDK_VERSION + (localInitParams.isDebugMode() ? "-debug" : "");

		this.initParams = localInitParams;
		this.appState = new AppState(localInitParams.getUserId(), localInitParams.getSessionId());
		this.sdkState = new SdkState();
		this.deviceInfo = new Globals(appContext, localInitParams.getApplicationId(),
				localInitParams.isDebugMode(),
				sdkVersion,
				appVersionName,
				appVersionCode,
				silentInitParams);
		this.logger = new RemoteLogger(deviceInfo, localInitParams.isExternalLogsEnabled(),
				localInitParams.getExternalLogsHost(),
				localInitParams.getServerHost());

		this.dataQueue = new MetricsCollector();
		this.serverClient = new PointerManager(logger, dataQueue, sdkState, deviceInfo);
		this.authenticator = new ServiceClient(deviceInfo, serverClient, dataQueue, localInitParams.getServerHost(), localInitParams.getAppSecret());

		final PongManager pongManager = new PongManager(logger, dataQueue,
				authenticator,
				deviceInfo,
				localInitParams.getCdnHost(),
				localInitParams.isDirectAPIEnabled());
		final EnvelopeCache envelopeCache = new EnvelopeCache(deviceInfo, serverClient);
		this.collectionController = new TokenProvider(pongManager, envelopeCache);

		this.dataProvider = new MetadataSender(deviceInfo, appState, serverClient, dataQueue, authenticator, logger, collectionController);
		this.sessionTracker = new InitTask(deviceInfo, sdkState, serverClient, dataQueue, authenticator, logger, collectionController, dataProvider);
		this.tagStore = new PayloadBatcher(deviceInfo, appState, sdkState, serverClient, authenticator, dataQueue, logger, collectionController);
		final DelayedTaskRunner taskTimer = new DelayedTaskRunner(Utils.getMainLooper(), logger);
		this.requestBuilder = new LayoutManager(serverClient, dataQueue, logger, taskTimer, sdkState);

		registerLifecycleCallbacks(context);

		// Measures only constructor time; it is reported later in onActivityTracked, not at this
		// point.
		initTime = SystemClock.elapsedRealtime() - start;
	}

	/**
	 * Creates the trackers and registers them for the application's lifecycle callbacks
	 *
	 * @param context Base context for current environment
	 */
	private void registerLifecycleCallbacks(@NonNull final Context context) {
		// Registration failures are reported with code 1003 and swallowed, so the instance still
		// exists but lifecycleObserver may be null, which registerDialog checks.
		try {
			final GestureTracker gestureTracker = new GestureTracker(context.getApplicationContext(), serverClient, sdkState, sessionTracker, tagStore, requestBuilder);
			final TextChangeListener textChangeListener = new TextChangeListener(context.getApplicationContext(), sdkState, serverClient, tagStore, requestBuilder);
			final LayoutChangeListener layoutChangeListener = new LayoutChangeListener(requestBuilder);
			lifecycleObserver = new LifecycleTracker(this, context.getApplicationContext(), logger, dataQueue, gestureTracker, textChangeListener, requestBuilder, layoutChangeListener);
			lifecycleObserver.registerLifecycleCallbacks();
			EventDispatcher.getInstance().addInitializationCallback(layoutChangeListener);
			EventDispatcher.getInstance().addInitializationCallback(this);
			// If an activity was already resumed before the SDK started, its resume callback has
			// been missed, so the current activity is tracked explicitly on the main thread.
			if (PingOneContentProvider.hasResumedActivity()) {
				TaskExecutor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							lifecycleObserver.trackActivityContext(context);
						} catch (Exception e) {
							Logger.logException(e, new Object[0]);
						}
					}
				}, TaskExecutor.TaskType.MAIN_THREAD);
			}
		} catch (Exception e) {
			final ErrorReport error = new ErrorReport(e, "failed to register to application life cycle callbacks", 1003);
			EventDispatcher.getInstance().postErrorReport(error);
			logger.sendLog(error);
		}
	}

	/**
	 * Log in with user ID
	 *
	 * @param userId current user id
	 */
	static void login(@Nullable String userId) {
		try {
			final SignalsCore pingSdk = instance;
			if (pingSdk == null) {
				Logger.log(5, "Login failed, PingOneSignals SDK is not initialized", new Object[0]);
				return;
			}

			// Keeps the current session id and changes only the user id.
			applyLoginState(new AppState(userId, pingSdk.appState.getAppSessionId()), instance);
		} catch (Exception e) {
			Logger.logException(e, new Object[0]);
		}
	}

	/**
	 * Log in with user ID and session ID
	 *
	 * @param userId    current user's userId
	 * @param sessionId current session ID
	 */
	static void login(@Nullable String userId, @Nullable String sessionId) {
		try {
			if (instance == null) {
				Logger.log(5, "Login failed, PingOneSignals SDK is not initialized", new Object[0]);
				return;
			}

			applyLoginState(new AppState(userId, sessionId), instance);
		} catch (Exception e) {
			Logger.logException(e, new Object[0]);
		}
	}

	/**
	 * Both ids are trimmed; an empty or null user id aborts without touching state. Logging in
	 * again as the same user is a no-op apart from the log line, so it does not replace the
	 * session id or emit a SUCCESS_LOGIN tag.
	 */
	private static void applyLoginState(@NonNull AppState newAppState, @NonNull SignalsCore pingSdk) {
		String newUserId = Utils.trimOrNull(newAppState.getUserId());
		String newAppSessionId = Utils.trimOrNull(newAppState.getAppSessionId());

		if (TextUtils.isEmpty(newUserId)) {
			Logger.log(5, "Login failed, userId can't be empty or null", new Object[0]);
			return;
		}

		if (newUserId.equals(pingSdk.appState.getUserId())) {
			// Do nothing
		} else {
			// State changes before the tag and flush so the SUCCESS_LOGIN payload is sent with the
			// new user and session.
			pingSdk.appState.setUserId(newUserId).setAppSessionId(newAppSessionId);
			addTag("SUCCESS_LOGIN");
			flush();
		}

		Logger.log(4, "login with userId: " + newUserId + " and sessionId: " + newAppSessionId, new Object[0]);
	}

	/**
	 * Set app session id
	 *
	 * @param appSessionId the session id
	 */
	static void setSessionId(@Nullable String appSessionId) {
		try {
			final SignalsCore pingSdk = instance;
			if (pingSdk == null) {
				Logger.log(5, "setSessionId failed, PingOneSignals SDK is not initialized", new Object[0]);
				return;
			}
			// A blank or null id is stored as returned by trimOrNull, so a session id can be
			// cleared this way.
			pingSdk.appState.setAppSessionId(Utils.trimOrNull(appSessionId));
			flush();
			Logger.log(4, "set sessionId: " + appSessionId, new Object[0]);
		} catch (Exception e) {
			Logger.logException(e, new Object[0]);
		}
	}

	/**
	 * Log out the current user
	 *
	 * @param newSessionId new sessionId
	 */
	static void logout(@Nullable String newSessionId) {
		try {
			final SignalsCore pingSdk = instance;
			if (pingSdk == null) {
				Logger.log(5, "logout failed, PingOneSignals SDK is not initialized", new Object[0]);
				return;
			}

			// The LOGOUT tag is added only when a user is logged in, and flush runs before the
			// user id is cleared so the pending payload still carries the old user.
			if (!TextUtils.isEmpty(pingSdk.appState.getUserId())) {
				addTag("LOGOUT");
			}

			flush();

			String oldUserId = instance.appState.getUserId();
			instance.appState.setUserId("");

			String trimmedSessionId = Utils.trimOrNull(newSessionId);
			// A blank new session id keeps the current one.
			if (!TextUtils.isEmpty(trimmedSessionId)) {
				instance.appState.setAppSessionId(trimmedSessionId);
			}

			Logger.log(4, "logout user", new Object[0]);

			// Starts a new session task with the user that just logged out.
			SessionInitTask.start(oldUserId, instance.sdkState, instance.serverClient, instance.authenticator, instance.logger, instance.collectionController, instance.deviceInfo);
		} catch (Exception e) {
			Logger.logException(e, new Object[0]);
		}
	}

	/**
	 * adds a new session tag with no value
	 *
	 * @param tagName the tag name
	 */
	static void addTag(@Nullable String tagName) {
		addTag(tagName, "");
	}

	/**
	 * adds a new session tag
	 *
	 * @param tagName  the tag name
	 * @param tagValue the tag value
	 */
	static void addTag(@Nullable String tagName, @Nullable String tagValue) {
		try {
			if (instance == null) {
				Logger.log(5, "Can't add tag, PingOneSignals SDK is not initialized", new Object[0]);
				return;
			}

			tagName = Utils.trimOrNull(tagName);
			if (TextUtils.isEmpty(tagName)) {
				Logger.log(5, "tagName can't be null or empty", new Object[0]);
				return;
			}

			// Tags are dropped, not queued, while paused or disabled, so pause adds its own tag
			// before setting the flag.
			if (instance.sdkState.isPaused() || !instance.sdkState.isSdkEnabled()) {
				Logger.log(5, "Can't add tag, PingOneSignals SDK paused or disabled", new Object[0]);
				return;
			}

			final SessionTag tag = SessionTag.forName(tagName).setValue(tagValue).build();
			// The blacklist and flush-tag patterns come from the server's client config at call
			// time.
			if (tag.matchesPattern(instance.serverClient.getClientConfig().getTagsBlacklistRegex())) {
				Logger.log(4, "Tag " + tag + " is blacklisted. ignoring", new Object[0]);
				return;
			}

			Logger.log(4, "add tag " + tag, new Object[0]);

			instance.tagStore.addSessionTag(tag);

			// Matching a flush pattern sends the batch immediately after the tag is stored.
			if (tag.matchesPattern(instance.serverClient.getClientConfig().getTagsToFlushRegex())) {
				flush();
			}
		} catch (Exception e) {
			Logger.logException(e, new Object[0]);
		}
	}

	/**
	 * Send the data that was collected so far
	 */
	static void flush() {
		try {
			if (instance == null) {
				Logger.log(5, "Can't flush the data, PingOneSignals SDK is not initialized", new Object[0]);
				return;
			}

			if (instance.sdkState.isReady()) {
				instance.tagStore.sendPayload();
			}
		} catch (Exception e) {
			Logger.logException(e, new Object[0]);
		}
	}

	/**
	 * Pause data collection
	 */
	static void pause() {
		try {
			if (instance == null) {
				Logger.log(5, "Can't pause, PingOneSignals SDK is not initialized", new Object[0]);
				return;
			}

			if (instance.sdkState.isPaused()) {
				return;
			}

			// The tag and flush must come before setPaused(true), or addTag would reject the tag
			// because the SDK is already paused.
			addTag("SDK paused");
			flush();
			instance.sdkState.setPaused(true);
			Logger.log(4, "pause PingOneSignals SDK", new Object[0]);
		} catch (Exception e) {
			Logger.logException(e, new Object[0]);
		}
	}

	/**
	 * Resume data collection
	 */
	static void resume() {
		try {
			if (instance == null) {
				Logger.log(5, "Can't resume, PingOneSignals SDK is not initialized", new Object[0]);
				return;
			}

			if (!instance.sdkState.isPaused()) {
				return;
			}

			// Unpause first, otherwise the "SDK resumed" tag would be rejected as paused.
			instance.sdkState.setPaused(false);
			addTag("SDK resumed");
			Logger.log(4, "resume PingOneSignals SDK", new Object[0]);
		} catch (Exception e) {
			Logger.logException(e, new Object[0]);
		}
	}

	/**
	 * Pause behavioral data
	 */
	static void pauseBehavioralData() {
		try {
			if (instance == null) {
				Logger.log(5, "pauseBehavioralData failed, PingOneSignals SDK is not initialized", new Object[0]);
				return;
			}

			if (instance.sdkState.isBehavioralPaused()) {
				return;
			}

			// Behavioral pause does not block addTag, so the tag is recorded and then flushed
			// after the flag is set.
			addTag("SDK paused behaviorally");
			instance.sdkState.setBehavioralPaused(true);
			flush();
			Logger.log(4, "Pause behavioral data collection", new Object[0]);
		} catch (Exception e) {
			Logger.logException(e, new Object[0]);
		}
	}

	/**
	 * Resume behavioral data
	 */
	static void resumeBehavioralData() {
		try {
			if (instance == null) {
				Logger.log(5, "resumeBehavioralData failed, PingOneSignals SDK is not initialized", new Object[0]);
				return;
			}

			if (!instance.sdkState.isBehavioralPaused()) {
				return;
			}

			instance.sdkState.setBehavioralPaused(false);
			addTag("SDK resumed behaviorally");
			Logger.log(4, "Resume behavioral data collection", new Object[0]);
		} catch (Exception e) {
			Logger.logException(e, new Object[0]);
		}
	}

	/**
	 * get the sdk version
	 *
	 * @return SDK version String
	 */
	@NonNull
	static String getSdkVersion() {
		return Constants.SDK_VERSION;
	}

	/**
	 * Get the per-process instance UUID that every request carries
	 *
	 * @return instance UUID
	 */
	@NonNull
	static String getInstanceUUID() {
		return Constants.sessionUuid;
	}

	/**
	 * Get session id from user code
	 *
	 * @return session id
	 */
	@Nullable
	static String getSessionId() {
		final SignalsCore pingSdk = instance;
		return pingSdk != null ? pingSdk.appState.getAppSessionId() : null;
	}

	/**
	 * Get data id from user code
	 *
	 * @return data id
	 */
	@NonNull
	static String getDataId() {
		final SignalsCore pingSdk = instance;
		// Always returns a value; before initialization a placeholder token from TokenProvider is
		// returned instead of null.
		return pingSdk != null ? pingSdk.collectionController.getCombinedToken() : TokenProvider.getUninitializedToken();
	}

	/**
	 * Register the given Dialog's window with the SDK
	 *
	 * @param dialog An instance of {@link Dialog} that contains your UI to track.
	 */
	public static void registerDialog(@Nullable final Dialog dialog) {
		try {
			final SignalsCore pingSdk = instance;
			final LifecycleTracker tracker;
			// Needs both a constructed instance and a registered lifecycle tracker; either can be
			// missing after a failed initialization or registration.
			if (pingSdk != null && (tracker = pingSdk.lifecycleObserver) != null) {
				if (dialog == null) {
					Logger.log(5, "Can't register null dialog", new Object[0]);
					return;
				}
				tracker.wrapWindowCallback(dialog.getWindow(), dialog.getClass());
			} else {
				Logger.log(5, "Can't register dialog, PingOneSignals SDK wasn't initialized successfully", new Object[0]);
			}
		} catch (Exception e) {
			Logger.logException(e, new Object[0]);
		}
	}

	/**
	 * Request the collected data
	 *
	 * @param callback The callback that will receive the data asynchronously
	 */
	static void getData(@NonNull final GetDataCallback callback) {
		try {
			if (instance == null) {
				Logger.log(5, "Can't get data, PingOneSignals SDK is not initialized", new Object[0]);
				return;
			}

			final long timestamp = System.currentTimeMillis();
			instance.dataProvider.getData(callback, timestamp);
		} catch (Exception e) {
			Logger.logException(e, new Object[0]);
		}
	}

	@Override
	public void onActivityTracked(@NonNull Activity activity) {
		try {
			dataQueue.getLaunchTimer().markStart(initTime);

			collectionController.requestPong(true);
			sessionTracker.execute();
		} catch (Exception e) {
			final ErrorReport error = new ErrorReport(e, "SDK initialization failed", 1004);
			EventDispatcher.getInstance().postErrorReport(error);
			logger.sendLog(error);
		}
	}

	@Override
	public void onActivityClassChanged() {
		try {
			if (sdkState.isSdkEnabled() && !sdkState.isPaused()) {
				// Non-forced pong refresh, skipped while disabled or paused.
				collectionController.requestPong(false);
			}
		} catch (Exception e) {
			Logger.logException(e, new Object[0]);
		}
	}

	@Override
	public void onInitialized() {
		try {
			dataQueue.getLaunchTimer().markLaunch();

			// Starts a session with an empty user id only when the init params request it.
			if (instance != null && initParams.isInitSession()) {
				SessionInitTask.start("", instance.sdkState, instance.serverClient, instance.authenticator, instance.logger, instance.collectionController, instance.deviceInfo);
			}

			addTag("SDK started");
			Logger.log(4, "PingOneSignals SDK initialized successfully. %s", new Object[]{(new InitLog(System.currentTimeMillis(), deviceInfo.getVersionName(), appState.getUserId(), appState.getAppSessionId(), Constants.sessionUuid, deviceInfo.getDeviceId())).toString()});
		} catch (Exception e) {
			Logger.logException(e, new Object[0]);
		}
	}
}
