package com.renvaro.business.referenceupdate;

import java.util.EventObject;

/**
 * Sent once an update has written new or changed reference data items.
 */
public class ReferenceUpdateEvent extends EventObject
{
    /**
     * The source is the ReferenceUpdateService that ran the update.
     */
    public ReferenceUpdateEvent(Object source)
    {
        super(source);
    }
}
