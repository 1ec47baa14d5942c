/*
 * Builds typed form items from Item XML, keeps each item's caption, name and owning container, and
 * tells registered listeners when a property changes. create reads the type, caption and name
 * attributes, picks a subclass by its FormItemType, then calls load, which hands each Property
 * child to loadProperty. toElement and createPropertyElement work the other way, writing an item
 * into a fresh document for its subclass to finish. clone makes a detached copy, as ItemGroup does
 * with each definition template.
 */
package com.renvaro.forms.structure;

import com.renvaro.common.ListenerDispatcher;
import com.renvaro.common.PropertyChangedListener;
import com.renvaro.common.ValueEvent;
import com.renvaro.forms.formitems.DataBoundFormItem;
import com.renvaro.forms.formitems.DateTimeFormItem;
import com.renvaro.forms.formitems.DecimalFormItem;
import com.renvaro.forms.formitems.GroupFormItem;
import com.renvaro.forms.formitems.ImageFormItem;
import com.renvaro.forms.formitems.IntegerFormItem;
import com.renvaro.forms.formitems.OptionsFormItem;
import com.renvaro.forms.formitems.RequestFormItem;
import com.renvaro.forms.formitems.SignatureFormItem;
import com.renvaro.forms.formitems.StringFormItem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A named piece of form data. It is read from and written to XML as
 * {@code <Item type=".." name=".." caption=".."><Property name=".." value=".."/>...</Item>};
 * each subclass reads its properties in loadProperty and writes them in toElement.
 */
public abstract class FormItem implements Cloneable {

    private final String caption;
    private final FormItemInfo info;
    private FormDataContainer container;
    /**
     * Not final because clone replaces it; Object.clone copies fields shallowly, so without that a
     * copy would share this item's listener list.
     */
    private ListenerDispatcher<PropertyChangedListener, ValueEvent<String>> propertyDispatcher = newPropertyDispatcher();

    protected FormItem(String caption, FormItemInfo info) {
        this.caption = caption;
        this.info = info;
    }

    /**
     * Builds the item of the Item element's type and loads it; an unknown type is refused.
     */
    public static FormItem create(Element itemElement) {
        String type = itemElement.getAttribute("type");
        String caption = itemElement.getAttribute("caption");
        FormItemInfo info = new FormItemInfo(itemElement.getAttribute("name"));
        FormItem item;
        // Types are tried in this order and the first equal FormItemType wins; a type equal to
        // none reaches the exception before anything is loaded.
        if (StringFormItem.FormItemType.equals(type)) {
            item = new StringFormItem(caption, info);
        } else if (DecimalFormItem.FormItemType.equals(type)) {
            item = new DecimalFormItem(caption, info);
        } else if (IntegerFormItem.FormItemType.equals(type)) {
            item = new IntegerFormItem(caption, info);
        } else if (DateTimeFormItem.FormItemType.equals(type)) {
            item = new DateTimeFormItem(caption, info);
        } else if (OptionsFormItem.FormItemType.equals(type)) {
            item = new OptionsFormItem(caption, info);
        } else if (DataBoundFormItem.FormItemType.equals(type)) {
            item = new DataBoundFormItem(caption, info);
        } else if (ImageFormItem.FormItemType.equals(type)) {
            item = new ImageFormItem(caption, info);
        } else if (GroupFormItem.FormItemType.equals(type)) {
            item = new GroupFormItem(caption, info);
        } else if (RequestFormItem.FormItemType.equals(type)) {
            item = new RequestFormItem(caption, info);
        } else if (SignatureFormItem.FormItemType.equals(type)) {
            item = new SignatureFormItem(caption, info);
        } else {
            throw new IllegalArgumentException("Unknown form item type " + type);
        }
        // Loading runs after construction has finished, so a subclass's loadProperty sees its own
        // fields already set up.
        item.load(itemElement);
        return item;
    }

    /**
     * Each item gets its own dispatcher, which turns a ValueEvent into onPropertyChanged(source,
     * property name).
     */
    private static ListenerDispatcher<PropertyChangedListener, ValueEvent<String>> newPropertyDispatcher() {
        return new ListenerDispatcher<PropertyChangedListener, ValueEvent<String>>() {
            @Override
            protected void dispatch(PropertyChangedListener listener, ValueEvent<String> event) {
                listener.onPropertyChanged(event.getSource(), event.getValue());
            }
        };
    }

    public String getName() {
        return info.getName();
    }

    public String getCaption() {
        return caption;
    }

    public FormItemInfo getInfo() {
        return info;
    }

    public abstract String getTypeName();

    /**
     * The container (form or item group) that holds this item.
     */
    public FormDataContainer getContainer() {
        return container;
    }

    /**
     * Package-private, so only classes in this package attach an item to its container.
     */
    void setContainer(FormDataContainer container) {
        this.container = container;
    }

    /**
     * Reads the item's Property children, one name and value at a time.
     */
    public void load(Element itemElement) {
        // For example, a Property named "max" with value "10" arrives as loadProperty("max",
        // "10"); properties the subclass does not handle are dropped by the empty base method.
        for (Element property : XmlUtils.children(itemElement, "Property")) {
            loadProperty(property.getAttribute("name"), property.getAttribute("value"));
        }
    }

    protected void loadProperty(String name, String value) {
    }

    /**
     * Writes the item as an Item element of a new document; subclasses add their properties and
     * value.
     */
    protected Element toElement() {
        // The Item element becomes the root of its own new document; to place it in another
        // document it must first be imported or adopted there, as DOM requires.
        Document doc = XmlUtils.newDocument();
        Element element = doc.createElement("Item");
        element.setAttribute("type", getTypeName());
        element.setAttribute("name", getName());
        element.setAttribute("caption", caption);
        doc.appendChild(element);
        return element;
    }

    /**
     * The Property is created in doc but not appended; the caller adds it to the Item element.
     */
    protected Element createPropertyElement(Document doc, String name, String value) {
        Element property = doc.createElement("Property");
        property.setAttribute("name", name);
        property.setAttribute("value", value);
        return property;
    }

    public void registerPropertyChangedListener(PropertyChangedListener listener) {
        propertyDispatcher.addListener(listener);
    }

    public void unregisterPropertyChangedListener(PropertyChangedListener listener) {
        propertyDispatcher.removeListener(listener);
    }

    /**
     * The event's source is this item and its value is the name of the changed property.
     */
    protected void onPropertyChanged(String propertyName) {
        propertyDispatcher.dispatch(new ValueEvent<String>(this, propertyName));
    }

    /**
     * A copy with the same properties, in no container and with no listeners.
     */
    @Override
    public FormItem clone() {
        try {
            // The caption and info references are shared with the original; both are final here,
            // so sharing them is harmless.
            FormItem clone = (FormItem) super.clone();
            clone.container = null;
            // A new dispatcher means listeners of the original are not told of the copy's changes.
            clone.propertyDispatcher = newPropertyDispatcher();
            return clone;
        } catch (CloneNotSupportedException e) {
            // Not expected, since the class implements Cloneable; it is wrapped so clone declares
            // no checked exception.
            throw new IllegalStateException(e);
        }
    }
}
