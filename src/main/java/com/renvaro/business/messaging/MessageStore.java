/*
 * Keeps the messages of whichever account is signed in, held in memory and in a JSON file named
 * after that account under the app's Messages folder. Every read goes through load(), which
 * replaces the list when the signed-in account changes, so code touching the list holds the
 * store's monitor. After each change save() writes the whole list back and listeners are told.
 * refresh() holds refreshLock for its whole run so refreshes never overlap, but takes the store's
 * monitor only around list work, so reads, markRead and delete are not held up by its service
 * calls.
 */
package com.renvaro.business.messaging;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.business.RefreshNotifier;
import com.renvaro.business.Refreshable;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.UserSession;
import com.renvaro.business.request.AcknowledgeMessages;
import com.renvaro.business.request.FetchMessageUpdates;
import com.renvaro.business.request.FetchMessages;
import com.renvaro.business.request.MarkMessageDeleted;
import com.renvaro.business.request.MarkMessageRead;
import com.renvaro.business.request.RequestManager;
import com.renvaro.business.request.ServiceRequest;
import com.renvaro.common.FileUtils;
import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;
import com.renvaro.services.messaging.MessageStatus;
import com.renvaro.services.messaging.MessageUpdate;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * The signed-in user's messages, kept on the device in a file per user and brought up to date
 * with the Messaging service, whose state wins at each refresh.
 */
public class MessageStore
{
    public static final MessageStore Instance = new MessageStore();

    private final RefreshNotifier refreshNotifier = new RefreshNotifier();
    /**
     * Kept apart from the store's own monitor so that a refresh waiting on the service does not
     * block getMessages or getMessage.
     */
    private final Object refreshLock = new Object();
    /**
     * Account whose messages are in the list; load compares the current account against it.
     */
    private String userName;
    private List<Message> messages = new ArrayList<Message>();

    private MessageStore()
    {
    }

    public void addListener(Refreshable listener)
    {
        refreshNotifier.addListener(listener);
    }

    public void removeListener(Refreshable listener)
    {
        refreshNotifier.removeListener(listener);
    }

    /**
     * The messages, newest first.
     */
    public synchronized List<Message> getMessages()
    {
        // Sorts a copy, so the stored order is untouched and callers cannot change the stored
        // list, though the Message objects are shared.
        List<Message> shown = new ArrayList<Message>(load());
        Collections.sort(shown, new Comparator<Message>() {
            @Override
            public int compare(Message first, Message second) {
                // Comparing second to first gives descending order: the later sentAt comes first.
                return second.getSentAt().compareTo(first.getSentAt());
            }
        });
        return shown;
    }

    public synchronized Message getMessage(UUID id)
    {
        // Linear scan of the current account's list; returns null when no id matches, including
        // when nobody is signed in and the list is empty.
        for (Message message : load()) {
            if (message.getId().equals(id)) {
                return message;
            }
        }
        return null;
    }

    /**
     * Sends the local statuses to the service, fetches the messages that are new here and
     * acknowledges them, and takes the statuses that changed on the service. One refresh runs at
     * a time.
     */
    public void refresh()
    {
        synchronized (refreshLock) {
            // Snapshot of each id and status held here, sent so the service can reply with what
            // differs.
            List<MessageUpdate> local = new ArrayList<MessageUpdate>();
            synchronized (this) {
                for (Message message : load()) {
                    local.add(new MessageUpdate(message.getId(), message.getStatus()));
                }
            }

            FetchMessageUpdates fetchUpdates = new FetchMessageUpdates(local);
            // On failure nothing has changed locally, so the method returns without saving or
            // notifying.
            if (!run(fetchUpdates)) {
                return;
            }

            List<UUID> newIds = new ArrayList<UUID>();
            synchronized (this) {
                for (MessageUpdate update : fetchUpdates.getMessages()) {
                    // An id not held here is new and fetched below; a Deleted status removes the
                    // message; any other status replaces the local one, so the service's state
                    // wins.
                    Message message = getMessage(update.getId());
                    if (message == null) {
                        newIds.add(update.getId());
                    } else if (update.getStatus() == MessageStatus.Deleted) {
                        messages.remove(message);
                    } else {
                        message.setStatus(update.getStatus());
                    }
                }
            }

            if (!newIds.isEmpty()) {
                FetchMessages fetchMessages = new FetchMessages(newIds);
                if (run(fetchMessages)) {
                    synchronized (this) {
                        for (com.renvaro.services.messaging.Message message : fetchMessages.getMessages()) {
                            messages.add(new Message(message));
                        }
                    }
                    // Acknowledged only after the fetched messages were added; if the fetch fails
                    // the ids are not acknowledged. The acknowledge result is not checked.
                    run(new AcknowledgeMessages(newIds));
                }
            }

            // Saves and notifies even when only statuses changed or nothing was fetched.
            save();
            refreshNotifier.dispatch(null);
        }
    }

