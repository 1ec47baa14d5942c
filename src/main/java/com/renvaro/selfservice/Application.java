/*
 * Sets up the app's shared services when the process starts and brings the app to a ready state
 * for its screens. onCreate registers the context, the auth manager and its listeners, the form
 * cache tied to reference updates, the task-queue service and the notification monitor. The
 * monitor's start and restarts run on a single-thread executor with a doubling delay. ensureReady
 * queues actions and starts sign-in. A session, whether found at once or reported through
 * onValidityChanged, leads to onSignedIn, which releases the whenReady callbacks, updates the
 * reference data on its own thread and then runs the queued actions on the UI thread. The flags
 * and both queues are guarded by the instance's own lock, and failReady resets preparation when
 * sign-in is abandoned.
 */
package com.renvaro.selfservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.AuthListener;
import com.renvaro.business.AuthStatus;
import com.renvaro.business.FormCache;
import com.renvaro.business.JobRegistry;
import com.renvaro.business.NotificationMonitor;
import com.renvaro.business.ServiceDirectory;
import com.renvaro.business.SuccessEvent;
import com.renvaro.business.auth.AuthConfiguration;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.UserSession;
import com.renvaro.business.referenceupdate.ReferenceUpdateService;
import com.renvaro.business.settings.crash.CrashReportSettings;
import com.renvaro.business.taskqueue.TaskQueueService;
import com.renvaro.business.tasks.TaskManager;
import com.renvaro.forms.JavascriptEvaluator;
import com.renvaro.logging.Logger;
import com.renvaro.selfservice.ongo.R;
import com.renvaro.services.identity.IdentityClient;
import com.renvaro.services.logging.LogLevel;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The application object: sets up what the rest of the app relies on when the process starts,
 * and gets the app ready for its screens: a signed-in user, then the reference data brought up
 * to date.
 */
public class Application extends android.app.Application implements AuthListener {

    /**
     * Set at the start of onCreate; the static getters read it and return null before then.
     */
    private static Application instance;

    /**
     * Posts work to the UI thread from the reference-update thread and from auth callbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ReferenceUpdateService referenceUpdateService;
    private final JavascriptEvaluator javascriptEvaluator = new JavascriptEvaluator();
    /**
     * Callbacks from whenReady that arrived before sign-in; onSignedIn empties the queue.
     */
    private final List<ReadyCallback> readyCallbacks = new ArrayList<>();
    /**
     * Actions from ensureReady that wait until the reference data is up to date. failReady drops
     * them.
     */
    private final List<Runnable> readyActions = new ArrayList<>();
    private boolean signedIn;
    private boolean preparing;
    private boolean ready;
    private NotificationMonitor notificationMonitor;
    /**
     * One thread, so updateMonitoring calls never overlap. Both immediate starts and delayed
     * restarts run here in submission order.
     */
    private final ScheduledExecutorService monitoring = Executors.newSingleThreadScheduledExecutor();
    /**
     * Delay before the next restart: doubled after each failure up to 300, and reset to 1 by a
     * successful notification. It is volatile because it is written from the listener's thread as
     * well as the executor's.
     */
    private volatile int monitoringRetrySeconds = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Set before anything else, so Logger can reach its log folder and getContext works for
        // the steps that follow.
        AndroidContext.setContext(this);
        AuthManager.initialize(new AuthConfiguration(getString(R.string.account_type), LoginActivity.class,
                ClientCheckFailedActivity.class));
        AuthManager.getInstance().addListener(this);

        FormDefinitionLoader formLoader = new FormDefinitionLoader();
        FormCache.initialize(formLoader);
        FormCache.getInstance().setFormExtension(formLoader.getFormExtension());
        referenceUpdateService = new ReferenceUpdateService();
        FormCache.getInstance().attachToReferenceUpdates(referenceUpdateService);

        // The task queue's service syncs the tasks; the app keeps it bound while it runs
        Intent taskQueue = new Intent(this, TaskQueueService.class);
        // Started as well as bound, so the service keeps running even if the binding ends.
        startService(taskQueue);
        bindService(taskQueue, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);

