package com.renvaro.business.tasks;

import java.util.UUID;

/**
 * What a task is: its id, its type ("FormTask"), the form it is filled in with, its title and the
 * user it belongs to. The task's events carry it.
 */
public class TaskInfo {

    private final UUID id;
    private final String type;
    /**
     * Form name and title can change when the server updates the task; id, type and user never do.
     */
    private String formName;
    private String title;
    private final String userName;

    public TaskInfo(UUID id, String type, String formName, String title, String userName) {
        this.id = id;
        this.type = type;
        this.formName = formName;
        this.title = title;
        this.userName = userName;
    }

    public UUID getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getFormName() {
        return formName;
    }

    /**
     * Only code in this package can change these, as Task.apply does.
     */
    void setFormName(String formName) {
        this.formName = formName;
    }

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public String getUserName() {
        return userName;
    }
}