    /**
     * Marks the message read here and on the service.
     */
    public void markRead(UUID id)
    {
        synchronized (this) {
            Message message = getMessage(id);
            // An unknown id or an already read message returns without saving, notifying or
            // calling the service.
            if (message == null || message.getStatus() == MessageStatus.Read) {
                return;
            }
            message.setStatus(MessageStatus.Read);
        }
        // The local change is saved and shown before the service call, so it stays even if that
        // call fails.
        save();
        refreshNotifier.dispatch(null);
        run(new MarkMessageRead(id));
    }

    /**
     * Deletes the message here and on the service.
     */
    public void delete(UUID id)
    {
        synchronized (this) {
            // An unknown id makes getMessage return null, and removing null from the list removes
            // nothing; the save, notice and service call still happen.
            messages.remove(getMessage(id));
        }
        save();
        refreshNotifier.dispatch(null);
        run(new MarkMessageDeleted(id));
    }

    /**
     * Closes the request in a finally block, so it is never run again even when execute throws.
     */
    private boolean run(ServiceRequest request)
    {
        try {
            RequestManager.Instance.execute(request);
            return request.isSuccessful();
        } finally {
            request.close();
        }
    }

    /**
     * The current user's messages, read from the device when the user has changed.
     */
    private List<Message> load()
    {
        UserSession session = AuthManager.getInstance().getCurrentSession();
        String name = session == null ? null : session.getAccountName();
        // A null name never matches, so with nobody signed in the list is reset to empty on each
        // call.
        if (name == null || !name.equals(userName)) {
            userName = name;
            messages = new ArrayList<Message>();
            File file = getFile(name);
            if (file != null && file.isFile()) {
                try {
                    JSONArray json = new JSONArray(FileUtils.readText(file));
                    for (int i = 0; i < json.length(); i++) {
                        messages.add(new Message(json.getJSONObject(i)));
                    }
                } catch (IOException | JSONException e) {
                    Logger.log(LogLevel.Error, e, "MessageStore: failed to read " + file);
                }
            }
        }
        return messages;
    }

    private synchronized void save()
    {
        // Uses the account cached by the last load rather than reading the session again.
        File file = getFile(userName);
        if (file == null) {
            return;
        }
        try {
            JSONArray json = new JSONArray();
            for (Message message : messages) {
                json.put(message.toJson());
            }
            FileUtils.writeText(file, json.toString());
        } catch (IOException | JSONException e) {
            Logger.log(LogLevel.Error, e, "MessageStore: failed to write " + file);
        }
    }

    private static File getFile(String userName)
    {
        if (userName == null) {
            return null;
        }
        File dir = new File(AndroidContext.getContext().getFilesDir(), "Messages");
        // Creates the Messages folder on first use; its result is not checked.
        dir.mkdirs();
        // For an account named user1 this gives Messages/user1.json in the app's files folder.
        return new File(dir, userName + ".json");
    }
}
