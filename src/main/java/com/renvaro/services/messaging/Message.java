/*
 * Immutable message as MessagingClient.getMessages builds it from one JSON object of the answer,
 * with the id parsed as a UUID, the send time as a Joda DateTime and the status as a MessageStatus
 * constant.
 */
package com.renvaro.services.messaging;

import org.joda.time.DateTime;

import java.util.UUID;

/**
 * A message to the user from the Messaging service; its content is HTML.
 */
public class Message {

    private final UUID id;
    private final String sender;
    /**
     * Null where the answer carries no sentAt.
     */
    private final DateTime sentAt;
    private final String subject;
    private final String content;
    /**
     * The status when the message was fetched; marking it read or deleted later does not change
     * this object.
     */
    private final MessageStatus status;

    public Message(UUID id, String sender, DateTime sentAt, String subject, String content, MessageStatus status) {
        this.id = id;
        this.sender = sender;
        this.sentAt = sentAt;
        this.subject = subject;
        this.content = content;
        this.status = status;
    }

    public UUID getId() {
        return id;
    }

    public String getSender() {
        return sender;
    }

    public DateTime getSentAt() {
        return sentAt;
    }

    public String getSubject() {
        return subject;
    }

    public String getContent() {
        return content;
    }

    public MessageStatus getStatus() {
        return status;
    }
}
