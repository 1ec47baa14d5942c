/*
 * Button control that, on a click, asks the renderer it was given to jump to its branch name and
 * then runs the normal click handling from ButtonControl.
 */
package com.renvaro.forms.controls;

import android.app.Fragment;

import com.renvaro.forms.navigation.ControlRenderer;
import com.renvaro.forms.navigation.RetainedGroupListener;

public class BranchButtonControl extends ButtonControl implements RetainedGroupListener {
    private String branchName;
    private ControlRenderer renderer;

    public BranchButtonControl(Fragment parentFragment) {
        super(parentFragment);
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    @Override
    protected void fireClick() {
        // With no renderer set, the click still reaches the listeners but no jump happens.
        if (renderer != null) {
            renderer.jumpTo(getBranchName());
        }

        super.fireClick();
    }

    @Override
    public void setRenderer(ControlRenderer controlRenderer) {
        this.renderer = controlRenderer;
    }
}
