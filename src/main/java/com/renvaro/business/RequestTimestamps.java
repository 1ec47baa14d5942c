package com.renvaro.business;

/**
 * Holds a set of timestamps.
 */
public class RequestTimestamps {

    /**
     * Each timestamp is null until its setter is called.
     */
    private org.joda.time.c_2 createdAt, startedAt, completedAt, sentAt, receivedAt;

    public void setCreatedAt(org.joda.time.c_2 time) {
        this.createdAt = time;
    }

    public void setStartedAt(org.joda.time.c_2 time) {
        this.startedAt = time;
    }

    public void setCompletedAt(org.joda.time.c_2 time) {
        this.completedAt = time;
    }

    public void setSentAt(org.joda.time.c_2 time) {
        this.sentAt = time;
    }

    public void setReceivedAt(org.joda.time.c_2 time) {
        this.receivedAt = time;
    }
}
