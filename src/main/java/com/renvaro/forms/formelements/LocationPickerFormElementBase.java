package com.renvaro.forms.formelements;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.common.StringUtils;
import com.renvaro.forms.controls.LocationPickerControl;
import com.renvaro.forms.formitems.DecimalFormItem;
import com.renvaro.forms.structure.FormDataContainer;
import com.renvaro.resources.R;

/**
 * The properties of a location picker: the decimal items it writes the latitude and longitude
 * into (latitudeItem, longitudeItem), its two buttons (currentLocationButtonText,
 * showCurrentLocationButton, currentLocationButtonShowsMap and the same for predefinedLocation)
 * and the predefined location, found from the address predefinedAddress1, predefinedAddress2.
 */
public abstract class LocationPickerFormElementBase extends FormElement {

    /**
     * Cached once found. While lookups fail, each call looks up again.
     */
    private double[] predefinedLocation;

    protected LocationPickerFormElementBase(FormDataContainer container) {
        super(container, LocationPickerControl.class);
    }

    /** The layout's word ("Here") where the form gives none. */
    public String getCurrentLocationButtonText() {
        String text = getProperty("currentLocationButtonText");
        return text != null ? text : AndroidContext.getContext().getString(R.string.location_here);
    }

    /** The layout's word ("Home") where the form gives none. */
    public String getPredefinedLocationButtonText() {
        String text = getProperty("predefinedLocationButtonText");
        return text != null ? text : AndroidContext.getContext().getString(R.string.location_home);
    }

    public boolean isShowCurrentLocationButton() {
        // By default the current-location button is shown and the predefined one is hidden.
        return getBoolean("showCurrentLocationButton", true);
    }

    public boolean isShowPredefinedLocationButton() {
        return getBoolean("showPredefinedLocationButton", false);
    }

    public boolean isCurrentLocationButtonShowsMap() {
        return getBoolean("currentLocationButtonShowsMap", false);
    }

    public boolean isPredefinedLocationButtonShowsMap() {
        return getBoolean("predefinedLocationButtonShowsMap", false);
    }

    /**
     * The items are looked up each time, so inside a sub-form they are those of the group being
     * edited.
     */
    public DecimalFormItem getLatitudeItem() {
        // The cast fails if the named item isn't a decimal item.
        return (DecimalFormItem) getContainer().getFormItem(getProperty("latitudeItem"));
    }

    public DecimalFormItem getLongitudeItem() {
        return (DecimalFormItem) getContainer().getFormItem(getProperty("longitudeItem"));
    }

    /**
     * {latitude, longitude} of the predefined address, looked up the first time it is asked for;
     * null while there is no address or it can't be found.
     */
    public double[] getPredefinedLocation() {
        String address1 = getProperty("predefinedAddress1");
        // Once a location is cached, later changes to the address properties are not looked up.
        if (predefinedLocation == null && !StringUtils.isNullOrEmpty(address1)) {
            predefinedLocation = lookUpLocation(address1, getProperty("predefinedAddress2"));
            if (predefinedLocation != null) {
                // Fired only when a lookup finds a location, so at most once per element.
                onPredefinedLocationChanged();
            }
        }
        return predefinedLocation;
    }

    protected abstract void onPredefinedLocationChanged();

    /**
     * {latitude, longitude} of the address, or null where it can't be found.
     */
    protected abstract double[] lookUpLocation(String address1, String address2);
}
