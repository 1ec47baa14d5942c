/*
 * Android service that owns a TaskQueueManager and hands bound clients a TaskQueueBinder over it.
 * The constructor creates the queue and listens to it; onCreate adds listeners for authentication
 * and form-list events, and onDestroy removes all three. A loaded form list starts the queue, a
 * valid login with sync enabled unpauses it, and each queue result may show a sync notification
 * and, on full or partial failure, a failure notification.
 */
package com.renvaro.business.taskqueue;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renvaro.business.AuthListener;
import com.renvaro.business.AuthStatus;
import com.renvaro.business.FormCache;
import com.renvaro.business.FormInfo;
import com.renvaro.business.FormListListener;
import com.renvaro.business.R;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.notifications.FailedNotification;
import com.renvaro.business.notifications.Notifier;
import com.renvaro.business.notifications.PartialFailureNotification;
import com.renvaro.business.notifications.SyncNotification;
import com.renvaro.business.settings.SyncPreferences;
import com.renvaro.business.tasks.TaskRepository;
import com.renvaro.common.ValueEvent;
import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;

import java.util.List;

public class TaskQueueService extends Service implements AuthListener, FormListListener, TaskQueueListener {
	private final TaskQueueManager queue;
	private final TaskQueueBinder binder;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after killing it.
		return Service.START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.log(LogLevel.Information, "*** Unbinding to Task Queue Service ***");

		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		Logger.log(LogLevel.Information, "*** Stopping Task Queue Service ***");

		// Listeners are removed so the queue and the singletons stop calling into a destroyed
		// service.
		queue.removeListener(this);

		AuthManager.getInstance().removeListener(this);
		FormCache.getInstance().removeFormListListener(this);

		super.onDestroy();
	}

	/**
	 * Runs before onCreate, so queue results can arrive before the auth and form-list listeners
	 * are added.
	 */
	public TaskQueueService() {
		Logger.log(LogLevel.Information, "*** Creating Task Queue Service ***");

		binder = new TaskQueueBinder(this);
		queue = new TaskQueueManager();
		queue.addListener(this);
	}

	@Override
	public void onCreate() {
		Logger.log(LogLevel.Information, "*** Starting Task Queue Service ***");

		super.onCreate();

		AuthManager.getInstance().addListener(this);
		FormCache.getInstance().addFormListListener(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.log(LogLevel.Information, "*** Binding to Task Queue Service ***");

		return binder;
	}

	public void setPaused(boolean value) {
		queue.setPaused(value);
	}

	public TaskRepository getQueueStatus() {
		return queue.getStatus();
	}

	@Override
	public void onQueueResult(ValueEvent<QueueResult> e) {
		QueueResult result = e.getValue();

		// The sync notification depends only on the result's flag, not on its status.
		if(result.shouldNotify()) {
			Notifier.show(65282, new SyncNotification(TaskQueueService.this));
		}

		// Any other status shows no failure notification.
		switch(result.getStatus()) {
			case Failed:
				reportFailure(result.getErrors());
				break;
			case PartialSuccess:
				reportPartialFailure(result.getErrors());
				break;
		}
	}

    private void reportFailure(List<Throwable> errors) {
        // Exactly one error shows its own message; zero or several, for example three, show the
        // generic multiple-errors string.
        String message = (errors.size() != 1) ? getString(R.string.business_multiple_errors_occurred) : errors.get(0).getMessage();
		Notifier.show(65283, new FailedNotification(this, message));
	}

    private void reportPartialFailure(List<Throwable> errors) {
        String message = (errors.size() != 1) ? getString(R.string.business_multiple_errors_occurred) : errors.get(0).getMessage();
        Notifier.show(65284, new PartialFailureNotification(this, message));
	}

	@Override
	public void onValidityChanged(AuthStatus validity) {
		// Only unpauses, and only when all three conditions hold; other validity values leave the
		// paused flag alone.
		if(validity == AuthStatus.Valid && SyncPreferences.isEnabled() && AuthManager.getInstance().isLoggedIn())
			setPaused(false);
	}

	@Override
	public void onFormListLoaded(List<FormInfo> forms) {
		// Called on every form-list load, so the queue may be started more than once.
		queue.start();
	}

	/**
	 * An empty form list does not start the queue.
	 */
	@Override
	public void onFormListEmpty() {

	}

	public void stop() {
		queue.stop();
	}
}
