/*
 * Delivers a PropertyChangeEvent to a callback by unpacking its name, old value and new value.
 */
package com.renvaro.business;

import com.renvaro.common.ListenerDispatcher;

public class PropertyChangeDispatcher extends ListenerDispatcher<PropertyChangeCallback, PropertyChangeEvent> {

	@Override
	protected void dispatch(PropertyChangeCallback listener, PropertyChangeEvent e) {
		listener.onPropertyChanged(e.getName(), e.getOldValue(), e.getNewValue());

	}

}
