/*
 * Covers launch routing, login and server-list refresh through the UI, with the local provisioning
 * server holding each account. Each test starts from a fresh Host and reads preferences through a
 * manager on the host's app. Tests make changes on the server side after login, such as marking an
 * account unpaid, changing its password or swapping its servers, then press refresh. The main
 * screen must then log out or redraw its list. The expiry test queues AsyncTask work and starts it
 * on separate threads after pumping the main looper, to check the background validity task
 * finishes without throwing.
 */
package com.nornenix.tech;

import static com.nornenix.tech.Host.PASSWORD;
import static com.nornenix.tech.Host.USER;
import static com.nornenix.tech.Host.text;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nornenix.tech.DashboardActivity.Friend_ConnectActivity;
import com.nornenix.tech.Login.Friend_LoginActivity;
import com.nornenix.tech.Provisioning.Friend_Information;
import com.nornenix.tech.Tunnel.Friend_MainActivity;
import com.nornenix.tech.Utilities.Friend_PrefManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.ProvisioningServer;

/**
 * Start, login, and provisioning on the main screen, against the provisioning stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    Host host;
    Friend_PrefManager prefs;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        prefs = new Friend_PrefManager(host.app);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Gives null for an empty list, which is why callers compare with "name".equals(...) and never
     * call a method on the result.
     */
    static String firstRowName(Friend_ConnectActivity main) {
        RecyclerView list = main.findViewById(R.id.list_view_server_list);
        return list.getChildCount() == 0 ? null : ((TextView) list.getChildAt(0).findViewById(R.id.tv_server_name)).getText().toString();
    }

    /**
     * Starts the queued background tasks once the screen has been laid out, as a busy device may.
     */
    boolean startLaidOut(List<Runnable> tasks) {
        // The pump runs pending main-looper work, layout included, before any queued task starts.
        host.pump();
        tasks.forEach(task -> new Thread(task).start());
        // Clearing the list keeps a later poll from starting the same task twice.
        tasks.clear();
        // Always true, so the call can lead an && chain inside a waitFor condition.
        return true;
    }

    @Test
    public void launcherOpensLoginOrMainScreen() {
        host.start(Friend_MainActivity.class, new Intent());
        host.pump();
        // With no login stored, the launcher must open the login screen and not the main screen.
        assertNotNull(host.last(Friend_LoginActivity.class));
        assertNull(host.last(Friend_ConnectActivity.class));

        host.paidAccount();
        // A login flag plus a paid account is enough for the launcher to go straight to the main
        // screen.
        prefs.setIsLogin(true);
        prefs.setKeepAliveTime(30);
        host.start(Friend_MainActivity.class, new Intent());
        host.pump();
        assertNotNull(host.last(Friend_ConnectActivity.class));
    }

    @Test
    public void loginRefusesAnEmptyField() {
        // An empty password is refused with the empty-field message and no login is stored.
        Friend_LoginActivity login = host.typeLogin(USER, "");
        host.pump();
        assertEquals(host.app.getString(R.string.login_empty_field), text(login, R.id.login_message));
        assertFalse(prefs.isLoggedIn());
    }

    @Test
    public void validAccountLogsInAndSeesServersAndValidity() {
        host.paidAccount(ProvisioningServer.server("Etisalat One", 443, 2, "cdn.example.com;", 0));
        Friend_ConnectActivity main = host.loginToMain();
        host.waitFor("server row", 5000, () -> "Etisalat One".equals(firstRowName(main)));
        assertTrue(prefs.isLoggedIn());
        assertEquals(USER, prefs.getUserName());
        // By this check the paid account's validity ends 40 days from now. The screen shows that
        // date as "MMM d,yyyy" with the unit DAYS.
        String validity = new SimpleDateFormat("MMM d,yyyy").format(new Date(System.currentTimeMillis() + 40 * Host.DAY));
        assertEquals(validity, text(main, R.id.validity_text_new));
        assertEquals("DAYS", text(main, R.id.text_time_unit));
    }

    @Test
    public void unpaidAccountIsToldItExpiredAndStaysAtLogin() {
        // An account that was added but never paid gets the expired message and stays at login.
        host.server.addAccount(USER, PASSWORD);
        Friend_LoginActivity login = host.typeLogin(USER, PASSWORD);
        host.waitFor("answer", 10000, () -> text(login, R.id.login_message).equals("User Account Expired."));
        assertFalse(prefs.isLoggedIn());
        assertNull(host.last(Friend_ConnectActivity.class));
    }

    @Test
    public void expiredAccountOnTheMainScreenIsLoggedOut() throws Exception {
        host.paidAccount();
        Friend_ConnectActivity main = host.loginToMain();
        host.server.markUnpaid(USER);
        List<Runnable> tasks = new ArrayList<>();
        // Background tasks are collected instead of run, so startLaidOut decides when they begin.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        main.findViewById(R.id.refresh).performClick();
        host.waitFor("logout", 10000, () -> startLaidOut(tasks) && main.isFinishing());
        // workerAsyncTask is private, so reflection reads the task the refresh started.
        Field worker = Friend_ConnectActivity.class.getDeclaredField("workerAsyncTask");
        worker.setAccessible(true);
        AsyncTask<?, ?, ?> validityRouting = (AsyncTask<?, ?, ?>) worker.get(main);
        host.waitFor("validity routing", 5000, () -> startLaidOut(tasks) && validityRouting.getStatus() == AsyncTask.Status.FINISHED);
        // AsyncTask marks itself cancelled when doInBackground throws, so false here means the
        // task ran to its end.
        assertFalse("the routing threw", validityRouting.isCancelled());
        assertTrue(prefs.isValidityExpired());
        assertFalse(prefs.isLoggedIn());
        assertNotNull(host.last(Friend_LoginActivity.class));
    }

    @Test
    public void changedPasswordOnTheMainScreenIsToldAndLoggedOut() {
        host.paidAccount();
        Friend_ConnectActivity main = host.loginToMain();
        // A password changed on the server gives a toast and a logout. Validity stays unexpired,
        // which separates this path from the unpaid one.
        host.server.changePassword(USER, "new-secret");
        main.findViewById(R.id.refresh).performClick();
        host.waitFor("logout", 10000, main::isFinishing);
        assertEquals("Password has changed,please logout and login again with changed password", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.isValidityExpired());
        assertFalse(prefs.isLoggedIn());
    }

    @Test
    public void refreshProvisionsAgainAndTheListFollows() {
        host.paidAccount(ProvisioningServer.server("Du One", 443, 2, "a.example.com;", 0),
                ProvisioningServer.server("Du Spare", 443, 2, "c.example.com;", 0));
        Friend_ConnectActivity main = host.loginToMain();
        host.waitFor("first list", 5000, () -> "Du One".equals(firstRowName(main)));
        RecyclerView list = main.findViewById(R.id.list_view_server_list);
        // A row is selected before the refresh, so the test covers a list redrawn while a row is
        // chosen.
        list.getChildAt(1).findViewById(R.id.clickable_row).performClick();
        // The server list is emptied first so the refresh returns only the server added next.
        host.server.setServers(new org.json.simple.JSONArray());
        host.paidAccount(ProvisioningServer.server("Du Two", 443, 6, "b.example.com;", 0));
        main.findViewById(R.id.refresh).performClick();
        host.waitFor("new list", 10000, () -> "Du Two".equals(firstRowName(main)));
        // The adapter must hold just the new server, with both old rows gone.
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).findViewById(R.id.connect_button).performClick();
        // The connect click stores the server's name in preferences right away.
        assertEquals("Du Two", prefs.getConnectionWithServer());
    }
}
