package com.renvaro.business.taskqueue;

import com.renvaro.business.ConnectionManager;
import com.renvaro.business.ConnectionState;
import com.renvaro.common.Waiter;
import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;

import java.io.Closeable;

/**
 * Parks the queue while the device is below Online, then resumes the state that failed. If
 * connectivity is already back, the failure is treated as a real error instead.
 */
final class TaskQueueCommsErrorState extends TaskState implements ConnectionManager.ConnectivityListener, Closeable {

	private TaskState nextState;
	private Throwable error;
	private volatile Waiter connectionWaiter;
	private volatile boolean closed = false;

	TaskQueueCommsErrorState(Throwable error, TaskState nextState) {
		this.error = error;
		this.nextState = nextState;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	@Override
	public boolean process(TaskQueueContext context) {
		// Relies on ConnectionState ordering: any state declared before Online counts as not
		// connected.
		if (ConnectionManager.getInstance().getState().ordinal() < ConnectionState.Online.ordinal()) {
			// Block until connectivity returns (or the state is closed), then retry the previous state.
			// Each wait has its own waiter, as the state is processed again after each failure; it
			// is signalled at once when closed first, or when connectivity came back before the
			// listener was added.
			Waiter waiter = new Waiter(false);
			connectionWaiter = waiter;
			ConnectionManager.getInstance().addListener(this);
			if (closed || ConnectionManager.getInstance().getState() == ConnectionState.Online) {
				waiter.signal();
			}

			try {
				// Returns when a connectivity change other than Offline arrives, or when close
				// signals the waiter.
				waiter.await();
			} catch (InterruptedException e) {
				Logger.log(LogLevel.Trace, String.format("TaskQueueCommsErrorState: Interrupted"));
				// An interrupt ends the wait as close does, and the thread keeps its interrupt
				Thread.currentThread().interrupt();
				close();
			}

			// Always unregisters, even after an interrupt, so a stale listener is not left on the
			// shared ConnectionManager.
			ConnectionManager.getInstance().removeListener(this);

			// A closed state must not push the queue onward, so the caller gets false.
			if(closed)
				return false;

			context.setState(nextState);
		} else {
			// Comms are up, yet the request failed, so the stored error is passed on as an
			// ordinary failure.
			context.setState(new ErrorState(error, this));
		}

		return super.process(context);
	}

	@Override
	public void onConnectivityChanged(ConnectionManager.ConnectivityEvent event) {
		// Any change away from Offline wakes the waiter. process then rechecks nothing and retries
		// nextState, even if the new state is still below Online.
		Waiter waiter = connectionWaiter;
		if (waiter != null && event.getState() != ConnectionState.Offline) {
			waiter.signal();
		}
	}

	@Override
	public void onEventReceived(ConnectionManager.StatusEvent event) {
		// do nothing
	}

	@Override
	public void close() {
		if(closed == false) {
			// Set before signalling so that the woken process call sees closed and stops.
			closed = true;
			Waiter waiter = connectionWaiter;
			if(waiter != null) {
				waiter.signal();
				connectionWaiter = null;
			}
		}
	}
}
