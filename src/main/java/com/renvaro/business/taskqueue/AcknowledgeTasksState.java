package com.renvaro.business.taskqueue;

import com.renvaro.business.tasks.Task;
import com.renvaro.business.tasks.TaskManager;
import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;
import com.renvaro.services.tasks.MessageFormat;

import java.io.Closeable;

import org.joda.time.c_2;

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
				TaskManager.Instance.logEvent("TaskDelivered", t.getInfo(), t.getInfo().getId().toString(), MessageFormat.Json, c_2.a());
			}

			context.clearAcknowledged();

			context.setState(new CompletedState());
		}
		catch(Throwable exc) {
			// Any failure, including one from logging, hands this state to ErrorState so that it
			// can be retried from here.
			context.setState(new ErrorState(exc, this));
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
