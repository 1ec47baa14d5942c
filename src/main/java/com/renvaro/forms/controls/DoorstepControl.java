/*
 * Shows a button that opens a DoorstepDialog over a DoorstepGroup loaded from a file name or a
 * resource id. It then displays the chosen DoorstepLevel as up to five captioned rows with images,
 * plus a location row. A selection arrives either from the dialog through onDoorstepItemSelected,
 * or from setValue, which looks a schedule up by id values. Both paths store selectedSchedule and
 * selectedLocation and redraw through refreshView. createView must run before setCaption or
 * setReadOnly, which use the button. The group must be loaded before the dialog opens or before
 * setValue, which does nothing while the group is null.
 */
package com.renvaro.forms.controls;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaro.resources.R;
import com.renvaro.common.StringUtils;
import com.renvaro.business.forms.doorstep.DoorstepGroup;
import com.renvaro.business.forms.doorstep.DoorstepLevel;
import com.renvaro.logging.Logger;
import com.renvaro.forms.controls.doorstep.DoorstepDialog;
import com.renvaro.forms.controls.doorstep.DoorstepListener;
import com.renvaro.forms.controls.utils.ActivityUtils;
import com.renvaro.forms.controls.utils.ImageUtils;
import com.renvaro.forms.formitems.GroupFormItem;
import com.renvaro.forms.formitems.StringFormItem;
import com.renvaro.services.logging.LogLevel;

public class DoorstepControl extends FormControl implements DoorstepListener
{

    /**
     * Set by setFormItem, which rejects null.
     */
    private GroupFormItem formItem;
    private String doorstepFilename;
    private DoorstepGroup doorstepGroup;
    /**
     * Null means nothing is selected; this drives the button caption and whether the confirmation
     * view is shown.
     */
    private DoorstepLevel selectedSchedule;
    private String selectedLocation;
    private Button captionButton;
    private Activity activity;
    private String groupName;
    /**
     * An explicit caption; when null, the button falls back to the diagnose or rediagnose text.
     */
    private String caption;
    private int level = 1;
    private String groupItemPrefix;

    public DoorstepControl(Fragment fragment) {
        super(fragment);
    }

    @Override
    protected View getFocusView() {
        // The root view is the focus view, so the base read-only check reads the root view's
        // enabled state.
        return this.getRootView();
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // The base call enables or disables the root view; the button is handled separately.
        super.setReadOnly(readOnly);
        captionButton.setEnabled(!readOnly);
    }

    public void setCaption(String value) {
        caption = value;

        // An explicit caption wins; otherwise the text depends on whether a schedule is already
        // selected.
        if (caption != null) {
            captionButton.setText(caption);
        } else {
            captionButton.setText(this.selectedSchedule == null ? R.string.button_diagnose : R.string.button_rediagnose);
        }
    }

    @Override
    protected View createView(Activity activity) {
        LinearLayout rootView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.element_doorstep_overview, null);

        captionButton = (Button) rootView.findViewById(R.id.button_diagnose);

        this.activity = activity;

        captionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showTreeDialog();
            }
        });
        return rootView;
    }

    private void showTreeDialog() {
        Activity currentActivity = getActivity();
        // The dialog needs a live activity's fragment manager, so the request is logged and
        // dropped when there is none.
        if (ActivityUtils.isActivityDead(currentActivity)) {
            Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + this.getClass().getSimpleName());
            return;
        }

        FragmentTransaction ft = currentActivity.getFragmentManager().beginTransaction();
        // Passes the current group and selection, and this control as the listener that receives
        // the choice.
        DoorstepDialog newFragment = new DoorstepDialog(null, doorstepGroup, this.selectedSchedule, this);
        newFragment.show(ft, "tree_dialog");
    }

    public void setGroupName(String value) {
        groupName = value;
    }

    public void setGroupItemPrefix(String value) {
        groupItemPrefix = value;
    }

    /**
     * Setting the file name reloads the group at once; a null name clears it.
     */
    public void setDoorstepFilename(String value) {
        doorstepFilename = value;
        loadDoorstepGroup();
    }

    private void loadDoorstepGroup() {
        if (doorstepFilename == null) {
            this.doorstepGroup = null;
        } else {
            doorstepGroup = new DoorstepGroup(doorstepFilename);
        }
    }

    public void setFormItem(GroupFormItem formItem) {
        if (formItem == null) {
            throw new IllegalArgumentException("formItem null - Use ClearFormItem() to remove the form item from the control");
        }
        this.formItem = formItem;
    }

    @Override
    public void onDoorstepItemSelected(DoorstepLevel itemSelected, String location) {
        // The selection is stored first, then redrawn, then announced to listeners.
        selectedLocation = location;
        selectedSchedule = itemSelected;
        refreshView();
        notifyValueChanged();
    }

    private void refreshView() {
        // With no live activity nothing is redrawn, but the new selection stays stored.
        if (ActivityUtils.isActivityDead(getActivity())) {
            Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + this.getClass().getSimpleName());
            return;
        }

        View rootView = this.getRootView();

        captionButton = (Button) rootView.findViewById(R.id.button_diagnose);
        // As in setCaption, an explicit caption is left untouched.
        if (this.caption == null) {
            captionButton.setText(this.selectedSchedule == null ? R.string.button_diagnose : R.string.button_rediagnose);
        }

        // With no selection, the confirmation view is hidden and the rest is skipped.
        rootView.findViewById(R.id.doorstep_confirmation_view).setVisibility(selectedSchedule == null ? View.GONE : View.VISIBLE);

        if (selectedSchedule == null) {
            // Nothing to set, so we're done
            return;
        }

        TextView txtLevel1 = (TextView) rootView.findViewById(R.id.doorstep_level1);
        TextView txtLevel2 = (TextView) rootView.findViewById(R.id.doorstep_level2);
        TextView txtLevel3 = (TextView) rootView.findViewById(R.id.doorstep_level3);
        TextView txtLevel4 = (TextView) rootView.findViewById(R.id.doorstep_level4);
        TextView txtLevel5 = (TextView) rootView.findViewById(R.id.doorstep_level5);

        ImageView txtLevel1Img = (ImageView) rootView.findViewById(R.id.doorstep_level1_img);
        ImageView txtLevel2Img = (ImageView) rootView.findViewById(R.id.doorstep_level2_img);
        ImageView txtLevel3Img = (ImageView) rootView.findViewById(R.id.doorstep_level3_img);
        ImageView txtLevel4Img = (ImageView) rootView.findViewById(R.id.doorstep_level4_img);
        ImageView txtLevel5Img = (ImageView) rootView.findViewById(R.id.doorstep_level5_img);

        TextView txtLocation = (TextView) rootView.findViewById(R.id.doorstep_location);
        View tblLocation = rootView.findViewById(R.id.doorstep_location_row);

        View txtLevel1Row = rootView.findViewById(R.id.doorstep_level1_row);
        View txtLevel2Row = rootView.findViewById(R.id.doorstep_level2_row);
        View txtLevel3Row = rootView.findViewById(R.id.doorstep_level3_row);
        View txtLevel4Row = rootView.findViewById(R.id.doorstep_level4_row);
        View txtLevel5Row = rootView.findViewById(R.id.doorstep_level5_row);


        // The depth decides how many rows appear. For example, depth 3 shows rows 1 to 3 with
        // their captions and images and hides rows 4 and 5. Depth 0 or less hides all five rows,
        // and depth above 5 shows all five.
        int doorstepLevel = selectedSchedule.getDepth();

        if (doorstepLevel >= 1) {
            txtLevel1Row.setVisibility(View.VISIBLE);
            txtLevel1.setText(selectedSchedule.getLevel1Caption());
            loadImage(txtLevel1Img, selectedSchedule.getLevel1Image());
        } else {
            txtLevel1Row.setVisibility(View.GONE);
        }
        if (doorstepLevel >= 2) {
            txtLevel2Row.setVisibility(View.VISIBLE);
            txtLevel2.setText(selectedSchedule.getLevel2Caption());
            loadImage(txtLevel2Img, selectedSchedule.getLevel2Image());
        } else {
            txtLevel2Row.setVisibility(View.GONE);
        }
        if (doorstepLevel >= 3) {
            txtLevel3Row.setVisibility(View.VISIBLE);
            txtLevel3.setText(selectedSchedule.getLevel3Caption());
            loadImage(txtLevel3Img, selectedSchedule.getLevel3Image());
        } else {
            txtLevel3Row.setVisibility(View.GONE);
        }
        if (doorstepLevel >= 4) {
            txtLevel4Row.setVisibility(View.VISIBLE);
            txtLevel4.setText(selectedSchedule.getLevel4Caption());
            loadImage(txtLevel4Img, selectedSchedule.getLevel4Image());
        } else {
            txtLevel4Row.setVisibility(View.GONE);
        }
        if (doorstepLevel >= 5) {
            txtLevel5Row.setVisibility(View.VISIBLE);
            txtLevel5.setText(selectedSchedule.getLevel5Caption());
            loadImage(txtLevel5Img, selectedSchedule.getLevel5Image());
        } else {
            txtLevel5Row.setVisibility(View.GONE);
        }

        // The schedule is non-null at this point, so the location row is shown with
        // selectedLocation, which may be null.
        tblLocation.setVisibility(selectedSchedule == null ? View.GONE : View.VISIBLE);
        if (selectedSchedule != null) {
            txtLocation.setText(selectedLocation);
        }
    }

    /**
     * Replaces the group with one built from a resource id, without touching doorstepFilename.
     */
    public void testUsingResourceData(int resourceId) {
        doorstepGroup = new DoorstepGroup(resourceId);
    }

    public DoorstepLevel getSelectedSchedule() {
        return this.selectedSchedule;
    }

    public String getSelectedLocation() {
        return this.selectedLocation;
    }

    /**
     * Clears the selection and redraws; unlike onDoorstepItemSelected, it does not notify
     * listeners.
     */
    public void clearValue(){
        this.selectedLocation = null;
        this.selectedSchedule = null;
        refreshView();
    }

    /**
     * Each id item's value goes into the lookup array in order, so items holding "A" and "B" give
     * {"A", "B"}. findSchedule may return null, which clears the selection. The location changes
     * only when a prefix item is given and the schedule needs a location, and an empty prefix
     * becomes null. In every other case the previous location is kept. Listeners are not notified.
     */
    public void setValue(StringFormItem prefixItem, StringFormItem... idItems) {
        if (doorstepGroup != null) {
            String[] lookupIds = new String[idItems.length];

            int i = 0;
            for (StringFormItem stringFormItem : idItems) {
                lookupIds[i++] = stringFormItem.getValue();
            }

            selectedSchedule = doorstepGroup.findSchedule(lookupIds);
            if (prefixItem != null && selectedSchedule != null && selectedSchedule.requiresLocation()) {
                String prefixValue = prefixItem.getValue();
                if (StringUtils.isNullOrEmpty(prefixValue)) {
                    selectedLocation = null;
                } else {
                    selectedLocation = prefixValue;
                }
            }
            refreshView();
        }
    }

    /**
     * A null or empty name clears the image; any other name is looked up as a drawable through the
     * current activity.
     */
    private void loadImage(ImageView imageView, String imageName) {
        if (StringUtils.isNullOrEmpty(imageName)) {
            imageView.setImageDrawable(null);
        } else {
            imageView.setImageDrawable(ImageUtils.getDrawableByName(imageName, getActivity()));
        }
    }
}
