package com.nornenix.tech;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.nornenix.tech.DashboardActivity.Friend_ConnectActivity;
import com.nornenix.tech.Login.Friend_LoginActivity;
import com.nornenix.tech.Tunnel.Friend_MainActivity;
import com.nornenix.tech.Utilities.Friend_PrefManager;

import org.json.simple.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ProvisioningServer;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    Host host;
    ProvisioningServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = ProvisioningServer.get();
        server.reset();
        new Friend_PrefManager(host.app).setDomainNames("localhost;");
    }

    @Test
    public void validAccountReachesMainScreen() throws Exception {
        server.addAccount("0501234567", "secret");
        server.markPaid("0501234567", System.currentTimeMillis() + 40L * 24 * 3600 * 1000);
        JSONArray servers = new JSONArray();
        servers.add(ProvisioningServer.server("Etisalat One", 443, 2, "cdn.example.com;", 0));
        server.setServers(servers);
        host.start(Friend_MainActivity.class, new Intent());
        host.pump();
        Friend_LoginActivity login = host.last(Friend_LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_user_name)).setText("0501234567");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        host.waitFor("main screen", 10000, () -> host.last(Friend_ConnectActivity.class) != null);
        Friend_ConnectActivity main = host.last(Friend_ConnectActivity.class);
        host.waitFor("server row", 10000, () -> main.findViewById(R.id.tv_server_name) != null);
        assertEquals("Etisalat One", ((TextView) main.findViewById(R.id.tv_server_name)).getText().toString());
    }
}
