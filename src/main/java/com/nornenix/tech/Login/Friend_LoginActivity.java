/*
 * Reads the mobile number and password, rejects empty fields, makes sure a device id is stored,
 * and starts a Friend_CredentialCheck PROV request. The check reports back through three
 * callbacks. responseReceived re-enables the button, and getErrorCode shows the text for a
 * non-zero code. onTaskCompletion with result 0 saves the credentials, marks the user logged in
 * and replaces this screen with Friend_ConnectActivity.
 */
package com.nornenix.tech.Login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nornenix.tech.DashboardActivity.Friend_ConnectActivity;
import com.nornenix.tech.Fragment.Friend_SelectedServer;
import com.nornenix.tech.R;
import com.nornenix.tech.Tunnel.Friend_CredentialResults;
import com.nornenix.tech.Tunnel.Friend_Provisioning;
import com.nornenix.tech.Utilities.Friend_CredentialCheck;
import com.nornenix.tech.Utilities.Friend_PrefManager;

/**
 * Login with mobile number and password, checked by a PROV request. On result 0 the credentials
 * are stored and the main screen opens; any other result shows its message here.
 */
public class Friend_LoginActivity extends AppCompatActivity implements Friend_CredentialResults, Friend_Provisioning.ReceiveProvInfoInterface {
    private EditText userName, password;
    private Button loginButton;
    private TextView message;
    private Friend_PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        prefManager = new Friend_PrefManager(this);
        userName = findViewById(R.id.login_user_name);
        password = findViewById(R.id.login_password);
        message = findViewById(R.id.login_message);
        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(v -> login());
    }

    private void login() {
        // Only the user name is trimmed; the password is kept as typed, so spaces in it count.
        String user = userName.getText().toString().trim();
        String pass = password.getText().toString();
        if (user.isEmpty() || pass.isEmpty()) {
            message.setText(R.string.login_empty_field);
            return;
        }
        // The Android ID is stored once and reused for every later request.
        if (prefManager.getImei() == null) {
            prefManager.setImei(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        }
        // Disabling the button blocks a second request while the first is running, until
        // responseReceived turns it back on.
        loginButton.setEnabled(false);
        message.setText(R.string.login_checking);
        new Friend_CredentialCheck(this, user, pass, prefManager.getImei(), Friend_CredentialCheck.RequestType.PROV, null).execute();
    }

    @Override
    public void responseReceived(boolean responseReceived) {
        loginButton.setEnabled(true);
    }

    @Override
    public void getErrorCode(int error) {
        // Code 0 means success, so the "checking" text stays in place.
        if (error != 0) {
            message.setText(Friend_ConnectActivity.parseErrorCode(error));
        }
    }

    @Override
    public void onTaskCompletion(int result, Friend_SelectedServer selectedServer, Context activity, Friend_CredentialCheck.RequestType type) {
        if (result == 0) {
            // The fields are read again at completion, so any edits made while the check ran are
            // what gets saved.
            prefManager.setUserName(userName.getText().toString().trim());
            prefManager.setPassword(password.getText().toString());
            prefManager.setIsLogin(true);
            startActivity(new Intent(this, Friend_ConnectActivity.class));
            // finish takes the login screen off the back stack, so Back does not return to it.
            finish();
        }
    }
}
