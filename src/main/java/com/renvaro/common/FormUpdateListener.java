package com.renvaro.common;

/**
 * Told when a group form item's groups were updated as a whole (loaded, or one of them edited).
 */
public interface FormUpdateListener {
    /**
     * Called after the groups changed as a whole, with the changed item as sender.
     */
    void onGroupFormItemUpdated(Object sender);
}
