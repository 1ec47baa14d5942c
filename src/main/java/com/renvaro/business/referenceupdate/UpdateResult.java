package com.renvaro.business.referenceupdate;

/**
 * How a reference data update ended.
 */
public enum UpdateResult
{
    /**
     * Failed wins even when some items were already written.
     */
    NoChanges,
    Updated,
    Failed
}
