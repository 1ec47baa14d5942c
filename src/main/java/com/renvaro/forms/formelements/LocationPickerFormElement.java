/*
 * Binds a location picker control to two decimal form items holding latitude and longitude, and
 * keeps them in step in both directions. Item changes are posted to the main looper and pushed
 * into the control, while control changes are written straight back into both items. show picks
 * the first position to display from the items or from the predefined location, registers the
 * listeners and then asks for location permission if needed. clearControl undoes the listener
 * registrations and drops the control, and the null checks in the update methods depend on that.
 * Addresses are turned into coordinates through the attached control's geocoder.
 */
package com.renvaro.forms.formelements;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.renvaro.logging.Logger;
import com.renvaro.forms.controls.Control;
import com.renvaro.forms.controls.FormControl;
import com.renvaro.forms.controls.LocationPickerControl;
import com.renvaro.forms.controls.utils.ActivityUtils;
import com.renvaro.forms.controls.utils.ValueChangedListener;
import com.renvaro.forms.events.FormItemValueChangedListener;
import com.renvaro.forms.formelements.utils.CaptionResolver;
import com.renvaro.forms.formelements.utils.LocationPermissions;
import com.renvaro.forms.formelements.utils.LocationProvider;
import com.renvaro.forms.formitems.DecimalFormItem;
import com.renvaro.forms.rendering.RenderMode;
import com.renvaro.forms.structure.Block;
import com.renvaro.forms.structure.FormItem;
import com.renvaro.selfservice.forms.annotations.FormElementType;
import com.renvaro.services.logging.LogLevel;

import java.io.IOException;
import java.util.List;

@FormElementType(name = "LocationPicker")
public class LocationPickerFormElement extends LocationPickerFormElementBase implements ValueChangedListener, LocationProvider {

    /**
     * Null until setControl runs and again after clearControl; the posted item updates check for
     * null, but prepareControl, clearControl and onFormControlValueChanged assume it is attached.
     */
    private LocationPickerControl control;

    public LocationPickerFormElement(final Block block) {
        super(block.getContainer());
    }

    @Override
    protected void onPredefinedLocationChanged() {

    }

    /**
     * Returns {latitude, longitude} for the first geocoder match, or null when no control is
     * attached, the lookup fails with an IOException, or the geocoder answers null or a list that
     * does not hold exactly one address.
     */
    @Override
    protected double[] lookUpLocation(String address1, String address2) {
        if(this.control == null) {
            return null;
        }
        try {
            // The two parts are joined with a comma and a space, so "A" and "B" become the query
            // "A, B".
            String locationAddress = address1 + ", " + address2;
            Geocoder geocoder = this.control.getGeocoder();
            // At most one result is requested, so a size other than 1 means no match was found; the
            // geocoder may also answer null for no match or no backend.
            List<Address> addresses = geocoder.getFromLocationName(locationAddress, 1);
            if(addresses == null || addresses.size() != 1) {
                return null;
            } else {
                Address address = addresses.get(0);
                double[] location = {address.getLatitude(), address.getLongitude()};
                return location;
            }
        } catch (IOException e) {
            return null;
        }
    }


    /**
     * The category is ignored; the answer is always the predefined location, which may be null.
     */
    @Override
    public double[] getLocation(String locationTypeCategory) {
        return getPredefinedLocation();
    }

    /**
     * Any other control type is rejected before the field changes, so a failed call leaves the
     * previous control in place; prepareControl runs on every successful call.
     */
    @Override
    public void setControl(final Control control, RenderMode renderMode) {
        if(control instanceof LocationPickerControl) {
            this.control = (LocationPickerControl) control;
        } else {
            throw new IllegalArgumentException("The control is not of the expected type");
        }
        prepareControl();
    }

