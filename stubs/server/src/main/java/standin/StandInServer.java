// Stand-in back end (not the real servers): one small HTTP server on the JDK's built-in
// com.sun.net.httpserver that does the work of the app's back-end services (Configuration,
// Identity, Client Management, Task Queue, Messaging, Reference Data, Logging, Notification,
// Registration) over the app's wire: POST <service>/<operation> with a JSON object, answered with
// {"result": ...} or {"fault": {"code", "message"}}. Its state is kept in memory, loaded at start
// from a data folder (server.json and the files in reference/); /admin/<operation> changes it
// while it runs.
//
// Start: java standin.StandInServer <port> <data folder>
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StandInServer {

    static final Map<String, String> SERVICES = new LinkedHashMap<>();

    static {
        SERVICES.put("Configuration", "configuration");
        SERVICES.put("Identity", "identity");
        SERVICES.put("Client Management", "clientmanagement");
        SERVICES.put("Task Queue", "taskqueue");
        SERVICES.put("Messaging", "messaging");
        SERVICES.put("Reference Data", "referencedata");
        SERVICES.put("Logging", "logging");
        SERVICES.put("Notification", "notification");
        SERVICES.put("Registration", "registration");
    }

    private final HttpServer http;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, Object[]> tokens = new HashMap<>();
    private final Map<String, Object> requests;
    private final String lowestClientVersion;
    private final String updateUrl;
    private final long tokenLifetime;
    private final long maxAttachment;
    private final List<Map<String, Object>> received = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        StandInServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stand-in server on http://127.0.0.1:" + s.getPort() + "/configuration");
    }

    /** Starts on 127.0.0.1 at the port (0 for a free one) with the data of the folder. */
    public static StandInServer start(int port, File dataFolder) throws IOException {
        return new StandInServer(port, dataFolder);
    }

    @SuppressWarnings("unchecked")
    private StandInServer(int port, File data) throws IOException {
        Map<String, Object> d = (Map<String, Object>) Json.parse(read(new File(data, "server.json")));
        lowestClientVersion = (String) d.get("lowestClientVersion");
        updateUrl = (String) d.get("updateUrl");
        tokenLifetime = ((Number) d.get("tokenLifetimeMinutes")).longValue() * 60000;
        maxAttachment = ((Number) d.get("maxAttachmentBytes")).longValue();
        requests = (Map<String, Object>) d.get("requests");
        for (Map.Entry<String, Object> e : ((Map<String, Object>) d.get("users")).entrySet()) {
            users.put(e.getKey(), new User(e.getKey(), (Map<String, Object>) e.getValue()));
        }
        Map<String, Object> index = (Map<String, Object>) d.get("reference");
        File[] files = new File(data, "reference").listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            Map<String, Object> entry = (Map<String, Object>) index.getOrDefault(f.getName(), Collections.emptyMap());
            String name = f.getName();
            Object type = entry.get("type");
            items.put(name, new Item(name, type != null ? (String) type : name.substring(name.lastIndexOf('.') + 1),
                    ((Number) entry.getOrDefault("version", 1L)).intValue(), Files.readAllBytes(f.toPath())));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(threads);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        threads.shutdownNow();
    }

    // ---- HTTP ----

    private void handle(HttpExchange x) throws IOException {
        int status = 200;
        Object reply;
        try {
            String[] path = x.getRequestURI().getPath().split("/");
            @SuppressWarnings("unchecked")
            Map<String, Object> args = (Map<String, Object>) Json.parse(read(x.getRequestBody()));
            if (path.length != 3) {
                throw new Fault(404, "No such operation: " + x.getRequestURI().getPath());
            }
            Object result = path[1].equals("admin") ? admin(path[2], args) : call(x, path[1], path[2], args);
            reply = Collections.singletonMap("result", result);
        } catch (Fault f) {
            status = f.code == 0 ? 401 : 500;
            Map<String, Object> fault = new LinkedHashMap<>();
            fault.put("code", f.code);
            fault.put("message", f.getMessage());
            reply = Collections.singletonMap("fault", fault);
        } catch (RuntimeException e) {
            status = 400;
            reply = Collections.singletonMap("error", String.valueOf(e));
        }
        byte[] body = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private Object call(HttpExchange x, String service, String op, Map<String, Object> a) {
        String host = x.getRequestHeaders().getFirst("Host");
        String userName = x.getRequestHeaders().getFirst("X-User");
        String secret = x.getRequestHeaders().getFirst("X-Secret");
        switch (service) {
            case "configuration":
                String path = SERVICES.get(a.get("name"));
                return path == null ? null : "http://" + host + "/" + path;
            case "registration":
                return sendRequest(a);
            case "identity":
                if (op.equals("authenticate") || op.equals("deriveToken")) {
                    return authenticate((String) a.get("userName"), (String) a.get("password"));
                }
                return identity(signIn(userName, secret), op, a);
            case "clientmanagement":
                signIn(userName, secret);
                return checkClient(a);
            case "taskqueue":
                return taskQueue(signIn(userName, secret), op, a);
            case "messaging":
                return messaging(signIn(userName, secret), op, a);
            case "referencedata":
                signIn(userName, secret);
                return referenceData(op, a);
            case "logging":
                signIn(userName, secret);
                return logging(op, a);
            case "notification":
                return notification(signIn(userName, secret), op, a);
            default:
                throw new Fault(404, "No such service: " + service);
        }
    }

    // ---- Identity and Client Management ----

    private synchronized String authenticate(String userName, String password) {
        User u = users.get(userName);
        if (u == null || !u.password.equals(password)) {
            throw new Fault(54004, "The user name or password is not valid");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Object[] {userName, System.currentTimeMillis() + tokenLifetime});
        return token;
    }

    /** The user whose token or password the call carries. */
    private synchronized User signIn(String userName, String secret) {
        User u = userName == null ? null : users.get(userName);
        if (u == null || secret == null) {
            throw new Fault(54004, "The user name or password is not valid");
        }
        Object[] token = tokens.get(secret);
        if (token != null && token[0].equals(userName)) {
            if ((Long) token[1] < System.currentTimeMillis()) {
                throw new Fault(0, "The security token has expired");
            }
            return u;
        }
        if (!u.password.equals(secret)) {
            throw new Fault(54004, "The user name or password is not valid");
        }
        return u;
    }

    private synchronized Object identity(User u, String op, Map<String, Object> a) {
        switch (op) {
            case "getUserInfo":
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("userName", u.name);
                info.put("qualifiedUserName", u.qualifiedName);
                info.put("displayName", u.displayName);
                return info;
            case "getUserProfile":
                List<Object> props = new ArrayList<>();
                u.properties.forEach((k, v) -> props.add(map("name", k, "value", v)));
                return props;
            case "getPermissions":
                return u.permissions;
            case "getEncryptionKey":
                return u.encryptionKey;
            case "getPasswordExpiry":
                return u.passwordExpiry;
            case "changePassword":
                String newPassword = (String) a.get("newPassword");
                if (!u.password.equals(a.get("oldPassword"))) {
                    throw new Fault(54004, "The current password is not valid");
                }
                if (newPassword == null || newPassword.length() < 8 || !newPassword.matches(".*\\d.*") || newPassword.equals(u.password)) {
                    throw new Fault(54021, "The new password must have at least 8 characters, one of them a digit, and differ from the current one");
                }
                u.password = newPassword;
                u.passwordExpiry = java.time.Instant.now().plus(java.time.Duration.ofDays(90)).toString();
                return null;
            default:
                throw new Fault(404, "No such operation: " + op);
        }
    }

    private Object checkClient(Map<String, Object> a) {
        String version = String.valueOf(a.get("clientVersion"));
        boolean supported = compareVersions(version, lowestClientVersion) >= 0;
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("supported", supported);
        r.put("message", supported ? null : "Version " + version + " is no longer supported; version "
                + lowestClientVersion + " or later is needed");
        r.put("updateUrl", supported ? null : updateUrl);
        return r;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    // ---- Task Queue and Registration ----

    private synchronized Object taskQueue(User u, String op, Map<String, Object> a) {
        switch (op) {
            case "identifyTasks":
            case "identifyTasksOnRequest":
                boolean withData = op.equals("identifyTasksOnRequest");
                List<?> held = (List<?>) a.getOrDefault("heldTaskIds", Collections.emptyList());
                List<Object> updates = new ArrayList<>();
                for (Task t : u.tasks.values()) {
                    String change = null;
                    if (t.deleted) {
                        if (!t.deleteReported && (t.delivered > 0 || held.contains(t.id))) {
                            change = "Deleted";
                            t.deleteReported = true;
                        }
                    } else if (!t.completed && t.delivered < t.version) {
                        change = t.delivered == 0 ? "New" : "Updated";
                    }
                    if (change != null) {
                        Map<String, Object> m = map("taskId", t.id, "changeType", change, "taskType", t.type);
                        if (withData && !t.deleted) {
                            m.put("data", taskData(t));
                        }
                        updates.add(m);
                    }
                }
                return updates;
            case "getTask":
                return taskData(task(u, a.get("taskId")));
            case "downloadResource":
                Task t = task(u, a.get("taskId"));
                if (t.bundled) {
                    throw new Fault(50012, "The resources of this task are only available together");
                }
                byte[] resource = t.resources.get(a.get("resourceName"));
                if (resource == null) {
                    throw new Fault(58000, "The task has no resource " + a.get("resourceName"));
                }
                u.prepared.put((String) a.get("resourceName"), resource);
                return resource.length;
            case "downloadResources":
                Task all = task(u, a.get("taskId"));
                byte[] zip = zip(all.resources);
                u.prepared.put(all.id, zip);
                return zip.length;
            case "downloadResourceBlock":
                byte[] prepared = u.prepared.get(a.get("resourceName"));
                if (prepared == null) {
                    throw new Fault(58000, "No resource " + a.get("resourceName") + " is ready for download");
                }
                return block(prepared, a);
            case "sendTaskEvent":
                if (Boolean.TRUE.equals(a.get("scheduled"))) {
                    task(u, a.get("taskId"));
                }
                record(u, op, a);
                return null;
            case "sendEvent":
                Task e = task(u, a.get("taskId"));
                if ("TaskDelivered".equals(a.get("name"))) {
                    e.delivered = e.version;
                }
                record(u, op, a);
                return null;
            case "sendCompletedTask":
                Task c = u.tasks.get(a.get("taskId"));
                if (c != null && c.deleted) {
                    throw new Fault(58000, "The task " + c.id + " is not known");
                }
                if (c != null) {
                    c.completed = true;
                }
                record(u, op, a);
                return null;
            case "sendRequest":
                record(u, op, a);
                return sendRequest(a);
            default:
                throw new Fault(404, "No such operation: " + op);
        }
    }

    private Task task(User u, Object id) {
        Task t = u.tasks.get(id);
        if (t == null || t.deleted) {
            throw new Fault(58000, "The task " + id + " is not known");
        }
        return t;
    }

    private static Map<String, Object> taskData(Task t) {
        t.delivered = t.version;
        return map("data", Json.write(t.data), "format", "Json");
    }

    private void record(User u, String op, Map<String, Object> a) {
        Map<String, Object> r = new LinkedHashMap<>(a);
        r.put("operation", op);
        r.put("user", u.name);
        received.add(r);
    }

    /**
     * The answer to a request: the request's data with the values of the row that the request's
     * key item selects in the data's "requests" table (message name, then key item, then key value);
     * a fault where no row answers the key item's value.
     */
    @SuppressWarnings("unchecked")
    private Object sendRequest(Map<String, Object> a) {
        Map<String, Object> table = (Map<String, Object>) requests.get(a.get("name"));
        if (table == null) {
            throw new Fault(50012, "Request " + a.get("name") + " is not supported");
        }
        String answer = RequestAnswer.answer((String) a.get("data"), "Json".equals(a.get("format")), (String) table.get("key"),
                (Map<String, Object>) table.get("answers"));
        if (answer == null) {
            throw new Fault(58000, "Request " + a.get("name") + " has no answer for that " + table.get("key"));
        }
        return map("data", answer, "format", a.getOrDefault("format", "Xml"));
    }

    // ---- Messaging ----

    @SuppressWarnings("unchecked")
    private synchronized Object messaging(User u, String op, Map<String, Object> a) {
        switch (op) {
            case "acknowledgeMessages":
                return null;
            case "getMessageUpdates":
                Map<String, Object> known = new HashMap<>();
                for (Object o : (List<Object>) a.get("messages")) {
                    known.put((String) ((Map<String, Object>) o).get("id"), ((Map<String, Object>) o).get("status"));
                }
                List<Object> updates = new ArrayList<>();
                for (Map<String, Object> m : u.messages.values()) {
                    if (!m.get("status").equals(known.get(m.get("id"))) && (known.containsKey(m.get("id")) || !"Deleted".equals(m.get("status")))) {
                        updates.add(map("id", m.get("id"), "status", m.get("status")));
                    }
                }
                for (String id : known.keySet()) {
                    if (!u.messages.containsKey(id) && !"Deleted".equals(known.get(id))) {
                        updates.add(map("id", id, "status", "Deleted"));
                    }
                }
                return updates;
            case "getMessages":
                List<Object> found = new ArrayList<>();
                for (Object id : (List<Object>) a.get("ids")) {
                    if (u.messages.containsKey(id)) {
                        found.add(u.messages.get(id));
                    }
                }
                return found;
            case "markMessageRead":
            case "markMessageDeleted":
                Map<String, Object> m = u.messages.get(a.get("id"));
                if (m != null && !"Deleted".equals(m.get("status"))) {
                    m.put("status", op.equals("markMessageRead") ? "Read" : "Deleted");
                }
                return null;
            default:
                throw new Fault(404, "No such operation: " + op);
        }
    }

    // ---- Reference Data ----

    @SuppressWarnings("unchecked")
    private synchronized Object referenceData(String op, Map<String, Object> a) {
        String type = (String) a.get("type");
        int version = ((Number) a.getOrDefault("version", 0L)).intValue();
        int count = ((Number) a.getOrDefault("count", (long) Integer.MAX_VALUE)).intValue();
        switch (op) {
            case "getItem":
                return Base64.getEncoder().encodeToString(item(a.get("name")).content);
            case "getItemBlock":
                return block(item(a.get("name")).content, a);
            case "requestByKeys":
                List<?> names = (List<?>) a.getOrDefault("names", Collections.emptyList());
                List<Object> list = new ArrayList<>();
                for (Item i : items.values()) {
                    if ((type == null || type.isEmpty() || type.equals(i.type)) && (names.isEmpty() || names.contains(i.name))) {
                        list.add(i.describe(false));
                    }
                }
                return list;
            case "requestPage":
                List<Item> ofType = new ArrayList<>();
                for (Item i : items.values()) {
                    if (i.type.equals(type)) {
                        ofType.add(i);
                    }
                }
                if (ofType.isEmpty()) {
                    throw new Fault(50012, "Items of type " + type + " are not served by page");
                }
                return pack(ofType, version, count);
            case "requestPageForUpdates":
                return pack(outOfDate((List<Object>) a.get("items")), version, count);
            case "requestUpdate":
                List<Item> changed = outOfDate((List<Object>) a.get("items"));
                return changed.isEmpty() ? null : changed.get(0).describe(false);
            case "requestUpdates":
                return pack(outOfDate((List<Object>) a.get("items")), 0, Integer.MAX_VALUE);
            default:
                throw new Fault(404, "No such operation: " + op);
        }
    }

    private Item item(Object name) {
        Item i = items.get(name);
        if (i == null) {
            throw new Fault(58000, "No reference data item " + name);
        }
        return i;
    }

    @SuppressWarnings("unchecked")
    private List<Item> outOfDate(List<Object> held) {
        Map<String, Integer> versions = new HashMap<>();
        for (Object o : held) {
            Map<String, Object> h = (Map<String, Object>) o;
            versions.put((String) h.get("name"), ((Number) h.get("version")).intValue());
        }
        List<Item> list = new ArrayList<>();
        for (Item i : items.values()) {
            if (versions.getOrDefault(i.name, 0) < i.version) {
                list.add(i);
            }
        }
        return list;
    }

    /** Items with a version above the given one, oldest first, at most count, as a package. */
    private static String pack(List<Item> list, int version, int count) {
        List<Item> sorted = new ArrayList<>(list);
        sorted.sort((p, q) -> Integer.compare(p.version, q.version));
        List<Object> out = new ArrayList<>();
        for (Item i : sorted) {
            if (i.version > version && out.size() < count) {
                out.add(i.describe(true));
            }
        }
        return Base64.getEncoder().encodeToString(Json.write(out).getBytes(StandardCharsets.UTF_8));
    }

    // ---- Logging ----

    private synchronized Object logging(String op, Map<String, Object> a) {
        if (op.equals("uploadAttachment") && Base64.getDecoder().decode((String) a.getOrDefault("data", "")).length > maxAttachment) {
            throw new Fault(52000, "The attachment is larger than " + maxAttachment + " bytes");
        }
        Map<String, Object> r = new LinkedHashMap<>(a);
        r.put("operation", op);
        received.add(r);
        return null;
    }

    // ---- Notification ----

    private synchronized Object notification(User u, String op, Map<String, Object> a) {
        switch (op) {
            case "waitForNotification":
                long end = System.currentTimeMillis() + ((Number) a.get("seconds")).longValue() * 1000;
                u.waiting++;
                try {
                    while (u.pending.isEmpty() && !u.cancelled && System.currentTimeMillis() < end) {
                        wait(Math.max(1, end - System.currentTimeMillis()));
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    u.waiting--;
                }
                if (u.cancelled) {
                    u.cancelled = false;
                    return map("status", "CancelledWait");
                }
                if (u.pending.isEmpty()) {
                    return map("status", "NoItem");
                }
                Map<String, Object> n = u.pending.poll();
                u.delivered.put((String) n.get("id"), n);
                return map("status", "ItemPending", "notification", n);
            case "cancelWait":
                u.cancelled = u.waiting > 0;
                notifyAll();
                return null;
            case "acknowledge":
                Map<String, Object> acknowledged = u.delivered.remove(a.get("id"));
                if (acknowledged != null) {
                    received.add(map("operation", "acknowledge", "user", u.name, "type", acknowledged.get("type")));
                }
                return null;
            default:
                throw new Fault(404, "No such operation: " + op);
        }
    }

    private void raise(User u, String type) {
        u.pending.add(map("id", UUID.randomUUID().toString(), "type", type));
        notifyAll();
    }

    // ---- Admin ----

    /**
     * Changes the state while the server runs: "queueTask" (user, id, type, data, resources: a new
     * task, or a change to the task with that id), "deleteTask" (user, id), "queueMessage" (user,
     * sender, subject, content), "setProperties" (user, properties), "notify" (user, type), and
     * "received" (what the devices have sent: events, completed tasks, requests, logs, acknowledged
     * notifications).
     */
    @SuppressWarnings("unchecked")
    public synchronized Object admin(String op, Map<String, Object> a) {
        if (op.equals("received")) {
            return new ArrayList<>(received);
        }
        User u = users.get(a.get("user"));
        if (u == null) {
            throw new Fault(404, "No such user: " + a.get("user"));
        }
        switch (op) {
            case "queueTask":
                String id = (String) a.getOrDefault("id", UUID.randomUUID().toString());
                Task t = u.tasks.get(id);
                if (t == null) {
                    a.put("id", id);
                    u.tasks.put(id, new Task(a));
                } else {
                    t.data = a.get("data");
                    t.version++;
                }
                raise(u, "TaskQueue");
                return id;
            case "deleteTask":
                Task d = u.tasks.get(a.get("id"));
                if (d != null) {
                    d.deleted = true;
                    raise(u, "TaskQueue");
                }
                return null;
            case "queueMessage":
                Map<String, Object> m = message(new LinkedHashMap<>(a));
                m.remove("user");
                u.messages.put((String) m.get("id"), m);
                raise(u, "Message");
                return m.get("id");
            case "setProperties":
                u.properties.putAll((Map<String, Object>) a.get("properties"));
                raise(u, "UserProperties");
                return null;
            case "notify":
                raise(u, (String) a.get("type"));
                return null;
            default:
                throw new Fault(404, "No such operation: " + op);
        }
    }

    // ---- State ----

    private static final class User {
        final String name;
        final String displayName;
        final String qualifiedName;
        final String encryptionKey;
        final List<Object> permissions;
        final Map<String, Object> properties;
        final Map<String, Task> tasks = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> messages = new LinkedHashMap<>();
        final Map<String, byte[]> prepared = new HashMap<>();
        final Deque<Map<String, Object>> pending = new ArrayDeque<>();
        final Map<String, Map<String, Object>> delivered = new HashMap<>();
        String password;
        String passwordExpiry;
        int waiting;
        boolean cancelled;

        @SuppressWarnings("unchecked")
        User(String name, Map<String, Object> d) {
            this.name = name;
            password = (String) d.get("password");
            displayName = (String) d.get("displayName");
            qualifiedName = (String) d.get("qualifiedUserName");
            passwordExpiry = (String) d.get("passwordExpiry");
            encryptionKey = (String) d.get("encryptionKey");
            permissions = (List<Object>) d.get("permissions");
            properties = (Map<String, Object>) d.get("properties");
            for (Object t : (List<Object>) d.getOrDefault("tasks", Collections.emptyList())) {
                Task task = new Task((Map<String, Object>) t);
                tasks.put(task.id, task);
            }
            for (Object m : (List<Object>) d.getOrDefault("messages", Collections.emptyList())) {
                Map<String, Object> message = message((Map<String, Object>) m);
                messages.put((String) message.get("id"), message);
            }
        }
    }

    private static Map<String, Object> message(Map<String, Object> m) {
        m.putIfAbsent("id", UUID.randomUUID().toString());
        m.putIfAbsent("sentAt", java.time.Instant.now().toString());
        m.putIfAbsent("status", "Received");
        return m;
    }

    private static final class Task {
        final String id;
        final String type;
        final boolean bundled;
        final Map<String, byte[]> resources = new LinkedHashMap<>();
        Object data;
        int version = 1;
        int delivered;
        boolean deleted;
        boolean deleteReported;
        boolean completed;

        @SuppressWarnings("unchecked")
        Task(Map<String, Object> d) {
            id = (String) d.get("id");
            type = (String) d.getOrDefault("type", "FormTask");
            bundled = Boolean.TRUE.equals(d.get("bundled"));
            data = d.get("data");
            ((Map<String, Object>) d.getOrDefault("resources", Collections.emptyMap()))
                    .forEach((k, v) -> resources.put(k, ((String) v).getBytes(StandardCharsets.UTF_8)));
        }
    }

    private static final class Item {
        final String name;
        final String type;
        final int version;
        final byte[] content;

        Item(String name, String type, int version, byte[] content) {
            this.name = name;
            this.type = type;
            this.version = version;
            this.content = content;
        }

        Map<String, Object> describe(boolean withContent) {
            Map<String, Object> m = map("name", name, "type", type, "version", version, "size", content.length);
            if (withContent) {
                m.put("data", Base64.getEncoder().encodeToString(content));
            }
            return m;
        }
    }

    /** A fault answered to the caller; code 0 is an expired security token (HTTP 401). */
    static final class Fault extends RuntimeException {
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ---- helpers ----

    private static Map<String, Object> map(Object... namesAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            m.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return m;
    }

    private static String block(byte[] content, Map<String, Object> a) {
        int offset = Math.min(((Number) a.get("offset")).intValue(), content.length);
        int length = Math.min(((Number) a.get("length")).intValue(), content.length - offset);
        return Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(content, offset, offset + length));
    }

    private static byte[] zip(Map<String, byte[]> files) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                z.putNextEntry(new ZipEntry(f.getKey()));
                z.write(f.getValue());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        String s = out.toString("UTF-8").trim();
        return s.isEmpty() ? "{}" : s;
    }
}
