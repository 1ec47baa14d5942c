package com.renvaro.business;

/**
 * Thrown when local data is to be encrypted or decrypted but the session holds no data key.
 */
public class EncryptionUnavailableException extends Exception {

    /**
     * The message is the only detail carried; there is no cause.
     */
    public EncryptionUnavailableException(String message) {
        super(message);
    }
}
