/*
 * Base for form controls. It holds the owning Fragment, builds the root view through the
 * subclass's createView when initialise runs, and routes focus and read-only state through the
 * subclass's getFocusView. Visibility depends on two flags: shown, set by show and hide, and
 * visible, set by setVisible. The root view is made visible only when both are true. Value-change
 * listeners sit in a set that is locked on itself and are called on a new thread. initialise must
 * run before any method that uses the root view.
 */
package com.renvaro.forms.controls;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.renvaro.logging.Logger;
import com.renvaro.forms.controls.utils.ActivityUtils;
import com.renvaro.forms.controls.utils.ValueChangedListener;
import com.renvaro.forms.structure.ErrorMessage;
import com.renvaro.services.logging.LogLevel;

import java.util.Collection;
import java.util.HashSet;

public abstract class FormControl implements Control
{


    private Fragment fragment;


    private View rootView;

    /**
     * Stays at (1, 1) here, so getScaledX(10) and getScaledY(10) both return 10.0.
     */
    private PointF scale = new PointF(1, 1);

    /**
     * Both flags start false, so a control stays hidden until it has been both shown and made
     * visible.
     */
    private boolean shown;
    private boolean visible;
    private boolean pending = false;


    /**
     * A HashSet, so adding the same listener twice registers it only once, and the call order is
     * unspecified.
     */
    public Collection<ValueChangedListener> valueChangedListeners  = new HashSet<ValueChangedListener>();
    private int selectedIndex;
    protected FormControl(Fragment fragment) {
        this.pending = false;
        this.selectedIndex = -1;

        this.fragment = fragment;
    }

    @Override
    public final void initialise() {
        // The activity is read from the fragment at call time, so this must run while the fragment
        // is attached.
        rootView = createView(fragment.getActivity());
    }

    public final View getRootView() {
        return rootView;
    }

    protected void notifyValueChanged() {
        // Each notification runs on a new thread, so listeners run off the UI thread. They are
        // called while the set is locked, so add and remove wait until every listener has
        // returned.
        new Thread(new Runnable() {
            public void run() {
                synchronized (valueChangedListeners) {
                    for (ValueChangedListener listener : valueChangedListeners) {
                        listener.onFormControlValueChanged(FormControl.this);
                    }
                }
            }
        }).start();
    }



    public float getScaledY(int value) {
        return value * scale.y;
    }

    public float getScaledX(int value) {
        return value * scale.x;
    }


    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
        // Only show if we are supposed to be visible and have been told to show (via show() call)
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shown && FormControl.this.visible) {
                    getRootView().setVisibility(View.VISIBLE);
                } else {
                    Activity a = getActivity();

                    if (ActivityUtils.isActivityDead(a)) {
                        Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + FormControl.class.getSimpleName());
                        return;
                    }

                    // The soft keyboard is closed only when this control's focus view holds focus,
                    // before the view is hidden.
                    if (a.getCurrentFocus() == getFocusView()) {
                        try {
                            InputMethodManager imm = (InputMethodManager) a.getSystemService(
                                    Context.INPUT_METHOD_SERVICE);

                            imm.hideSoftInputFromWindow(
                                    a.getCurrentFocus().getWindowToken(), 0);
                        } catch (Exception ex) {
                            // Failures to hide the keyboard are ignored
                        }
                    }
                    getRootView().setVisibility(View.GONE);
                }
            }
        });
    }



    /**
     * Reads the view's actual visibility rather than the flags, so a setVisible post that has not
     * yet run is not reflected.
     */
    public boolean isVisible() {
        return getRootView().getVisibility() == View.VISIBLE;
    }


    public boolean isReadOnly(){
        return !getFocusView().isEnabled();
    }

    protected abstract View createView(Activity activity);

    protected abstract View getFocusView();


    @Override
    public void setReadOnly(boolean readOnly)
    {
        getFocusView().setEnabled(!readOnly);
    }

    public void addValueChangedListener(ValueChangedListener listener){
        synchronized (valueChangedListeners) {
            this.valueChangedListeners.add(listener);
        }
    }

    public void removeValueChangedListener(ValueChangedListener listener){
        synchronized (valueChangedListeners) {
            this.valueChangedListeners.remove(listener);
        }
    }

    public void show() {
        this.shown = true;
        // show alone is not enough: the view appears only if setVisible(true) has already been
        // called.
        if (visible) {
            getRootView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hide() {
        this.shown = false;
        getRootView().setVisibility(View.GONE);
    }

    public Fragment getFragment(){
        return fragment;
    }

    public Activity getActivity(){
        return fragment.getActivity();
    }

    public void focus() {
        getFocusView().requestFocus();
    }

    public boolean hasFocus() {
        return getFocusView().hasFocus();
    }

    public void setError(ErrorMessage error)
    {

    }
}
