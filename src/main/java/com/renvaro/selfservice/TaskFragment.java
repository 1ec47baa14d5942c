/*
 * Shows one form-based task on screen. It finds or creates the task for the form named in the
 * arguments and loads its form and navigation history on a background AsyncTask. Page rendering is
 * then handed to a FormNavigator, which calls back into updateNextAction and updatePreviousAction
 * to relabel the two navigation buttons. Button clicks drive navigatePrevious and navigateNext,
 * which save the state and history after each successful move and end the task either by closing
 * it or by a confirmed completion. The fields task, taskState, form, navigator and
 * navigationHistory are filled on the load's worker thread and read on the UI thread, and lock
 * with destroyPending lets a view destroyed mid-load still get its navigator released. Pause and
 * destroy save unfinished work, and activity and permission results are routed back to the form
 * control that asked, with an early activity result parked in pendingResult.
 */
package com.renvaro.selfservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v13.app.FragmentCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.renvaro.common.StringUtils;
import com.renvaro.business.FormCache;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.UserSession;
import com.renvaro.business.settings.crash.CrashReportSettings;
import com.renvaro.business.forms.exceptions.InvalidBlockNameException;
import com.renvaro.business.forms.exceptions.InvalidValueException;
import com.renvaro.business.forms.exceptions.UnknownFormException;
import com.renvaro.business.tasks.Task;
import com.renvaro.business.tasks.TaskHistory;
import com.renvaro.business.tasks.exceptions.FailedToLoadNavigationHistoryException;
import com.renvaro.business.tasks.exceptions.FailedToSaveTaskException;
import com.renvaro.business.tasks.exceptions.FailedToStoreNavigationHistoryException;
import com.renvaro.logging.Logger;
import com.renvaro.forms.FormsInitializer;
import com.renvaro.forms.controls.ActivityResultListener;
import com.renvaro.forms.controls.PermissionResultListener;
import com.renvaro.forms.controls.utils.ActivityUtils;
import com.renvaro.forms.controls.utils.SwitchableScrollView;
import com.renvaro.forms.formelements.utils.ValidationError;
import com.renvaro.forms.formitems.validators.FormValidationException;
import com.renvaro.forms.rendering.RenderMode;
import com.renvaro.forms.navigation.FormCanvas;
import com.renvaro.forms.navigation.FormFragment;
import com.renvaro.forms.navigation.FormNavigator;
import com.renvaro.forms.navigation.NavigationHistory;
import com.renvaro.forms.navigation.NextAction;
import com.renvaro.forms.navigation.PreviousAction;
import com.renvaro.forms.structure.FormDocument;
import com.renvaro.forms.structure.FormStructure;
import com.renvaro.selfservice.tasks.FormTaskState;
import com.renvaro.services.logging.LogLevel;
import com.renvaro.selfservice.ongo.R;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements FormFragment so the navigator can relabel buttons, start activities, request
 * permissions and store history through this fragment; it is also the click listener for both
 * navigation buttons.
 */
