package com.renvaro.business;

/**
 * Thrown when a request needs a signed-in user and there is no current session.
 */
public class AuthenticationException extends Exception {
}
