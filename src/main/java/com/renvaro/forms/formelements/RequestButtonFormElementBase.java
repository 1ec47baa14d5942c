package com.renvaro.forms.formelements;

import com.renvaro.forms.controls.ButtonControl;
import com.renvaro.forms.structure.FormDataContainer;

/**
 * The properties of a request button: the text and colour it shows after a request succeeded
 * (SuccessText, SuccessColour) or failed (FailedText, FailedColour), the PromptText shown while
 * the request is sent, and whether it sends by itself when shown (AutoSend), only until one
 * request succeeded (AutoSendOnceOnly).
 */
public abstract class RequestButtonFormElementBase extends FormElement implements ItemElement {

    protected RequestButtonFormElementBase(FormDataContainer container) {
        super(container, ButtonControl.class);
    }

    /**
     * Each text and colour getter returns null where the form gives none.
     */
    public String getSuccessText() {
        return getProperty("SuccessText");
    }

    public String getSuccessColour() {
        return getProperty("SuccessColour");
    }

    public String getFailedText() {
        return getProperty("FailedText");
    }

    public String getFailedColour() {
        return getProperty("FailedColour");
    }

    public String getPromptText() {
        return getProperty("PromptText");
    }

    public boolean isAutoSend() {
        // Neither auto-send setting is on unless the form sets it.
        return getBoolean("AutoSend", false);
    }

    public boolean isAutoSendOnceOnly() {
        return getBoolean("AutoSendOnceOnly", false);
    }
}
