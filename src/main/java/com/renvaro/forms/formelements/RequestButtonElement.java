/*
 * A form button that sends a request message built from its request item's form data and shows the
 * outcome through its caption and colour. A click, or an automatic send in show, calls
 * sendRequest. That method shows a progress dialog and starts a worker thread, which stamps the
 * send time, checks connectivity and submits the task through TaskManager. The completion callback
 * records success on the item, feeds a successful response to the data container, closes the
 * dialog and refreshes the button. The pending task and its dialog are shared with hide under one
 * lock, and the in-progress flag keeps item changes made during a send from refreshing the button
 * early.
 */
package com.renvaro.forms.formelements;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.renvaro.common.PropertyChangedListener;
import com.renvaro.common.StringUtils;
import com.renvaro.android.app.AndroidContext;
import com.renvaro.resources.R;
import com.renvaro.business.ConnectionManager;
import com.renvaro.business.ConnectionState;
import com.renvaro.business.request.SendRequest;
import com.renvaro.business.tasks.RequestCallback;
import com.renvaro.business.tasks.TaskManager;
import com.renvaro.logging.Logger;
import com.renvaro.forms.controls.ActivityResultListener;
import com.renvaro.forms.controls.ButtonControl;
import com.renvaro.forms.controls.ButtonHost;
import com.renvaro.forms.controls.Control;
import com.renvaro.forms.controls.PermissionResultListener;
import com.renvaro.forms.controls.utils.ActivityUtils;
import com.renvaro.forms.controls.utils.AlertUtils;
import com.renvaro.forms.controls.utils.ButtonClickListener;
import com.renvaro.forms.formelements.utils.CaptionResolver;
import com.renvaro.forms.formelements.utils.ContainerBinder;
import com.renvaro.forms.formelements.utils.ElementValidator;
import com.renvaro.forms.formelements.utils.ValidationError;
import com.renvaro.forms.formelements.utils.interfaces.IElementWithValidation;
import com.renvaro.forms.formitems.RequestFormItem;
import com.renvaro.forms.rendering.RenderMode;
import com.renvaro.forms.structure.Block;
import com.renvaro.forms.structure.FormDataContainer;
import com.renvaro.forms.structure.FormItem;
import com.renvaro.selfservice.forms.annotations.FormElementType;
import com.renvaro.services.logging.LogLevel;
import com.renvaro.services.taskqueue.MessageFormat;
import com.renvaro.services.taskqueue.ResponseData;

import java.util.Collection;

import org.joda.time.DateTime;

@FormElementType(name = "RequestButton")
public class RequestButtonElement extends RequestButtonFormElementBase implements PropertyChangedListener, ButtonClickListener, ActivityResultListener, PermissionResultListener, IElementWithValidation {

    /**
     * Must be set through setItem before show, clearControl or any refresh, as those use it
     * without a null check.
     */
    private RequestFormItem requestItem;

    /**
     * Null after clearControl; the posted refresh and the completion callback test for that so
     * they can skip work for a screen that is gone.
     */
    private ButtonControl button;

    /**
     * True from the start of a send until its callback or failure path ends. While it is set,
     * SentAt and Succeeded changes on the item do not trigger a refresh.
     */
    private boolean requestInProgress;

    private ContainerBinder<RequestButtonElement> containerBinder = new ContainerBinder<>();

    public RequestButtonElement(Block block) {
        super(block.getContainer());
    }

    @Override
    public Class<?> getControlType() {
        return ButtonControl.class;
    }

    @Override
    public ButtonControl getControl() {
        return button;
    }

    /**
     * A wrong control type throws before the field changes; prepareControl then runs on every
     * successful call.
     */
    @Override
    public void setControl(Control control, RenderMode renderMode) {
        if(control instanceof ButtonControl) {
            this.button = (ButtonControl) control;
        } else {
            throw new IllegalArgumentException("The control is not of the expected type");
        }
        prepareControl();
    }

    @Override
    public void prepareControl() {
        super.prepareControl();
    }

