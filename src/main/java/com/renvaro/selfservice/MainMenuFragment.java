/*
 * Shows a scrollable column of menu buttons, either for the top level or for one form category.
 * Form items open a form, category names open that category, and null items become spacers.
 * onCreateView loads the items on a background thread and stores them through setMenuItems, which
 * raises menuChanged. buildMenu then runs on the UI thread and rebuilds the buttons only when that
 * flag is set. Both methods are synchronized on the fragment. When FormCache reports a reloaded
 * form list, the menu is refreshed. While reference data downloads, a progress dialog is shown,
 * and an "updating" dialog covers an empty form list. onDestroy removes every listener and
 * dismisses both dialogs.
 */
package com.renvaro.selfservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.renvaro.business.FormCache;
import com.renvaro.business.FormInfo;
import com.renvaro.business.FormListListener;
import com.renvaro.business.forms.exceptions.UnknownFormException;
import com.renvaro.business.referenceupdate.DataUpdateListener;
import com.renvaro.business.referenceupdate.UpdateFinishedListener;
import com.renvaro.business.referenceupdate.UpdateProgress;
import com.renvaro.business.referenceupdate.UpdateResult;
import com.renvaro.common.ValueEvent;
import com.renvaro.forms.controls.utils.ActivityUtils;
import com.renvaro.forms.controls.utils.ImageUtils;
import com.renvaro.logging.Logger;
import com.renvaro.selfservice.ongo.R;
import com.renvaro.services.logging.LogLevel;

import java.io.IOException;
import java.util.List;

public class MainMenuFragment extends Fragment implements View.OnClickListener, FormListListener, DataUpdateListener, UpdateFinishedListener
{
    /**
     * The "updating" dialog opened by onFormListEmpty and closed when the form list loads; guarded
     * by pendingLock.
     */
    private ProgressDialog pendingDialog;
    /**
     * The reference-data progress dialog, created lazily and cleared when the download finishes;
     * guarded by updateLock.
     */
    private ProgressDialog updateDialog;
    private LayoutInflater inflater;
    private View rootView;
    /**
     * A raw list that mixes FormInfo entries, String category names and null spacers; buildMenu
     * handles each kind.
     */
    private List menuItems = null;
    /**
     * Set by setMenuItems and cleared by buildMenu, so repeated buildMenu calls rebuild the
     * buttons only once per new list.
     */
    private boolean menuChanged = false;
    private final Object updateLock = new Object();
    private final Object pendingLock = new Object();
    /**
     * Only ever set to true here, by the first update with a positive total; onFormListEmpty opens
     * its dialog only after that.
     */
    private boolean hasUpdates = false;
    /**
     * The category whose forms this menu shows (argument "formCategory"); null for the top level.
     */
    private String category;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With no arguments, or no "formCategory" entry, the menu shows the top level.
        category = getArguments() == null ? null : getArguments().getString("formCategory");

