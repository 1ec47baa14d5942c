/*
 * Mutable holder for the four values that ClientManagementService.checkClient sends. Each getter
 * feeds one named argument of the call, and the platform enum and the version go as their text
 * form.
 */
package com.renvaro.services.clientmanagement;

/**
 * What the client tells the Client Management service about itself.
 */
public class ClientCheckRequest {

    private ClientPlatform platform;
    private String osVersion;
    /**
     * Sent as its toString text; a field left unset is passed to args as null.
     */
    private ClientVersion clientVersion;
    private String deviceName;

    public ClientPlatform getPlatform() { return platform; }
    public void setPlatform(ClientPlatform value) { platform = value; }
    public String getOsVersion() { return osVersion; }
    public void setOsVersion(String value) { osVersion = value; }
    public ClientVersion getClientVersion() { return clientVersion; }
    public void setClientVersion(ClientVersion value) { clientVersion = value; }
    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String value) { deviceName = value; }
}
