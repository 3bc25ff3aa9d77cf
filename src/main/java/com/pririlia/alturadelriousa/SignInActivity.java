/*
 * Sign-in screen: checks that email and password are filled in, sends them with
 * RestClientUsage.postUserSignIn, and waits for a SIGN_IN_OK or SIGN_IN_ERROR broadcast. On
 * success it stores the token and email in PublicValues and Preferences, broadcasts REFRESH_MAIN
 * and closes; otherwise it shows the server message in a dialog. The progress header appears when
 * the request starts and hides when either broadcast arrives. The fields are prefilled from an
 * email extra or from the last saved credentials.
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

import preferences.Preferences;

public class SignInActivity extends AppCompatActivity {
    BroadcastReceiver awaitingForRequest;
    Preferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        getSupportActionBar().setTitle(R.string.title_activity_sign_in);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        preferences = new Preferences(getApplicationContext());
        this.createOwnBroadcastReceiver();
        loadFieldsFromIntent();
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
     * An empty field gets an inline error and no request is sent; the email is checked first, so
     * only one error shows at a time.
     */
    public void btSignIn_onClick(View view) {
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
            client.postUserSignIn(email,password);
        }
    }

    public void linkPasswordRecover_onClick(View view) {
        EditText etEmail = (EditText) findViewById(R.id.etEmail);
        String email = etEmail.getText().toString();
        // The email is passed on only when something was typed, so an empty field sends no extra.
        Intent intent = new Intent(this.getBaseContext(), PasswordResetActivity.class);
        if(email.length()>0)
            intent.putExtra("email", email);
        startActivity(intent);
    }

    public void linkSignUp_onClick(View view) {
        // Finishing first means the sign-up screen opens without this one left underneath it.
        this.finish();
        startActivity(new Intent(this, SignUpActivity.class));
    }

    private void createOwnBroadcastReceiver(){
        this.awaitingForRequest = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("com.pririlia.alturadelriousa.SIGN_IN_OK")) {
                    int code = intent.getIntExtra("code", 0);
                    String message = intent.getStringExtra("message");
                    String data = intent.getStringExtra("data");
                    String email = intent.getStringExtra("email");
                    String token = intent.getStringExtra("token");
                    // Even on SIGN_IN_OK, a nonzero code is treated as a failure.
                    if(code==0){
                        // The session values are saved before REFRESH_MAIN goes out, so they are
                        // already in place when that broadcast is handled.
                        setUserValues(token,email);
                        Intent localIntent = new Intent("com.pririlia.alturadelriousa.REFRESH_MAIN");
                        sendBroadcast(localIntent);
                        finish();
                    }else{
                        DialogHelper.showDialog(SignInActivity.this, "Error", "Razón: " + message, false);
                    }
                }
                else if(intent.getAction().equals("com.pririlia.alturadelriousa.SIGN_IN_ERROR")) {
                    int code = intent.getIntExtra("code", 0);
                    String message = intent.getStringExtra("message");
                    DialogHelper.showDialog(SignInActivity.this, "Error", "Razón: " + message, false);
                }
                // Runs for both actions, so the progress header shown by btSignIn_onClick is
                // hidden whatever the outcome.
                showProgressBarIndeterminate(false);
            }
        };
        IntentFilter awaitingForRequestFilter = new IntentFilter();
        awaitingForRequestFilter.addAction("com.pririlia.alturadelriousa.SIGN_IN_OK");
        awaitingForRequestFilter.addAction("com.pririlia.alturadelriousa.SIGN_IN_ERROR");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(awaitingForRequest, awaitingForRequestFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(awaitingForRequest, awaitingForRequestFilter, PublicValues.OWN_BROADCAST_PERMISSION, null);
        }
    }

    /**
     * The token and email go to PublicValues for this process and to Preferences, so
     * loadFieldsFromIntent can refill the form later. The password is read from the field because
     * the broadcast carries none.
     */
    private void setUserValues(String token, String email){
        ((PublicValues)this.getApplicationContext()).setToken(token);
        ((PublicValues)this.getApplicationContext()).setEmail(email);

        EditText etPassword = (EditText) findViewById(R.id.etPassword);

        preferences.setLastEmail(email);
        preferences.setLastToken(token);
        preferences.setLastPassword((etPassword.getText().toString()));
    }

    private void loadFieldsFromIntent(){
        Bundle data = getIntent().getExtras();
        EditText etEmail = (EditText) findViewById(R.id.etEmail);
        EditText etPassword = (EditText) findViewById(R.id.etPassword);
        // An email extra, as sent by SignUpActivity.launchLogin, fills the email and clears the
        // password, and an empty email returns early and leaves both fields unchanged. With no
        // extras, the last saved email and password are restored.
        if (data != null) {
            String email = data.getString("email");
            if(email.equals(""))
                return;
            etEmail.setText(email);
            etPassword.setText("");
        }else{
            etEmail.setText(preferences.getLastEmail());
            etPassword.setText(preferences.getLastPassword());
        }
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
