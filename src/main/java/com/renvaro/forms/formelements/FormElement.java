package com.renvaro.forms.formelements;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;

import com.renvaro.common.PropertyChangedListener;
import com.renvaro.common.StringUtils;
import com.renvaro.forms.controls.ButtonControl;
import com.renvaro.forms.controls.Control;
import com.renvaro.forms.controls.LabelControl;
import com.renvaro.forms.controls.utils.ButtonClickListener;
import com.renvaro.forms.formelements.utils.AlignmentSetter;
import com.renvaro.forms.formelements.utils.CaptionResolver;
import com.renvaro.forms.formelements.utils.ValidationError;
import com.renvaro.forms.rendering.RenderMode;
import com.renvaro.forms.structure.FormDataContainer;
import com.renvaro.forms.structure.XmlUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * One element of a block's page, read from
 * {@code <Element type=".." id=".." item=".."><Property name=".." value=".."/>
 * <Translation language="fr" name="Caption" value=".."/>...</Element>}. It makes no control of
 * its own: the navigator builds one of getControlType() and hands it over with setControl, and
 * the element then pushes its display properties into it (caption, colour, font, visibility,
 * read-only).
 */
public abstract class FormElement implements ValidatingElement, PropertyChangedListener {

    /**
     * Compared with FontFamily case-sensitively in createTypeface.
     */
    public static final String FONT_NAME_COURIER_NEW = "Courier New";

    private final FormDataContainer container;
    private final Class<?> controlType;
    /**
     * Values keep their raw text. A later Property with the same name replaces an earlier one.
     */
    private final Map<String, String> properties = new HashMap<>();
    /**
     * Only translations into the device's language at load time are kept, keyed by property name.
     */
    private final Map<String, String> translations = new HashMap<>();
    private String id;
    private String formItemName;
    private Control control;

    /**
     * An element made with no control type must never be handed a control, because setControl
     * calls isInstance on it.
     */
    protected FormElement(FormDataContainer container, Class<?> controlType) {
        this.container = container;
        this.controlType = controlType;
    }

    protected FormElement(FormDataContainer container) {
        this(container, null);
    }

    /**
     * Reads the element's id, item name, properties and the translations into the device's
     * language.
     */
    public void load(Element element) {
        // getAttribute gives "" for a missing attribute, so after load neither id nor item name is
        // null.
        id = element.getAttribute("id");
        formItemName = element.getAttribute("item");
        for (Element property : XmlUtils.children(element, "Property")) {
            properties.put(property.getAttribute("name"), property.getAttribute("value"));
        }
        for (Element translation : XmlUtils.children(element, "Translation")) {
            // Matched on the language code alone, e.g. "fr" serves both fr-FR and fr-CA.
            if (translation.getAttribute("language").equals(Locale.getDefault().getLanguage())) {
                translations.put(translation.getAttribute("name"), translation.getAttribute("value"));
            }
        }
    }

    public FormDataContainer getContainer() {
        return container;
    }

    public String getId() {
        return id;
    }

    /**
     * The name of the item the element shows, or "" for none.
     */
    public String getFormItemName() {
        return formItemName;
    }

    public Map<String, String> getTranslations() {
        return translations;
    }

    /**
     * Null when the form sets no such property.
     */
    protected String getProperty(String name) {
        return properties.get(name);
    }

    /**
     * Anything but "true", in any case, reads as false. An empty or missing value takes the
     * default.
     */
    protected boolean getBoolean(String name, boolean defaultValue) {
        String value = properties.get(name);
        return StringUtils.isNullOrEmpty(value) ? defaultValue : Boolean.parseBoolean(value);
    }

    /**
     * Surrounding spaces are allowed, e.g. " 35 " gives 35. A value that is not a whole number
     * throws NumberFormatException.
     */
    protected int getInteger(String name, int defaultValue) {
        String value = properties.get(name);
        return StringUtils.isNullOrEmpty(value) ? defaultValue : Integer.parseInt(value.trim());
    }

    public String getCaption() {
        return getProperty("Caption");
    }

    /**
     * The caption in the device's language where the form has it.
     */
    public String getHeaderText() {
        return CaptionResolver.resolve(getTranslations(), getId(), "Caption", getCaption());
    }

    public String getColour() {
        return getProperty("Colour");
    }

    public boolean isBold() {
        return getBoolean("Bold", false);
    }

    public String getFontFamily() {
        return getProperty("FontFamily");
    }

    public boolean isItalic() {
        return getBoolean("Italic", false);
    }

    public boolean isUnderline() {
        return getBoolean("Underline", false);
    }

    public boolean isVisible() {
        return getBoolean("Visible", true);
    }

    public boolean isEnabled() {
        return getBoolean("Enabled", true);
    }

    /**
     * The share of the row the caption takes, in percent; 0 hides the caption.
     */
    public int getCaptionWidth() {
        // With no width set, the caption takes 40% of the row.
        return getInteger("CaptionWidth", 40);
    }

    public String getNavigateUrl() {
        return getProperty("NavigateUrl");
    }

