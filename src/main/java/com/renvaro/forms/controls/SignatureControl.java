/*
 * A form control for capturing a signature: a SignatureView in a frame whose height is set per
 * row, plus a background text and a clear button. During each stroke, touch handling ties the view
 * to the form's scroll view. Both finished strokes and clearing notify the optional
 * UpdatedListener.
 */
package com.renvaro.forms.controls;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaro.resources.R;
import com.renvaro.android.views.SignatureTouchListener;
import com.renvaro.android.views.SignatureView;
import com.renvaro.common.SignatureValue;
import com.renvaro.forms.controls.utils.ActivityUtils;
import com.renvaro.forms.navigation.FormFragment;
import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;

public class SignatureControl extends FormControl {

    private SignatureView signatureView;
    private TextView backgroundText;
    private FrameLayout signatureFrame;
    /**
     * Optional; while it is null, strokes and clearing notify no one.
     */
    private UpdatedListener updatedListener;

    public SignatureControl(Fragment fragment) {

        super(fragment);
    }

    @Override
    protected View createView(Activity activity) {

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.element_signature, null);

        signatureFrame = (FrameLayout) view.findViewById(R.id.signature_frame);

        signatureView = (SignatureView) view.findViewById(R.id.signature);
        signatureView.setTouchListener(new SignatureTouchListener() {

            @Override
            public void onTouch(MotionEvent event) {

                switch(event.getAction()) {

                    // While a stroke is in progress, touch dispatch is routed to the signature
                    // view; it is reset on lift or cancel. The callback then fires once per
                    // finished stroke.
                    case MotionEvent.ACTION_DOWN:
                        ((FormFragment)SignatureControl.this.getFragment()).getScrollView().setUpDispatch(signatureView);
                        break;

                    // Cancel is handled like lift, so dispatch is reset and an interrupted stroke
                    // is still reported.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        ((FormFragment)SignatureControl.this.getFragment()).getScrollView().resetDispatch();
                        if (updatedListener != null) {
                            updatedListener.onUpdated();
                        }
                        break;
                }
            }
        });

        backgroundText = (TextView) view.findViewById(R.id.text_background);

        ((Button) view.findViewById(R.id.button_clear)).setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {

                // Clearing reports through the same listener, so observers see the now-empty
                // signature.
                signatureView.clear();
                if (updatedListener != null) {
                    updatedListener.onUpdated();
                }
            }
        });

        return view;
    }

    @Override
    protected View getFocusView() {

        return signatureView;
    }

    /**
     * Only the clear button is disabled here. It is found from the root view, so createView must
     * have run.
     */
    @Override
    public void setReadOnly(boolean readOnly) {

        super.setReadOnly(readOnly);
        getRootView().findViewById(R.id.button_clear).setEnabled(!readOnly);
    }

    /**
     * Delegates to the signature view, which exists only after createView.
     */
    public void setSignature(SignatureValue signatureValue) {

        signatureView.setSignature(signatureValue);
    }

    /**
     * Sets the frame height to 50 dp per row, converted to pixels with the activity's display
     * metrics: 3 rows is 150 dp, or 300 px at density 2. Without a live activity there are no
     * metrics, so it stops.
     */
    public void setNumberOfRows(int numberOfRows) {

        final Activity activity = this.getActivity();
        if(ActivityUtils.isActivityDead(activity)) {
            Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + getClass().getSimpleName());
            return;
        }

        int heightValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, numberOfRows * 50, activity.getResources().getDisplayMetrics());
        signatureFrame.getLayoutParams().height = heightValue;
    }

    public void setLargeDisplayRowCount(int numberOfRows) {

    }

    public void setBackgroundText(String text) {

        backgroundText.setText(text);
    }

    public void setTypeface(Typeface typeface) {

        backgroundText.setTypeface(typeface);
    }

    public void setUpdatedCallback(UpdatedListener updatedListener) {

        this.updatedListener = updatedListener;
    }

    /**
     * Notified after each finished or cancelled stroke and after each clear.
     */
    public static interface UpdatedListener {

        void onUpdated();
    }
}
