/*
 * Asks the server which tasks changed, using a request built from the context's repository and
 * whether the user asked for the sync, and picks the next state from the answer. A non-empty list
 * goes to ApplyTaskUpdatesState, a null or empty list to CompletedState. A failed request goes to
 * a comms error state that holds this instance, so identification runs again once the connection
 * is back; a cancellation or any other exception goes to ErrorState.
 */
package com.renvaro.business.taskqueue;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.R;
import com.renvaro.business.request.IdentifyTasks;
import com.renvaro.business.request.RequestManager;
import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;
import com.renvaro.services.tasks.TaskUpdate;

import java.io.Closeable;
import java.util.List;

class IdentifyTasksState extends TaskState implements Closeable {
	private TaskQueueCommsErrorState errorState;

	@Override
	public boolean process(TaskQueueContext context) {
		Logger.log("TaskQueueIdentificationState", LogLevel.Trace, "TaskQueueIdentificationState: Process");

		try {
			Logger.log("TaskQueueIdentificationState", LogLevel.Trace, "TaskQueueIdentificationState: identifying tasks");

			IdentifyTasks request = new IdentifyTasks(context.getTaskRepository(), context.isUserRequested());

			try {
				RequestManager.Instance.execute(request);

				if (request.isCancelled()) {
					Logger.log("TaskQueueIdentificationState", LogLevel.Trace, "TaskQueueIdentificationState: request cancelled");
					throw new TaskUpdateCancelledException(AndroidContext.getContext().getString(R.string.business_task_update_cancelled));
				} else if (request.isSuccessful()) {
					List<TaskUpdate> updates = request.getTaskList();

					// Null and empty lists are treated the same, both ending the run.
					if (updates != null && updates.size() > 0) {
						Logger.log("TaskQueueIdentificationState", LogLevel.Trace, String.format("TaskQueueIdentificationState: Identified and downloaded %1$s task updates", updates.size()));

						context.setState(new ApplyTaskUpdatesState(updates));
					} else {
						Logger.log("TaskQueueIdentificationState", LogLevel.Trace, "TaskQueueIdentificationState: no task updates");

						context.setState(new CompletedState());
					}
				} else {
					// The error can be null; it is still handed to the comms error state as is.
					if(request.getError() == null)
						Logger.log("TaskQueueIdentificationState", LogLevel.Error, "TaskQueueIdentificationState: failed to get task updates (NO EXCEPTION SUPPLIED)");
					else
						Logger.log("TaskQueueIdentificationState", LogLevel.Error, request.getError(), "TaskQueueIdentificationState: failed to get task updates");

					if(errorState == null) {
						errorState = new TaskQueueCommsErrorState(request.getError(), this);
					}
					else {
						errorState.setError(request.getError());
					}

					context.setState(errorState);
				}
			}
			finally {
				// Closed whether the request succeeded, failed or was cancelled.
				request.close();
			}
		}
		catch(Exception exc) {
			// Only Exception is caught here, so an Error thrown during identification is not
			// turned into a state change.
			context.setState(new ErrorState(exc, this));
		}
		
		return super.process(context);
	}

	@Override
	public void close() {
		if(errorState != null) {
			errorState.close();
			errorState = null;
		}
	}
}
