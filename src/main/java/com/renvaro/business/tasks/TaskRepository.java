package com.renvaro.business.tasks;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.tasks.exceptions.FailedToSaveTaskException;
import com.renvaro.common.FileUtils;
import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;
import com.renvaro.services.tasks.TaskUpdate;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The tasks of one user kept on the device, one JSON file a task in the user's folder under
 * files/Tasks. The task queue adds, updates and removes the tasks the server sends; the task
 * screen starts tasks from forms and saves what is entered.
 */
public class TaskRepository {

    private final String userName;
    private final File folder;
    /**
     * Ordered by first load or save; saving again under the same id keeps the position.
     */
    private final Map<UUID, Task> tasks = new LinkedHashMap<>();

    public TaskRepository(String userName) {
        this.userName = userName;
        try {
            // The user name is URL-encoded so that it makes one folder name: "a/b" becomes
            // "a%2Fb".
            this.folder = new File(new File(AndroidContext.getContext().getFilesDir(), "Tasks"), URLEncoder.encode(userName, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    public String getUserName() {
        return userName;
    }

    public synchronized List<Task> getTasks() {
        return new ArrayList<>(loaded().values());
    }

    /**
     * The task with the id, or null where the device has none.
     */
    public synchronized Task getTask(UUID id) {
        return loaded().get(id);
    }

    /**
     * A new task from the task queue, kept on the device.
     */
    public Task createTask(TaskUpdate update) throws FailedToSaveTaskException {
        // Held, with form name and title taken from the update's data; apply throws
        // IllegalArgumentException before anything is saved.
        Task task = new Task(this, new TaskInfo(update.getTaskId(), update.getTaskType(), null, null, userName), true, null, null);
        task.apply(update.getData());
        save(task);
        return task;
    }

    /**
     * A new task started on the device with the form, holding the initial values (or none).
     */
    public Task createTask(String formName, JSONObject initialData) throws FailedToSaveTaskException {
        // A fresh random id, and not held, since the server does not yet know the task.
        Task task = new Task(this, new TaskInfo(UUID.randomUUID(), Task.FormTaskType, formName, null, userName), false,
                Task.toFormData(initialData), null);
        save(task);
        return task;
    }

    synchronized void save(Task task) throws FailedToSaveTaskException {
        JSONObject json = new JSONObject();
        try {
            TaskInfo info = task.getInfo();
            json.put("id", info.getId().toString());
            json.put("type", info.getType());
            json.put("formName", info.getFormName());
            json.put("title", info.getTitle());
            // Putting null removes the key, so null fields are left out of the file; loaded()
            // reads a missing key back as null.
            json.put("held", task.isHeld());
            json.put("data", task.getData());
            json.put("history", task.getHistoryXml());
        } catch (JSONException e) {
            throw new FailedToSaveTaskException("Task " + task.getId() + " could not be written", e);
        }
        // The user's folder is made on the first save.
        folder.mkdirs();
        try {
            FileUtils.writeText(fileOf(task.getId()), json.toString());
        } catch (IOException e) {
            throw new FailedToSaveTaskException("Task " + task.getId() + " could not be saved", e);
        }
        // Put in memory only once the file is written, so a failed save leaves the map as it was.
        loaded().put(task.getId(), task);
    }

    synchronized void delete(Task task) {
        loaded().remove(task.getId());
        // Gone from memory and from disk, so loaded() does not read it back.
        fileOf(task.getId()).delete();
    }

    synchronized void unload(Task task) {
        // Only the copy in memory goes; the file stays, so the next loaded() reads the task again.
        tasks.remove(task.getId());
    }

    private File fileOf(UUID id) {
        return new File(folder, id + ".json");
    }

    /**
     * The tasks in memory, with those of the folder not yet read (at first use, or let go by
     * close); a file that can't be read is left out.
     */
    private Map<UUID, Task> loaded() {
        // Listed on every call so that files written since are picked up; null means the folder
        // does not exist yet.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // The file name is the task id: "<id>.json".
                UUID id = UUID.fromString(file.getName().replace(".json", ""));
                // Tasks already in memory are not read again, so changes made on them and not yet
                // saved stay visible.
                if (!tasks.containsKey(id)) {
                    try {
                        JSONObject json = new JSONObject(FileUtils.readText(file));
                        // The user is this store's user, not one read from the file.
                        TaskInfo info = new TaskInfo(id, json.optString("type"), json.optString("formName", null), json.optString("title", null), userName);
                        tasks.put(id, new Task(this, info, json.optBoolean("held"), json.optString("data", null), json.optString("history", null)));
                    } catch (IOException | JSONException e) {
                        // Logged and skipped; the file is tried again on the next call.
                        Logger.log(LogLevel.Error, e, "Task file " + file + " could not be read");
                    }
                }
            }
        }
        return tasks;
    }
}
