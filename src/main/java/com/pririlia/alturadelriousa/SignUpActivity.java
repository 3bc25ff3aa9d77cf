/*
 * Sign-up screen: checks that email and password are filled in, sends them with
 * RestClientUsage.postUserSignUp, and waits for a SIGN_UP_OK or SIGN_UP_ERROR broadcast. On
 * success it shows a toast, closes, and opens SignInActivity with the returned email. A nonzero
 * code or the error action shows the message in a dialog. The progress header appears when the
 * request starts and hides when either broadcast arrives.
 */
package com.pririlia.alturadelriousa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import api.RestClientUsage;

import helpers.DialogHelper;
import helpers.ToastHelper;

public class SignUpActivity extends AppCompatActivity {

    /**
     * Registered in onCreate through createOwnBroadcastReceiver and unregistered in onDestroy.
     */
    BroadcastReceiver awaitingForRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        getSupportActionBar().setTitle(R.string.title_activity_sign_up);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        this.createOwnBroadcastReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { //back button
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(awaitingForRequest);
    }

    /**
     * An empty field gets an inline error and no request is sent; the email is checked before the
     * password, so only one error shows at a time.
     */
    public void btSignUp_onClick(View view) {
        EditText etEmail = (EditText) findViewById(R.id.etEmail);
        EditText etPassword = (EditText) findViewById(R.id.etPassword);
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();
        if (email.length()==0){
            etEmail.setError("Por favor ingrese su email");
        }else if(password.length()==0){
            etPassword.setError("Por favor ingrese su contraseña");
        }else{
            this.showProgressBarIndeterminate(true);
            RestClientUsage client = new RestClientUsage(getApplicationContext());
            client.postUserSignUp(email,password);
        }
    }

    private void createOwnBroadcastReceiver(){
        this.awaitingForRequest = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("com.pririlia.alturadelriousa.SIGN_UP_OK")) {
                    int code = intent.getIntExtra("code", 0);
                    String message = intent.getStringExtra("message");
                    String data = intent.getStringExtra("data");
                    String email = intent.getStringExtra("email");
                    // Even on SIGN_UP_OK, a nonzero code is treated as a failure and only the
                    // message is shown.
                    if(code==0){
                        ToastHelper.showToast(getApplicationContext(),"Tu cuenta ha sido creada con éxito, por favor inicia sesión!",ToastHelper.ICON_OK);
                        // The screen finishes before the sign-in screen opens, so going back from
                        // sign-in does not return here; the email from the broadcast is passed on.
                        finish();
                        launchLogin(email);
                    }else{
                        DialogHelper.showDialog(SignUpActivity.this, "Error", "Razón: " + message, false);
                    }
                }
                else if(intent.getAction().equals("com.pririlia.alturadelriousa.SIGN_UP_ERROR")) {
                    int code = intent.getIntExtra("code", 0);
                    String message = intent.getStringExtra("message");
                    DialogHelper.showDialog(SignUpActivity.this, "Error", "Razón: " + message, false);
                }
                // Runs for both actions, so the progress header shown by btSignUp_onClick is
                // hidden whatever the outcome.
                showProgressBarIndeterminate(false);
            }
        };
        IntentFilter awaitingForRequestFilter = new IntentFilter();
        awaitingForRequestFilter.addAction("com.pririlia.alturadelriousa.SIGN_UP_OK");
        awaitingForRequestFilter.addAction("com.pririlia.alturadelriousa.SIGN_UP_ERROR");
        // From Android 13 the receiver is registered as not exported; on older versions, senders
        // must instead hold the app's own broadcast permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(awaitingForRequest, awaitingForRequestFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(awaitingForRequest, awaitingForRequestFilter, PublicValues.OWN_BROADCAST_PERMISSION, null);
        }
    }

    public void linkSignIn_onClick(View view) {
        // Finishing first means the sign-in screen opens without this one left underneath it.
        this.finish();
        startActivity(new Intent(this, SignInActivity.class));
    }

    /**
     * SignInActivity.loadFieldsFromIntent reads this email extra, fills its email field with it
     * and clears the password field.
     */
    private void launchLogin(String email){
        Intent intent = new Intent(this.getBaseContext(), SignInActivity.class);
        intent.putExtra("email", email);
        startActivity(intent);
    }

    /**
     * true makes the header progress layout visible; false sets it to GONE, so it takes no space.
     */
    private void showProgressBarIndeterminate(Boolean state){
        int progress = LinearLayout.GONE;
        if(state)
            progress = LinearLayout.VISIBLE;
        LinearLayout progressbar = (LinearLayout) findViewById(R.id.layoutHeaderProgress);
        progressbar.setVisibility(progress);
    }

}
