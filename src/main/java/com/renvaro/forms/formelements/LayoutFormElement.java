package com.renvaro.forms.formelements;

import com.renvaro.forms.navigation.LayoutElement;
import com.renvaro.forms.navigation.LayoutType;
import com.renvaro.forms.structure.Block;

/**
 * An element that only lays the page out: it has no control to show or hide.
 */
public abstract class LayoutFormElement extends FormElement implements LayoutElement {

    private final LayoutType layoutType;

    protected LayoutFormElement(Block block, LayoutType layoutType) {
        // Built without a control type, so show and hide have nothing to act on. Only the layout
        // type sets the element's effect.
        super(block.getContainer());
        this.layoutType = layoutType;
    }

    @Override
    public LayoutType getLayoutType() {
        return layoutType;
    }

    @Override
    public void show() {
    }

    @Override
    public void hide() {
    }
}
