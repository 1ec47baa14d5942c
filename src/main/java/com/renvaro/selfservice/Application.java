package com.renvaro.selfservice;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.AuthListener;
import com.renvaro.business.AuthStatus;
import com.renvaro.business.JobRegistry;
import com.renvaro.business.NotificationMonitor;
import com.renvaro.business.ServiceDirectory;
import com.renvaro.business.SuccessEvent;
import com.renvaro.business.auth.AuthConfiguration;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.logging.Logger;
import com.renvaro.selfservice.ongo.R;
import com.renvaro.services.logging.LogLevel;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The application object: sets up what the rest of the app relies on when the process starts.
 */
public class Application extends android.app.Application {

    private static Application instance;

    private NotificationMonitor notificationMonitor;
    private final ScheduledExecutorService monitoring = Executors.newSingleThreadScheduledExecutor();
    private volatile int monitoringRetrySeconds = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AndroidContext.setContext(this);
        AuthManager.initialize(new AuthConfiguration(getString(R.string.account_type), LoginActivity.class, ClientCheckFailedActivity.class));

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
                monitoring.execute(() -> updateMonitoring(authManager, false));
            }
        });
        notificationMonitor.addEventListener(new NotificationMonitor.EventListener() {
            @Override
            public void onNotification(SuccessEvent event) {
                // A failed wait ends the monitor's thread: it is started again, later after each failure
                if (event.getSource() == notificationMonitor) {
                    if (notificationMonitor.hasException()) {
                        retryMonitoring(authManager);
                    } else {
                        monitoringRetrySeconds = 1;
                    }
                }
            }
        });
    }

    private void updateMonitoring(AuthManager authManager, boolean restart) {
        if (!authManager.isLoggedIn()) {
            notificationMonitor.stop();
            return;
        }
        try {
            if (restart) {
                notificationMonitor.stopMonitoring(true);
            }
            notificationMonitor.startMonitoring(ServiceDirectory.Instance.getServiceUrl("Notification"));
        } catch (Exception e) {
            Logger.log(LogLevel.Error, e, "Could not start monitoring notifications");
            retryMonitoring(authManager);
        }
    }

    private void retryMonitoring(AuthManager authManager) {
        monitoring.schedule(() -> updateMonitoring(authManager, true), monitoringRetrySeconds, TimeUnit.SECONDS);
        monitoringRetrySeconds = Math.min(monitoringRetrySeconds * 2, 300);
    }

    public static Application getInstance() {
        return instance;
    }

    public static NotificationMonitor getNotificationMonitor() {
        return instance.notificationMonitor;
    }
}
