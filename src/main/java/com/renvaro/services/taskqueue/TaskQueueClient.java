package com.renvaro.services.taskqueue;

import com.renvaro.business.settings.crash.CrashReportSettings;
import com.renvaro.services.ServiceClient;
import com.renvaro.services.tasks.ChangeType;
import com.renvaro.services.tasks.TaskUpdate;

import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Client of the Task Queue service: the user's queued tasks, their resources, and the events,
 * completed tasks and requests the device sends.
 */
public class TaskQueueClient extends ServiceClient {

    public TaskQueueClient(URL serviceUrl, CrashReportSettings settings, String userName, String secret) {
        super(serviceUrl, CrashReportSettings.getClientId(), userName, secret);
    }

    /** The changes to the account's tasks, without their data (a background check). */
    public List<TaskUpdate> identifyTasks(List<UUID> heldTaskIds, String accountName, MessageFormat format) {
        // The updates come without data; use getTask for each task whose data is needed.
        return updates(call("identifyTasks", args("heldTaskIds", heldTaskIds, "accountName", accountName, "format", format)));
    }

    /** The changes to the account's tasks, each with its data (a refresh the user asked for). */
    public List<TaskUpdate> identifyTasksOnRequest(List<UUID> heldTaskIds, String accountName, MessageFormat format) {
        // Each update carries its data, so no getTask call per task is needed.
        return updates(call("identifyTasksOnRequest", args("heldTaskIds", heldTaskIds, "accountName", accountName, "format", format)));
    }

    public TaskResponse getTask(UUID taskId, MessageFormat format) {
        // A null answer gives a TaskResponse whose task is null, not a null TaskResponse.
        return new TaskResponse(data((JSONObject) call("getTask", args("taskId", taskId, "format", format))));
    }

    /** Makes one resource of a task ready for download under its name; gives its length. */
    public int downloadResource(String taskId, String resourceName) {
        // The answer is cast to Number and cut to int. A null answer throws NullPointerException,
        // and one that is not a number throws ClassCastException.
        return ((Number) call("downloadResource", args("taskId", taskId, "resourceName", resourceName))).intValue();
    }

    /** Makes all resources of a task ready as one package named by the task id; gives its length. */
    public int downloadResources(String taskId) {
        return ((Number) call("downloadResources", args("taskId", taskId))).intValue();
    }

    /** A range of a resource made ready by downloadResource or downloadResources. */
    public byte[] downloadResource(String resourceName, int offset, int length) {
        // This overload calls downloadResourceBlock. Example: a length of 250000 fetched in blocks
        // of 100000 uses offsets 0, 100000 and 200000, with a last length of 50000.
        return bytes(call("downloadResourceBlock", args("resourceName", resourceName, "offset", offset, "length", length)));
    }

    public void sendEvent(TaskEvent event) {
        // The TaskEvent form sends every field to sendTaskEvent; the TaskMessage form below goes
        // to sendEvent.
        call("sendTaskEvent", args("taskId", event.getTaskId(), "id", event.getId(),
                "sequenceNumber", event.getSequenceNumber(), "retryCount", event.getRetryCount(),
                "createdAt", event.getCreatedAt(), "description", event.getDescription(),
                "taskReference", event.getTaskReference(), "eventTime", event.getEventTime(),
                "eventType", event.getEventType(), "userName", event.getUserName(),
                "scheduled", event.isScheduled(), "data", event.getData(), "dataOffset", event.getDataOffset()));
    }

    public void sendEvent(TaskMessage event) {
        call("sendEvent", message(event));
    }

    public void sendCompletedTask(TaskMessage task) {
        call("sendCompletedTask", message(task));
    }

    public ResponseData sendRequest(TaskMessage request) {
        return data((JSONObject) call("sendRequest", message(request)));
    }

    /**
     * This is public and static so that RegistrationClient sends its requests in the same shape.
     */
    public static JSONObject message(TaskMessage m) {
        return args("name", m.getName(), "taskId", m.getTaskId(), "transmissionType", m.getTransmissionType(),
                "data", m.getData(), "format", m.getFormat(), "sentAt", m.getSentAt());
    }

    public static ResponseData data(JSONObject o) {
        // The format defaults to Json where the answer has none. An unknown format name throws
        // IllegalArgumentException.
        return o == null ? null : new ResponseData(text(o, "data"), MessageFormat.valueOf(o.optString("format", "Json")));
    }

    private static List<TaskUpdate> updates(Object result) {
        List<JSONObject> objects = objects(result);
        if (objects == null) {
            return null;
        }
        List<TaskUpdate> list = new ArrayList<>();
        for (JSONObject o : objects) {
            // A missing or invalid taskId or changeType throws IllegalArgumentException. data is
            // null where the entry has no data object.
            list.add(new TaskUpdate(UUID.fromString(o.optString("taskId")), ChangeType.valueOf(o.optString("changeType")),
                    text(o, "taskType"), data(o.optJSONObject("data"))));
        }
        return list;
    }
}
