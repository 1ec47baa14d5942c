package com.renvaro.selfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renvaro.business.AuthStatus;
import com.renvaro.business.auth.AccountAuthenticator;
import com.renvaro.business.auth.AuthManager;
import com.renvaro.business.auth.Login;
import com.renvaro.business.auth.UserSession;
import com.renvaro.selfservice.ongo.R;
import com.renvaro.services.identity.Permission;
import com.renvaro.testing.SignIn;
import com.renvaro.testing.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Ending it in tearDown closes the screens, signs out and waits for app threads, so nothing
     * from one test reaches the next.
     */
    private StandIn standIn;
    private Context context;
    private String accountType;

    @Before
    public void setUp() throws Exception {
        standIn = StandIn.start();
        context = RuntimeEnvironment.getApplication();
        // Both account lookups and token calls below use this type from resources.
        accountType = context.getString(R.string.account_type);
    }

    @After
    public void tearDown() {
        standIn.end();
    }

    /**
     * Builds the screen through create, start and resume, fills both fields and clicks sign-in,
     * then returns without waiting, so each caller waits for its own outcome.
     */
    private LoginActivity signInOnScreen(String userName, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_user_name)).setText(userName);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_sign_in).performClick();
        return activity;
    }

    private Account[] accounts() {
        return AccountManager.get(context).getAccountsByType(accountType);
    }

    @Test
    public void rightPasswordCreatesTheAccountAndOpensTheServersSession() {
        LoginActivity activity = signInOnScreen("alice", "Field2024");
        // Finishing the screen and storing the session are awaited separately, so both have
        // happened before any assertion runs.
        SignIn.waitFor(activity::isFinishing);
        SignIn.waitFor(() -> AuthManager.getInstance().getCurrentSession() != null);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, accounts().length);
        assertNotNull(AccountManager.get(context).peekAuthToken(accounts()[0], accountType));
        UserSession session = AuthManager.getInstance().getCurrentSession();
        assertEquals(AuthStatus.Valid, session.getStatus());
        assertTrue(session.hasPermission(Permission.fromString("Site visit")));
        assertFalse(session.hasPermission(Permission.fromString("Delivery receipt")));
        assertEquals("10", session.getProperties().getProperty("GPSBatchSize"));
        assertTrue(session.hasEncryptionKey());
    }

    @Test
    public void wrongPasswordShowsTheRejectionAndCreatesNoAccount() {
        LoginActivity activity = signInOnScreen("alice", "Wrong2024");
        TextView error = activity.findViewById(R.id.login_error);
        // The rejection text arrives asynchronously, so the test waits until the error view is no
        // longer empty.
        SignIn.waitFor(() -> error.getText().length() > 0);

        assertEquals(context.getString(R.string.auth_failure_reason_rejected), error.getText().toString());
        assertEquals(0, accounts().length);
    }

    @Test
    public void emptyPasswordIsRefused() {
        // No wait follows, because an empty password must be refused on the click itself, before
        // any sign-in starts or the screen finishes.
        LoginActivity activity = signInOnScreen("alice", "");

        assertEquals(context.getString(R.string.error_field_required),
                ((EditText) activity.findViewById(R.id.login_password)).getError().toString());
        assertFalse(Login.isLoginInProgress());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void clientBelowTheServersLowestVersionGetsTheClientFailedScreen() {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "4.9.0";
        LoginActivity activity = signInOnScreen("alice", "Field2024");
        SignIn.waitFor(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClientCheckFailedActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("checkClientFailedMessage").contains("4.9.0"));
        assertEquals(0, accounts().length);
    }

    @Test
    public void authenticatorRenewsTheTokenWithTheStoredPassword() throws Exception {
        // SignIn.as leaves one account with a cached token.
        SignIn.as("alice", "Field2024");
        Account account = accounts()[0];
        String oldToken = AccountManager.get(context).peekAuthToken(account, accountType);
        // Once the cached token is invalidated, peekAuthToken no longer returns it.
        AccountManager.get(context).invalidateAuthToken(accountType, oldToken);

        // The authenticator is called directly, with null for the response and the options.
        String token = new AccountAuthenticator(context).getAuthToken(null, account, accountType, null)
                .getString(AccountManager.KEY_AUTHTOKEN);

        assertNotNull(token);
        assertNotEquals(oldToken, token);
    }

    @Test
    public void changedPasswordSignsInAndTheOldOneFails() {
        SignIn.as("alice", "Field2024");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialog is only constructed here; idling the main looper lets it show, and it is then
        // taken as the newest AlertDialog.
        new ChangePasswordDialog(host);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The parent of the first EditText in the dialog is taken as the field container, and its
        // children 0, 1 and 2 are filled with the current password, the new one and its repeat.
        ViewGroup fields = (ViewGroup) findEditText(dialog.getWindow().getDecorView()).getParent();
        ((EditText) fields.getChildAt(0)).setText("Field2024");
        ((EditText) fields.getChildAt(1)).setText("Harbour2025");
        ((EditText) fields.getChildAt(2)).setText("Harbour2025");
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        SignIn.waitFor(() -> !dialog.isShowing());

        // Both passwords are checked against the server, and the account must now hold the new
        // one.
        assertTrue(Login.login(context, "alice", "Harbour2025", false).isSuccessful());
        assertFalse(Login.login(context, "alice", "Field2024", false).isSuccessful());
        assertEquals("Harbour2025", AccountManager.get(context).getPassword(accounts()[0]));
    }

    /**
     * Searches depth first in child order and returns the first EditText found, or null if there
     * is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void storedCredentialsThatTheServerRejectsMakeTheSessionInvalid() {
        SignIn.as("alice", "Field2024");
        Account account = accounts()[0];
        AccountManager.get(context).invalidateAuthToken(accountType, AccountManager.get(context).peekAuthToken(account, accountType));

        // The new session is given a password that the server rejects for the stored account,
        // after the cached token has been invalidated.
        UserSession session = UserSession.forAccount(account, "Wrong2024", AuthManager.getInstance());
        // The session's end is handed to AuthManager on a thread of its own, after its status is set
        SignIn.waitFor(() -> AuthManager.getInstance().getCurrentSession() == session);

        assertEquals(AuthStatus.Invalid, session.getStatus());
    }
}
