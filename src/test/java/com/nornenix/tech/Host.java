package com.nornenix.tech;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nornenix.tech.DashboardActivity.Friend_ConnectActivity;
import com.nornenix.tech.Login.Friend_LoginActivity;
import com.nornenix.tech.Tunnel.Friend_MainActivity;
import com.nornenix.tech.Utilities.Friend_PrefManager;

import com.nornenix.tech.core.OpenVpnService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import de.blinkt.openvpn.core.OpenVPNService;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import standin.ProvisioningServer;
import standin.StandInTls;

/**
 * Plays the part of Android that Robolectric leaves to the test: the device id, the app's bound
 * and started services, the activities the app starts, and time passing on the main looper.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Activity> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private long lastPump = System.currentTimeMillis();
    private int startId;

    public static final String USER = "0501234567", PASSWORD = "secret";
    public static final long DAY = 24 * 3600 * 1000L;
    public final ProvisioningServer server;
    /** Activity intents the app started that are not its own, such as the VPN permission dialog. */
    public final List<Intent> foreignIntents = new ArrayList<>();

    /**
     * A device with a mobile network whose provisioning setting points at the stand-in server on
     * this machine.
     */
    public Host() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        ShadowVpnService.setPrepareResult(null); // VPN permission granted
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Friend_ConnectActivity.networkStatus = -1;
        bind(OpenVPNService.class, OpenVPNService.START_SERVICE);
        bind(OpenVpnService.class, OpenVpnService.BIND_ACTION);
        StandInTls.trustInThisJvm();
        server = ProvisioningServer.get();
        server.reset();
        new Friend_PrefManager(app).setDomainNames("localhost;");
    }

    /**
     * The default account, paid for 40 days, with these servers.
     */
    public void paidAccount(JSONObject... servers) {
        server.addAccount(USER, PASSWORD);
        server.markPaid(USER, System.currentTimeMillis() + 40 * DAY);
        JSONArray list = new JSONArray();
        list.addAll(Arrays.asList(servers));
        server.setServers(list);
    }

    /**
     * Starts the app and logs in through its login screen.
     */
    public Friend_LoginActivity typeLogin(String user, String password) {
        start(Friend_MainActivity.class, new Intent());
        pump();
        Friend_LoginActivity login = last(Friend_LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /**
     * Logs in with the default account and waits until the main screen shows the validity.
     */
    public Friend_ConnectActivity loginToMain() {
        typeLogin(USER, PASSWORD);
        waitFor("main screen", 10000, () -> last(Friend_ConnectActivity.class) != null);
        Friend_ConnectActivity main = last(Friend_ConnectActivity.class);
        waitFor("validity", 10000, () -> main.isProvisiningDone && text(main, R.id.validity_text_new).contains(","));
        // the first keep-alive goes out at once; its answer must land before a test changes the account
        waitFor("keep-alive", 10000, () -> server.keepAlives() > 0 && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("OkHttp http")));
        pump();
        return main;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A finger's tap at the middle of the view, sent through its window, so it reaches whatever
     * lies on top there.
     */
    public void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        pump();
    }

    /**
     * Ends what a real process would take with it: keep-alive timers and engine connections.
     */
    public void close() throws Exception {
        Field timer = Friend_ConnectActivity.class.getDeclaredField("myTimer");
        timer.setAccessible(true);
        for (Activity activity : activities) {
            if (activity instanceof Friend_ConnectActivity && timer.get(activity) != null) ((Timer) timer.get(activity)).cancel();
        }
        if (service(OpenVPNService.class).getManagement() != null) service(OpenVPNService.class).getManagement().stopVPN(false);
        service(OpenVpnService.class).stopVPN();
    }

    private void bind(Class<? extends Service> type, String action) {
        Intent intent = new Intent(app, type).setAction(action);
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        services.put(type.getName(), controller);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), controller.get().onBind(intent));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) services.get(type.getName()).get();
    }

    public <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        activities.add(activity);
        return activity;
    }

    /**
     * The last started activity of that type, or null.
     */
    public <T extends Activity> T last(Class<T> type) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (type.isInstance(activities.get(i))) return type.cast(activities.get(i));
        }
        return null;
    }

    /**
     * Lets the main looper catch up with real time, delivers started services and starts the
     * app's own started activities.
     */
    @SuppressWarnings("unchecked")
    public void pump() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastPump));
        lastPump = now;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = services.get(intent.getComponent().getClassName());
            controller.get().onStartCommand(intent, 0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                foreignIntents.add(intent);
            } else {
                try {
                    start((Class<? extends Activity>) Class.forName(component.getClassName()), intent);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pumps until the condition holds; fails after the timeout.
     */
    public void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
