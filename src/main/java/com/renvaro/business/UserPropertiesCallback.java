/*
 * Receives a UserProperties instance once the properties have been loaded.
 */
package com.renvaro.business;

public interface UserPropertiesCallback {

	void onPropertiesLoaded(UserProperties properties);

}
