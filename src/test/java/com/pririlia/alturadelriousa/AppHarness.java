package com.pririlia.alturadelriousa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * What the tests share: the app, the stand-in server on the app's own server_development, the
 * main looper pumped until a reply is in, and a user signed in through the app's screens.
 */
final class AppHarness {

    private AppHarness() {
    }

    static PublicValues app() {
        return (PublicValues) RuntimeEnvironment.getApplication();
    }

    static StubServer server() {
        try {
            return StubServer.start(app().getString(R.string.server_development));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void pumpUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no reply in time", done.getAsBoolean());
    }

    /** Pumps the main looper for a while, for replies that must not come. */
    static void settle() {
        long end = System.currentTimeMillis() + 500;
        pumpUntil(() -> System.currentTimeMillis() >= end);
    }

    /** Collects the broadcasts of the given actions that the app sends. */
    static List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction("com.pririlia.alturadelriousa." + action);
        }
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        return received;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String newEmail() {
        return "user-" + UUID.randomUUID() + "@example.com";
    }

    /** Makes an account and signs it in through the sign-up and sign-in screens. */
    static String signIn() {
        server();
        String email = newEmail();
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.etEmail, email);
        type(signUp, R.id.etPassword, "secret1");
        signUp.findViewById(R.id.btSignUp).performClick();
        pumpUntil(signUp::isFinishing);

        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.etEmail, email);
        type(signIn, R.id.etPassword, "secret1");
        signIn.findViewById(R.id.btSignIn).performClick();
        pumpUntil(signIn::isFinishing);
        return email;
    }
}
