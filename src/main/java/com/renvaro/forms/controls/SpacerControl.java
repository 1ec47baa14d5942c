/*
 * An empty form control that only takes up vertical space, sized from numberOfRows.
 */
package com.renvaro.forms.controls;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

public class SpacerControl extends FormControl {

    private Double numberOfRows;

    public Double getNumberOfRows() {

        return numberOfRows;
    }

    public void setNumberOfRows(Double number) {

        numberOfRows = number;

        updateLayout();
    }

    public SpacerControl(Fragment fragment) {

        super(fragment);
    }

    /**
     * Height is built from a scaled 5-unit offset: three offsets, one more for a label and ten per
     * row, plus two offsets of padding, at 1 px wide. With offset 10 and 2 rows: 30 + 10 + 200 =
     * 240, then 260. numberOfRows is unboxed, so it must be set once the view exists.
     */
    public void updateLayout() {

        View view = getRootView();
        if(view != null) {
            int offset = (int) getScaledY(5);
            int labelSize = (offset * 1);
            int buttonSize = (offset * 10);
            int height = offset * 3 + labelSize + (int) (numberOfRows * buttonSize);
            view.setLayoutParams(new LinearLayout.LayoutParams(1, height + offset * 2));
        }
    }

    @Override
    protected View createView(Activity containingActivity) {

        View rootView = new View(containingActivity);

        updateLayout();

        return rootView;
    }

    @Override
    protected View getFocusView() {
        return getRootView();
    }


}
