/*
 * Form element that shows a caption in a TextView, optionally italic or underlined, and optionally
 * opens a link when tapped. The italic and underline flags are applied as spans whenever
 * setCaption runs. setItalic and setUnderline run setCaption again on the current text, so the
 * caption and the style flags can be set in any order. Every setter writes to labelView, so
 * createView must run first.
 */
package com.renvaro.forms.controls;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaro.resources.R;
import com.renvaro.common.StringUtils;
import com.renvaro.android.app.AndroidContext;
import com.renvaro.logging.Logger;
import com.renvaro.forms.controls.utils.ActivityUtils;
import com.renvaro.forms.graphics.ColorUtils;
import com.renvaro.services.logging.LogLevel;

public class LabelControl extends FormControl {
    private TextView labelView;
    private String navigateUrl;
    private boolean italic;
    private boolean underline;
    /**
     * Stored here, but only its sign is used, to decide whether the label is visible.
     */
    private int captionWidthPercentage;

    public LabelControl(Fragment fragment) {
        super(fragment);
    }

    @Override
    protected View createView(Activity activity) {
        LinearLayout labelElement = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.element_label, null);
        labelView = labelElement.findViewById(R.id.textbox_label);
        return labelElement;
    }

    /**
     * Replaces the TextView that every setter writes to and that receives focus.
     */
    protected void setLabelView(TextView labelView) {
        this.labelView = labelView;
    }

    public TextView getLabelView() {
        return labelView;
    }

    @Override
    protected View getFocusView() {
        return labelView;
    }

    public void setCaptionWidthPercentage(int captionWidthPercentage) {
        this.captionWidthPercentage = captionWidthPercentage;
        // Zero or less hides the caption with GONE so it takes no space; any positive width shows
        // it.
        labelView.setVisibility(captionWidthPercentage > 0 ? View.VISIBLE : View.GONE);
    }

    public void setCaption(String caption) {
        if (!italic && !underline) {
            labelView.setText(caption);
        } else {
            // Each span covers the whole caption, from 0 to its length, with no span flags.
            SpannableString text = new SpannableString(caption);
            if (italic) {
                text.setSpan(new StyleSpan(Typeface.ITALIC), 0, text.length(), 0);
            }
            if (underline) {
                text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
            }
            labelView.setText(text);
        }
    }

    public void setForeColor(String hexColor) {
        // Colour parsing uses the application context rather than the fragment's activity.
        labelView.setTextColor(ColorUtils.parseColor(AndroidContext.getContext(), hexColor));
    }

    public void setTypeface(Typeface font) {
        labelView.setTypeface(font);
    }

    public void setNavigateUrl(final String navigateUrl) {
        this.navigateUrl = navigateUrl;
        // Null or empty removes the click handler, so the label stops acting as a link.
        if (StringUtils.isEmpty(navigateUrl)) {
            labelView.setOnClickListener(null);
        } else {
            labelView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The activity is looked up at click time and checked, since the fragment may
                    // have lost it after the url was set.
                    Activity activity = getActivity();
                    if(ActivityUtils.isActivityDead(activity))
                    {
                        Logger.log(LogLevel.Warning,
                                "No activity for fragment, so aborting operation on " + LabelControl.class.getSimpleName());
                        return;
                    }

                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(navigateUrl));
                    // NEW_TASK opens the link in a separate task from the form. A link that no app
                    // on the device can open leaves the form as it is.
                    launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        activity.startActivity(launchBrowser);
                    } catch (ActivityNotFoundException e) {
                        Logger.log(LogLevel.Warning, e, "No app can open the link " + navigateUrl);
                    }
                }
            });
        }
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
        // The current text is read as a plain string, which drops old spans, so setCaption
        // rebuilds them from the two flags alone; turning italic off on an underlined caption
        // leaves only the underline. Empty text is left alone, and the flag takes effect on the
        // next setCaption.
        if (!StringUtils.isEmpty(labelView.getText().toString())) {
            setCaption(labelView.getText().toString());
        }
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
        // Same re-render as setItalic, so clearing underline on an italic caption keeps the
        // italic.
        if (!StringUtils.isEmpty(labelView.getText().toString())) {
            setCaption(labelView.getText().toString());
        }
    }
}
