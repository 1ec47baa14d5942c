/*
 * Passes the UserProperties carried by a ValueEvent to a callback's onPropertiesLoaded.
 */
package com.renvaro.business;

import com.renvaro.common.ListenerDispatcher;
import com.renvaro.common.ValueEvent;

public class UserPropertiesDispatcher extends ListenerDispatcher<UserPropertiesCallback, ValueEvent<UserProperties>> {

	@Override
	protected void dispatch(UserPropertiesCallback listener, ValueEvent<UserProperties> e) {
		listener.onPropertiesLoaded(e.getValue());

	}

}
