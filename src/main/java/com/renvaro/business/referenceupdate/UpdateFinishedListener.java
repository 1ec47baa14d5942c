package com.renvaro.business.referenceupdate;

/**
 * Hears the end of a reference data update.
 */
public interface UpdateFinishedListener
{
    void onUpdateFinished(UpdateResult result);
}
