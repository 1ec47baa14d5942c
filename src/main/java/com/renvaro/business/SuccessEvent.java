/*
 * Event bound to a source object, holding a success flag that defaults to true and a null error.
 */
package com.renvaro.business;

public class SuccessEvent extends java.util.EventObject {

	public SuccessEvent(Object source) {
		super(source);
	}
	
	private boolean succeeded = true;

	private Throwable error = null;

}