    /**
     * The resolved caption is used twice, as the label and as the map marker title. The element
     * also registers itself as the control's location provider, and the base class preparation
     * runs last.
     */
    @Override
    public void prepareControl() {
        control.setElementId(getId());
        control.setTypeface(createTypeface());
        control.setCaption(CaptionResolver.resolve(this.getTranslations(), getId(), "Caption", getCaption()));
        control.setCaptionWidthPercentage(getCaptionWidth());
        control.setNavigateUrl(getNavigateUrl());
        control.setForeColor(getColour());
        control.setItalic(isItalic());
        control.setUnderline(isUnderline());
        control.setVisible(isVisible());
        control.setLocationProvider(this);
        control.setCurrentLocationButtonText(getCurrentLocationButtonText());
        control.setPredefLocationButtonText(getPredefinedLocationButtonText());
        control.setCurrentLocationButtonVisible(isShowCurrentLocationButton());
        control.setPredefLocationButtonVisible(isShowPredefinedLocationButton());
        control.setClickingCurrentLocationOpensMap(isCurrentLocationButtonShowsMap());
        control.setClickingPredefLocationOpensMap(isPredefinedLocationButtonShowsMap());
        control.setMarkerTitle(CaptionResolver.resolve(this.getTranslations(), getId(), "Caption", getCaption()));
        super.prepareControl();
    }

    /**
     * Expects a control to be attached. It removes the listeners that show added, and nulling the
     * control makes item updates that were already posted do nothing.
     */
    @Override
    public void clearControl() {
        control.removeValueChangedListener(this);
        DecimalFormItem latitudeItem = getLatitudeItem();
        if (latitudeItem != null) {
            latitudeItem.unregisterFormItemValueChangedListener(latitudeListener);
        }

        DecimalFormItem longitudeItem = getLongitudeItem();
        if (longitudeItem != null) {
            longitudeItem.unregisterFormItemValueChangedListener(longitudeListener);
        }
        this.control = null;
    }

    @Override
    public void saveValue() {

    }

    @Override
    public LocationPickerControl getControl() {
        return control;
    }

    @Override
    public Class<?> getControlType() {
        return LocationPickerControl.class;
    }

