package com.renvaro.services.referencedata;

import com.renvaro.business.settings.crash.CrashReportSettings;
import com.renvaro.services.ServiceClient;

import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Reference Data service. Items are served whole, in blocks, or several at once as
 * a package: the UTF-8 text of a JSON array of items, each with name, type, version, size and
 * its content in Base64 as "data". An item list that the device sends holds the versions it has.
 */
public class ReferenceDataClient extends ServiceClient {

    public ReferenceDataClient(URL serviceUrl, CrashReportSettings settings, String userName, String secret) {
        super(serviceUrl, CrashReportSettings.getClientId(), userName, secret);
    }

    public byte[] getItem(String itemName) {
        return bytes(call("getItem", args("name", itemName)));
    }

    /**
     * The offset and length go to the service as given; nothing here checks them against the
     * item's size.
     */
    public byte[] getItemBlock(String itemName, int offset, int length) {
        return bytes(call("getItemBlock", args("name", itemName, "offset", offset, "length", length)));
    }

    /** The items of a type with the given names; all items of the type where no names are given. */
    public List<ReferenceDataItem> requestByKeys(String updateType, List<ReferenceDataKey> keys) {
        List<String> names = new ArrayList<>();
        // Null keys send an empty name list, which asks for every item of the type.
        if (keys != null) {
            for (ReferenceDataKey k : keys) {
                names.add(k.getName());
            }
        }
        return items(call("requestByKeys", args("type", updateType, "names", names)));
    }

    /** A package of at most count items of a type with a version above the given one, oldest first. */
    public byte[] requestPage(String updateType, int version, int count) {
        // To page, pass the highest version received as the next version. Items come oldest first,
        // so none is skipped. Example: if a page ends at version 120, the next call passes 120.
        return bytes(call("requestPage", args("type", updateType, "version", version, "count", count)));
    }

    /** Like requestPage, but over the items that are new or newer than the given ones. */
    public byte[] requestPageForUpdates(List<ReferenceDataItem> held, int version, int count) {
        return bytes(call("requestPageForUpdates", args("items", list(held), "version", version, "count", count)));
    }

    /** The first item that is new or newer than the given ones, or null where they are all current. */
    public ReferenceDataItem requestUpdate(List<ReferenceDataItem> held) {
        List<ReferenceDataItem> items = items(call("requestUpdate", args("items", list(held))));
        // Only the first item returned is kept. A null or empty answer means every held item is
        // current.
        return items == null || items.isEmpty() ? null : items.get(0);
    }

    /** A package of all the items that are new or newer than the given ones. */
    public byte[] requestUpdates(List<ReferenceDataItem> held) {
        return bytes(call("requestUpdates", args("items", list(held))));
    }

    /**
     * Only name, type, version and size of each held item are sent, never its content. A null list
     * sends an empty list.
     */
    private static List<JSONObject> list(List<ReferenceDataItem> items) {
        List<JSONObject> list = new ArrayList<>();
        if (items != null) {
            for (ReferenceDataItem i : items) {
                list.add(args("name", i.getName(), "type", i.getType(), "version", i.getVersion(), "size", i.getSize()));
            }
        }
        return list;
    }

    private static List<ReferenceDataItem> items(Object result) {
        // A single object in the answer is wrapped as a one-item list, so callers always get a
        // list or null.
        if (result instanceof JSONObject) {
            List<ReferenceDataItem> one = new ArrayList<>();
            one.add(item((JSONObject) result));
            return one;
        }
        List<JSONObject> objects = objects(result);
        if (objects == null) {
            return null;
        }
        List<ReferenceDataItem> items = new ArrayList<>();
        for (JSONObject o : objects) {
            items.add(item(o));
        }
        return items;
    }

    private static ReferenceDataItem item(JSONObject o) {
        // optInt gives 0 where version or size is missing or not a number, so such an item reads
        // as version 0.
        return new ReferenceDataItem(text(o, "name"), text(o, "type"), o.optInt("version"), o.optInt("size"));
    }
}
