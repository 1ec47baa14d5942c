package com.renvaro.forms.formelements.utils;

import com.renvaro.common.StringUtils;

import java.util.Map;

/**
 * Picks an element's text in the device's language.
 */
public final class CaptionResolver {

    private CaptionResolver() {
    }

    /**
     * The element's translation of the text under the key (such as "Caption"), or the fallback
     * where it has none.
     */
    public static String resolve(Map<String, String> translations, String elementId, String key, String fallback) {
        // A null map counts as having no translations.
        String translated = translations == null ? null : translations.get(key);
        // An empty translation counts as missing, so the fallback is shown rather than a blank
        // caption.
        return StringUtils.isNullOrEmpty(translated) ? fallback : translated;
    }
}