    /**
     * Item values can change on any thread, so the control update is posted to the main looper
     * instead of running on the caller's thread.
     */
    private FormItemValueChangedListener latitudeListener = new FormItemValueChangedListener() {
        @Override
        public void onFormItemValueChanged(final FormItem sender, Object value) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateLatitudeControl();
                }
            });
        }
    };


    private FormItemValueChangedListener longitudeListener = new FormItemValueChangedListener() {
        @Override
        public void onFormItemValueChanged(final FormItem sender, Object value) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateLongitudeControl();
                }
            });
        }
    };


    /**
     * Text and visibility changes are posted to the main looper. The two map-opening flags are set
     * at once on the calling thread. A Caption change refreshes only the marker title. Base class
     * handling runs in every case, even with no control.
     */
    @Override
    protected void onElementPropertyChanged(String propertyName) {
        if(control != null) {
            // The posted updates use the control attached now, as clearControl may drop the field
            // before they run.
            final LocationPickerControl control = this.control;
            if ("Caption".equals(propertyName)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        control.setMarkerTitle(CaptionResolver.resolve(LocationPickerFormElement.this.getTranslations(), LocationPickerFormElement.this.getId(), "Caption", getCaption()));
                    }
                });
            } else if ("currentLocationButtonText".equals(propertyName)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        control.setCurrentLocationButtonText(getCurrentLocationButtonText());
                    }
                });
            } else if ("currentLocationButtonShowsMap".equals(propertyName)) {
                control.setClickingCurrentLocationOpensMap(isCurrentLocationButtonShowsMap());
            } else if ("predefinedLocationButtonText".equals(propertyName)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        control.setPredefLocationButtonText(getPredefinedLocationButtonText());
                    }
                });
            } else if ("predefinedLocationButtonShowsMap".equals(propertyName)) {
                control.setClickingPredefLocationOpensMap(isPredefinedLocationButtonShowsMap());
            } else if ("predefinedLocationType".equals(propertyName)) {
               // None for the moment
            } else if ("showPredefinedLocationButton".equals(propertyName)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        control.setPredefLocationButtonVisible(isShowPredefinedLocationButton());
                    }
                });
            } else if ("showCurrentLocationButton".equals(propertyName)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        control.setCurrentLocationButtonVisible(isShowCurrentLocationButton());
                    }
                });
            }
        }
        super.onElementPropertyChanged(propertyName);
    }

    @Override
    public void show() {
        checkControl();
        final DecimalFormItem latitudeItem = getLatitudeItem();
        if (latitudeItem != null) {
            latitudeItem.registerFormItemValueChangedListener(latitudeListener);
        }
        final DecimalFormItem longitudeItem = getLongitudeItem();
        if (longitudeItem != null) {
            longitudeItem.registerFormItemValueChangedListener(longitudeListener);
        }

        // Both items must exist and hold values; if either is missing or empty the items cannot
        // supply a position.
        boolean bHaveBoth = latitudeItem != null && longitudeItem != null && latitudeItem.getValue() != null && longitudeItem.getValue() != null;
        // For example, with a predefined location of {51.5, -0.1} and items holding 51.5 and -0.1,
        // bIsSet is true and the items are not written again.
        boolean bIsSet = bHaveBoth && getPredefinedLocation() != null &&
                latitudeItem.getValue() == getPredefinedLocation()[0] &&
                longitudeItem.getValue() == getPredefinedLocation()[1];
        // Items hold their own position that differs from the predefined one, so they win and are
        // shown as they are.
        if(bHaveBoth && !bIsSet) {
            this.control.setLatitude(latitudeItem.getValue());
            this.control.setLongitude(longitudeItem.getValue());
        } else {
            // With no predefined location and no full pair in the items, the control is given no
            // initial position here.
            if(getPredefinedLocation() != null) {
                final double[] predefined = getPredefinedLocation();
                // The control shows the predefined location at once; unless the items hold it
                // already, it is written into those that exist on a background thread.
                this.control.setLatitude(predefined[0]);
                this.control.setLongitude(predefined[1]);
                if(!bIsSet) {
                    // Store the predefined location in the form items off the UI thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (latitudeItem != null) {
                                latitudeItem.setValue(predefined[0]);
                            }
                            if (longitudeItem != null) {
                                longitudeItem.setValue(predefined[1]);
                            }
                        }
                    }).start();
                }

                // The current-location attempt is made only on this predefined-location path and
                // only when its button is shown.
                if (isShowCurrentLocationButton()) {
                    this.control.tryAndUpdateToCurrentLocation();
                }
            }
        }
        // From here on, picks made in the control flow back into the items through
        // onFormControlValueChanged.
        control.addValueChangedListener(this);

        this.control.show();

        // The permission request comes after the control is shown. A dead activity only skips that
        // request and logs a warning; the control stays shown.
        Activity activity = this.control.getActivity();
        if(ActivityUtils.isActivityDead(activity)){
            Logger.log(LogLevel.Warning, "No activity for fragment, so partially aborting operation on " + this.getClass().getSimpleName());
        } else {
            if(LocationPermissions.isPermissionRequired(activity)) {
                if (!LocationPermissions.hasPermission(activity)) {
                    LocationPermissions.requestPermission(activity);
                }
            }
        }
    }

    /**
     * A change posted before clearControl ran finds no control and is dropped.
     */
    protected void updateLongitudeControl() {
        if (this.control != null) {
            this.control.setLongitude(getLongitudeItem().getValue());
        }
    }

    /**
     * The item is assumed to exist, which holds because its listener is registered only when
     * getLatitudeItem returned an item.
     */
    protected void updateLatitudeControl() {
        if (this.control != null) {
            this.control.setLatitude(getLatitudeItem().getValue());
        }
    }

    @Override
    public void hide() {
        checkControl();
        control.hide();
    }

    /**
     * Both items are written on every change, even if only one coordinate moved; a missing item is
     * skipped.
     */
    @Override
    public void onFormControlValueChanged(FormControl formControl) {
        DecimalFormItem latitudeItem = getLatitudeItem();
        if (latitudeItem != null) {
            latitudeItem.setValue(control.getLatitude());
        }

        DecimalFormItem longitudeItem = getLongitudeItem();
        if (longitudeItem != null) {
            longitudeItem.setValue(control.getLongitude());
        }
    }
}
