/*
 * Picks the first screen once per launch from the stored login flag, then closes itself so that
 * this empty launcher never stays behind the chosen screen.
 */
package com.nornenix.tech.Tunnel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nornenix.tech.DashboardActivity.Friend_ConnectActivity;
import com.nornenix.tech.Login.Friend_LoginActivity;
import com.nornenix.tech.Utilities.Friend_PrefManager;

/**
 * Launcher: opens the main screen when logged in, else the login screen.
 */
public class Friend_MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is read from preferences at every launch, so a logout is respected the next
        // time the app opens.
        boolean loggedIn = new Friend_PrefManager(this).isLoggedIn();
        startActivity(new Intent(this, loggedIn ? Friend_ConnectActivity.class : Friend_LoginActivity.class));
        // Finishing right after the start keeps this activity out of the back stack.
        finish();
    }
}
