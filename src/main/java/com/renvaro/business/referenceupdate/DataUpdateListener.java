package com.renvaro.business.referenceupdate;

import com.renvaro.common.ValueEvent;

/**
 * Hears the progress of a reference data update.
 */
public interface DataUpdateListener
{
    /**
     * Called on the updating thread: once with a null current before any download, then once after
     * each item.
     */
    void onDataUpdate(ValueEvent<UpdateProgress> progress);
}
