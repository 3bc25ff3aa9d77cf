/*
 * Drives the sign-up, sign-in and password-reset screens under Robolectric against the server
 * started by AppHarness.server(), pumping the main looper until each reply is handled. The tests
 * check what the user and the app state end up with: the token and email kept in the application
 * object and in Preferences, the refresh broadcast, the toast and next screen after sign-up, field
 * errors, dialogs for refused requests, and the error dialog when no server answers.
 */
package com.pririlia.alturadelriousa;

import static com.pririlia.alturadelriousa.AppHarness.app;
import static com.pririlia.alturadelriousa.AppHarness.pumpUntil;
import static com.pririlia.alturadelriousa.AppHarness.server;
import static com.pririlia.alturadelriousa.AppHarness.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import preferences.Preferences;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Test
    public void signInKeepsTheTokenAndRefreshesTheMainScreen() {
        // Registered before signing in, so the broadcast sent during sign-in is collected.
        List<Intent> refresh = AppHarness.listen("REFRESH_MAIN");
        String email = AppHarness.signIn();

        Preferences preferences = new Preferences(app());
        assertEquals(email, app().getEmail());
        assertTrue(app().getToken().length() > 0);
        assertEquals(app().getToken(), preferences.getLastToken());
        assertEquals(email, preferences.getLastEmail());
        // Exactly one refresh broadcast per sign-in.
        assertEquals(1, refresh.size());
    }

    @Test
    public void signUpToastsAndOpensSignInWithTheEmail() {
        // The server has to be up before the screen sends its request.
        server();
        String email = AppHarness.newEmail();
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.etEmail, email);
        type(signUp, R.id.etPassword, "secret1");
        signUp.findViewById(R.id.btSignUp).performClick();
        // Sign-up finishes its activity on success, so isFinishing shows that the reply was
        // handled.
        pumpUntil(signUp::isFinishing);

        // The toast uses a custom view, so its text is read from that view's tvText and checked
        // for "creada".
        TextView toastText = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvText);
        assertTrue(toastText.getText().toString().contains("creada"));
        // The next started intent must name SignInActivity and carry the new email as an extra.
        Intent next = shadowOf(signUp).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(email, next.getStringExtra("email"));
    }

    /**
     * No server is started here: validation must stop both requests before anything is sent.
     */
    @Test
    public void emptyFieldsSendNothing() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // Only the email is cleared on the sign-in screen, and only its error is checked.
        type(signIn, R.id.etEmail, "");
        signIn.findViewById(R.id.btSignIn).performClick();
        assertNotNull(((EditText) signIn.findViewById(R.id.etEmail)).getError());

        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.etEmail, "someone@example.com");
        signUp.findViewById(R.id.btSignUp).performClick();
        assertNotNull(((EditText) signUp.findViewById(R.id.etPassword)).getError());
        // A progress header that is still hidden shows that no request was started.
        assertEquals(android.view.View.GONE, signUp.findViewById(R.id.layoutHeaderProgress).getVisibility());
    }

    @Test
    public void refusedSignInAndTakenEmailShowTheReasonInADialog() {
        // Both the wrong-password case and the taken-email case need an existing account.
        String email = AppHarness.signIn();

        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.etEmail, email);
        type(signIn, R.id.etPassword, "wrong");
        signIn.findViewById(R.id.btSignIn).performClick();
        pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("incorrectos"));
        // A refused sign-in keeps the screen open.
        assertTrue(!signIn.isFinishing());

        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.etEmail, email);
        type(signUp, R.id.etPassword, "other");
        signUp.findViewById(R.id.btSignUp).performClick();
        // The sign-in dialog is still the latest one at this point, so the wait looks for the
        // "registrado" text instead of any dialog.
        pumpUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("registrado"));
    }

    @Test
    public void passwordResetShowsTheNotice() {
        String email = AppHarness.signIn();
        Intent intent = new Intent(app(), PasswordResetActivity.class).putExtra("email", email);
        PasswordResetActivity reset = Robolectric.buildActivity(PasswordResetActivity.class, intent).setup().get();
        // The email arrives through the intent extra, so only the accept button is pressed.
        reset.findViewById(R.id.btAccept).performClick();

        pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Aviso", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The progress header must be hidden again once the reply has been handled.
        assertEquals(android.view.View.GONE, reset.findViewById(R.id.layoutHeaderProgress).getVisibility());
    }

    @Test
    public void signUpWithNoServerShowsTheErrorAndNoSuccess() {
        server();
        // The server is stopped right after starting, so the sign-up request finds nothing to
        // answer it and takes the error path.
        StubServer.stop();
        try {
            SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
            type(signUp, R.id.etEmail, AppHarness.newEmail());
            type(signUp, R.id.etPassword, "secret1");
            signUp.findViewById(R.id.btSignUp).performClick();

            pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("conectar"));
            // No toast shows that the success path never ran.
            assertNull(ShadowToast.getLatestToast());
            assertTrue(!signUp.isFinishing());
        } finally {
            // Restarted in finally so that later tests find the server up, even after a failed
            // assertion.
            server();
        }
    }
}
