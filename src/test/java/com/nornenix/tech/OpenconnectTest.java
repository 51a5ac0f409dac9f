/*
 * Connects to one server whose mode is 1 and follows the screen as login and connection progress.
 * setUp provisions that server with a domain, user name and password, then waits for its row. It
 * records every text the status view takes, and clicks connect, so each test starts with a
 * connection already under way. Each test then tells the endpoint which credentials to accept and
 * waits on the service's state number and on the recorded texts.
 */
package com.nornenix.tech;

import static com.nornenix.tech.Host.text;
import static org.junit.Assert.*;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nornenix.tech.DashboardActivity.Friend_ConnectActivity;
import com.nornenix.tech.core.OpenVpnService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ProvisioningServer;
import standin.VpnEndpoint;

/**
 * Connecting through openconnect (a server whose mode is not "0").
 */
@RunWith(RobolectricTestRunner.class)
public class OpenconnectTest {
    Host host;
    VpnEndpoint endpoint;
    Friend_ConnectActivity main;
    /**
     * The watcher appends while waitFor conditions read the list. A copy-on-write list lets both
     * iterate without ConcurrentModificationException.
     */
    final List<String> statusTexts = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        endpoint = new VpnEndpoint();
        JSONObject server = ProvisioningServer.server("Du Connect", endpoint.tcpPort, 2, "du.example.com", 1);
        // This server record carries a domain, user name and password beside the usual fields. The
        // domain localhost keeps the login on this machine.
        server.put("ServerDomain", "localhost");
        server.put("UserName", "vpnuser");
        server.put("Password", "vpnpass");
        host.paidAccount(server);
        main = host.loginToMain();
        RecyclerView list = main.findViewById(R.id.list_view_server_list);
        host.waitFor("row", 5000, () -> list.getChildCount() == 1);
        ((TextView) main.findViewById(R.id.connected_status_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                statusTexts.add(s.toString());
            }
        });
        // The click happens here in setUp, so each test sets the accepted login only after
        // connecting has begun.
        list.getChildAt(0).findViewById(R.id.connect_button).performClick();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        endpoint.close();
    }

    @Test
    public void loginMovesTheScreenToConnectedWithByteCountsUntilDisconnect() {
        endpoint.expectLogin("vpnuser", "vpnpass");
        // Counts of the form "123 B" appear only once the tunnel carries data.
        host.waitFor("byte counts", 15000, () -> text(main, R.id.download_speed_text).matches("\\d+ B"));
        // The service reports state 5 once data flows in this test.
        assertEquals(5, host.service(OpenVpnService.class).getConnectionState());
        assertEquals("Connected", text(main, R.id.connected_status_text));
        // Repeats are collapsed with distinct, so the three progress texts must each appear in
        // exactly this order.
        assertEquals(Arrays.asList("Authenticating...", "Authenticated...", "Connected..."),
                statusTexts.stream().filter(t -> t.endsWith("...")).distinct().collect(Collectors.toList()));
        assertTrue(text(main, R.id.upload_speed_text).matches("\\d+ B"));

        RecyclerView list = main.findViewById(R.id.list_view_server_list);
        list.getChildAt(0).findViewById(R.id.disconnect_button).performClick();
        host.waitFor("Not Connected", 5000, () -> text(main, R.id.connected_status_text).equals("Not Connected"));
        // After disconnect the service reports 6, the same value a refused login ends in.
        assertEquals(6, host.service(OpenVpnService.class).getConnectionState());
        assertEquals(Friend_ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED, new com.nornenix.tech.Utilities.Friend_PrefManager(host.app).getConnectionState());
    }

    @Test
    public void wrongPasswordNeverConnects() {
        endpoint.expectLogin("vpnuser", "another");
        host.waitFor("login tried", 10000, () -> statusTexts.contains("Authenticating..."));
        // A refused login must reach state 6 without ever showing the authenticated or connected
        // texts.
        host.waitFor("refused", 10000, () -> host.service(OpenVpnService.class).getConnectionState() == 6);
        assertFalse(statusTexts.contains("Authenticated..."));
        assertFalse(statusTexts.contains("Connected..."));
    }
}