    /**
     * Expects both the item and the button to be set. After the button is dropped, later refreshes
     * and callbacks skip their updates.
     */
    @Override
    public void clearControl() {
        requestItem.unregisterPropertyChangedListener(this);
        button.removeButtonClickedListener(this);

        button = null;
    }

    /**
     * refreshButton is only posted, so it runs after the listeners are registered and the button
     * is shown.
     */
    @Override
    public void show() {
        checkControl();
        refreshButton();
        requestItem.registerPropertyChangedListener(this);
        button.addButtonClickedListener(this);
        button.show();

        if (isAutoSend()) {
            // With auto-send on, an item never sent successfully is always sent. After a success
            // it is sent again only when once-only is off and the item is not single-use; for
            // example, once-only off and not single-use sends on every show.
            if (!requestItem.hasBeenSentSuccessfully() || (!isAutoSendOnceOnly() && !requestItem.isSingleUse())) {
                sendRequest();
            }
        }
    }




    /**
     * The whole refresh runs on the main looper, so it is safe to call from worker threads and
     * callbacks; a refresh that runs after clearControl finds no button and does nothing.
     */
    private void refreshButton() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (button == null) {
                    return;
                }
                String colour;
                String caption;
                // A sent item whose outcome is still null, because a send is under way, keeps the
                // normal caption and colour.
                if (requestItem.isSent() && requestItem.isSucceeded() != null) {
                    if (requestItem.isSucceeded()) {
                        // An empty success or failure text falls back to the normal caption; for
                        // example, a failed send with no failed text shows the caption in the
                        // failed colour.
                        caption = CaptionResolver.resolve(getTranslations(), getId(), "Success Text", getSuccessText());
                        if (StringUtils.isNullOrEmpty(caption)) {
                            caption = CaptionResolver.resolve(getTranslations(), getId(), "Caption", getCaption());
                        }
                        button.setText(caption);
                        colour = getSuccessColour();
                    } else {
                        caption = CaptionResolver.resolve(getTranslations(), getId(), "Failed Text", getFailedText());
                        if (StringUtils.isNullOrEmpty(caption)) {
                            caption = CaptionResolver.resolve(getTranslations(), getId(), "Caption", getCaption());
                        }
                        button.setText(caption);
                        colour = getFailedColour();
                    }
                } else {
                    caption = CaptionResolver.resolve(getTranslations(), getId(), "Caption", getCaption());
                    button.setText(caption);
                    colour = getColour();
                }
                button.setColour(colour);

