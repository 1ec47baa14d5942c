/*
 * Stores five Joda-Time instants for one request through setters only; each field stays null until
 * its setter is called, and a later call replaces the earlier value.
 */
package com.renvaro.business;

/**
 * Holds a set of timestamps.
 */
public class RequestTimestamps {

    private org.joda.time.DateTime createdAt, startedAt, completedAt, sentAt, receivedAt;

    public void setCreatedAt(org.joda.time.DateTime time) {
        this.createdAt = time;
    }

    public void setStartedAt(org.joda.time.DateTime time) {
        this.startedAt = time;
    }

    public void setCompletedAt(org.joda.time.DateTime time) {
        this.completedAt = time;
    }

    public void setSentAt(org.joda.time.DateTime time) {
        this.sentAt = time;
    }

    public void setReceivedAt(org.joda.time.DateTime time) {
        this.receivedAt = time;
    }
}
