package com.renvaro.services.context;

import java.util.UUID;

/**
 * A notification from the server: its id, to acknowledge it by, and its type, which names the
 * job that deals with it.
 */
public class ServiceContext {

    private final UUID id;
    private final String type;

    /**
     * Both values are kept as given; neither is checked here.
     */
    public ServiceContext(UUID id, String type) {
        this.id = id;
        this.type = type;
    }

    public UUID getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
