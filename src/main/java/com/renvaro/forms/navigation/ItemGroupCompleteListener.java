package com.renvaro.forms.navigation;

/**
 * Told when the item group being edited has been completed.
 */
public interface ItemGroupCompleteListener {

    /**
     * Register through ControlRenderer.addGroupListener, and remove with removeGroupListener.
     */
    void onItemGroupComplete();
}
