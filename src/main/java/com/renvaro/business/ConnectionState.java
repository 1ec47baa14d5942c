package com.renvaro.business;

/**
 * State of the connection to the back end. The order matters: every state from Online on counts
 * as connected.
 */
public enum ConnectionState {
    Offline,
    Disrupted,
    /**
     * Keep Online last; a state added after it would count as connected.
     */
    Online
}
