package com.renvaro.business.forms;

import java.util.UUID;

/**
 * A form as read from its file: the header that identifies it.
 */
public interface FormDefinition {
    UUID getId();

    String getName();
}
