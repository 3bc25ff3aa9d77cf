/*
 * Screen where the user enters an email and asks for a password reset. An email passed in the
 * launching intent prefills the field. Accept checks that the field is not empty, shows the header
 * progress bar and posts the request through RestClientUsage. A receiver registered in onCreate
 * handles the OK and ERROR reset broadcasts, shows a dialog, and hides the progress bar in every
 * case.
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

public class PasswordResetActivity extends AppCompatActivity {

    /**
     * Registered in createOwnBroadcastReceiver and unregistered in onDestroy.
     */
    BroadcastReceiver awaitingForRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);

        // Show the Up button in the action bar.
        getSupportActionBar().setTitle(R.string.title_activity_password_reset);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        createOwnBroadcastReceiver();

        loadFieldsFromIntent();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(awaitingForRequest);
    }


    /**
     * aceptar button
     * @param view
     */
    public void btAccept_onClick(View view){

        EditText etEmail = (EditText) findViewById(R.id.etEmail);

        // Only empty text is rejected; whitespace-only input passes this check and is sent as is.
        if(etEmail.getText().toString().length() == 0){
            etEmail.setError("Por favor ingrese su email");
            return;
        }

        // The progress bar stays visible until the receiver handles one of the two reset actions.
        showProgressBarIndeterminate(true);
        new RestClientUsage(getApplicationContext()).postUserPasswordReset(etEmail.getText().toString());
    }

    private void createOwnBroadcastReceiver() {
        awaitingForRequest = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing code extra defaults to 0 and counts as success.
                if(intent.getAction().equals("com.pririlia.alturadelriousa.INTENT_PASSWORD_RESET_OK")){
                    // define as the value that is return when the download finishes correctly is 0
                    int code = intent.getIntExtra("code", 0);
                    String message = intent.getStringExtra("message");

                    if(code == 0){
                        // The success text is the same whether or not the address is known, so the
                        // reply does not reveal which emails exist.
                        DialogHelper.showDialog(PasswordResetActivity.this,
                            "Aviso",
                            "Si su email existía en nuestra base de datos, le enviaremos un email con instrucciones para reestablecer su contraseña",
                            false);
                    }else{
                        DialogHelper.showDialog(PasswordResetActivity.this,
                            "Error",
                            "Razón: " + message,
                            false);
                    }

                }else if(intent.getAction().equals("com.pririlia.alturadelriousa.INTENT_PASSWORD_RESET_ERROR")){
                    String message = intent.getStringExtra("message");

                    DialogHelper.showDialog(PasswordResetActivity.this,
                            "Error",
                            "Razón: " + message,
                            false);

                }

                // Runs after either branch, so the progress bar is hidden on success and on error
                // alike.
                showProgressBarIndeterminate(false);
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pririlia.alturadelriousa.INTENT_PASSWORD_RESET_OK");
        filter.addAction("com.pririlia.alturadelriousa.INTENT_PASSWORD_RESET_ERROR");

        // On Android 13 and later the receiver is not exported; older versions require senders to
        // hold PublicValues.OWN_BROADCAST_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(awaitingForRequest, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(awaitingForRequest, filter, PublicValues.OWN_BROADCAST_PERMISSION, null);
        }
    }

    private void loadFieldsFromIntent() {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Load fields from intent
            String email = extras.getString("email");

            // An empty email leaves the field as the layout defines it.
            if(email.equals("")){
                return;
            }

            EditText etEmail = (EditText) findViewById(R.id.etEmail);
            etEmail.setText(email);
        }
    }

    /**
     * Show/hide ProgressBars
     */
    private void showProgressBarIndeterminate(Boolean val){
        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutHeaderProgress);
        layout.setVisibility(val ? View.VISIBLE : View.GONE);
    }


}