        // The sync jobs answer the server's notifications of their names while a user is signed in
        RequestLogService.start();
        MessageService.start();
        UserPropertiesUpdater.register();
        notificationMonitor = new NotificationMonitor();
        JobRegistry.getInstance().subscribe(notificationMonitor);
        final AuthManager authManager = AuthManager.getInstance();
        authManager.addListener(new AuthListener() {
            @Override
            public void onValidityChanged(AuthStatus validity) {
                // Every validity change re-checks the monitor on the monitoring thread, starting
                // it for a signed-in user and stopping it otherwise.
                monitoring.execute(() -> updateMonitoring(authManager, false));
            }
        });
        notificationMonitor.addEventListener(new NotificationMonitor.EventListener() {
            @Override
            public void onNotification(SuccessEvent event) {
                // A failed wait ends the monitor's thread: it is started again, later after each failure
                if (event.getSource() == notificationMonitor) {
                    if (notificationMonitor.hasException()) {
                        // Failed waits back off. For example, after successive failures the
                        // restarts come 1, 2, 4, 8 and so on seconds later, capped at 300.
                        retryMonitoring(authManager);
                    } else {
                        monitoringRetrySeconds = 1;
                    }
                }
            }
        });
    }

    private void updateMonitoring(AuthManager authManager, boolean restart) {
        // Signing out stops the monitor and schedules no retry.
        if (!authManager.isLoggedIn()) {
            notificationMonitor.stop();
            return;
        }
        try {
            if (restart) {
                // A retry stops the failed monitor first, so startMonitoring begins from a stopped
                // state.
                notificationMonitor.stopMonitoring(true);
            }
            notificationMonitor.startMonitoring(ServiceDirectory.Instance.getServiceUrl("Notification"));
        } catch (Exception e) {
            Logger.log(LogLevel.Error, e, "Could not start monitoring notifications");
            // A failed start backs off the same way as a failed wait.
            retryMonitoring(authManager);
        }
    }

    private void retryMonitoring(AuthManager authManager) {
        // The restart is scheduled with the current delay before the delay is doubled. Starting
        // from 1, the delays run 1, 2, 4, …, 256, then stay at 300.
        monitoring.schedule(() -> updateMonitoring(authManager, true), monitoringRetrySeconds, TimeUnit.SECONDS);
        monitoringRetrySeconds = Math.min(monitoringRetrySeconds * 2, 300);
    }

    public static Application getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static NotificationMonitor getNotificationMonitor() {
        return instance.notificationMonitor;
    }

    public static ReferenceUpdateService getReferenceUpdateService() {
        return instance.referenceUpdateService;
    }

    /**
     * Runs the callback on the UI thread once a user has signed in (at once if one has).
     */
    public static void whenReady(ReadyCallback callback) {
        // Locks the same object that the instance's synchronized code uses. A callback is
        // therefore either queued before onSignedIn copies the queue, or it sees signedIn already
        // true.
        synchronized (instance) {
            if (!instance.signedIn) {
                instance.readyCallbacks.add(callback);
                return;
            }
        }
        // Runs outside the lock, so the callback may call back into this object.
        callback.onReady();
    }

    /**
     * True once a user has signed in and the reference data has been brought up to date.
     */
    public synchronized boolean isReady() {
        return ready;
    }

    /**
     * Gets the app ready, signing in first if no one has, then runs the action on the UI thread.
     */
    public void ensureReady(Activity activity, Runnable action) {
        // Only the first caller while not ready starts preparation. Later callers only queue their
        // action, which the running preparation will run.
        synchronized (this) {
            if (!ready) {
                readyActions.add(action);
                if (preparing) {
                    return;
                }
                preparing = true;
            }
        }
        // Reached with the lock released; an app that is already ready posts the action instead of
        // queuing it.
        if (isReady()) {
            mainHandler.post(action);
        } else if (AuthManager.getInstance().getCurrentSession() != null) {
            // A session already exists, so the sign-in step is skipped.
            onSignedIn();
        } else {
            signIn(activity);
        }
    }

    /**
     * Opens the session of the account signed in before, or asks AccountManager to add one, which
     * shows the login screen; AuthManager reports the session that either gives.
     */
    private void signIn(Activity activity) {
        AuthConfiguration config = AuthManager.getInstance().getAuthConfiguration();
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType(config.getAccountType());
        // Only the first account of the configured type is used. A stored password signs in
        // without showing any screen.
        String password = accounts.length > 0 ? accountManager.getPassword(accounts[0]) : null;
        if (password != null) {
            // The resulting session reaches this class through AuthManager's listeners, that is,
            // through onValidityChanged.
            UserSession.forAccount(accounts[0], password, AuthManager.getInstance());
            return;
        }
        accountManager.addAccount(config.getAccountType(), config.getAuthTokenType(), null, new Bundle(), activity,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            // getResult throws if the user cancels or the authenticator fails. A
                            // success needs nothing here, because the new session comes through
                            // onValidityChanged.
                            future.getResult();
                        } catch (Exception e) {
                            Logger.log(LogLevel.Warning, e, "No account was added");
                            failReady(getString(R.string.sign_in_cancelled));
                        }
                    }
                }, null);
    }

    @Override
    public void onValidityChanged(AuthStatus validity) {
        // Fires for any validity change while a session exists; onSignedIn's signedIn flag makes
        // repeat calls return at once.
        if (AuthManager.getInstance().getCurrentSession() != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSignedIn();
                }
            });
        }
    }

    /**
     * Tells the ready callbacks, then brings the reference data up to date off the UI thread.
     */
    private void onSignedIn() {
        List<ReadyCallback> callbacks;
        synchronized (this) {
            // Ignores repeat calls, so the callbacks run and the reference update starts at most
            // once per process.
            if (signedIn) {
                return;
            }
            signedIn = true;
            // The queue is copied under the lock and the callbacks run outside it, so a callback
            // that calls whenReady sees signedIn true and runs at once.
            callbacks = new ArrayList<>(readyCallbacks);
            readyCallbacks.clear();
        }
        for (ReadyCallback callback : callbacks) {
            callback.onReady();
        }
        new Thread("ReferenceUpdate") {
            @Override
            public void run() {
                // Blocks, so it runs on its own thread; ready becomes true only once it returns.
                referenceUpdateService.update();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        List<Runnable> actions;
                        synchronized (Application.this) {
                            // preparing is cleared together with ready. Later ensureReady calls
                            // then take the isReady branch and post their action directly.
                            ready = true;
                            preparing = false;
                            actions = new ArrayList<>(readyActions);
                            readyActions.clear();
                        }
                        for (Runnable action : actions) {
                            action.run();
                        }
                    }
                });
            }
        }.start();
    }

    private void failReady(final String message) {
        final List<ReadyCallback> callbacks;
        synchronized (this) {
            // Clearing preparing lets the next ensureReady start sign-in again. The queued actions
            // are discarded, not run.
            preparing = false;
            readyActions.clear();
            callbacks = new ArrayList<>(readyCallbacks);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ReadyCallback callback : callbacks) {
                    // Each waiting callback gets the same message, on the UI thread.
                    callback.onError(message);
                }
            }
        });
    }

    public TaskManager getTaskManager() {
        return TaskManager.Instance;
    }

    public JavascriptEvaluator getJavascriptEvaluator() {
        return javascriptEvaluator;
    }

    public String getUsername() {
        UserSession session = AuthManager.getInstance().getCurrentSession();
        return session == null ? null : session.getAccountName();
    }

    /**
     * The signed-in account's password as AccountManager holds it; null if no one is signed in.
     */
    public String getCurrentPassword() {
        String userName = getUsername();
        // Looks the password up by the current session's account name through AuthManager.
        return userName == null ? null : AuthManager.getInstance().getPassword(userName);
    }

    public IdentityClient getIdentityClient(String userName, String secret) throws Exception {
        // Throws if the identity service URL cannot be parsed as a URL.
        return new IdentityClient(new URL(ServiceDirectory.Instance.getServiceUrl("Identity")),
                CrashReportSettings.getInstance(), userName, secret);
    }
}
