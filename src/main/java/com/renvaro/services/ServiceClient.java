package com.renvaro.services;

import com.renvaro.common.BinaryEncoding;
import com.renvaro.exceptions.ServiceUnavailableException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What every service client shares: one call is one HTTP POST of a JSON object to
 * {@code <service URL>/<operation>}, carrying the client id and the caller's credentials (user
 * name, and a token or password) in headers. The answer is {@code {"result": ...}}, or
 * {@code {"fault": {"code": n, "message": "..."}}}, which is thrown as a ServiceFaultException
 * (HTTP 401 as SecurityTokenExpiredException). A connection failure is thrown as
 * ServiceUnavailableException.
 */
public abstract class ServiceClient {

    /**
     * Both in milliseconds: 15 s to connect, 60 s per read in call.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;

    private final String serviceUrl;
    private final String clientId;
    private final String userName;
    private final String secret;
    /** The calls in progress; a cancel is called while the wait it cancels is still open. */
    private final Set<HttpURLConnection> connections = ConcurrentHashMap.newKeySet();
    /** Set by disconnect: a call whose connection was still opening when its abort came ends too. */
    private volatile boolean aborted;

    protected ServiceClient(URL serviceUrl, String clientId, String userName, String secret) {
        String url = serviceUrl.toString();
        // One trailing slash is dropped so the operation URL has a single slash: ".../svc/" plus
        // "op" gives ".../svc/op".
        this.serviceUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.clientId = clientId;
        this.userName = userName;
        this.secret = secret;
    }

    /** Calls one operation and gives its result (null where the service gives none). */
    protected Object call(String operation, JSONObject args) {
        try {
            return invoke(operation, args, READ_TIMEOUT);
        } catch (IOException e) {
            throw new ServiceUnavailableException("Unable to reach " + serviceUrl + "/" + operation, e);
        }
    }

    /**
     * Calls one operation with the given read time-out. A time-out is thrown as is; any other
     * connection failure as ServiceUnavailableException.
     */
    protected Object invoke(String operation, JSONObject args, int readTimeout) throws SocketTimeoutException {
        HttpURLConnection c = null;
        int status;
        String text;
        try {
            c = (HttpURLConnection) new URL(serviceUrl + "/" + operation).openConnection();
            // Added before anything can block, so disconnect can reach the call while it waits.
            connections.add(c);
            c.setConnectTimeout(CONNECT_TIMEOUT);
            c.setReadTimeout(readTimeout);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // header skips null values, so a client without credentials sends no such headers.
            header(c, "X-Client-Id", clientId);
            header(c, "X-User", userName);
            header(c, "X-Secret", secret);
            try (OutputStream out = c.getOutputStream()) {
                // Null args are sent as {}.
                out.write((args == null ? new JSONObject() : args).toString().getBytes(StandardCharsets.UTF_8));
            }
            // Checked after the request is written and before the wait for the answer, so an abort
            // during connecting or writing still ends the call.
            if (aborted) {
                throw new IOException("The call was aborted");
            }
            status = c.getResponseCode();
            // Statuses of 400 and up have their body in the error stream. A null stream reads as
            // empty text.
            text = read(status < 400 ? c.getInputStream() : c.getErrorStream());
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (IOException e) {
            throw new ServiceUnavailableException("Unable to reach " + serviceUrl + "/" + operation, e);
        } finally {
            // Runs on every outcome, so the set only ever holds calls still in progress.
            if (c != null) {
                connections.remove(c);
                c.disconnect();
            }
        }
        JSONObject reply;
        try {
            // An empty or non-JSON body fails here. With a status of 400 or more it becomes
            // FaultException; otherwise it becomes ServiceCallFailedException. A 401 with such a
            // body is a FaultException.
            reply = new JSONObject(text);
        } catch (JSONException e) {
            if (status >= 400) {
                throw new FaultException("HTTP " + status + " from " + operation);
            }
            throw new ServiceCallFailedException("Unreadable answer from " + operation, e);
        }
        JSONObject fault = reply.optJSONObject("fault");
        // A 401 wins over a fault in the answer; the fault's message is used where there is one.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new SecurityTokenExpiredException(fault == null ? "Security token expired" : fault.optString("message"));
        }
        if (fault != null) {
            // The message is null where the fault has none.
            throw new ServiceFaultException(new ServiceFault(fault.optInt("code"), fault.optString("message", null)));
        }
        // An error status whose answer holds no fault.
        if (status >= 400) {
            throw new FaultException("HTTP " + status + " from " + operation);
        }
        Object result = reply.opt("result");
        // A missing "result" and a JSON null both give null.
        return result == JSONObject.NULL ? null : result;
    }

    /**
     * Drops the calls in progress at once, without telling the service, including one whose
     * connection is still opening, which a disconnect alone would miss. The client makes no calls
     * after it.
     */
    protected void disconnect() {
        // Set before the loop, so a call that adds its connection after the loop still stops at
        // the abort check.
        aborted = true;
        // The concurrent set can be walked while calls add and remove connections.
        for (HttpURLConnection c : connections) {
            c.disconnect();
        }
    }

    private static void header(HttpURLConnection c, String name, String value) {
        if (value != null) {
            c.setRequestProperty(name, value);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = s.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** A JSON object of name/value pairs; values are turned into their wire form. */
    public static JSONObject args(Object... namesAndValues) {
        JSONObject o = new JSONObject();
        // Names and values alternate: args("a", 1, "b", "x") gives {"a":1,"b":"x"}. An odd count
        // or a name that is not a String throws.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            try {
                // A null value leaves the name out of the object, as JSONObject.put removes it.
                o.put((String) namesAndValues[i], wire(namesAndValues[i + 1]));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return o;
    }

    /** UUIDs, dates and enums go as text, bytes as Base64, lists as arrays, maps as objects. */
    private static Object wire(Object value) {
        if (value instanceof byte[]) {
            return BinaryEncoding.encode((byte[]) value);
        }
        if (value instanceof List) {
            JSONArray a = new JSONArray();
            for (Object v : (List<?>) value) {
                a.put(wire(v));
            }
            return a;
        }
        if (value instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                try {
                    o.put(String.valueOf(e.getKey()), wire(e.getValue()));
                } catch (JSONException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
            return o;
        }
        if (value == null || value instanceof JSONObject || value instanceof JSONArray || value instanceof String
                || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        return value.toString();
    }

    public static byte[] bytes(Object value) {
        // The value must be a Base64 string; any other type throws ClassCastException.
        return value == null ? null : BinaryEncoding.decode((String) value);
    }

    /** The objects of a JSON array result, or null where there is none. */
    public static List<JSONObject> objects(Object value) {
        if (value == null) {
            return null;
        }
        JSONArray a = (JSONArray) value;
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            // An element that is not an object comes back as null, so the list may hold nulls.
            list.add(a.optJSONObject(i));
        }
        return list;
    }

    /** A text value of an object, null where it is missing or null. */
    public static String text(JSONObject o, String name) {
        // A value that is not text comes back as its text form.
        return o.isNull(name) ? null : o.optString(name);
    }
}
