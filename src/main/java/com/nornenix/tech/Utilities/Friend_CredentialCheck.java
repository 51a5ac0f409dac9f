/*
 * Runs one provisioning round trip off the UI thread. doInBackground builds the request and blocks
 * for a single reply. onPostExecute then runs on the UI thread and passes the result code to the
 * activity. That activity must implement both callback interfaces, or the casts throw
 * ClassCastException.
 */
package com.nornenix.tech.Utilities;

import android.app.Activity;
import android.os.AsyncTask;

import com.nornenix.tech.Fragment.Friend_SelectedServer;
import com.nornenix.tech.Provisioning.Friend_Information;
import com.nornenix.tech.Tunnel.Friend_ConfigurationConstants;
import com.nornenix.tech.Tunnel.Friend_Constants;
import com.nornenix.tech.Tunnel.Friend_CredentialResults;
import com.nornenix.tech.Tunnel.Friend_Provisioning;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import opt.log.OmLogger;

/**
 * Sends the PROV packet as one UDP datagram to the first provisioning host of the stored domain
 * names and hands the answer to Friend_Information.receiveProvInfo. The result (-1 when no
 * answer came) goes back to the caller on the UI thread; the caller implements
 * Friend_Provisioning.ReceiveProvInfoInterface and Friend_CredentialResults.
 */
public class Friend_CredentialCheck extends AsyncTask<Void, Void, Integer> {

    /**
     * The type is not used to build the request; it only travels to onTaskCompletion so that the
     * caller can tell which flow started the check.
     */
    public enum RequestType {
        PROV, SELECTED_SERVER
    }

    /**
     * This bounds socket.receive: after 5000 ms without a datagram, receive throws and the task
     * yields -1.
     */
    private static final int ANSWER_TIMEOUT_MS = 5000;

    private final Activity activity;
    private final String user, pass, imei;
    private final RequestType type;
    /**
     * Passed to onTaskCompletion unchanged.
     */
    private final Friend_SelectedServer selectedServer;

    public Friend_CredentialCheck(Activity activity, String user, String pass, String imei, RequestType type, Friend_SelectedServer selectedServer) {
        this.activity = activity;
        this.user = user;
        this.pass = pass;
        this.imei = imei;
        this.type = type;
        this.selectedServer = selectedServer;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // Domain names are stored separated by ';' and only the first entry is tried; for
        // "localhost;" the split gives ["localhost"], so a trailing separator does no harm.
        String host = new Friend_PrefManager(activity).getDomainNames().split(";")[0];
        byte[] request = Friend_Information.createProvInfo(activity, Friend_ConfigurationConstants.MessageType.PROV, user, pass, imei);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(ANSWER_TIMEOUT_MS);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(host), Friend_ConfigurationConstants.BASE_PORT));
            // The buffer matches the 16-bit UDP length limit, so no reply can be truncated.
            byte[] buf = new byte[65535];
            DatagramPacket answer = new DatagramPacket(buf, buf.length);
            socket.receive(answer);
            // Only the received bytes are passed on: a 120-byte reply becomes a 120-byte array,
            // not the whole buffer.
            return Friend_Information.receiveProvInfo(activity, Arrays.copyOf(buf, answer.getLength()));
        } catch (Exception e) {
            OmLogger.logger.info("CredentialCheck", "No provisioning answer from " + host + ": " + e);
            return -1;
        }
    }

    /**
     * Only result 0 sends broadcast 2, carrying the stored keep-alive interval, and then broadcast
     * 3. responseReceived is false only for -1, so a server error code still counts as an answer,
     * and both result callbacks get the raw code.
     */
    @Override
    protected void onPostExecute(Integer result) {
        if (result == 0) {
            activity.sendBroadcast(Friend_Constants.connectActivityIntent(activity, 2)
                    .putExtra("KeepAliveTimer", new Friend_PrefManager(activity).getKeepAliveTime()));
            activity.sendBroadcast(Friend_Constants.connectActivityIntent(activity, 3));
        }
        ((Friend_Provisioning.ReceiveProvInfoInterface) activity).responseReceived(result != -1);
        ((Friend_CredentialResults) activity).getErrorCode(result);
        ((Friend_CredentialResults) activity).onTaskCompletion(result, selectedServer, activity, type);
    }
}
