package com.renvaro.business.taskqueue;

import com.renvaro.business.tasks.Task;
import com.renvaro.business.tasks.TaskManager;
import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;
import com.renvaro.services.taskqueue.MessageFormat;

import java.io.Closeable;

import org.joda.time.DateTime;

class AcknowledgeTasksState extends TaskState implements Closeable {
	private boolean closed = false;
	private TaskQueueCommsErrorState errorState;

	@Override
	public boolean process(TaskQueueContext context) {
		Logger.log(LogLevel.Trace, "TaskQueue AcknowledgeTasksState: Process");

		try {
			// Logs a TaskDelivered event for every task held by the context before the
			// acknowledged set is cleared, so each delivered task is reported once per pass.
			for (Task t : context.getTasks()) {
				TaskManager.Instance.logEvent("TaskDelivered", t.getInfo(), t.getInfo().getId().toString(), MessageFormat.Json, DateTime.now());
			}

			context.clearAcknowledged();

			context.setState(new CompletedState());
		}
		catch(Throwable exc) {
			// Any failure, including one from logging, goes through a comms error state that keeps
			// this state to retry once the connection is back; close releases it.
			if (errorState == null) {
				errorState = new TaskQueueCommsErrorState(exc, this);
			}
			else {
				errorState.setError(exc);
			}

			context.setState(errorState);
		}

		return super.process(context);
	}

	@Override
	public void close() {
		// Guarded so that repeated close calls are harmless.
		if (!closed) {
			if (errorState != null) {
				errorState.close();
				errorState = null;
			}
			closed = true;
		}
	}
}