                // The button is clickable only when the element is enabled and canSend allows
                // another send.
                boolean canSend = isEnabled() && canSend();
                button.setEnabled(canSend);
            }
        });
    }

    /**
     * Hiding cancels any in-flight send and closes its progress dialog under the lock; the task is
     * kept, so the completion callback sees it as cancelled.
     */
    @Override
    public void hide() {
        checkControl();
        button.hide();
        synchronized (lock) {
            if(pendingTask != null) {
                if(progressDialog != null) {
                    if(progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                pendingTask.cancel();
            }
        }
    }

    @Override
    public FormItem getItem() {
        return requestItem;
    }

    @Override
    public void setItem(FormItem item) {
        if(item instanceof RequestFormItem) {
            this.requestItem = (RequestFormItem) item;
        } else {
            throw new IllegalArgumentException("RequestButtonElement expects a request form item");
        }
    }

    @Override
    public void saveValue() {

    }

    @Override
    public void validate(Collection<ValidationError> validationErrors) {
        validator.validate(this, validationErrors);
    }

    /**
     * A changed colour or text is pushed only when it matches the item's current outcome. For
     * example, a SuccessColour change while the last send failed has no effect here until the next
     * refresh.
     */
    @Override
    protected void onElementPropertyChanged(String propertyName) {
        if (button != null) {
            boolean success = (requestItem.isSucceeded() != null && requestItem.isSucceeded());
            boolean failed = (requestItem.isSucceeded() != null && !requestItem.isSucceeded());

            if (success && "SuccessColour".equals(propertyName)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        button.setColour(getSuccessColour());
                    }
                });
            } else if (failed && "FailedColour".equals(propertyName)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        button.setColour(getFailedColour());
                    }
                });
            } else if (success && "SuccessText".equals(propertyName)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        button.setText(getSuccessText());
                    }
                });
            } else if (failed && "FailedText".equals(propertyName)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        button.setText(getFailedText());
                    }
                });
            }
        }
        super.onElementPropertyChanged(propertyName);
    }

    /**
     * Only a single-use item that has succeeded is blocked. A single-use item that has never
     * completed or has failed can still send, and an item that is not single-use can always send.
     */
    private boolean canSend() {
        return !requestItem.isSingleUse() || null == requestItem.isSucceeded() || !requestItem.isSucceeded();
    }

    /**
     * IsSingleUse always refreshes because it changes canSend. Sent and outcome changes during a
     * send are left to the completion callback, which refreshes when it is done.
     */
    @Override
    protected void onItemPropertyChanged(String propertyName) {
        if ("IsSingleUse".equals(propertyName)) {
            refreshButton();
        } else if ("SentAt".equals(propertyName) || "Succeeded".equals(propertyName)) {
            if (!requestInProgress) {
                refreshButton();
            }
        }
    }

    @Override
    public void onFormControlButtonClicked(ButtonHost sender, Context context) {
        // The same check as the enabled state, made again at click time because the item may have
        // changed since the last refresh.
        if (canSend()) {
            sendRequest();
        }
    }

    /**
     * Guarded by lock. It is set when the task is submitted so that hide can close the dialog of
     * the current send.
     */
    private ProgressDialog progressDialog;

    /**
     * Guards pendingTask and progressDialog, which the worker thread, the callback, the posted
     * failure handlers and hide all touch.
     */
    private Object lock = new Object();

    @Override
    public String getElementId() {
        return getId();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * A disabled button takes no part in validation.
     */
    @Override
    public boolean isReadyForValidation() {
        return isEnabled();
    }

    private ElementValidator<RequestButtonElement> validator = new ElementValidator<>();

    @Override
    public final void setFormDataContainer(FormDataContainer formDataContainer) {
        containerBinder.bind(this, formDataContainer);
    }

    @Override
    public final void clearFormDataContainer() {
        containerBinder.unbind(this);
    }

    /**
     * Non-null from submission until the callback or a failure path clears it, and always read or
     * written under lock.
     */
    private SendRequest pendingTask;

    private void sendRequest() {


        // Expects an attached button; a dead activity aborts before any state changes, so nothing
        // is sent.
        Activity activity = button.getActivity();
        if (ActivityUtils.isActivityDead(activity)) {
            Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + this.getClass().getSimpleName());
        } else {
            requestInProgress = true;

            // The dialog is shown on the calling thread before the worker starts, with the prompt
            // text resolved through translations.
            final ProgressDialog dialog = AlertUtils.showProgressDialog(
                    activity,
                    null,
                    CaptionResolver.resolve(getTranslations(), getId(), "PromptText", getPromptText()));

            // The no-argument Handler binds to the calling thread's looper, so failure handling
            // posted by the worker runs back on that thread.
            final Handler handler = new Handler();
            final RequestCallback callback = new RequestCallback() {

                @Override
                public void onCompleted() {

                    ResponseData responseActual = null;
                    boolean valid = false;
                    boolean succeeded = false;
                    // A task cancelled by hide() leaves valid false, so its response is dropped
                    // and the item and button are not updated. Once clearControl has dropped the
                    // button, the screen is gone and the outcome is dropped as for a dead activity.
                    synchronized (lock) {
                        // Only a task that was not cancelled yields a response. The field is
                        // cleared either way so that hide no longer sees a pending task.
                        if (!pendingTask.isCancelled()) {
                            responseActual = pendingTask.getResponse();
                            succeeded = pendingTask.isSuccessful();
                            valid = true;
                        }
                        pendingTask = null;
                    }

                    // A dropped button counts as a dead activity, so the outcome is not applied to
                    // a screen that is gone.
                    Activity activityInner = button != null ? button.getActivity() : null;
                    if(ActivityUtils.isActivityDead(activityInner)){
                        Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + this.getClass().getSimpleName());
                    } else if (null != activityInner && activityInner.isFinishing()) {
                        Logger.log(LogLevel.Information, "Fragment already destroyed, so aborting operation on " + this.getClass().getSimpleName());
                    } else if (valid) {
                        // The outcome is recorded first. If processing a successful response
                        // throws, it is logged and the item is switched to failed, so the button
                        // shows the failed state.
                        requestItem.setSucceeded(succeeded);
                        if (succeeded) {
                            try {
                                requestItem.getDataContainer().processResponse(responseActual);
                            } catch (Exception exc) {
                                Logger.log("Exception in request", exc);
                                requestItem.setSucceeded(false);
                            }
                        }
                        if (null != dialog && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        refreshButton();
                    }
                    // Cleared on every path through the callback, including the ones that drop the
                    // outcome.
                    requestInProgress = false;
                }

            };

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // The send time is stamped before the connectivity check, so an offline
                    // attempt also updates SentAt.
                    DateTime sentDate = DateTime.now();
                    requestItem.setSentAt(sentDate);
                    ConnectionManager connectionManager = ConnectionManager.getInstance();
                    connectionManager.refreshState();
                    ConnectionState state = connectionManager.getState();
                    // Any state declared at or after Online in the enum counts as connected.
                    if (state.ordinal() >= ConnectionState.Online.ordinal()) {
                        try {
                            String requestName = requestItem.getMessageName();
                            String transmissionType = requestItem.getDataContainer().getTransmissionType();

                            MessageFormat messageFormat = MessageFormat.Xml;
                            // The dialog and the task are published together under the lock so
                            // that hide sees both or neither.
                            synchronized (lock) {
                                progressDialog = dialog;
                                pendingTask = TaskManager.Instance.sendRequest(requestName, transmissionType, requestItem.getFormData(), messageFormat, sentDate, callback);
                            }
                        } catch (Throwable ex) {
                            requestInProgress = false;
                            requestItem.setSucceeded(false);

                            final String failedMessage = AndroidContext.getContext().getString(R.string.failed_to_send_request);
                            final String failedTitle = AndroidContext.getContext().getString(R.string.failed_to_send_request_title);
                            Logger.log(LogLevel.Error, failedMessage);
                            Logger.log(ex);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Activity activity = button != null ? button.getActivity() : null;
                                    if(ActivityUtils.isActivityDead(activity)) {
                                        Logger.log(LogLevel.Warning, "No activity for fragment, so partially aborting operation on " + RequestButtonElement.class.getSimpleName());
                                    } else {
                                        if (null != activity && activity.isFinishing()) {
                                            Logger.log(LogLevel.Information, "Fragment already destroyed, so aborting operation on " + this.getClass().getSimpleName());
                                        } else {
                                            // The dialog is closed and the pending state cleared
                                            // under the lock before the alert, so hide does not
                                            // act on this failed send.
                                            synchronized (lock) {
                                                dialog.dismiss();
                                                progressDialog = null;
                                                pendingTask = null;
                                            }
                                            AlertUtils.showAlert(activity, failedMessage, failedTitle, null);
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        // Offline sends show no alert. The flag is cleared before the item is
                        // marked failed, so onItemPropertyChanged may refresh as well as the
                        // posted handler.
                        requestInProgress = false;
                        requestItem.setSucceeded(false);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog is dismissed and the state cleared on the handler's
                                // thread; refreshButton only posts its work, so it holds the lock
                                // only briefly.
                                synchronized (lock) {
                                    dialog.dismiss();
                                    progressDialog = null;
                                    pendingTask = null;
                                    refreshButton();
                                }
                            }
                        });
                    }
                }
            });
            thread.start();
        }
    }
}
