/*
 * Runs OpenVPN connections from the main screen against a local endpoint. It checks the screen,
 * the stored connection state and the profile the OpenVPN library saved. setUp provisions a paid
 * account with two mode "0" servers on that endpoint. The protocol 2 server goes through a local
 * TLS proxy, and the protocol 6 server connects straight to the endpoint's TCP port. Each test
 * acts on a row or on the status dialog, then waits on the status text, because connecting
 * finishes asynchronously. tearDown closes the host and the endpoint and clears the shared VPN
 * permission result.
 */
package com.nornenix.tech;

import static com.nornenix.tech.Host.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;

import androidx.recyclerview.widget.RecyclerView;

import com.nornenix.tech.Config.Friend_ClientConfig;
import com.nornenix.tech.DashboardActivity.Friend_ConnectActivity;
import com.nornenix.tech.Tunnel.Friend_Constants;
import com.nornenix.tech.Tunnel.Friend_LaunchVPN;
import com.nornenix.tech.Utilities.Friend_PrefManager;

import java.io.StringReader;
import java.net.ConnectException;
import java.net.Socket;
import java.time.Duration;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import standin.ProvisioningServer;
import standin.VpnEndpoint;

/**
 * Connecting through OpenVPN (mode "0"), with the local TLS proxy for most
 * protocols, and the status broadcasts that drive the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenVpnConnectTest {
    Host host;
    VpnEndpoint endpoint;
    Friend_ConnectActivity main;
    Friend_PrefManager prefs;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        endpoint = new VpnEndpoint();
        // The arguments are name, port, protocol, a semicolon-separated host list and mode. The
        // first name in this row's host list is the SNI the endpoint is expected to record.
        host.paidAccount(ProvisioningServer.server("Etisalat TLS", endpoint.tlsPort, 2, "cdn.example.com;video.example.com", 0),
                ProvisioningServer.server("Direct", endpoint.tcpPort, 6, "direct.example.com", 0));
        main = host.loginToMain();
        prefs = new Friend_PrefManager(host.app);
        // The list fills only after provisioning answers, so the row count is polled instead of
        // read at once.
        host.waitFor("rows", 5000, () -> list().getChildCount() == 2);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        endpoint.close();
        // The prepare result is static shadow state. Leaving the permission intent set would make
        // later tests meet a permission request.
        ShadowVpnService.setPrepareResult(null);
    }

    RecyclerView list() {
        return main.findViewById(R.id.list_view_server_list);
    }

    View row(int position) {
        return list().getChildAt(position);
    }

    /**
     * The limit is 15 seconds because the connection runs over real local sockets and a proxy.
     */
    void waitUntilConnected() {
        host.waitFor("Connected", 15000, () -> text(main, R.id.connected_status_text).equals("Connected"));
    }

    /**
     * Reads back the profile the app stored under its fixed name, so a test can see which address
     * and port the tunnel was given.
     */
    static VpnProfile savedProfile(Activity activity) {
        return ProfileManager.getInstance(activity).getProfileByName(Friend_Constants.VPN_PROFILE_NAME);
    }

    @Test
    public void tlsRowConnectsThroughTheProxyAndDisconnects() throws Exception {
        host.tap(row(0).findViewById(R.id.connect_layout));
        // The disconnect control appears as soon as the row is tapped, before the connection
        // completes, and it is checked again once connected.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.disconnect_layout).getVisibility());
        waitUntilConnected();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.disconnect_layout).getVisibility());
        assertEquals("Etisalat TLS", text(main, R.id.server_name_id));
        assertEquals(Friend_ConnectActivity.VPN_CONNECTION_STATE.CONNECTED, prefs.getConnectionState());
        // Of the two names in the row's host list, the endpoint must see the first as SNI.
        assertEquals("cdn.example.com", endpoint.sniSeen.get(0));
        int proxyPort = savedProfile(main).mServerPort;
        assertEquals("127.0.0.1", savedProfile(main).mServerName);

        // A speed text ending in "B" shows the traffic counters have updated at least once while
        // connected.
        host.waitFor("traffic", 5000, () -> text(main, R.id.download_speed_text).endsWith("B"));
        // Back while connected must leave the screen open.
        main.onBackPressed();
        assertFalse(main.isFinishing());

        host.tap(((ViewGroup) row(0).findViewById(R.id.disconnect_layout)).getChildAt(1)); // the word, status window never opened
        host.waitFor("Not Connected", 5000, () -> text(main, R.id.connected_status_text).equals("Not Connected"));
        assertEquals(Friend_ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED, prefs.getConnectionState());
        // Connecting to the proxy port must now be refused. A socket that opens means the proxy
        // outlived the disconnect.
        try (Socket socket = new Socket("127.0.0.1", proxyPort)) {
            fail("the proxy still listens");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void protocol6ConnectsDirectlyUntilTheServiceIsRevoked() {
        // Moving the paused clock ten minutes forward makes connectAt large. A chronometer base
        // left at an earlier time would then fail the check after connecting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        long connectAt = SystemClock.elapsedRealtime();
        row(1).findViewById(R.id.connect_button).performClick();
        waitUntilConnected();
        assertTrue(((Chronometer) main.findViewById(R.id.session_time)).getBase() >= connectAt);
        assertEquals("Direct", text(main, R.id.server_name_id));
        // Protocol 6 skips the proxy: the profile holds the endpoint's own TCP port, and no SNI
        // reaches the endpoint.
        assertEquals(endpoint.tcpPort, savedProfile(main).mServerPort);
        assertTrue(endpoint.sniSeen.isEmpty());

        // onRevoke acts as the system taking back VPN permission. The screen must fall back to Not
        // Connected without any tap.
        host.service(OpenVPNService.class).onRevoke();
        host.waitFor("Not Connected", 5000, () -> text(main, R.id.connected_status_text).equals("Not Connected"));
    }

    @Test
    public void quickConnectConnectsOneOfTheServers() {
        prefs.setVpnMode("1"); // left by an earlier openconnect connection; both servers here are "0"
        main.findViewById(R.id.status_floating_action_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.quick_connect).performClick();
        waitUntilConnected();
        // Quick connect may pick either server, so the name is matched against both.
        assertTrue(text(main, R.id.server_name_id).matches("Etisalat TLS|Direct"));
        // The dialog opened before connecting is still used for the disconnect.
        dialog.findViewById(R.id.disconnect_connection).performClick();
        host.waitFor("Not Connected", 5000, () -> text(main, R.id.connected_status_text).equals("Not Connected"));
    }

    @Test
    public void refusedVpnPermissionEndsNotConnected() {
        Intent permission = new Intent("com.android.vpndialogs.ConfirmDialog");
        // A non-null prepare result makes the launch ask for VPN permission with this intent
        // instead of connecting at once.
        ShadowVpnService.setPrepareResult(permission);
        row(1).findViewById(R.id.connect_button).performClick();
        host.waitFor("permission request", 5000, () -> !host.foreignIntents.isEmpty());
        Friend_LaunchVPN launch = host.last(Friend_LaunchVPN.class);
        // Delivers a cancelled result to the launch activity, as if the permission dialog had been
        // declined.
        org.robolectric.Shadows.shadowOf(launch).receiveResult(host.foreignIntents.get(0), Activity.RESULT_CANCELED, null);
        host.waitFor("Not Connected", 5000, () -> text(main, R.id.connected_status_text).equals("Not Connected"));
        assertEquals("VPN permission cancelled.", ShadowToast.getTextOfLatestToast());
        assertEquals(Friend_ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED, prefs.getConnectionState());
    }

    @Test
    public void clientConfigTextCarriesTheValuesAndParsesBack() throws Exception {
        Friend_ClientConfig config = new Friend_ClientConfig();
        config.setClientName("client");
        config.setProtocol("udp");
        config.setLocalPort(1203);
        config.setIp("10.1.2.3");
        config.setCipherMethod("AES-128-CBC");
        config.setCompression(true);
        config.setVerbLevel(3);
        config.setSubnet("255.255.255.0");
        config.setExcludedRoutes("10.1.2.3");
        String text = config.createConfig(main, "CERT").toString();
        // This is one contiguous run in this order: protocol, remote with IP and port, cipher,
        // comp-lzo (from compression true), then verb.
        assertTrue(text.contains("proto udp\nremote 10.1.2.3 1203\ncipher AES-128-CBC\ncomp-lzo\nverb 3\n"));
        // The excluded route is written with the subnet mask and net_gateway, followed by a CA
        // block holding the given certificate text.
        assertTrue(text.contains("route 10.1.2.3 255.255.255.0 net_gateway\n<ca>\nCERT\n</ca>\n"));
        assertFalse(text.contains("replay"));
        // The TLS variant ends with the client TLS line and the server certificate check line.
        assertTrue(config.createTlsConfig(main, "CERT").toString().endsWith("tls-client\nremote-cert-tls server\n"));

        // Parsing the text back checks two things: the library accepts it, and the remote, port,
        // UDP flag and CA survive the trip.
        ConfigParser parser = new ConfigParser();
        parser.parseConfig(new StringReader(text));
        VpnProfile profile = parser.convertProfile();
        assertEquals("10.1.2.3", profile.mServerName);
        assertEquals(1203, profile.mServerPort);
        assertTrue(profile.mUseUdp);
        // The CA comes back with the trailing newline it had inside the block.
        assertEquals("CERT\n", profile.mCaCert);
        parser = new ConfigParser();
        // A config with no remote line must make convertProfile throw ConfigParseError.
        parser.parseConfig(new StringReader("client\nproto tcp\n"));
        try {
            parser.convertProfile();
            fail("a config without remote was taken");
        } catch (ConfigParser.ConfigParseError expected) {
        }
    }
}
