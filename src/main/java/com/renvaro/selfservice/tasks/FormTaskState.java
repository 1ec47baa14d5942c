package com.renvaro.selfservice.tasks;

import com.renvaro.business.FormCache;
import com.renvaro.business.forms.exceptions.UnknownFormException;
import com.renvaro.business.tasks.Task;
import com.renvaro.business.tasks.TaskState;
import com.renvaro.forms.structure.FormDocument;

import java.io.IOException;

/**
 * A form task open on the task screen: its form, read from the form files by the task's form
 * name, and the values entered, which saveState copies into the task.
 */
public class FormTaskState extends TaskState {

    private final Task task;
    private FormDocument form;

    public FormTaskState(Task task) {
        this.task = task;
    }

    public Task getTask() {
        return task;
    }

    /**
     * Loaded once, on first use, and kept until recycle. Synchronized so that two threads do not
     * both load it.
     */
    public synchronized FormDocument getForm() throws UnknownFormException, IOException {
        if (form == null) {
            form = (FormDocument) FormCache.getInstance().getFormByName(task.getFormName());
        }
        return form;
    }

    /**
     * The values saved with the task, or null where none are.
     */
    public String getFormData() {
        return task.getData();
    }

    @Override
    public synchronized void saveState() {
        // Before the form is loaded and has a structure, the task's data is left as it was.
        if (form != null && form.getStructure() != null) {
            task.setData(form.getData());
        }
    }

    /**
     * The task is no longer open once its screen has let go of the form.
     */
    @Override
    public synchronized void recycle() {
        // Dropped before release; a later getForm loads the form again.
        form = null;
        task.release();
    }
}
