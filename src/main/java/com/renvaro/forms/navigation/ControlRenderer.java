package com.renvaro.forms.navigation;

import com.renvaro.forms.structure.ItemGroup;

/**
 * The navigator as its controls see it: a branch button jumps to a branch, and a group control
 * opens one of its item groups as a sub-form and listens for it to be completed or cancelled.
 */
public interface ControlRenderer {

    /**
     * Opens the group as a sub-form. Its completion and cancellation reach the listeners added
     * below.
     */
    void onGroupStart(String groupId, ItemGroup group);

    void jumpTo(String branchName);

    void addGroupListener(ItemGroupCompleteListener listener);

    void removeGroupListener(ItemGroupCompleteListener listener);

    void addCancelListener(ItemGroupCancelListener listener);

    void removeCancelListener(ItemGroupCancelListener listener);
}
