package com.renvaro.services.messaging;

import com.renvaro.business.settings.crash.CrashReportSettings;
import com.renvaro.services.ServiceClient;

import org.joda.time.DateTime;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Client of the Messaging service: the user's messages and their read and deleted state.
 */
public class MessagingClient extends ServiceClient {

    public MessagingClient(URL serviceUrl, CrashReportSettings settings, String userName, String secret) {
        super(serviceUrl, CrashReportSettings.getClientId(), userName, secret);
    }

    /** Tells the service that the device has these messages. */
    public void acknowledgeMessages(List<UUID> messageIds) {
        call("acknowledgeMessages", args("ids", messageIds));
    }

    /**
     * Gives the state of every message that differs from the device's list: new ones, changed ones,
     * and as Deleted those the service no longer has.
     */
    public List<MessageUpdate> getMessageUpdates(List<MessageUpdate> known) {
        // The device's state goes to the service as a list of objects, each holding an id and a
        // status.
        List<JSONObject> list = new ArrayList<>();
        for (MessageUpdate u : known) {
            list.add(args("id", u.getId(), "status", u.getStatus()));
        }
        List<JSONObject> objects = objects(call("getMessageUpdates", args("messages", list)));
        // Where objects() gives null, this returns null rather than an empty list. Callers must
        // tell "no answer" apart from "no changes".
        if (objects == null) {
            return null;
        }
        List<MessageUpdate> updates = new ArrayList<>();
        for (JSONObject o : objects) {
            // A missing or unrecognised id or status throws IllegalArgumentException, so one bad
            // entry fails the whole list.
            updates.add(new MessageUpdate(UUID.fromString(o.optString("id")), MessageStatus.valueOf(o.optString("status"))));
        }
        return updates;
    }

    public List<Message> getMessages(List<UUID> messageIds) {
        List<JSONObject> objects = objects(call("getMessages", args("ids", messageIds)));
        if (objects == null) {
            return null;
        }
        List<Message> messages = new ArrayList<>();
        for (JSONObject o : objects) {
            // sentAt is optional: where text() gives null, the message gets a null DateTime
            // instead of a parse.
            String sentAt = text(o, "sentAt");
            messages.add(new Message(UUID.fromString(o.optString("id")), text(o, "sender"),
                    sentAt == null ? null : DateTime.parse(sentAt), text(o, "subject"), text(o, "content"),
                    MessageStatus.valueOf(o.optString("status"))));
        }
        return messages;
    }

    public void markMessageRead(UUID messageId) {
        call("markMessageRead", args("id", messageId));
    }

    public void markMessageDeleted(UUID messageId) {
        call("markMessageDeleted", args("id", messageId));
    }
}
