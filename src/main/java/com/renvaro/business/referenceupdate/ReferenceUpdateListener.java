package com.renvaro.business.referenceupdate;

/**
 * Hears that reference data items were changed on the device.
 */
public interface ReferenceUpdateListener
{
    /**
     * Heard at most once per update, whenever any item was written, even if the update then
     * failed.
     */
    void onReferenceUpdate(ReferenceUpdateEvent event);
}
