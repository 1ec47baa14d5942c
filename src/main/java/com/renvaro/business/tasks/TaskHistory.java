package com.renvaro.business.tasks;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Where a task's user has got to, stored with the task as XML; it records the version of the
 * form that it was made with, since a position in another version means nothing.
 */
public abstract class TaskHistory {

    /**
     * Zero until set, including for a history just made.
     */
    private int formVersion;

    public int getFormVersion() {
        return formVersion;
    }

    /**
     * Not checked against any form here; the caller records the version the history was made with.
     */
    public void setFormVersion(int formVersion) {
        this.formVersion = formVersion;
    }

    /**
     * Writes the history as an element of the document.
     */
    public abstract Element save(Document doc);

    /**
     * Reads back what save wrote.
     */
    public abstract void load(Element element);
}
