/*
 * Describes a request that sends its container's form data under a message name, and records when
 * it was sent and whether it succeeded. The name and single-use flag come from XML properties. The
 * send time and outcome are set through setters that raise property-change notifications. Both are
 * written back only once set, so an unsent request stores no outcome. hasBeenSentSuccessfully
 * combines the two.
 */
package com.renvaro.forms.formitems;

import com.renvaro.forms.structure.FormDataContainer;
import com.renvaro.forms.structure.FormItem;
import com.renvaro.forms.structure.FormItemInfo;

import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A request that sends the data of the container holding it as a named message: its XML
 * properties "messageName" and "isSingleUse", and the outcome kept with the form data,
 * "sentAt" and "succeeded" (no outcome yet when left out).
 */
public class RequestFormItem extends FormItem {

    public static final String FormItemType = "Request";

    /**
     * Set only from the XML property; there is no setter.
     */
    private String messageName;
    private boolean singleUse;
    private DateTime sentAt;
    /**
     * Boxed so that null can mean no outcome yet.
     */
    private Boolean succeeded;

    public RequestFormItem(String caption, FormItemInfo info) {
        super(caption, info);
    }

    @Override
    public String getTypeName() {
        return FormItemType;
    }

    public String getMessageName() {
        return messageName;
    }

    public boolean isSingleUse() {
        return singleUse;
    }

    public void setSingleUse(boolean value) {
        // Notifies only on a real change, so loading the same value again is silent.
        if (value != singleUse) {
            singleUse = value;
            onPropertyChanged("IsSingleUse");
        }
    }

    public boolean isSent() {
        return sentAt != null;
    }

    /**
     * Unlike setSingleUse this always notifies; a null time marks the request as unsent.
     */
    public void setSentAt(DateTime value) {
        sentAt = value;
        onPropertyChanged("SentAt");
    }

    /**
     * Null while there is no outcome.
     */
    public Boolean isSucceeded() {
        return succeeded;
    }

    /**
     * Takes a primitive, so an outcome once set can't be cleared back to null through this method.
     */
    public void setSucceeded(boolean value) {
        succeeded = value;
        onPropertyChanged("Succeeded");
    }

    public boolean hasBeenSentSuccessfully() {
        // Boolean.TRUE.equals copes with a null outcome, so a sent request with no outcome doesn't
        // count as successful.
        return isSent() && Boolean.TRUE.equals(succeeded);
    }

    public FormDataContainer getDataContainer() {
        return getContainer();
    }

    /**
     * The data the request sends: the form data of its container.
     */
    public String getFormData() {
        return getContainer().getFormData();
    }

    @Override
    protected void loadProperty(String name, String value) {
        super.loadProperty(name, value);
        if (name.equals("messageName")) {
            messageName = value;
        } else if (name.equals("isSingleUse")) {
            setSingleUse(Boolean.parseBoolean(value));
        } else if (name.equals("sentAt")) {
            // Reads the ISO 8601 text that toElement writes with DateTime.toString.
            setSentAt(DateTime.parse(value));
        } else if (name.equals("succeeded")) {
            setSucceeded(Boolean.parseBoolean(value));
        }
    }

    @Override
    protected Element toElement() {
        Element element = super.toElement();
        Document doc = element.getOwnerDocument();
        element.appendChild(createPropertyElement(doc, "messageName", messageName));
        element.appendChild(createPropertyElement(doc, "isSingleUse", Boolean.toString(singleUse)));
        // Leaving out sentAt and succeeded while they are unset keeps isSent false and the outcome
        // null after a reload.
        if (sentAt != null) {
            element.appendChild(createPropertyElement(doc, "sentAt", sentAt.toString()));
        }
        if (succeeded != null) {
            element.appendChild(createPropertyElement(doc, "succeeded", succeeded.toString()));
        }
        return element;
    }
}