        // The listeners are added only once the application is ready; onDestroy removes them
        // without waiting for that, so a menu destroyed (detached) before then adds none.
        Application.whenReady(new ReadyCallback() {
            @Override
            public void onReady() {
                // The fragment may already be detached when the application becomes ready.
                if (getActivity() == null) {
                    return;
                }

                // The casts pick which addListener overload to call, since this class implements
                // both listener types.
                Application.getReferenceUpdateService().addListener((DataUpdateListener) MainMenuFragment.this);
                Application.getReferenceUpdateService().addListener((UpdateFinishedListener) MainMenuFragment.this);
            }

            @Override
            public void onError(String msg) {

            }
        });
    }

    @Override
    public void onDestroy()
    {
        Application.getReferenceUpdateService().removeListener((DataUpdateListener) this);
        Application.getReferenceUpdateService().removeListener((UpdateFinishedListener) this);

        // Removing the form-list listener before the dialogs are dismissed stops a late reload
        // from reopening the pending dialog.
        FormCache.getInstance().removeFormListListener(MainMenuFragment.this);

        synchronized (updateLock)
        {
            if (updateDialog != null)
            {
                updateDialog.dismiss();
            }
        }

        synchronized (pendingLock)
        {
            if (pendingDialog != null)
            {
                pendingDialog.dismiss();
            }
        }

        super.onDestroy();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept for buildMenu, which inflates the buttons later.
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_main_menu, container, false);

        // Build the menu in a background thread.
        Thread thread = new Thread()
        {
            public void run()
            {
                try
                {
                    // May throw while the forms are still unavailable. The catch then waits for
                    // the next form-list load instead of building now.
                    setMenuItems(getMenuItems());
                    final Activity activity = getActivity();

                    // By the time loading ends, the activity may be gone, and then nothing is
                    // posted to the UI thread.
                    if (ActivityUtils.isActivityDead(activity)) {
                        Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + this.getClass().getSimpleName());
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                buildMenu();
                                // The form-list listener is added only after the first build (or
                                // its failed load), so a reload can never race the initial load.
                                FormCache.getInstance().addFormListListener(MainMenuFragment.this);
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // The menu is then built when the form list next loads.
                    FormCache.getInstance().addFormListListener(MainMenuFragment.this);
                }
            }
        };
        thread.start();
        // Returned at once, so the layout's loading message shows until buildMenu swaps it for the
        // menu.
        return rootView;
    }

    /**
     * When the application is not ready yet, it asks ensureReady to call buildMenu again later.
     * Otherwise it reveals the menu once items exist, rebuilds the buttons if menuChanged is set,
     * and always forces a relayout.
     */
    private synchronized void buildMenu()
    {
        final Activity activity = getActivity();

        if (ActivityUtils.isActivityDead(activity)) {
            Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + this.getClass().getSimpleName());
        } else {

            Application application = Application.getInstance();

            if (!application.isReady()) {

                application.ensureReady(activity, new Runnable() {
                    @Override
                    public void run() {

                        buildMenu();
                    }
                });

            } else {

                // With no items yet, the loading message stays visible.
                if (menuItems != null)
                {
                    View menuLoadingMsg = rootView.findViewById(R.id.menu_loading_msg);
                    View menuMainView = rootView.findViewById(R.id.menu_main_view);
                    menuLoadingMsg.setVisibility(View.GONE);
                    menuMainView.setVisibility(View.VISIBLE);
                }

                LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.main_menu_buttons);
                // Clearing the flag before rebuilding means a second call with the same list keeps
                // the existing buttons.
                if (menuChanged)
                {
                    menuChanged = false;
                    ll.removeAllViews();

                    for (Object menuItem : menuItems) {
                        if (menuItem instanceof FormInfo) {
                            FormInfo formInfo = ((FormInfo) menuItem);
                            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_main_menu_button, null);
                            Button btn = (Button) layout.getChildAt(0);
                            btn.setOnClickListener(this);
                            btn.setText(formInfo.getDescription() != null ? formInfo.getDescription() : formInfo.getName());
                            // The form name in the tag is what onClick uses to tell form buttons
                            // from category buttons, which carry no tag.
                            btn.setTag(formInfo.getName());
                            Drawable image = ImageUtils.getFormIcon(formInfo.getName(), getActivity());
                            if (image != null) {
                                btn.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
                            } else {
                                btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fico_noicon, 0, 0, 0);
                            }
                            ll.addView(layout);
                        } else if (menuItem instanceof String) {
                            String category = (String) menuItem;
                            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_main_menu_button, null);
                            Button btn = (Button) layout.getChildAt(0);
                            btn.setOnClickListener(this);
                            btn.setText(category);
                            Drawable image = ImageUtils.getCategoryIcon(category, getActivity());
                            if (image != null) {
                                btn.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
                            } else {
                                btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cico_noicon, 0, 0, 0);
                            }
                            ll.addView(layout);
                        } else if (menuItem == null) {
                            // A null entry becomes a spacer between groups.
                            ll.addView(inflater.inflate(R.layout.fragment_main_menu_spacer, null));
                        }
                    }
                }

                // force a re-layout of the scroll view
                ScrollView myScrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
                // Re-applying the scroll child's layout makes the scroll view measure the new
                // buttons.
                myScrollView.updateViewLayout(rootView.findViewById(R.id.scroll_child), myScrollView.getLayoutParams());
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view instanceof Button)
        {
            Button button = (Button)view;
            Activity activity = getActivity();
            if (ActivityUtils.isActivityDead(activity)) {
                Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + this.getClass().getSimpleName());
            } else {

                try {
                    // Buttons tagged with a form name open that form within this menu's category.
                    // Untagged buttons open the category named by their text.
                    if ((view.getTag() != null) && (!view.getTag().equals(""))) {
                        ((ViewerActivity) activity).openForm(button.getTag().toString(), category, null);
                    }   else{
                        ((ViewerActivity) activity).showFormCategory(button.getText().toString());
                    }
                }
                catch (Exception ex) {

                    // Any failure here is logged and then reported as a system error: a host that
                    // is not a ViewerActivity, or an error opening the form.
                    Logger.log(ex);
                    ContextThemeWrapper wrapper = new ContextThemeWrapper(this.getActivity(), R.style.AlertDialogCustom);
                    AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
                    builder.setMessage(R.string.system_error)
                        .setPositiveButton(R.string.dialog_ok_button_text, null)
                        .setCancelable(false);

                    builder.show();
                }
            }

        }
    }

    @Override
    public void onDataUpdate(ValueEvent<UpdateProgress> progress)
    {
        final UpdateProgress update = progress.getValue();
        Integer total = update.getTotal();

        // Updates with no total, or a total of 0, are ignored. So showUpdateProgress only ever
        // divides by a positive total.
        if (total != null && total > 0) {
            hasUpdates = true;
            final Activity activity = getActivity();
            if (ActivityUtils.isActivityDead(activity)) {
                Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + this.getClass().getSimpleName());
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showUpdateProgress(update);
                    }
                });
            }
        }
    }

    /**
     * Top-level items when no category is set, otherwise only that category's items.
     */
    private List getMenuItems() throws UnknownFormException, IOException
    {
        return category == null ? FormMenu.getInstance().getMenuItems() : FormMenu.getInstance().getCategory(category);
    }

    /**
     * Synchronized with buildMenu, so the list and its flag are never seen half-updated.
     */
    private synchronized void setMenuItems(List items)
    {
        menuItems = items;
        menuChanged = true;
    }

    private void showUpdateProgress(UpdateProgress progress)
    {
        synchronized (updateLock)
        {
            Activity activity = getActivity();

            if (ActivityUtils.isActivityDead(activity)) {
                Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + this.getClass().getSimpleName());
            } else {

                // Created on first use. After the download completes it is set back to null, so
                // the next download gets a fresh dialog.
                if (updateDialog == null) {
                    updateDialog = new ProgressDialog(activity);
                    updateDialog.setCancelable(false);
                }

                String message;
                // Progress with no current count only shows the generic updating message.
                if (progress.getCurrent() == null) {
                    message = this.getString(R.string.updating);
                    updateDialog.setMessage(message);
                } else if (progress.getCurrent().intValue() == progress.getTotal().intValue() && updateDialog != null) {
                    updateDialog.cancel();
                    updateDialog = null;
                } else {
                    // For example, current 30 and total 120 give 100 × 0.25 = 25, shown as "… -
                    // 25%". The cast to int drops any fraction.
                    double percentage = 100d * ((double) progress.getCurrent() / (double) progress.getTotal());
                    message = this.getString(R.string.downloading_ref_data);
                    updateDialog.setMessage(message + " - " + ((int) percentage) + "%");
                }

                // After the completion branch the dialog is null, so nothing is shown.
                if (updateDialog != null)
                {
                    if (!updateDialog.isShowing())
                    {
                        updateDialog.show();
                    }
                }
            }
        }
    }

    @Override
    public void onUpdateFinished(UpdateResult updateResult)
    {
        // Closes the progress dialog even if the last progress event never reached the total.
        synchronized (updateLock)
        {
            if (updateDialog != null) {
                updateDialog.cancel();
                updateDialog = null;
            }
        }
    }

    @Override
    public synchronized void onFormListLoaded(List<FormInfo> formList)
    {
        try
        {
            // If reloading fails, setMenuItems is skipped and menuChanged stays false. buildMenu
            // then keeps the existing buttons and still closes the pending dialog.
            FormMenu.getInstance().load();
            setMenuItems(getMenuItems());

        }
        catch (UnknownFormException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        Activity activity = getActivity();

        if (ActivityUtils.isActivityDead(activity)) {
            Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + this.getClass().getSimpleName());
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buildMenu();

                    // The pending dialog is closed only after the rebuilt menu is in place.
                    synchronized (pendingLock) {
                        if (pendingDialog != null) {
                            pendingDialog.cancel();
                            pendingDialog = null;
                        }
                    }
                }
            });
        }

    }

    @Override
    public void onFormListEmpty()
    {
        synchronized (pendingLock)
        {
            // Opens only one dialog, and only while reference data is updating. pendingDialog is
            // assigned later on the UI thread, so the null check can pass twice before it is set;
            // the posted runnable checks again, so a second call opens no second dialog.
            if (pendingDialog == null && hasUpdates) {
                // No activity means no dialog at all, not even a deferred one.
                final Activity activity = getActivity();

                if (ActivityUtils.isActivityDead(activity)) {
                    Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + this.getClass().getSimpleName());
                } else {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pendingDialog != null) {
                                return;
                            }
                            pendingDialog = new ProgressDialog(activity);
                            pendingDialog.setCancelable(false);
                            String message = activity.getString(R.string.updating);
                            pendingDialog.setMessage(message);
                            pendingDialog.show();
                        }
                    });
                }
            }
        }
    }
}
