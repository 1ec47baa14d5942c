/*
 * Receives a property's name together with its old and new string values.
 */
package com.renvaro.business;

public interface PropertyChangeCallback {

	void onPropertyChanged(String name, String oldValue, String newValue);

}
