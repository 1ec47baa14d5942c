package com.renvaro.forms.navigation;

/**
 * An element of a block that shapes the pages instead of showing a control: a page break, a
 * column break or a hidden element.
 */
public interface LayoutElement {

    /**
     * Elements without this interface show a control instead of shaping pages.
     */
    LayoutType getLayoutType();
}
