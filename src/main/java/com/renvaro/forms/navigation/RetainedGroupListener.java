package com.renvaro.forms.navigation;

/**
 * A control that asks the renderer to navigate (into a branch or an item group) is handed the
 * renderer when it is created.
 */
public interface RetainedGroupListener {

    /**
     * The renderer is kept so that jumpTo, onGroupStart and the group listeners can be used later.
     */
    void setRenderer(ControlRenderer renderer);
}
