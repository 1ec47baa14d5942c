package com.renvaro.services.clientmanagement;

/**
 * Whether the service still supports the client and, where not, why and where to get an update.
 */
public class ClientCheckResponse {

    /**
     * supported is false where the answer lacks it. message and updateUrl are null where missing.
     */
    private final boolean supported;
    private final String message;
    private final String updateUrl;

    public ClientCheckResponse(boolean supported, String message, String updateUrl) {
        this.supported = supported;
        this.message = message;
        this.updateUrl = updateUrl;
    }

    public boolean isSupported() {
        return supported;
    }

    public String getMessage() {
        return message;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }
}