public class TaskFragment extends Fragment
        implements android.view.View.OnClickListener, FormFragment {
    private static final String TAG = TaskFragment.class.getSimpleName();
    /**
     * Filled by FormLoadTask with either an open task for the same form name or a newly created
     * one; closeTask does nothing while it is still null.
     */
    private Task task;
    /**
     * The task's state cast to FormTaskState; it supplies the form and its saved data, is saved
     * after each successful move, and is recycled when the task completes or the fragment is
     * destroyed.
     */
    private FormTaskState taskState;
    private FormCanvas formCanvas;
    private NavigationHistory navigationHistory;
    private FormNavigator navigator;
    private FormDocument form;
    /**
     * The control that last started an activity; onActivityResult delivers straight to it, and its
     * element id survives recreation through onSaveInstanceState.
     */
    private ActivityResultListener formControl;
    /**
     * A result that came back while formControl was null, held until onFormLoaded can find the
     * matching control by elementId.
     */
    private PendingActivityResult pendingResult;
    /**
     * Restored from saved instance state in onCreateView; names the control that a pending result
     * belongs to.
     */
    private String elementId;
    /**
     * Set by completeTask, or by saveTask at destroy; while true, closeTask and saveTask skip
     * saving.
     */
    private boolean completed = false;
    /**
     * Held for a single permission request and cleared once its result is passed on.
     */
    private PermissionResultListener permissionHandler;
    private LinearLayout taskLayout;
    private LinearLayout statusLayout;
    private LinearLayout formLayout;
    private Button previousButton;
    private Button nextButton;
    private SwitchableScrollView scrollView;

    /**
     * Set by releaseNavigator when the view goes away before the navigator exists; the load checks
     * it right after building the navigator and again in onFormLoaded.
     */
    private boolean destroyPending = false;
    /**
     * Guards form, navigator and destroyPending between the background load and the UI thread's
     * releaseNavigator.
     */
    private final Object lock = new Object();
    /**
     * Handle for the keyboard listener, unregistered in onDestroyView.
     */
    private Unregistrar layoutObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        Logger.log(LogLevel.Trace, "TaskFragment - onCreateView()");

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        final View root = inflater.inflate(R.layout.fragment_task, container, false);

        this.taskLayout = (LinearLayout) root.findViewById(R.id.task_layout);
        this.statusLayout = (LinearLayout) root.findViewById(R.id.task_status);
        this.formLayout = (LinearLayout) root.findViewById(R.id.task_form);
        this.scrollView = (SwitchableScrollView) root.findViewById(R.id.task_scroll_view);
        this.previousButton = (Button) root.findViewById(R.id.left_navigation_button);
        this.nextButton = (Button) root.findViewById(R.id.right_navigation_button);

        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // Only a recreated fragment has saved state; elementId then names the control whose
        // activity result may arrive before the form has loaded again.
        if (savedInstanceState != null) {
            elementId = savedInstanceState.getString("elementId");
        }

        // While the soft keyboard is shown the whole task_navigation bar is gone, and it comes
        // back when the keyboard hides.
        layoutObserver = KeyboardVisibilityEvent.registerEventListener(getActivity(), new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean keyboardVisible) {
                final int navVisibility = keyboardVisible ? View.GONE : View.VISIBLE;
                root.findViewById(R.id.task_navigation).setVisibility(navVisibility);
            }
        });

        // The load starts only after the views exist, because FormLoadTask reads taskLayout's size
        // and the navigator renders into it.
        loadTask();

        return root;
    }

    /**
     * When the Application is not ready, this same method is handed to ensureReady as the
     * callback, so the load is attempted again once that callback runs; otherwise the form is
     * loaded off the UI thread.
     */
    private void loadTask() {
        Application application = Application.getInstance();

        if (!application.isReady()) {
            application.ensureReady(getActivity(), new Runnable() {
                @Override
                public void run() {
                    loadTask();
                }
            });
        } else {
            new FormLoadTask().execute((Void) null);
        }

    }

    @Override
    public void onDestroyView() {
        Logger.log(LogLevel.Trace, "TaskFragment - onDestroyView()");
        // Runs before the superclass tears the view down; if the load is still running this only
        // marks destroyPending.
        releaseNavigator();
        layoutObserver.unregister();
        super.onDestroyView();
    }

    /**
     * Disposes the form and destroys the navigator. If the navigator does not exist yet, it only
     * records destroyPending (the form is still the load's), and the pending release is repeated
     * by FormLoadTask once the navigator is created. A destroyed navigator is let go, so it is
     * neither shown nor released again, and nothing is left pending.
     */
    private void releaseNavigator() {
        // Called on the UI thread from onDestroyView and on the load's worker thread while that
        // thread already holds lock, which works because Java monitors are reentrant.
        synchronized (lock) {
            if (form != null && navigator != null) {
                form.dispose();
                form = null;
            }
            if (navigator != null) {
                navigator.dispose();
                navigator = null;
                destroyPending = false;
            } else {
                destroyPending = true;
            }
        }
    }

    /**
     * Writes the fragment's fields from a worker thread; the Boolean result tells onPostExecute
     * whether to show the form or the error dialog, and any exception in the load becomes false.
     */
    private class FormLoadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Application application = Application.getInstance();

                // Throwing here ends the load through the catch below, which returns false and so
                // leads to the error dialog.
                if (!application.getJavascriptEvaluator().isReady()) {
                    throw new IllegalStateException("Javascript evaluator is not ready");
                }

                UserSession session = AuthManager.getInstance().getCurrentSession();

                // formName is read from the arguments; initialData is optional JSON text, left
                // null when missing or empty, and malformed JSON throws and fails the load.
                String formName = getArguments().getString("formName");
                JSONObject initialData = null;
                if (!StringUtils.isNullOrEmpty(getArguments().getString("initialData"))) {
                    initialData = new JSONObject(getArguments().getString("initialData"));
                }

                Collection<Task> currentTasks = application.getTaskManager().getTasks();

                //Searching for an existing task for the form being requested
                for (Task loadedTask : currentTasks) {
                    // Only the first task with the same form name is considered; the break stops
                    // the search after it whether it was kept or closed.
                    if (loadedTask.getFormName() != null && loadedTask.getFormName().equals(formName)) {
                        Logger.log(LogLevel.Information, "Found task: " + loadedTask.getId().toString());

                        //Without a user session or user name, close the existing task so a new one is created
                        if (session == null || StringUtils.isNullOrEmpty(session.getAccountName())) {
                            // Release comes before close, the same order navigateNext uses when it
                            // closes a task.
                            loadedTask.release();
                            loadedTask.close();
                        } else {
                            task = loadedTask;
                        }
                        break;
                    }
                }

                // Still null when no match was found or the match was closed, so a new task is
                // created from the cached form's id and the optional initial data.
                if (task == null) {
                    task = application.getTaskManager().createTask(FormCache.getInstance().getFormByName(formName).getId(), initialData);

                    Logger.log(LogLevel.Information, "Created task: " + task.getId().toString());
                }

                // The forms library is initialised only when no instance exists yet, with the
                // package that holds the form element types.
                if (FormsInitializer.getInstance() == null) {
                    List<String> types = new ArrayList<>();
                    types.add("com.renvaro.forms.formelements");
                    FormsInitializer.initialize(
                            getActivity(),
                            types);
                }

                // The form is loaded first and only then given the task's saved data.
                taskState = (FormTaskState) task.getState();
                form = taskState.getForm();
                form.load();
                form.setData(taskState.getFormData());

                // The canvas is sized from taskLayout as it measures at this moment.
                formCanvas = new FormCanvas(taskLayout, taskLayout.getWidth(),
                        taskLayout.getHeight());

                // Throws when the stored history is not a NavigationHistory, which ends the load
                // with the error dialog.
                navigationHistory = getNavigationHistory(task);

                // Needs both navigationHistory and form set, since it compares their versions; a
                // history from another form version is cleared so the navigator starts with an
                // empty one.
                checkFormUpdated();

                // Set even when unchanged, so a new or empty history carries the current version
                // for the next check.
                navigationHistory.setFormVersion(form.getVersion());
                navigationHistory.setRenderMode(RenderMode.Normal);

                FormStructure structure = form.getStructure();
                // Built without holding lock; a destroy during this step sets destroyPending,
                // which is checked right after.
                navigator = new FormNavigator(TaskFragment.this, TaskFragment.this, structure, formCanvas, navigationHistory, false, null);

                // If the view was destroyed while the navigator was being built, it is released
                // here instead of being kept, and so is the task state this load opened.
                synchronized (lock) {
                    if (destroyPending) {
                        releaseNavigator();
                        taskState.recycle();
                    }
                }

                // True even when the navigator was just released; onFormLoaded then sees navigator
                // null and shows neither the form nor the error dialog.
                return true;
            } catch (Exception e) {
                Logger.logException(LogLevel.Error, e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onFormLoaded(result);
        }

        /**
         * Runs on the UI thread. On success it shows the first page and delivers any activity
         * result that arrived before the navigator existed, unless the view was destroyed
         * meanwhile (the navigator is released). On failure it shows a blocking error dialog that
         * leaves the screen.
         */
        protected void onFormLoaded(Boolean loaded) {
            try {
                // A load that succeeded but whose navigator was released by a destroy falls
                // through both branches.
                if (loaded && navigator != null) {
                    navigator.start();

                    Logger.log(LogLevel.Information, "start() executed");

                    // elementId only comes from saved state, so this fires only after a recreation
                    // in which the result arrived before the reload finished; the result is
                    // dropped if no control has that id.
                    if (pendingResult != null && elementId != null) {
                        ActivityResultListener formControl = navigator.findControl(elementId);
                        if (formControl != null) {
                            formControl.onActivityResult(pendingResult.getRequestCode(), pendingResult.getResultCode(), pendingResult.getData());
                        }
                        pendingResult = null;
                    }

                    // The status area is swapped for the form only after start() has run.
                    statusLayout.setVisibility(android.view.View.GONE);
                    formLayout.setVisibility(android.view.View.VISIBLE);
                } else if (!loaded) {
                    Activity activity = getActivity();
                    // A fragment whose activity is gone cannot show a dialog, so the failure is
                    // only logged.
                    if (ActivityUtils.isActivityDead(activity)) {
                        Logger.log(LogLevel.Warning,
                                "No activity for fragment, so not showing dialog for " + this.getClass().getSimpleName());
                        return;
                    }

                    ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(
                            activity,
                            R.style.AlertDialogCustom);
                    AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
                    // Back and outside taps cannot dismiss it; OK leads to the category list in a
                    // ViewerActivity and finishes any other activity.
                    builder.setMessage(R.string.system_error)
                            .setPositiveButton(R.string.dialog_ok_button_text,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // The activity is looked up again at click time, since
                                            // it may have died while the dialog was open.
                                            Activity activity = getActivity();
                                            if (ActivityUtils.isActivityDead(activity)) {
                                                Logger.log(LogLevel.Warning,
                                                        "No activity for fragment, so aborting operation on " + this.getClass().getSimpleName());
                                            } else if (activity instanceof ViewerActivity) {
                                                ((ViewerActivity) activity)
                                                        .showFormCategories();
                                            } else {
                                                activity.finish();
                                            }
                                        }
                                    }).setCancelable(false);
                    builder.show();
                }
            } catch (Exception e) {
                Logger.logException(LogLevel.Error, e);
            }
            // A destroy between the end of doInBackground and this callback released the navigator
            // at once; a second check covers a load that ended without one.
            synchronized (lock) {
                if (destroyPending) {
                    releaseNavigator();
                }
            }
        }
    }

    @Override
    public void updateNextAction(final NextAction action) {
        Logger.log(LogLevel.Information, "updateNextAction(): " + action.toString());
        // The navigator may call this while the fragment is not attached, when getActivity would
        // give null.
        if (!isAdded()) {
            Logger.log(LogLevel.Information, "updateNextAction() aborted because no activity yet");
            return;
        }

        // Ensures properties are applied on the UI thread.
        Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // EndOfBranch, EndOfGroup and EndOfSubForm all show Done, EndOfReadOnlyForm shows
                // Close, and EndOfForm depends on whether the form can be saved.
                if (action == NextAction.Navigate) {
                    nextButton.setText(getString(R.string.task_next));
                } else if (action == NextAction.EndOfBranch) {
                    nextButton.setText(getString(R.string.task_done));
                } else if (action == NextAction.EndOfForm) {
                    // A savable form shows Close here, and navigateNext later reads that text to
                    // close the task instead of completing it.
                    if (!form.isSavingEnabled()) {
                        nextButton.setText(getString(R.string.task_finish));
                    } else {
                        nextButton.setText(getString(R.string.task_close));
                    }
                } else if (action == NextAction.EndOfGroup) {
                    nextButton.setText(getString(R.string.task_done));
                } else if (action == NextAction.EndOfReadOnlyForm) {
                    nextButton.setText(getString(R.string.task_close));
                } else if (action == NextAction.EndOfSubForm) {
                    nextButton.setText(getString(R.string.task_done));
                }
            }
        });
    }

    @Override
    public void updatePreviousAction(final PreviousAction action) {
        Logger.log(LogLevel.Information, "updatePreviousAction(): " + action.toString());
        if (!isAdded()) {
            Logger.log(LogLevel.Information, "updatePreviousAction() aborted because no activity yet");
            return;
        }

        // Ensures properties are applied on the UI thread.
        Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // At the start of the form the button is hidden entirely; any other action shows
                // it with a fixed label.
                if (action == PreviousAction.StartOfForm) {
                    previousButton.setText("");
                    previousButton.setVisibility(View.GONE);
                } else {
                    if (previousButton.getVisibility() == View.GONE) {
                        previousButton.setVisibility(View.VISIBLE);
                    }
                    previousButton.setText("Previous");
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Hiding the keyboard is best effort: with no focused view getCurrentFocus returns null,
        // the exception is swallowed, and navigation still runs.
        try {
            //Hide the soft keyboard.
            InputMethodManager inputMethodManager = (InputMethodManager) Application.getInstance().getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {

        }
        if (view == previousButton) {
            navigatePrevious();
        } else if (view == nextButton) {
            navigateNext();
        }
    }

    /**
     * Called from the load's worker thread, hence the dialog is posted to the UI thread. Example:
     * a history saved at form version 3 while the form is now at version 4 is cleared, stamped 4,
     * and the user is told; an empty history is left alone.
     */
    public void checkFormUpdated() {
        if (navigationHistory != null && !navigationHistory.isEmpty()) {
            int historyFormVersion = navigationHistory.getFormVersion();
            int formVersion = form.getVersion();
            if (historyFormVersion != formVersion) {
                navigationHistory.clear();
                navigationHistory.setFormVersion(formVersion);
                Activity activity = getActivity();
                // If the form has been updated, notify the user.
                if (ActivityUtils.isActivityDead(activity)) {
                    Logger.log(LogLevel.Warning,
                            "No activity for fragment, so aborting operation on " + this.getClass().getSimpleName());
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(
                                    activity,
                                    R.style.AlertDialogCustom);
                            AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
                            builder.setMessage(R.string.form_updated_in_refdata_msg)
                                    .setPositiveButton(R.string.dialog_ok_button_text, null).setCancelable(false);
                            builder.show();
                        }
                    });
                }
            }
        }
    }

    public void navigatePrevious() {
        // State and history are saved only after a successful move back; an InvalidValueException
        // skips them and shows its message, so the stored history still points at the page the
        // user stayed on.
        try {
            if (navigator != null) {
                try {
                    navigator.saveAndGoBack();
                    getScrollView().scrollTo(0,0);
                    taskState.saveState();
                    saveNavigationHistory();
                } catch (InvalidValueException e) {
                    ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(
                            getActivity(),
                            R.style.AlertDialogCustom);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
                    builder.setTitle(R.string.task_invalid_value).setMessage(e.getMessage())
                            .setPositiveButton(R.string.dialog_ok_button_text, null).setCancelable(false);
                    builder.show();
                }
            }
        } catch (Exception e) {
            // Any other failure, including one in the saves, is only logged.
            Logger.logException(LogLevel.Error, e);
        }
    }

    public void navigateNext() {
        if (navigator != null) {
            try {
                // advance has three outcomes: it moved (state and history are saved), it had
                // nowhere further to go (the task ends), or it threw (a dialog, and nothing is
                // saved).
                boolean shouldUpdateNavigationHistory = false;
                boolean shouldClosePhase = false;
                try {
                    // The navigator reports false when there is nothing further to move to.
                    shouldClosePhase = !navigator.advance();
                    getScrollView().scrollTo(0,0);
                    shouldUpdateNavigationHistory = true;
                } catch (FormValidationException e) {
                    showValidationErrors(e.getErrors(), false);
                } catch (InvalidValueException e) {
                    ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(
                            getActivity(),
                            R.style.AlertDialogCustom);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
                    builder.setTitle(R.string.task_invalid_value).setMessage(e.getMessage())
                            .setPositiveButton(R.string.dialog_ok_button_text, null).setCancelable(false);
                    builder.show();
                } catch (InvalidBlockNameException e) {
                    ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(
                            getActivity(),
                            R.style.AlertDialogCustom);
                    AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
                    builder.setTitle(R.string.task_navigation_error_message).setMessage(e.getMessage())
                            .setPositiveButton(R.string.dialog_ok_button_text, null).setCancelable(false);
                    builder.show();
                    // Returning here or falling through has the same effect, since both flags are
                    // still false in every catch.
                    return;
                }
                // True only when advance returned normally with false.
                if (shouldClosePhase) {
                    // This relies on the text set by updateNextAction, so the two places must
                    // use the same string resource.
                    if (this.nextButton.getText().equals(getString(R.string.task_close))) {
                        // The task is released and closed rather than completed, and the host then
                        // goes back as if the back key was pressed.
                        this.task.release();
                        this.task.close();
                        Activity activity = getActivity();

                        if (activity != null) {
                            activity.onBackPressed();
                        }
                    } else {
                        // Otherwise the user must confirm before the task is marked completed.
                        confirmCompleteTask();
                    }
                } else if (shouldUpdateNavigationHistory) {
                    taskState.saveState();
                    saveNavigationHistory();
                }
            } catch (Exception e) {
                Logger.logException(LogLevel.Error, e);
            }
        }
    }

    /**
     * The form's own completion message replaces the default text when it has one; Cancel just
     * closes the dialog and leaves the user on the last page.
     */
    private void confirmCompleteTask() {
        Activity activity = getActivity();
        final Application application = Application.getInstance();
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(
                activity,
                R.style.AlertDialogCustom);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        String message = getString(R.string.task_confirm_complete_task);
        if (form.hasCompletionMessage()) {
            message = form.getCompletionMessage();
        }
        builder.setTitle(R.string.task_complete).setMessage(message)
                .setPositiveButton(R.string.dialog_ok_button_text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The task manager marks the state completed before completeTask
                                // completes the task and recycles the state.
                                application.getTaskManager().markCompleted(taskState);
                                completeTask();
                            }
                        }).setNegativeButton(R.string.dialog_cancel_button_text, null)
                .setCancelable(false);
        builder.show();
    }

    private void completeTask() {
        try {
            task.complete();
            taskState.recycle();
            // Set right after the recycle, so the pause and destroy that follow the screen change
            // do not save the finished task again.
            completed = true;

            Activity activity = getActivity();
            if (ActivityUtils.isActivityDead(activity)) {
                Logger.log(LogLevel.Warning,
                        "No activity for fragment, so aborting operation on " + this.getClass().getSimpleName());
            } else if (activity instanceof ViewerActivity) {
                // A ViewerActivity opened with a FormType extra is finished; otherwise it returns
                // to the form's category, or to all categories when the arguments carry none or an
                // empty one.
                if (activity.getIntent() != null && activity.getIntent().hasExtra("FormType")) {
                    activity.finish();
                } else {
                    if (getFormCategory() != null && !getFormCategory().equals("")) {
                        ((ViewerActivity) activity).showFormCategory(getFormCategory());
                    } else {
                        ((ViewerActivity) activity).showFormCategories();
                    }
                }
            } else {
                activity.finish();
            }
        } catch (Exception e) {
            // Crash reports are sent only when the setting is explicitly enabled; null counts as
            // off.
            Boolean canSend = CrashReportSettings.isEnabled();
            if (canSend != null && canSend) {
                Crashlytics.logException(e);
            }

            Context context = Application.getContext();
            Activity activity = getActivity();
            Logger.logError(e, context.getResources().getString(
                    R.string.task_completion_failed));

            // The failure dialog needs a live activity reference; the error is logged either way.
            if (activity != null) {
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(
                        activity,
                        R.style.AlertDialogCustom);
                AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
                builder.setTitle(R.string.task_completion_failed).setMessage(
                        activity.getString(R.string.task_failed_to_complete_task) + " "
                                + e.getMessage())
                        .setPositiveButton(R.string.dialog_ok_button_text, null)
                        .setCancelable(false);
                builder.show();
            }
        }

    }

    @Override
    public void onPause() {
        Logger.log(LogLevel.Trace, "TaskFragment - onPause()");
        // Pause saves without recycling, so the same fragment can go on editing after a resume.
        closeTask(false);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Logger.log(LogLevel.Trace, "TaskFragment - onDestroy()");

        // Destroy saves and also recycles the task state.
        closeTask(true);

        super.onDestroy();
    }

    /**
     * The current page's value is pushed into the form before saving; if saveValue rejects it,
     * saveTask is skipped and nothing is saved on this pass. Validation and invalid-value failures
     * are ignored so leaving the screen goes on; other errors are logged.
     */
    private void closeTask(boolean recycle) {
        if (!completed && task != null) {
            try {
                if (navigator != null) {
                    navigator.saveValue();
                }
                saveTask(recycle);
                Logger.log(LogLevel.Information, String.format("Closed task '%1$s'", task.getName()));
            } catch (InvalidValueException ignored) {
            } catch (FormValidationException ignored) {
            } catch (Exception exception) {
                exception.printStackTrace();
                Logger.logError(exception, "An error occurred trying to save the task data");
            }
        }
    }

    /**
     * Each pause saves, so what is typed after a resume is saved too; only the save at destroy
     * (recycle) sets completed. Nothing is saved when there is no user session, nor while the load
     * has set the task state but not yet the navigation history (the form may not hold the saved
     * values yet).
     */
    public void saveTask(boolean recycle) throws UnknownFormException, FailedToSaveTaskException,
            FailedToStoreNavigationHistoryException, IOException {
        UserSession session = AuthManager.getInstance().getCurrentSession();
        if (!completed && taskState != null && navigationHistory != null && session != null) {
            taskState.saveState();
            task.save();
            saveNavigationHistory();
            completed = recycle;
        }
        // Recycling happens even when the save above was skipped, for example with no user
        // session.
        if (recycle && taskState != null) {
            taskState.recycle();
        }
    }

    private void showValidationErrors(List<ValidationError> errorsList, boolean isAutoSave) {
        if (!isAdded()) {
            Logger.log(LogLevel.Information,
                    "showValidationErrors() aborted because no activity yet");
            return;
        }

        // Errors are joined as field: message lines with no trailing newline; two errors give
        // Name: required, a newline, then Age: too low, since nErrors equals the size only after
        // the last one. An empty list gives an empty message.
        StringBuilder message = new StringBuilder();
        int nErrors = 0;

        for (ValidationError error : errorsList) {
            message.append(error.getFieldName() + ": " + error.getMessage());
            nErrors += 1;

            if (nErrors != errorsList.size()) {
                message.append("\n");
            }
        }

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(
                getActivity(),
                R.style.AlertDialogCustom);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        builder.setTitle("One or more validation errors have occurred").setMessage(message.toString())
                .setPositiveButton(R.string.dialog_ok_button_text, null).setCancelable(false);
        builder.show();

    }

    @Override
    public void startActivityForResult(ActivityResultListener formControl, Intent intent,
                                       int requestCode) {
        // Store the task state before handing control to another activity.
        try {
            taskState.saveState();
        } catch (Exception ex) {
            Logger.logException(LogLevel.Error, ex);
        }

        // Only the latest caller is remembered, and its id is saved across recreation by
        // onSaveInstanceState.
        this.formControl = formControl;
        // Going through the fragment's own startActivityForResult brings the result back to this
        // fragment's onActivityResult.
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared so that the next pause saves the value this result brings in.
        completed = false;
        if (formControl != null) {
            formControl.onActivityResult(requestCode, resultCode, data);
        } else {
            // After a recreation formControl is null, so the result waits until the load finds the
            // control named by elementId.
            this.pendingResult = new PendingActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Remember which form element started an activity, so that its result
        // can be delivered to the matching control once the task is reloaded.
        if (formControl != null) {
            outState.putString("elementId", formControl.getElementId());
        }
    }


    /**
     * @return The category of the current form.
     */
    public String getFormCategory() {
        // getArguments must be non-null here; a missing key returns null, which completeTask
        // treats like an empty category.
        Bundle bundle = getArguments();
        String formCategory = bundle.getString("formCategory");
        return formCategory;
    }

    @Override
    public SwitchableScrollView getScrollView() {
        return this.scrollView;
    }

    /**
     * Cancels the editing of an open item group, as Previous does inside one.
     */
    public boolean goBackIfPossible() {
        boolean goingBack = false;
        // Returns false when no child navigator is open, so the caller can handle the event
        // itself.
        if (navigator != null && navigator.hasChildNavigator()) {
            navigator.cancel();
            goingBack = true;
        }
        return goingBack;
    }

    @Override
    public void saveNavigationHistory() throws FailedToStoreNavigationHistoryException {
        // Stores the whole navigation history through the task and throws when it cannot be
        // stored.
        task.storeHistory(navigationHistory);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId())
        {
            case android.R.id.home: {
                // Not handled outside an item group, so the host goes back to the screen before.
                result = goBackIfPossible();
            } break;
            default: {
                // Every other item goes to the default handling.
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    /**
     * A history of another TaskHistory type, or a null one, fails the instanceof test and throws a
     * checked exception instead of a ClassCastException at the cast.
     */
    private NavigationHistory getNavigationHistory(Task task) throws FailedToLoadNavigationHistoryException {
        TaskHistory navHistory = task.getHistory();
        if (!(navHistory instanceof NavigationHistory)) {
            throw new FailedToLoadNavigationHistoryException(
                    "Navigation history is of unexpected type");
        }
        return (NavigationHistory) navHistory;
    }

    /**
     * Snapshot of one onActivityResult call, kept until the navigator can deliver it.
     */
    private class PendingActivityResult {
        private int requestCode;
        private int resultCode;
        private Intent data;

        PendingActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        int getRequestCode() {
            return this.requestCode;
        }

        int getResultCode() {
            return this.resultCode;
        }

        Intent getData() {
            return this.data;
        }
    }

    @Override
    public void requestPermissions(final PermissionResultListener permissionHandler,
                                   String[] permissions) {
        this.permissionHandler = permissionHandler;
        // Request code 1 is fixed and only one handler is tracked, so a second request before the
        // first result replaces the first handler.
        FragmentCompat.requestPermissions(this, permissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // A screen recreated while the permission dialog was open has no handler: the control
        // that asked is gone, and the permission granted is there when it is asked for again.
        if (permissionHandler != null) {
            permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every result, so a handler never receives a later request's result.
        this.permissionHandler = null;
    }
}
