package com.renvaro.selfservice;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renvaro.business.auth.AccountAuthenticator;
import com.renvaro.business.auth.AuthManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric and plays the device's part: builds the launcher activity and
 * each activity the app starts, creates each service the app starts or binds and destroys one it
 * stops, opens the app's login screen when the app asks AccountManager to add an account (as
 * Android does through the app's authenticator), types the user name and password given by
 * -Dlogin and -Dpassword into it as the user would, prints the text of each dialog and the title
 * and text of each notification shown on the way, then presses the buttons named in -Dclick
 * (comma-separated) one by one. It saves a PNG of the last screen and prints its visible text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    private String lastDialogText = "";
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private int startId;
    private int connected;
    private final Set<Notification> notified = new HashSet<>();

    @Test
    public void launch() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Activity viewer = Robolectric.buildActivity(ViewerActivity.class).setup().get();
        Activity activity = viewer;
        boolean typed = false;
        // The start-up loop is capped at two minutes (120 000 ms).
        long end = System.currentTimeMillis() + 120_000;
        int quiet = 0;
        // It also ends after 8 settled passes in a row; with 250 ms of sleep in each, that is
        // about two seconds of quiet.
        while (System.currentTimeMillis() < end && quiet < 8) {
            runMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Robolectric records an addAccount request instead of showing a screen. The request
            // is played through the app's authenticator to get the intent of its login screen.
            Bundle addAccount = shadowOf(AccountManager.get(app)).getNextAddAccountOptions();
            if (addAccount != null) {
                String type = AuthManager.getInstance().getAuthConfiguration().getAccountType();
                // This intent takes the place of an activity the app started in the same pass.
                next = new AccountAuthenticator(app).addAccount(null, type, type, null, addAccount).getParcelable(AccountManager.KEY_INTENT);
            }
            if (next != null) {
                // The started intent must name its component. The activity is built from that
                // class with the intent, so the intent's extras reach it.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                System.out.println("Opened " + activity.getClass().getSimpleName());
                quiet = 0;
                continue;
            }
            // A finished screen other than the viewer hands control back to the viewer; the viewer
            // itself is never left.
            if (activity != viewer && activity.isFinishing()) {
                activity = viewer;
                quiet = 0;
                continue;
            }
            List<EditText> fields = new ArrayList<>();
            collect(activity.getWindow().getDecorView(), EditText.class, fields);
            // This runs once only. It types into the first two visible text fields in view-tree
            // order, then presses the first button. A missing -Dpassword types an empty one.
            if (!typed && fields.size() >= 2 && System.getProperty("login") != null) {
                fields.get(0).setText(System.getProperty("login"));
                fields.get(1).setText(System.getProperty("password", ""));
                System.out.println("Signing in as " + System.getProperty("login"));
                press(activity, null);
                typed = true;
                quiet = 0;
                continue;
            }
            // A pass counts as quiet only on the viewer, with the app ready and no dialog showing;
            // any other pass resets the count.
            boolean settled = activity == viewer && Application.getInstance().isReady() && !dialogShowing();
            quiet = settled ? quiet + 1 : 0;
            Thread.sleep(250);
        }
        // Clicks always go to the screen that was current when the loop ended.
        String clicks = System.getProperty("click", "");
        // An empty property would split into one empty label, so it gives no labels. Labels are
        // trimmed, so "OK, Cancel" works.
        for (String label : clicks.isEmpty() ? new String[0] : clicks.split(",")) {
            press(activity, label.trim());
            // Each press gets 8 passes of 250 ms, about two seconds, to take effect.
            for (int i = 0; i < 8; i++) {
                runMainLooper();
                Thread.sleep(250);
            }
        }
        View root = activity.getWindow().getDecorView();
        // A view that was never laid out has a size of 0, which createBitmap rejects, so each side
        // is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + " saved to " + png);
        printText(root);
    }

    /**
     * Presses the button with that text, or the first button where the text is null.
     */
    private static void press(Activity activity, String label) {
        List<Button> buttons = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), Button.class, buttons);
        for (Button button : buttons) {
            // The whole button text must match exactly, case included.
            if (label == null || label.contentEquals(button.getText())) {
                System.out.println("Pressing " + button.getText());
                button.performClick();
                return;
            }
        }
        // A missing button is only reported; the run goes on.
        System.out.println("No button " + label + " on the screen");
    }

    /**
     * Runs what is due on the main looper one task at a time, so that each dialog shown on the
     * way is seen, then the services the app started, bound or stopped, and prints the new
     * notifications.
     */
    private void runMainLooper() throws ClassNotFoundException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Tasks run one at a time, so a dialog that a later task dismisses or replaces is still
        // printed.
        while (!looper.isIdle()) {
            looper.runOneTask();
            printDialog();
        }
        runServices();
        printNotifications();
    }

    /**
     * Creates the service of each intent the app started or bound, as Android does, and gives it
     * the start command; Robolectric records a bind as a start too, so the intent of a running
     * service while a bound connection waits is its bind, which hands the connection the binder
     * of onBind (the app starts TaskQueueService before it binds it). Destroys each service the
     * app stops.
     */
    private void runServices() throws ClassNotFoundException {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        List<ServiceConnection> connections = application.getBoundServiceConnections();
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = services.get(name);
            // connected counts the bound connections already served. Waiting connections are
            // served in the order they were bound, each by the next intent of a running service.
            if (service != null && connected < connections.size()) {
                connections.get(connected++).onServiceConnected(intent.getComponent(), service.get().onBind(intent));
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
                System.out.println("Created " + service.get().getClass().getSimpleName());
            }
            // Start ids rise from 1 across all services.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = application.getNextStoppedService()) != null; ) {
            // Stopping a service that was never created does nothing.
            ServiceController<?> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
                System.out.println("Destroyed " + service.get().getClass().getSimpleName());
            }
        }
    }

    private void printNotifications() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            // Each notification is printed only the first time it is seen.
            if (notified.add(notification)) {
                System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + (text == null ? "" : " | " + text));
            }
        }
    }

    private static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    private void printDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        List<TextView> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), TextView.class, texts);
        StringBuilder text = new StringBuilder();
        for (TextView view : texts) {
            if (view.isShown() && view.getText().length() > 0) {
                text.append(text.length() > 0 ? " | " : "").append(view.getText());
            }
        }
        // The text is printed only when it changes, since it is checked after every task.
        if (!text.toString().equals(lastDialogText)) {
            lastDialogText = text.toString();
            System.out.println("Dialog: " + lastDialogText);
        }
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // A view that is invisible or gone is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private static void printText(View view) {
        List<TextView> texts = new ArrayList<>();
        collect(view, TextView.class, texts);
        for (TextView text : texts) {
            if (text.getText().length() > 0) {
                System.out.println("  " + text.getText());
            }
        }
    }
}
