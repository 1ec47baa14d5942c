/*
 * Host that a form navigator drives. It exposes the scroll view and starts activities and
 * permission requests on behalf of listeners. It also receives the next and previous actions to
 * display, and it persists the navigation history, which can fail with a checked exception.
 */
package com.renvaro.forms.navigation;

import android.content.Intent;

import com.renvaro.business.tasks.exceptions.FailedToStoreNavigationHistoryException;
import com.renvaro.forms.controls.ActivityResultListener;
import com.renvaro.forms.controls.PermissionResultListener;
import com.renvaro.forms.controls.utils.SwitchableScrollView;

public interface FormFragment {
    SwitchableScrollView getScrollView();

    void startActivityForResult(ActivityResultListener listener, Intent intent, int requestCode);

    void requestPermissions(PermissionResultListener listener, String[] permissions);

    void updateNextAction(NextAction nextAction);

    void updatePreviousAction(PreviousAction previousAction);

    void saveNavigationHistory() throws FailedToStoreNavigationHistoryException;
}
