package com.renvaro.business;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.services.configuration.ConfigurationClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Where each back-end service is, by name ("Task Queue", "Identity", ...), as the Configuration
 * service tells it. The Configuration service's own URL is a setting.
 */
public final class ServiceDirectory {

    public static final ServiceDirectory Instance = new ServiceDirectory();

    private final Settings settings = new Settings();
    private final Map<String, String> urls = new HashMap<>();
    /**
     * The Configuration URL the cached entries came from; null until the first lookup.
     */
    private String urlsFrom;

    private ServiceDirectory() {
    }

    public Settings getSettings() {
        return settings;
    }

    /** The URL of the named service, asked of the Configuration service once per setting. */
    public synchronized String getServiceUrl(String serviceName) throws RequestedServiceNotAvailableException {
        URL configurationUrl = settings.getConfigurationServiceUrl();
        // The setting can change at any time, so a different Configuration URL drops every cached
        // entry before this lookup.
        if (!configurationUrl.toString().equals(urlsFrom)) {
            urls.clear();
            urlsFrom = configurationUrl.toString();
        }
        String url = urls.get(serviceName);
        if (url == null) {
            // Only a cache miss reaches the Configuration service. A null answer is thrown, never
            // cached, so the next call asks again.
            url = new ConfigurationClient(configurationUrl, false).getServiceUrl(serviceName);
            if (url == null) {
                throw new RequestedServiceNotAvailableException(serviceName);
            }
            urls.put(serviceName, url);
        }
        return url;
    }

    /**
     * The setting that holds the Configuration service's URL, in the app's default preferences;
     * its default is the string resource configuration_service_url.
     */
    public static final class Settings {

        private static final String KEY = "configuration_service_url";

        private Settings() {
        }

        public URL getConfigurationServiceUrl() {
            Context context = AndroidContext.getContext();
            // A stored value wins over the resource default.
            String url = preferences().getString(KEY, context.getString(R.string.configuration_service_url));
            try {
                return new URL(url);
            } catch (MalformedURLException e) {
                // Unchecked, so callers of getServiceUrl see IllegalStateException rather than
                // RequestedServiceNotAvailableException.
                throw new IllegalStateException("The configuration service URL '" + url + "' is not valid", e);
            }
        }

        public void setConfigurationServiceUrl(String url) {
            // commit writes before returning, so the next getServiceUrl sees the new URL and
            // clears its cache.
            preferences().edit().putString(KEY, url).commit();
        }

        private static SharedPreferences preferences() {
            Context context = AndroidContext.getContext();
            // This is the file name Android uses for default shared preferences, so a settings
            // screen using those shares this key.
            return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        }
    }
}
