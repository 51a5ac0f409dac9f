/*
 * Callback contract through which a credential check reports its integer result, the chosen
 * server, the context and the request type, or else an error code.
 */
package com.nornenix.tech.Tunnel;

import android.content.Context;

import com.nornenix.tech.Fragment.Friend_SelectedServer;
import com.nornenix.tech.Utilities.Friend_CredentialCheck;

public interface Friend_CredentialResults{
    void onTaskCompletion(int result, Friend_SelectedServer selectedServer, Context activity, Friend_CredentialCheck.RequestType type);
    void getErrorCode(int error);
}
