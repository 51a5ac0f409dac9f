/*
 * Each test logs in a paid account through the real screens and changes what the local
 * provisioning server will answer. It then triggers a keep-alive by broadcast and waits until the
 * screen and the preferences show the result. tearDown cancels timers and stops the VPN services
 * so that no test leaks threads into the next.
 */
package com.nornenix.tech;

import static com.nornenix.tech.Host.text;
import static org.junit.Assert.*;

import com.nornenix.tech.DashboardActivity.Friend_ConnectActivity;
import com.nornenix.tech.Login.Friend_LoginActivity;
import com.nornenix.tech.Provisioning.Friend_MessageSendingClass;
import com.nornenix.tech.Tunnel.Friend_Constants;
import com.nornenix.tech.Utilities.Friend_PrefManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The keep-alive that checks the validity over HTTPS, and the ping.
 */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    Host host;
    Friend_ConnectActivity main;
    Friend_PrefManager prefs;

    @Before
    public void setUp() throws Exception {
        // Host must come first, because it points the domain setting at the local server and binds
        // the services that login uses.
        host = new Host();
        // No servers are listed; these tests need only a paid account.
        host.paidAccount();
        main = host.loginToMain();
        prefs = new Friend_PrefManager(host.app);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * The keep-alive settings broadcast restarts the timer, which sends at once.
     */
    void keepAliveNow() {
        // The tests wait only for the immediate send, so the interval of 30 does not affect them.
        host.app.sendBroadcast(Friend_Constants.connectActivityIntent(host.app, 2).putExtra("KeepAliveTimer", 30));
    }

    @Test
    public void keepAliveShowsTheServersValidityDate() {
        // 400 days differs from the 40 days set at login, so the new date can only come from the
        // keep-alive answer.
        long validUntil = System.currentTimeMillis() + 400 * Host.DAY;
        host.server.markPaid(Host.USER, validUntil);
        keepAliveNow();
        // The pattern has no space after the comma, so it must match the screen text exactly.
        String date = new SimpleDateFormat("MMM d,yyyy").format(new Date(validUntil));
        host.waitFor("new validity", 10000, () -> text(main, R.id.validity_text_new).equals(date));
        // The stored stamp must equal the server's milliseconds exactly, with no rounding to the
        // day.
        assertEquals(validUntil, prefs.getDeactivationTimeStamp());
        assertFalse(prefs.isValidityExpired());
    }

    @Test
    public void unpaidAccountShowsExpired() {
        host.server.markUnpaid(Host.USER);
        keepAliveNow();
        host.waitFor("Expired", 10000, () -> text(main, R.id.validity_text_new).equals("Expired"));
        assertTrue(prefs.isValidityExpired());
    }

    @Test
    public void anotherDeviceIsLoggedOutWithItsPreferencesWiped() {
        // Binding the account to another id makes the server refuse this device, whose id Host set
        // to device-1.
        host.server.bindDevice(Host.USER, "device-2");
        keepAliveNow();
        // waitFor pumps the main looper, so the finishing state is seen once the logout has run
        // there.
        host.waitFor("logout", 10000, main::isFinishing);
        assertFalse(prefs.isLoggedIn());
        assertEquals("", prefs.getUserName());
        // A further pump lets Host start the login activity that the logout queued.
        host.pump();
        assertNotNull(host.last(Friend_LoginActivity.class));
    }

    @Test
    public void failedKeepAliveLeavesTheScreenAsItWas() throws Exception {
        String validity = text(main, R.id.validity_text_new);
        // The .invalid domain never resolves, so the keep-alive request fails.
        prefs.setDomainNames("nowhere.invalid;");
        keepAliveNow();
        // A failure gives no event to wait for, so a fixed sleep lets the request fail before the
        // test checks that nothing changed.
        Thread.sleep(1500);
        host.pump();
        assertEquals(validity, text(main, R.id.validity_text_new));
        assertFalse(main.isFinishing());
        assertTrue(prefs.isLoggedIn());
    }

    @Test
    public void pingReachesTheServerEncrypted() throws Exception {
        Friend_MessageSendingClass.sendPing(host.app);
        host.waitFor("ping", 10000, () -> host.server.lastPing() != null);
        // The server's record of the ping must contain the MsgType field as JSON text.
        assertTrue(host.server.lastPing().contains("\"MsgType\":20006"));
    }
}
