package com.renvaro.services.notification;

import com.renvaro.services.ServiceClient;
import com.renvaro.services.context.ServiceContext;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.util.UUID;

/**
 * Client of the Notification service: a long poll that waits for the user's next notification,
 * and its acknowledgement.
 */
public class NotificationService extends ServiceClient {

    /** How much longer than the wait the client waits for the answer, in seconds. */
    private static final int ANSWER_MARGIN = 30;

    public NotificationService(URL serviceUrl, String clientId, String userName, String secret) {
        super(serviceUrl, clientId, userName, secret);
    }

    /**
     * Waits up to the given number of seconds for a notification.
     *
     * @throws java.net.SocketTimeoutException where no answer came in time
     */
    public NotificationResponse waitForNotification(int seconds) throws IOException {
        // The read timeout is the wait plus ANSWER_MARGIN, in milliseconds. Example: a 60-second
        // wait allows (60 + 30) * 1000 = 90000 ms, so an answer sent at the very end of the wait
        // still arrives in time.
        JSONObject o = (JSONObject) invoke("waitForNotification", args("seconds", seconds), (seconds + ANSWER_MARGIN) * 1000);
        // optJSONObject gives null where "notification" is absent or is not an object, and then no
        // ServiceContext is built.
        JSONObject n = o.optJSONObject("notification");
        return new NotificationResponse(NotificationStatus.valueOf(o.optString("status")),
                n == null ? null : new ServiceContext(UUID.fromString(n.optString("id")), text(n, "type")));
    }

    /** Asks the service to end the wait in progress, which then answers CancelledWait. */
    public void cancelWait() {
        call("cancelWait", null);
    }

    /** Drops the wait in progress at once, without telling the service. */
    public void abortWait() {
        disconnect();
    }

    public void acknowledge(UUID notificationId) {
        call("acknowledge", args("id", notificationId));
    }
}
