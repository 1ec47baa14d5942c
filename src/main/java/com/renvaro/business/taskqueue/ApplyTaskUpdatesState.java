/*
 * Applies a list of task changes to the context's tasks, downloading the data of any change that
 * arrives without it. Deletions mark and remove a task only when it is deletable, new changes
 * create tasks, and updated changes merge into the stored task. After the whole list it moves to
 * AcknowledgeTasksState; a failed download moves to a comms error state that holds this instance,
 * so the list runs again once the connection is back. A cancelled download or any other throwable
 * moves to ErrorState, and close releases the comms error state.
 */
package com.renvaro.business.taskqueue;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.R;
import com.renvaro.business.request.DownloadTask;
import com.renvaro.business.request.RequestManager;
import com.renvaro.business.tasks.Task;
import com.renvaro.business.tasks.TaskRepository;
import com.renvaro.business.tasks.exceptions.FailedToSaveTaskException;
import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;
import com.renvaro.services.tasks.ChangeType;
import com.renvaro.services.tasks.TaskUpdate;

import java.io.Closeable;
import java.util.List;

public class ApplyTaskUpdatesState extends TaskState implements Closeable {
	private List<TaskUpdate> updates;
	/**
	 * Created on the first failed download and reused for later ones, so there is one comms error
	 * state per instance.
	 */
	private TaskQueueCommsErrorState errorState;

	ApplyTaskUpdatesState(List<TaskUpdate> updates) {
		this.updates = updates;
	}

	@Override
	public boolean process(TaskQueueContext context) {
		try {
			for(TaskUpdate update: updates) {
				Logger.log(LogLevel.Information, ("Task update received for " + update.getTaskId()));

				if(update.getChangeType() != ChangeType.Deleted) {
					if(update.getData() == null) {
						// A failed download leaves the comms error state set, to retry this list
						if (!downloadAndApply(context, update)) {
							return super.process(context);
						}
					} else {
						applyUpdate(update, context);
					}
				} else {
					Task deletedTask = context.getTaskRepository().getTask(update.getTaskId());
					// A deletion for an unknown or non-deletable task is skipped without error.
					if(deletedTask != null && deletedTask.isDeletable()) {
						deletedTask.markDeleted();
						context.removeTask(deletedTask);
					}
				}
			}

			// Reached only once every update in the list has been handled.
			context.setState(new AcknowledgeTasksState());
		}
		catch (Throwable exc) {
			// Catches Throwable, so a cancellation or a failed save from any update ends the whole
			// list here.
			context.setState(new ErrorState(exc, this));
		}
		
		return super.process(context);
	}

	/**
	 * Throws when the download is cancelled. A failed download does not throw: it sets the context
	 * state and returns false.
	 */
	private boolean downloadAndApply(TaskQueueContext context, TaskUpdate update) throws TaskUpdateCancelledException, FailedToSaveTaskException {
		DownloadTask request = new DownloadTask(update.getTaskId());

		try {
			RequestManager.Instance.execute(request);

			if (request.isCancelled()) {
				Logger.log(LogLevel.Trace, "TaskQueueDownloadingState: request cancelled");
				throw new TaskUpdateCancelledException(AndroidContext.getContext().getString(R.string.business_task_update_cancelled));
			} else if (request.isSuccessful()) {
				// A successful request with no task leaves the update without data and still
				// counts as handled.
				if (request.hasTask()) {
					// The data is stored on the update itself, so when the list is retried this
					// update takes the applyUpdate branch and is not downloaded again.
					update.setData(request.getTask());

					applyUpdate(update, context);

					Logger.log(LogLevel.Trace, String.format("TaskQueueDownloadingState: downloaded data for task %1$s", update.getTaskId().toString()));
				} else {
					Logger.log(LogLevel.Trace, String.format("TaskQueueDownloadingState: no task data is available for task Id %1$s", update.getTaskId().toString()));
				}
			} else {
				Logger.log(LogLevel.Error, request.getError(), String.format("TaskQueueDownloadingState: failed to get data for task %1$s", update.getTaskId().toString()));

				if (errorState == null) {
					errorState = new TaskQueueCommsErrorState(request.getError(), this);
				}
				else {
					errorState.setError(request.getError());
				}

				context.setState(errorState);
				return false;
			}
			return true;
		} finally {
			// Runs on every path, including the cancellation throw and the early false return.
			request.close();
		}
	}

	private void applyUpdate(TaskUpdate update, TaskQueueContext context) throws FailedToSaveTaskException {
		if(update.getChangeType() == ChangeType.New) {
			// On a failed creation the error is added to the context and null comes back, so the
			// remaining updates still run.
			Task newTask = createTaskOrReport(update, context);
			if (newTask != null) {
				context.addTask(newTask);
			}
		} else if(update.getChangeType() == ChangeType.Updated) {
			// An update for a task that is not in the repository is ignored.
			Task task = context.getTaskRepository().getTask(update.getTaskId());
			if(task != null) {
				task.update(update);
				context.updateTask(task);
			}
		}
	}

	private static Task createTaskOrReport(TaskUpdate update, TaskQueueContext context) {
		Task t = null;
		try {
			t = buildTask(update, context.getTaskRepository());
		}
		catch (TaskCreationFailedException exc) {
			context.addError(exc);
		}

		return t;
	}

	/**
	 * Wraps any exception so the reported message carries the task id, the task type and the
	 * cause's message.
	 */
	private static Task buildTask(TaskUpdate update, TaskRepository taskRepository) throws TaskCreationFailedException {
		try {
			return taskRepository.createTask(update);
		}
		catch(Exception exc) {
			throw new TaskCreationFailedException(String.format("An error occurred trying to create task Id %1$s of type %2$s: %3$s", update.getTaskId().toString(), update.getTaskType(), exc.getMessage()), exc);
		}
	}

	@Override
	public void close() {
		if(errorState != null) {
			errorState.close();
			errorState = null;
		}
	}
}
