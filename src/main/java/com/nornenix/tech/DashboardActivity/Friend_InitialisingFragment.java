/*
 * Shows a centred placeholder text built in code, with no layout file. gotValidationExpired swaps
 * in the expiry text, but only after onCreateView has created the view; a call before that does
 * nothing.
 */
package com.nornenix.tech.DashboardActivity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Shown while provisioning has not answered yet; tells when the validity has expired instead.
 */
public class Friend_InitialisingFragment extends Fragment {
    private TextView message;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        message = new TextView(getContext());
        message.setGravity(Gravity.CENTER);
        message.setText("Initialising, please wait...");
        return message;
    }

    public void gotValidationExpired() {
        // message stays null until onCreateView has run.
        if (message != null) {
            message.setText("Your validity expired");
        }
    }
}
