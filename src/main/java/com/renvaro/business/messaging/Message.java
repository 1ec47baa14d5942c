/*
 * Holds one message as the device stores it, built from the service's message when it is first
 * fetched or from a JSON object read back from the store's file. toJson writes the same keys the
 * JSON constructor reads, so a message survives the round trip through storage. Status is the only
 * field changed after construction, through the package-private setStatus that MessageStore calls.
 */
package com.renvaro.business.messaging;

import com.renvaro.services.messaging.MessageStatus;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * A message as the device keeps it: the server's message with the status it has here.
 */
public class Message
{
    private UUID id;
    private String sender;
    private DateTime sentAt;
    private String subject;
    private String content;
    private MessageStatus status;

    Message(com.renvaro.services.messaging.Message message)
    {
        this.id = message.getId();
        this.sender = message.getSender();
        this.sentAt = message.getSentAt();
        this.subject = message.getSubject();
        this.content = message.getContent();
        this.status = message.getStatus();
    }

    Message(JSONObject json) throws JSONException
    {
        // The id, sentAt and status keys are read with getString, so a missing one throws
        // JSONException; the other keys use optString and become empty text when missing.
        this.id = UUID.fromString(json.getString("id"));
        this.sender = json.optString("sender");
        // Parses the ISO text that toJson wrote with sentAt.toString(), keeping its time zone.
        this.sentAt = DateTime.parse(json.getString("sentAt"));
        this.subject = json.optString("subject");
        this.content = json.optString("content");
        // Takes the constant name written by status.name(); a name that matches no constant throws
        // IllegalArgumentException.
        this.status = MessageStatus.valueOf(json.getString("status"));
    }

    JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", id.toString());
        json.put("sender", sender);
        json.put("sentAt", sentAt.toString());
        json.put("subject", subject);
        json.put("content", content);
        json.put("status", status.name());
        return json;
    }

    public UUID getId()
    {
        return id;
    }

    public String getSender()
    {
        return sender;
    }

    /**
     * The time the message was sent, in the device's time zone, as the list shows it.
     */
    public String getDateTime()
    {
        // Converts the stored instant to the device's default zone first, so the same message
        // shows local time; the pattern gives a two-digit day, short month name, four-digit year
        // and 24-hour time.
        return sentAt.withZone(DateTimeZone.getDefault()).toString("dd MMM yyyy HH:mm");
    }

    /**
     * Package-private; MessageStore sorts on the full DateTime rather than the formatted text.
     */
    DateTime getSentAt()
    {
        return sentAt;
    }

    public String getSubject()
    {
        return subject;
    }

    /**
     * The message body, in HTML.
     */
    public String getContent()
    {
        return content;
    }

    public MessageStatus getStatus()
    {
        return status;
    }

    void setStatus(MessageStatus status)
    {
        this.status = status;
    }
}
