/*
 * Display-only form element that shows a drawable chosen by resource name, with alternate text and
 * an alignment applied to its layout. createView inflates the layout and keeps the ImageView that
 * the setters and focus use, so it must run before them.
 */
package com.renvaro.forms.controls;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvaro.resources.R;
import com.renvaro.common.StringUtils;
import com.renvaro.logging.Logger;
import com.renvaro.forms.controls.utils.ActivityUtils;
import com.renvaro.forms.controls.utils.ImageUtils;
import com.renvaro.forms.formelements.utils.AlignmentSetter;
import com.renvaro.services.logging.LogLevel;

public class ImageResourceControl extends FormControl
{
    private Activity activity;
    private ImageView imageView;

    public ImageResourceControl(Fragment fragment) {
        super(fragment);
        // Taken at construction, while setImageSource looks up the fragment's activity again each
        // time it is called.
        this.activity = fragment.getActivity();
    }

    @Override
    protected View createView(Activity activity) {
        LinearLayout imageResourceElement = (LinearLayout) LayoutInflater
                .from(activity).inflate(R.layout.element_image, null);
        imageView = imageResourceElement.findViewById(R.id.image);
        return imageResourceElement;
    }

    @Override
    protected View getFocusView() {
        return imageView;
    }

    public void setAlternateText(String alternateText) {
        imageView.setContentDescription(alternateText);
    }

    public void setAlignment(AlignmentSetter alignmentSetter) {
        // The root is the LinearLayout inflated in createView, so this cast holds for the view
        // this class builds.
        alignmentSetter.apply((LinearLayout) getRootView());
    }

    public void setImageSource(String imageSource) {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityDead(activity)) {
            Logger.log(LogLevel.Warning,
                    "No activity for fragment, so aborting operation on " + getClass().getSimpleName());
            return;
        }
        // A null or empty source shows the placeholder. An unknown name is only logged and keeps
        // whatever drawable is already shown.
        if (StringUtils.isEmpty(imageSource)) {
            imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.img_placeholder));
        } else {
            Drawable img = ImageUtils.getDrawableByName(imageSource, activity);
            if (img != null) {
                imageView.setImageDrawable(img);
            } else {
                Log.e("ImageResourceControl", "Asked for image of name '" + imageSource + "' but nothing found");
            }
        }
    }

}
