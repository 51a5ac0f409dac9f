/*
 * Tests the main screen's dialogs, Back, logout and recreation with a paid account that has no
 * servers. setUp marks the user as logged in through preferences instead of typing at the login
 * screen. It then starts the launcher, which routes to the main screen that every test uses.
 * Dialog tests open a dialog from a button, find it through Robolectric's latest-dialog shadows,
 * and close or confirm it by clicking its buttons.
 */
package com.nornenix.tech;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.nornenix.tech.DashboardActivity.Friend_ConnectActivity;
import com.nornenix.tech.Login.Friend_LoginActivity;
import com.nornenix.tech.Tunnel.Friend_MainActivity;
import com.nornenix.tech.Utilities.Friend_PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen's dialogs, Back and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    Host host;
    Friend_ConnectActivity main;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.paidAccount();
        Friend_PrefManager prefs = new Friend_PrefManager(host.app);
        // Name, password, keep-alive time and the login flag are stored directly, standing in for
        // a completed login.
        prefs.setUserName(Host.USER);
        prefs.setPassword(Host.PASSWORD);
        prefs.setKeepAliveTime(30);
        prefs.setIsLogin(true);
        host.start(Friend_MainActivity.class, new Intent());
        host.pump();
        main = host.last(Friend_ConnectActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void mainScreenWithoutServersShowsItsNoServerText() {
        // isProvisiningDone turns true once provisioning has answered. Only then is the empty-list
        // text expected.
        host.waitFor("provisioning", 10000, () -> main.isProvisiningDone);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_server_text).getVisibility());
        assertEquals("Not Connected", Host.text(main, R.id.connected_status_text));
    }

    @Test
    public void recreatedMainScreenGetsItsServerListBack() {
        // The activity is built directly through Robolectric instead of through the launcher.
        ActivityController<Friend_ConnectActivity> controller = Robolectric.buildActivity(Friend_ConnectActivity.class).setup();
        host.activities.add(controller.get());
        // recreate() replaces the instance controller.get() returns, so each instance is added to
        // host.activities separately.
        controller.recreate();
        host.activities.add(controller.get());
        host.waitFor("provisioning", 10000, () -> controller.get().isProvisiningDone);
        // The recreated instance provisions again and shows the no-server text as well.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.no_server_text).getVisibility());
    }

    @Test
    public void floatingButtonOpensTheStatusDialogAndCloseClosesIt() {
        main.findViewById(R.id.status_floating_action_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.quick_connect));
        // Cancel must dismiss the dialog rather than only hide its content.
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void helpOpensTheHelpDialog() {
        main.findViewById(R.id.help).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.helpbtnCancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backWhileNotConnectedAsksToConfirmTheExit() {
        // Back while not connected shows the exit confirmation and does not finish at once.
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.exit_dialog_message), shadowOf(dialog).getMessage().toString());
        assertFalse(main.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The pump runs the work queued by the positive button before finishing is checked.
        host.pump();
        assertTrue(main.isFinishing());
    }

    @Test
    public void logoutAsksToConfirmThenOpensTheLoginScreen() {
        main.findViewById(R.id.logout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.logout_dialog), shadowOf(dialog).getMessage().toString());
        // Confirming logout finishes the main screen, opens login and clears the stored login
        // flag.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertTrue(main.isFinishing());
        assertNotNull(host.last(Friend_LoginActivity.class));
        assertFalse(new Friend_PrefManager(host.app).isLoggedIn());
    }
}
