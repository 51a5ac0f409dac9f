/*
 * Builds two buttons in code and forwards their clicks to the hosting activity through
 * OnFragmentInteractionListener. Cancel calls connectionFragmentCancelConnection and Disconnect
 * calls connectionFragmentDisconnectConnection. The host activity must implement the interface, or
 * the cast in onAttach throws ClassCastException.
 */
package com.nornenix.tech.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Connection controls: cancel a connection under way, or disconnect.
 */
public class Friend_ConnectionFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        void connectionFragmentCancelConnection();

        void connectionFragmentDisconnectConnection();
    }

    private OnFragmentInteractionListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (OnFragmentInteractionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        Button cancel = new Button(getContext());
        cancel.setText("Cancel");
        // listener is read when the button is clicked, so it holds whatever onAttach last stored.
        cancel.setOnClickListener(v -> listener.connectionFragmentCancelConnection());
        Button disconnect = new Button(getContext());
        disconnect.setText("Disconnect");
        disconnect.setOnClickListener(v -> listener.connectionFragmentDisconnectConnection());
        layout.addView(cancel);
        layout.addView(disconnect);
        return layout;
    }
}
