package com.renvaro.forms.navigation;

/**
 * Told when the editing of an item group has been cancelled.
 */
public interface ItemGroupCancelListener {

    /**
     * Register through ControlRenderer.addCancelListener, and remove with removeCancelListener.
     */
    void onItemGroupCancelled();
}
