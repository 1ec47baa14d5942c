package com.renvaro.business.tasks;

import com.renvaro.business.tasks.exceptions.FailedToSaveTaskException;
import com.renvaro.business.tasks.exceptions.FailedToStoreNavigationHistoryException;
import com.renvaro.forms.navigation.NavigationHistory;
import com.renvaro.forms.structure.XmlUtils;
import com.renvaro.selfservice.tasks.FormTaskState;
import com.renvaro.services.taskqueue.MessageFormat;
import com.renvaro.services.taskqueue.ResponseData;
import com.renvaro.services.tasks.TaskUpdate;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.Iterator;
import java.util.UUID;

/**
 * A form to fill in, kept on the device for its user: what it is (TaskInfo), the values entered
 * so far as form data, and where the user had got to (its history). A task comes from the task
 * queue (held: the server knows the device has it) or is started on the device from a form.
 */
public class Task {

    public static final String FormTaskType = "FormTask";

    private final TaskRepository repository;
    private final TaskInfo info;
    /**
     * Fixed at creation: true for tasks from the queue, false for tasks started on the device.
     */
    private final boolean held;
    private String data;
    private String historyXml;
    private TaskHistory history;
    /**
     * Non-null exactly while the task is open on the task screen; guarded by the task's lock.
     */
    private TaskState state;

    Task(TaskRepository repository, TaskInfo info, boolean held, String data, String historyXml) {
        this.repository = repository;
        this.info = info;
        this.held = held;
        this.data = data;
        this.historyXml = historyXml;
    }

    public UUID getId() {
        return info.getId();
    }

    public TaskInfo getInfo() {
        return info;
    }

    /**
     * The task's title, or its form's name where it has none.
     */
    public String getName() {
        // An empty title counts as none.
        return info.getTitle() != null && !info.getTitle().isEmpty() ? info.getTitle() : info.getFormName();
    }

    public String getFormName() {
        return info.getFormName();
    }

    public boolean isHeld() {
        return held;
    }

    /**
     * A task open on the task screen is not taken away from under its user.
     */
    public synchronized boolean isDeletable() {
        return state == null;
    }

    /**
     * The server has withdrawn the task: it leaves the device.
     */
    public void markDeleted() {
        // Takes no account of isDeletable; callers check it where an open task must stay.
        repository.delete(this);
    }

    /**
     * Takes the server's new version of the task: its form, title and values.
     */
    public void update(TaskUpdate update) {
        // apply throws IllegalArgumentException for missing or non-JSON data before anything
        // changes; the history is dropped only after the new data is in, since a position in the
        // old form may mean nothing in the new one. Nothing here saves the task.
        apply(update.getData());
        history = null;
        historyXml = null;
    }

    /**
     * Reads task data as the task queue sends it: {"formName", "title", "values": {item: value}}.
     */
    void apply(ResponseData taskData) {
        if (taskData == null || taskData.getFormat() != MessageFormat.Json) {
            throw new IllegalArgumentException("Task " + getId() + " has no task data in JSON");
        }
        try {
            JSONObject json = new JSONObject(taskData.getData());
            // A missing key gives null, not an empty string, for the form name and title.
            info.setFormName(json.optString("formName", null));
            info.setTitle(json.optString("title", null));
            // Data without a "values" object gives null, which replaces any values already held.
            data = toFormData(json.optJSONObject("values"));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Task " + getId() + " has task data that can't be read", e);
        }
    }

    /**
     * What the task screen holds while the task is open: the task's form and its values.
     */
    public synchronized TaskState getState() {
        if (state == null) {
            // Made on first use; the lock keeps two callers from making two states.
            state = new FormTaskState(this);
        }
        return state;
    }

    /**
     * The values entered so far as form data, or null where none are.
     */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * The stored history, or a new one for a task that has none yet.
     */
    public TaskHistory getHistory() {
        if (history == null) {
            NavigationHistory navigationHistory = new NavigationHistory();
            // Without stored XML the history starts empty.
            if (historyXml != null) {
                navigationHistory.load(XmlUtils.parse(historyXml).getDocumentElement());
            }
            history = navigationHistory;
        }
        return history;
    }

    /**
     * Keeps the history with the task on the device, with the values as they were last copied in.
     */
    public void storeHistory(NavigationHistory navigationHistory) throws FailedToStoreNavigationHistoryException {
        try {
            Document doc = XmlUtils.newDocument();
            Element element = navigationHistory.save(doc);
            doc.appendChild(element);
            historyXml = XmlUtils.toString(element);
            history = navigationHistory;
            // The fields are set before saving, so after a failed save this copy holds the new
            // history while the file does not.
            repository.save(this);
        } catch (FailedToSaveTaskException | RuntimeException e) {
            // Runtime failures while writing the XML are wrapped too, so callers handle one
            // exception type.
            throw new FailedToStoreNavigationHistoryException("The navigation history of task " + getId() + " could not be stored", e);
        }
    }

    String getHistoryXml() {
        return historyXml;
    }

    public void save() throws FailedToSaveTaskException {
        repository.save(this);
    }

    /**
     * The task has been sent as completed: it leaves the device.
     */
    public synchronized void complete() {
        // Lets go of the open state and removes the task from memory and from the device.
        state = null;
        repository.delete(this);
    }

    /**
     * Lets go of the state the task screen opened; the task is no longer open.
     */
    public synchronized void release() {
        state = null;
    }

    /**
     * Lets go of this copy of the task: the next look-up reads the task as last saved.
     */
    public void close() {
        // Changes not saved on this copy are gone from the store's view; the next look-up rereads
        // the file.
        repository.unload(this);
    }

    /**
     * Form data with the given values, {@code <FormData><Item name=".."><Value>..</Value></Item>...</FormData>};
     * null for no values.
     */
    static String toFormData(JSONObject values) {
        if (values == null) {
            return null;
        }
        Document doc = XmlUtils.newDocument();
        Element root = doc.createElement("FormData");
        doc.appendChild(root);
        // One Item per key, in the JSON object's key order; an empty object gives an empty
        // FormData element.
        for (Iterator<String> names = values.keys(); names.hasNext(); ) {
            String name = names.next();
            Element item = doc.createElement("Item");
            item.setAttribute("name", name);
            Element value = doc.createElement("Value");
            // Values go in as text: {"age": 42} gives <Item name="age"><Value>42</Value></Item>,
            // and a nested object gives its JSON text.
            value.setTextContent(values.optString(name));
            item.appendChild(value);
            root.appendChild(item);
        }
        return XmlUtils.toString(root);
    }
}