    /**
     * The "Alignment" property: Left (the default), Center or Right.
     */
    public AlignmentSetter getAlignment() {
        String alignment = getProperty("Alignment");
        // Any other value, including a missing one or lower-case "center", gives left.
        return new AlignmentSetter("Center".equals(alignment) ? Gravity.CENTER_HORIZONTAL
                : "Right".equals(alignment) ? Gravity.RIGHT : Gravity.LEFT);
    }

    /**
     * The control's typeface from the bold flag and font family; italic and underline are set on
     * the control separately.
     */
    public Typeface createTypeface() {
        int typefaceStyle = isBold() ? Typeface.BOLD : Typeface.NORMAL;
        // Only the exact family name "Courier New" maps to monospace; any other value, including
        // null, falls back to sans-serif.
        Typeface typefaceFont = FONT_NAME_COURIER_NEW.equals(getFontFamily()) ? Typeface.MONOSPACE : Typeface.SANS_SERIF;
        return Typeface.create(typefaceFont, typefaceStyle);
    }

    public Class<?> getControlType() {
        return controlType;
    }

    public Control getControl() {
        return control;
    }

    /**
     * Takes the control the navigator built of getControlType() and prepares it.
     */
    public void setControl(Control control, RenderMode renderMode) {
        // Checked before storing, so a control of the wrong type leaves the old one in place.
        if (!getControlType().isInstance(control)) {
            throw new IllegalArgumentException("The control is not of the expected type");
        }
        this.control = control;
        // Runs for every control handed over, so a new control gets all the properties again.
        prepareControl();
    }

    public void clearControl() {
        // After this, show and hide throw IllegalStateException until a control is set again.
        control = null;
    }

    protected void checkControl() {
        if (getControl() == null) {
            throw new IllegalStateException("The element " + getId() + " has no control");
        }
    }

    /**
     * Pushes the display properties into the control: a caption's text, font, colour and link, a
     * button's text, font, colour and alignment, and for every control its visibility and
     * whether it can be changed.
     */
    public void prepareControl() {
        // Must run only once a control is set.
        Control control = getControl();
        if (control instanceof LabelControl) {
            LabelControl label = (LabelControl) control;
            label.setTypeface(createTypeface());
            label.setItalic(isItalic());
            label.setUnderline(isUnderline());
            label.setCaption(getHeaderText());
            label.setCaptionWidthPercentage(getCaptionWidth());
            label.setForeColor(getColour());
            label.setNavigateUrl(getNavigateUrl());
        } else if (control instanceof ButtonControl) {
            ButtonControl button = (ButtonControl) control;
            // ButtonControl ignores text while its width is 0.
            button.setButtonWidthPercentage(getInteger("ButtonWidth", 100));
            button.setTypeface(createTypeface());
            button.setText(getHeaderText());
            button.setColour(getColour());
            // A disabled button also becomes read-only below.
            button.setEnabled(isEnabled());
            button.setAlignment(getAlignment());
        }
        control.setVisible(isVisible());
        // Only ever sets read-only. An enabled element leaves the control's read-only state as it
        // was.
        if (!isEnabled()) {
            control.setReadOnly(true);
        }
    }

    /**
     * Shows the control; an element that listens for button clicks is told of its button's.
     */
    public void show() {
        checkControl();
        // The cast assumes a listening element's control is a ButtonControl; CallButtonElement and
        // EventButtonElement both build one.
        if (this instanceof ButtonClickListener) {
            ((ButtonControl) getControl()).addButtonClickedListener((ButtonClickListener) this);
        }
        getControl().show();
    }

    public void hide() {
        checkControl();
        // Undoes the add in show, so show and hide stay paired.
        if (this instanceof ButtonClickListener) {
            ((ButtonControl) getControl()).removeButtonClickedListener((ButtonClickListener) this);
        }
        getControl().hide();
    }

    public boolean canReceiveFocus() {
        // No element takes focus unless a subclass says so.
        return false;
    }

    public void focus() {
        // Without a control this does nothing, unlike show and hide.
        if (getControl() != null) {
            getControl().focus();
        }
    }

    public boolean isFocused() {
        return getControl() != null && getControl().hasFocus();
    }

    /**
     * Moves the value shown by the control into the item; elements without a value have none to
     * move.
     */
    @Override
    public void saveValue() {
    }

    /**
     * An element with nothing to check adds no errors.
     */
    @Override
    public void validate(Collection<ValidationError> errors) {
    }

    /**
     * Routes a change of one of the element's own properties and a change of a property of its
     * item.
     */
    @Override
    public void onPropertyChanged(Object sender, String propertyName) {
        // An identity test: only this element counts as its own sender, and any other sender is
        // taken to be its item.
        if (sender == this) {
            onElementPropertyChanged(propertyName);
        } else {
            onItemPropertyChanged(propertyName);
        }
    }

    protected void onElementPropertyChanged(String propertyName) {
    }

    protected void onItemPropertyChanged(String propertyName) {
    }

    protected static void runOnMainThread(Runnable action) {
        // Posts even when already on the main thread, so the action always runs later and never
        // inside the caller.
        new Handler(Looper.getMainLooper()).post(action);
    }
}
