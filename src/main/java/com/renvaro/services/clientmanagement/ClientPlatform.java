package com.renvaro.services.clientmanagement;

/**
 * The platform a client runs on.
 */
public enum ClientPlatform {
    /**
     * Sent by its name, as the text "Android".
     */
    Android
}
