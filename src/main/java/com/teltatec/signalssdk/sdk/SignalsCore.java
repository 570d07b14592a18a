/*
 * Holds the single SDK instance behind static entry points, builds its collaborators once, and
 * routes user, session, tag and pause changes into the payload batcher. Most static entry points
 * only log a warning when no instance exists and catch their own exceptions, so failures never
 * reach the caller. Tags all go through addTag, which drops them when paused, disabled or
 * blacklisted and flushes after tags matching the flush pattern. Flushes send only once sdkState
 * reports ready. Lifecycle callbacks drive startup: onActivityTracked requests a token and runs
 * the init task, and onInitialized optionally starts a session and adds the "SDK started" tag.
 */
package com.teltatec.signalssdk.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;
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
	private final Globals globals;
	@NonNull
	private final AppState appState;
	@NonNull
	private final SdkState sdkState;
	@NonNull
	private final PayloadBatcher payloadBatcher;
	@NonNull
	private final PointerManager pointerManager;
	@NonNull
	private final POInitParams initParams;
	@NonNull
	private final ServiceClient serviceClient;
	@Nullable
	private LifecycleTracker lifecycleTracker;
	@NonNull
	private final MetricsCollector metricsManager;
	@NonNull
	private final LayoutManager layoutManager;
	@NonNull
	private final RemoteLogger remoteLogger;
	@NonNull
	private final MetadataSender metadataSender;
	@NonNull
	private final InitTask initTask;
	// The time used for initialize the SDK
	private final long initTime;
	@NonNull
	private final TokenProvider tokenProvider;

	/**
	 * Calls after the first successful call only log a warning. Later params, including different
	 * silent params, are ignored.
	 */
	static void initialize(@NonNull final Context context,
	                       @NonNull final POInitParams initParams,
	                       @Nullable final POSilentInitParams silentInitParams) {
		// Unlocked fast path for repeated calls. The check is repeated inside the lock so two
		// racing threads cannot both construct an instance.
		if (instance != null) {
			instance.logAlreadyInitialized();
			return;
		}

		synchronized (SignalsCore.class) {
			if (instance != null) {
				instance.logAlreadyInitialized();
				return;
			}

			try {
				instance = new SignalsCore(context, initParams, silentInitParams);
			} catch (Exception e) {
				Logger.log(Log.ERROR, "SDK initialization failed", e);
				EventDispatcher.getInstance().postErrorReport(new ErrorReport(e, "SDK initialization failed", 1000));
			}
		}
	}

	/**
	 * Builds full init params from the silent params' env id, with fixed secret and host strings
	 * and direct API disabled, then follows the normal initialize path.
	 */
	static void initializeSilently(@NonNull final Context context, @NonNull final POSilentInitParams silentInitParams) {
		try {
			final String dummyAppSecret = "app_secret";
			final String dummyServerHost = "server_url";
			final POInitParams initParams = new POInitParams(silentInitParams.getEnvId(), dummyAppSecret, dummyServerHost).setDirectAPIEnabled(false);
			initialize(context, initParams, silentInitParams);
		} catch (Exception e) {
			Logger.log(Log.ERROR, "SDK initialization failed", e);
		}
	}

	private void logAlreadyInitialized() {
		Logger.log(Log.WARN, "SDK already initialized");
	}

	/**
	 * Construction order matters: globals and remoteLogger feed every collaborator, pointerManager and
	 * serviceClient must exist before the token, sender and batcher objects, and lifecycle
	 * registration runs last because the trackers use all of them.
	 */
	private SignalsCore(@NonNull Context context, @NonNull POInitParams initParams, @Nullable POSilentInitParams silentInitParams) throws IllegalArgumentException {
		long start = SystemClock.elapsedRealtime();
		// The validated params returned here are used for the rest of construction instead of the
		// caller's object.
		final POInitParams localInitParams = new InitValidator(context, initParams).validate();
		// Set before any other work so that logging during construction already follows the
		// console-log setting.
		Logger.setEnabled(localInitParams.isConsoleLogEnabled());
		final Context appContext = context.getApplicationContext();
		String appVersionName = null;
		String appVersionCode = null;
		// If the package lookup fails, both app version fields stay null and construction
		// continues.
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersionName = packageInfo.versionName;
			appVersionCode = String.valueOf(packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.debug("can't get package info", e);
		}

		// Debug builds report the version with a "-debug" suffix; getSdkVersion still returns the
		// bare constant.
		final String sdkVersion = Constants.SDK_VERSION + (localInitParams.isDebugMode() ? "-debug" : "");

		this.initParams = localInitParams;
		this.appState = new AppState(localInitParams.getUserId(), localInitParams.getSessionId());
		this.sdkState = new SdkState();
		this.globals = new Globals(appContext, localInitParams.getApplicationId(),
				localInitParams.isDebugMode(),
				sdkVersion,
				appVersionName,
				appVersionCode,
				silentInitParams);
		this.remoteLogger = new RemoteLogger(globals, localInitParams.isExternalLogsEnabled(),
				localInitParams.getExternalLogsHost(),
				localInitParams.getServerHost());

		this.metricsManager = new MetricsCollector();
		this.pointerManager = new PointerManager(remoteLogger, metricsManager, sdkState, globals);
		this.serviceClient = new ServiceClient(globals, pointerManager, metricsManager, localInitParams.getServerHost(), localInitParams.getAppSecret());

		final PongManager pongManager = new PongManager(remoteLogger, metricsManager,
				serviceClient,
				globals,
				localInitParams.getCdnHost(),
				localInitParams.isDirectAPIEnabled());
		final EnvelopeCache envelopeCache = new EnvelopeCache(globals, pointerManager);
		this.tokenProvider = new TokenProvider(pongManager, envelopeCache);

		this.metadataSender = new MetadataSender(globals, appState, pointerManager, metricsManager, serviceClient, remoteLogger, tokenProvider);
		this.initTask = new InitTask(globals, sdkState, pointerManager, metricsManager, serviceClient, remoteLogger, tokenProvider, metadataSender);
		this.payloadBatcher = new PayloadBatcher(globals, appState, sdkState, pointerManager, serviceClient, metricsManager, remoteLogger, tokenProvider);
		final DelayedTaskRunner taskTimer = new DelayedTaskRunner(Utils.getMainLooper(), remoteLogger);
		this.layoutManager = new LayoutManager(pointerManager, metricsManager, remoteLogger, taskTimer, sdkState);

		registerLifecycleCallbacks(context);

		// Construction time in milliseconds, which onActivityTracked later passes to the launch
		// timer.
		initTime = SystemClock.elapsedRealtime() - start;
	}

	/**
	 * Creates the trackers and registers them for the application's lifecycle callbacks
	 *
	 * @param context Base context for current environment
	 */
	private void registerLifecycleCallbacks(@NonNull final Context context) {
		// Registration failures are reported with code 1003 and swallowed, so the instance still
		// exists but lifecycleTracker may be null, which registerDialog checks.
		try {
			final GestureTracker gestureTracker = new GestureTracker(context.getApplicationContext(), pointerManager, sdkState, initTask, payloadBatcher, layoutManager);
			final TextChangeListener textChangeListener = new TextChangeListener(context.getApplicationContext(), sdkState, pointerManager, payloadBatcher, layoutManager);
			final LayoutChangeListener layoutChangeListener = new LayoutChangeListener(layoutManager);
			lifecycleTracker = new LifecycleTracker(this, context.getApplicationContext(), remoteLogger, metricsManager, gestureTracker, textChangeListener, layoutManager, layoutChangeListener);
			lifecycleTracker.registerLifecycleCallbacks();
			// Both the layout listener and this object are registered so they receive
			// onInitialized from the dispatcher.
			EventDispatcher.getInstance().addInitializationCallback(layoutChangeListener);
			EventDispatcher.getInstance().addInitializationCallback(this);
			// Covers an activity that was already resumed before registration: its context is
			// tracked right away on the main thread.
			if (PingOneContentProvider.hasResumedActivity()) {
				TaskExecutor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							lifecycleTracker.trackActivityContext(context);
						} catch (Exception e) {
							Logger.logException(e);
						}
					}
				}, TaskExecutor.TaskType.MAIN_THREAD);
			}
		} catch (Exception e) {
			final ErrorReport error = new ErrorReport(e, "failed to register to application life cycle callbacks", 1003);
			EventDispatcher.getInstance().postErrorReport(error);
			remoteLogger.sendLog(error);
		}
	}

	/**
	 * Log in with user ID
	 *
	 * @param userId current user id
	 */
	static void login(@Nullable String userId) {
		// Keeps the current session id and changes only the user.
		try {
			final SignalsCore pingSdk = instance;
			if (pingSdk == null) {
				Logger.log(Log.WARN, "Login failed, PingOneSignals SDK is not initialized");
				return;
			}

			// Reads the session id from the local copy of instance, but passes the static field as
			// the target.
			applyLoginState(new AppState(userId, pingSdk.appState.getAppSessionId()), instance);
		} catch (Exception e) {
			Logger.logException(e);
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
				Logger.log(Log.WARN, "Login failed, PingOneSignals SDK is not initialized");
				return;
			}

			applyLoginState(new AppState(userId, sessionId), instance);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Shared by both login overloads. The session id is trimmed, and it is applied only when the
	 * user id actually changes.
	 */
	private static void applyLoginState(@NonNull AppState newAppState, @NonNull SignalsCore pingSdk) {
		String newUserId = Utils.trimOrNull(newAppState.getUserId());
		String newAppSessionId = Utils.trimOrNull(newAppState.getAppSessionId());

		if (TextUtils.isEmpty(newUserId)) {
			Logger.log(Log.WARN, "Login failed, userId can't be empty or null");
			return;
		}

		// A repeated login with the same user changes nothing, including the session id. For
		// example, login("u1", "s2") while "u1" is logged in keeps the old session id.
		if (newUserId.equals(pingSdk.appState.getUserId())) {
			// Do nothing
		} else {
			pingSdk.appState.setUserId(newUserId).setAppSessionId(newAppSessionId);
			// The tag is added before the flush so it is included in the payload that the flush
			// sends.
			addTag("SUCCESS_LOGIN");
			flush();
		}

		Logger.log(Log.INFO, "login with userId: " + newUserId + " and sessionId: " + newAppSessionId);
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
				Logger.log(Log.WARN, "setSessionId failed, PingOneSignals SDK is not initialized");
				return;
			}
			// Unlike login, this overwrites the session id even with null, because trimOrNull's
			// result is stored without checking it.
			pingSdk.appState.setAppSessionId(Utils.trimOrNull(appSessionId));
			flush();
			Logger.log(Log.INFO, "set sessionId: " + appSessionId);
		} catch (Exception e) {
			Logger.logException(e);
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
				Logger.log(Log.WARN, "logout failed, PingOneSignals SDK is not initialized");
				return;
			}

			// The LOGOUT tag is added only when a user is currently logged in.
			if (!TextUtils.isEmpty(pingSdk.appState.getUserId())) {
				addTag("LOGOUT");
			}

			// The flush runs before the user id is cleared, while the old user is still set in
			// appState.
			flush();

			String oldUserId = instance.appState.getUserId();
			instance.appState.setUserId("");

			String trimmedSessionId = Utils.trimOrNull(newSessionId);
			// An empty or null new session id keeps the existing one.
			if (!TextUtils.isEmpty(trimmedSessionId)) {
				instance.appState.setAppSessionId(trimmedSessionId);
			}

			Logger.log(Log.INFO, "logout user");

			// Starts a new session task seeded with the user id that was just cleared.
			SessionInitTask.start(oldUserId, instance.sdkState, instance.pointerManager, instance.serviceClient, instance.remoteLogger, instance.tokenProvider, instance.globals);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * adds a new session tag with no value
	 *
	 * @param tagName the tag name
	 */
	static void addTag(@Nullable String tagName) {
		// Tags without a value are stored with an empty string, not null.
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
				Logger.log(Log.WARN, "Can't add tag, PingOneSignals SDK is not initialized");
				return;
			}

			tagName = Utils.trimOrNull(tagName);
			if (TextUtils.isEmpty(tagName)) {
				Logger.log(Log.WARN, "tagName can't be null or empty");
				return;
			}

			// Only the full pause blocks tags. A behavioral pause does not, which lets the pause
			// and resume methods below still record their own tags.
			if (instance.sdkState.isPaused() || !instance.sdkState.isSdkEnabled()) {
				Logger.log(Log.WARN, "Can't add tag, PingOneSignals SDK paused or disabled");
				return;
			}

			final SessionTag tag = SessionTag.forName(tagName).setValue(tagValue).build();
			// The blacklist pattern comes from the current client config, so which tags are
			// blacklisted can change at runtime.
			if (tag.matchesPattern(instance.pointerManager.getClientConfig().getTagsBlacklistRegex())) {
				Logger.log(Log.INFO, "Tag " + tag + " is blacklisted. ignoring");
				return;
			}

			Logger.log(Log.INFO, "add tag " + tag);

			instance.payloadBatcher.addSessionTag(tag);

			// Tags matching the config's flush pattern trigger an immediate send, on top of any
			// flush the caller performs.
			if (tag.matchesPattern(instance.pointerManager.getClientConfig().getTagsToFlushRegex())) {
				flush();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Send the data that was collected so far
	 */
	static void flush() {
		try {
			if (instance == null) {
				Logger.log(Log.WARN, "Can't flush the data, PingOneSignals SDK is not initialized");
				return;
			}

			// Before the SDK reports ready this does nothing.
			if (instance.sdkState.isReady()) {
				instance.payloadBatcher.sendPayload();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Pause data collection
	 */
	static void pause() {
		try {
			if (instance == null) {
				Logger.log(Log.WARN, "Can't pause, PingOneSignals SDK is not initialized");
				return;
			}

			if (instance.sdkState.isPaused()) {
				return;
			}

			// The tag and the flush must happen before setPaused(true), because addTag rejects
			// every tag once paused.
			addTag("SDK paused");
			flush();
			instance.sdkState.setPaused(true);
			Logger.log(Log.INFO, "pause PingOneSignals SDK");
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Resume data collection
	 */
	static void resume() {
		try {
			if (instance == null) {
				Logger.log(Log.WARN, "Can't resume, PingOneSignals SDK is not initialized");
				return;
			}

			if (!instance.sdkState.isPaused()) {
				return;
			}

			// Unpausing first is required; otherwise addTag would drop the "SDK resumed" tag.
			instance.sdkState.setPaused(false);
			addTag("SDK resumed");
			Logger.log(Log.INFO, "resume PingOneSignals SDK");
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Pause behavioral data
	 */
	static void pauseBehavioralData() {
		try {
			if (instance == null) {
				Logger.log(Log.WARN, "pauseBehavioralData failed, PingOneSignals SDK is not initialized");
				return;
			}

			if (instance.sdkState.isBehavioralPaused()) {
				return;
			}

			addTag("SDK paused behaviorally");
			// The behavioral flag is set before the flush, so the send already sees the paused
			// state.
			instance.sdkState.setBehavioralPaused(true);
			flush();
			Logger.log(Log.INFO, "Pause behavioral data collection");
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Resume behavioral data
	 */
	static void resumeBehavioralData() {
		try {
			if (instance == null) {
				Logger.log(Log.WARN, "resumeBehavioralData failed, PingOneSignals SDK is not initialized");
				return;
			}

			if (!instance.sdkState.isBehavioralPaused()) {
				return;
			}

			instance.sdkState.setBehavioralPaused(false);
			addTag("SDK resumed behaviorally");
			Logger.log(Log.INFO, "Resume behavioral data collection");
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * get the sdk version
	 *
	 * @return SDK version String
	 */
	@NonNull
	static String getSdkVersion() {
		// Returns the bare version constant, without the "-debug" suffix the constructor adds for
		// debug builds.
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
		// Before initialization, this returns TokenProvider's uninitialized token instead of null.
		return pingSdk != null ? pingSdk.tokenProvider.getCombinedToken() : TokenProvider.getUninitializedToken();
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
			// Requires both a live instance and a registered lifecycle tracker. If registration
			// failed, this only logs a warning.
			if (pingSdk != null && (tracker = pingSdk.lifecycleTracker) != null) {
				if (dialog == null) {
					Logger.log(Log.WARN, "Can't register null dialog");
					return;
				}
				tracker.wrapWindowCallback(dialog.getWindow(), dialog.getClass());
			} else {
				Logger.log(Log.WARN, "Can't register dialog, PingOneSignals SDK wasn't initialized successfully");
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Request the collected data
	 *
	 * @param callback The callback that will receive the data asynchronously
	 */
	static void getData(@NonNull final GetDataCallback callback) {
		try {
			// Without an instance the callback is never invoked, so callers get no result at all.
			if (instance == null) {
				Logger.log(Log.WARN, "Can't get data, PingOneSignals SDK is not initialized");
				return;
			}

			// The timestamp is taken at call time and handed to the sender along with the
			// callback.
			final long timestamp = System.currentTimeMillis();
			instance.metadataSender.getData(callback, timestamp);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	@Override
	public void onActivityTracked(@NonNull Activity activity) {
		try {
			metricsManager.getLaunchTimer().markStart(initTime);

			tokenProvider.requestPong(true);
			initTask.execute();
		} catch (Exception e) {
			final ErrorReport error = new ErrorReport(e, "SDK initialization failed", 1004);
			EventDispatcher.getInstance().postErrorReport(error);
			remoteLogger.sendLog(error);
		}
	}

	@Override
	public void onActivityClassChanged() {
		try {
			// A new token is requested only while the SDK is enabled and not paused.
			if (sdkState.isSdkEnabled() && !sdkState.isPaused()) {
				tokenProvider.requestPong(false);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	@Override
	public void onInitialized() {
		try {
			metricsManager.getLaunchTimer().markLaunch();

			// With session init enabled, a session starts with an empty previous user id, unlike
			// logout, which passes the cleared one.
			if (instance != null && initParams.isInitSession()) {
				SessionInitTask.start("", instance.sdkState, instance.pointerManager, instance.serviceClient, instance.remoteLogger, instance.tokenProvider, instance.globals);
			}

			// Added after the session task starts, and subject to the same pause, disabled and
			// blacklist checks as any other tag.
			addTag("SDK started");
			Logger.log(Log.INFO, "PingOneSignals SDK initialized successfully. %s", new InitLog(System.currentTimeMillis(), globals.getVersionName(), appState.getUserId(), appState.getAppSessionId(), Constants.sessionUuid, globals.getDeviceId()).toString());
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
}
