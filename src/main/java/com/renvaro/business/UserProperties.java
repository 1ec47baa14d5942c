/*
 * Stores a user's named string properties and notifies per-name listeners when a value changes.
 * loadProperties parses a JSON array and passes each entry through setProperty, so loading fires
 * the same change events as direct updates. toJson writes the map back as name and value objects.
 */
package com.renvaro.business;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.renvaro.common.KeyValuePair;
import com.renvaro.common.StringUtils;
import com.renvaro.logging.Logger;
import com.renvaro.services.identity.UserProperty;

public class UserProperties {

	/**
	 * Names compare without regard to case, so Color and color share one entry, and iteration
	 * follows sorted order.
	 */
	private java.util.TreeMap<String, String> properties = new java.util.TreeMap<String, String>(
			String.CASE_INSENSITIVE_ORDER);

	/**
	 * This map is keyed by exact name in a HashMap, so listener lookup is case-sensitive, unlike
	 * the properties map.
	 */
	private java.util.HashMap<String, PropertyChangeDispatcher> listeners = new java.util.HashMap<String, PropertyChangeDispatcher>();

	public String getProperty(String name) {
		// A missing name yields the empty string instead of null.
		return this.properties.containsKey(name) ? this.properties.get(name) : "";
	}

	public KeyValuePair getPropertyPair(String name) {
		return new KeyValuePair(name, this.getProperty(name));
	}

	public void setProperty(UserProperty property) {
		// An absent property counts as the empty string, so setting a new name to empty raises no
		// event.
		String oldValue = "";
		if (properties.containsKey(property.getName()))
			oldValue = this.properties.get(property.getName());

		this.properties.put(property.getName(), property.getValue());

		if (StringUtils.compare(oldValue, property.getValue(), true) != 0 && this.listeners.containsKey(property.getName()))
			this.notifyListeners(property, oldValue);
	}

	private void notifyListeners(UserProperty property, String oldValue) {
		PropertyChangeDispatcher d = this.listeners.get(property.getName());
		if (d.hasListeners())
			d.dispatch(new PropertyChangeEvent(this, property.getName(), oldValue, property.getValue()));
	}

	private UserProperty parseProperty(JSONObject json) {
		UserProperty property = new UserProperty();
		// isNull is checked first so that a JSON null becomes a Java null instead of going through
		// optString.
		property.setName(json.isNull("name") ? null : json.optString("name"));
		property.setValue(json.isNull("value") ? null : json.optString("value"));
		return property;
	}

	public void loadProperties(JSONArray json) {
		if (json != null) {
			for (int i = 0; i < json.length(); i++) {
				// Entries that are not JSON objects are skipped.
				JSONObject current = json.optJSONObject(i);
				if (null != current) {
					this.setProperty(this.parseProperty(current));
				}
			}
		}
	}

	public JSONArray toJson() {
		JSONArray json = new JSONArray();
		try {
			for (String name : this.properties.keySet()) {
				JSONObject property = new JSONObject();
				property.put("name", name);
				property.put("value", this.properties.get(name));
				json.put(property);
			}
		} catch (JSONException e) {
			Logger.error(e, "Failed to save the user properties to JSON");
		}
		return json;
	}

	public List<String> getNames() {
		List<String> names = new ArrayList<String>();
		for (String name : this.properties.keySet()) {
			names.add(name);
		}
		return names;
	}

}
