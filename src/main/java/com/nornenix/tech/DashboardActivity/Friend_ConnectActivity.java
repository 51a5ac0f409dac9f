/*
 * Runs the main dashboard of a VPN client: it tracks the connection state, shows it on the main
 * screen and in a status dialog, and shows how long the account stays valid. The state stored in
 * Friend_PrefManager (NOT_CONNECTED, CONNECTING, CONNECTED) is the shared record. connecting,
 * connected, cancelConnection and disconnectConnection change it and then call setLayout, which
 * redraws the widgets from it. Credential checks report through getErrorCode and onTaskCompletion,
 * which hands the result to a background task that either refreshes the server-list page or starts
 * a local tunnel proxy. Service events arrive as broadcasts keyed by an "_id" extra, and a Timer
 * sends keep-alive requests whose replies extend or end the account's validity.
 */
package com.nornenix.tech.DashboardActivity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.nornenix.tech.Database.Friend_DBHelper;
import com.nornenix.tech.Fragment.Friend_ConnectionFragment;
import com.nornenix.tech.Fragment.Friend_SelectedServer;
import com.nornenix.tech.Fragment.Friend_ServerListFragment;
import com.nornenix.tech.Login.Friend_LoginActivity;
import com.nornenix.tech.R;
import com.nornenix.tech.TransportLayer.Friend_OkHttpRequest;
import com.nornenix.tech.Tunnel.Friend_Config;
import com.nornenix.tech.Tunnel.Friend_CredentialResults;
import com.nornenix.tech.Tunnel.Friend_MainActivity;
import com.nornenix.tech.Tunnel.Friend_MyLogger;
import com.nornenix.tech.Tunnel.Friend_Provisioning;
import com.nornenix.tech.Util.Friend_CountriesNames;
import com.nornenix.tech.Util.Friend_Stopwatch;
import com.nornenix.tech.Utilities.Friend_AppSignature;
import com.nornenix.tech.Utilities.Friend_CredentialCheck;
import com.nornenix.tech.Utilities.Friend_MessageParser;
import com.nornenix.tech.Utilities.Friend_MoreProtectedEncryption;
import com.nornenix.tech.Utilities.Friend_NetworkUtil;
import com.nornenix.tech.Utilities.Friend_PrefManager;
import com.nornenix.tech.Utilities.Friend_StatusManager;
import com.nornenix.tech.core.OpenVpnService;
import com.nornenix.tech.core.UpdateStats;
import com.nornenix.tech.core.VPNConnector;
import com.nornenix.tech.ssldroid.TcpProxy;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import okhttp3.OkHttpClient;

import opt.log.OmLogger;

/**
 * The activity is the listener for its navigation drawer, clicks, provisioning, credential
 * results, keep-alive replies, the connection fragment, status text and service statistics, so
 * those components call back into the methods below.
 */
public class Friend_ConnectActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener,
        Friend_Provisioning.ReceiveProvInfoInterface,
        Friend_CredentialResults, Friend_OkHttpRequest.OkHttpResponseEvents, Friend_ConnectionFragment.OnFragmentInteractionListener, Friend_StatusManager, UpdateStats {


    public static String AuthKey;
    public static String AuthPass;
    /**
     * Filled in onCreate from Friend_CountriesNames; it stays null until the first instance of
     * this activity is created.
     */
    public static Map<String, String> localeCountries;// Contains map with country name and Code
    /**
     * Last connectivity type seen by NetworkChangeReceiver (0, 1 or 2 from Friend_NetworkUtil). -1
     * means no type has been seen yet, so the first broadcast only records the type and does not
     * reload the server list. Because it is static, it keeps its value if the activity is
     * recreated in the same process.
     */
    public static int networkStatus = -1;
    /**
     * Message kinds carried in Message.arg1 for updateHandler, with arg2 holding a progress value
     * or a string resource id. LOAD_ERROR closes the progress dialog and shows a toast. The two
     * progress kinds move the bar. LOADING_SUCCESS closes the dialog and schedules
     * SWITCH_TO_RESULT, which the handler takes no action on.
     */
    private final int LOAD_ERROR = 0;
    private final int DOWNLOAD_PROGRESS = 1;
    private final int PARSE_PROGRESS = 2;
    private final int LOADING_SUCCESS = 3;
    private final int SWITCH_TO_RESULT = 4;

    /**
     * Set in each onCreate from the app signature, usernameEn and salt; it stays null if key
     * generation throws either of the two caught exceptions.
     */
    public static SecretKey ourKey;
    /**
     * Connection states kept in Friend_PrefManager; each carries an id from 0 to 2 that getEnum
     * turns back into the constant.
     */
    public enum VPN_CONNECTION_STATE {

        NOT_CONNECTED(0),
        CONNECTING(1),
        CONNECTED(2);
        public final int id;

        VPN_CONNECTION_STATE(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Reverse of getId. Any id other than 0, 1 or 2, for example 7 or -1, yields NOT_CONNECTED
         * rather than an exception.
         */
        public static VPN_CONNECTION_STATE getEnum(int state) {
            switch (state) {
                case 0:
                    return NOT_CONNECTED;
                case 1:
                    return CONNECTING;
                case 2:
                    return CONNECTED;

            }
            return NOT_CONNECTED;
        }
    }

    /**
     * Static handle created in onCreate; parseCSVFile clears it and fills it with the downloaded
     * server rows.
     */
    public static Friend_DBHelper dbHelper;// For storing to database
    private ImageView refresh, help;
    private CardView rechargeButton;
    public Dialog dialog;

    /**
     * Set only by showConnectionStatusFragment; the cancel and disconnect paths find the fragment
     * through its "CF" tag instead of this field.
     */
    Friend_ConnectionFragment connectionFragment;
    private Chronometer sessionTime, connectedTimeMainChorono;
    private TextView download_speed_text, validityText, download_speed_text_new;
    private TextView upload_speed_text, upload_speed_text_new, textTimeUnit;
    private TextView download_volume, upload_volume, userId;
    private TextView appVersion;
    /**
     * These dialog widgets stay null until openDialog or showPopup binds them, and each later call
     * rebinds them to the newest dialog's views.
     */
    private View notConnectedLayout, connectingLayout, connectedLayout;
    private Button quickConnect, cancelConnection, disConnectConnection;
    private TextView downloadSpeedText, uploadSpeedText, headerConnectionStatusText;
    private TextView downloadVolumeText, uploadVolumeText, serverNameText;
    private Chronometer sessionTimeText;
    private ArcProgress connectionProgress;
    ImageView connected_status_icon;
    private TextView connected_status_text;
    TextView serverNameId;
    private FloatingActionButton statusFloatingActionButton;
    private TextView connectingText;
    TextView serverName;
    private PopupWindow popup;
    private DonutProgress donutProgress;
    /**
     * Receiver for the app's status broadcasts; registerTheBroadcastReceiver creates it and
     * onDestroy unregisters it.
     */
    private BroadcastReceiver mReceiver;
    public Dialog helpDialog, infoDialog;
    private ImageView btnCancel, infobtnCancel, helpbtnCancel, logout;
    private RelativeLayout validity_layout;
    /**
     * Holds the values this screen persists and reads: connection state, validity, credentials and
     * device id. It is created in onCreate, or by sendProvisiningRequest if it is still missing.
     */
    private Friend_PrefManager prefManager;
    private ProgressDialog progressDialog, progressDialog1;
    /**
     * Created on the UI thread in onCreate, so its callback runs on the main looper. Download and
     * parse code on other threads posts Messages here instead of touching progressDialog directly.
     */
    private Handler updateHandler;
    private Random randomGenerator;
    private NetworkChangeReceiver networkReceiver;
    /**
     * Set to true by the WAIT and AUTH status branches of changeServerStatus; it starts as true
     * and this class never sets it to false.
     */
    public boolean isConnected = true;
    private String fragmentTag = "";
    public ViewPager viewPager;
    public PagerAdapter adapter;
    private static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 11;
    private final String BASE_URL = "";
    private StringBuffer provGet = new StringBuffer("AndroidAppCheckSum");
    private final String BASE_IP = "";
    private int BASE_PORT = 3479;
    private final String REMOTE_IP = "";
    private int REMOTE_PORT = 49444;
    private final String BASE_FILE_NAME = "vpngate.csv";
    /**
     * Running download percentage shared by both download stages. onProgress adds to it and
     * onDownloadComplete sets it to 100.
     */
    private int percentDownload = 0;
    /**
     * With premiumServers false, only the base CSV is downloaded and parsed. When it is true,
     * premiumStage steps through the two-file sequence: true during the base download, false while
     * the premium file downloads and the base file is parsed, then true again while the premium
     * file is parsed.
     */
    private boolean premiumServers = false;
    private boolean premiumStage = true;
    private final String PREMIUM_URL = "";
    private final String PREMIUM_FILE_NAME = "p.csv";
    /**
     * Keep-alive timer. startSendingPing replaces it, and the invalid-account branches of
     * okHttpResponse and onDestroy cancel it.
     */
    private Timer myTimer = null;

    private Friend_Stopwatch stopwatch;
    private Friend_CredentialCheck credentialCheck;

    /**
     * Ten-second provisioning retry timer from startCountDown. The connected, disconnected and
     * cancel paths cancel it so that a pending retry does not fire after the state has moved on.
     */
    private CountDownTimer counterTimer = null;
    /**
     * Country label of the current attempt. connecting sets it; connected and the CONNECTED status
     * messages show it.
     */
    String shortCountry = "";
    /**
     * Records where the current attempt started: quickConnection sets 0, and -1 means unset.
     * connectedViewRelatedWork copies it to previouslyConnectedFrom and notifies the server-list
     * page only when it is 0.
     */
    private int connectingFrom = -1;
    private int previouslyConnectedFrom = -1;
    /**
     * Label shown in the dialog's connected view; connectingViewRelatedWork sets it so that a
     * dialog opened later can still show it.
     */
    private String connectedServerName = "Server";
    private boolean doubleBackToExitPressedOnce = false;

    String usernameEn = "abcdefghijkl@google.com" ,passEn = "", salt = "salty", keys = "";
    private int serverDownlodTimeOut = 30;
    /**
     * Handle of the last worker started by createWorkerAsyncTask. It is cleared only inside that
     * method, so every call after the first cancels the previous task before starting a new one.
     */
    AsyncTask<Object, Integer, Integer> workerAsyncTask = null;
    /**
     * True until the first traffic broadcast arrives; receiveTraffic ignores the per-session
     * extras of that first message.
     */
    private boolean firstData = true;
    /**
     * Set once executeTask handles a PROV result. Until then, network changes and the countdown
     * retry provisioning, and keep-alive replies do not write the validity text.
     */
    public boolean isProvisiningDone = false;
    /**
     * Chooses which branch of setLayout and changeServerStatus runs. While it is true, connecting
     * does not open the status dialog, and setLayout updates the main-screen views directly on the
     * calling thread.
     */
    private boolean isDemoApp = true;

    public Friend_ConnectActivity() {
        //Required empty public constructor
    }

    /**
     * Statistics callback from the core service; it only logs the state name and forwards the
     * service and connector to updateStatsForMode1.
     */
    @Override
    public void updateUIStats(OpenVpnService service, VPNConnector connector) {

                Log.e("updateUIStats", "" + service.getConnectionStateName());

        updateStatsForMode1(service, connector,"");



    }

    /**
     * Service states 1, 3 and 5 set progress to 25, 50 and 100; other states leave it as it was.
     * connected() runs only on the first state-5 update, because the status text is set to
     * "Connected..." just before, setLayout makes it "Connected", and later updates find it
     * starting with "Connected".
     */
    public void updateStatsForMode1(OpenVpnService service, VPNConnector connector,String name){

        switch (service.getConnectionState()) {
            case 1:
                progress = 25;
                if (connected_status_text!=null) {
                    connected_status_text.setText("Authenticating...");
                }
                break;
            case 3:
                progress = 50;
                if (connected_status_text!=null) {
                    connected_status_text.setText("Authenticated...");
                }
                break;
            case 5:
                progress = 100;
                if (connected_status_text!=null && !connected_status_text.getText().toString().startsWith("Connected")){
                    connected_status_text.setText("Connected...");
                    connected(shortCountry);
                }
                Log.e("ReceiveTraffic", "Download Vol ==" + OpenVpnService.humanReadableByteCount(connector.newStats.rxBytes, true));
                // The two main-screen volume fields get deltaStats byte counts through the
                // oneway_bytecount1 format, while the log line above uses newStats.
                writeStatusField(upload_volume, getString(R.string.oneway_bytecount1,OpenVpnService.humanReadableByteCount(connector.deltaStats.txBytes, true)));
                writeStatusField(download_volume, getString(R.string.oneway_bytecount1,OpenVpnService.humanReadableByteCount(connector.deltaStats.rxBytes, true)));
                break;
        }


    }

    private void writeStatusField(TextView view, String text) {
        view.setText(text);

    }


    /**
     * Called by the "CF" fragment's cancel control; it runs the same path as the dialog's cancel
     * button.
     */
    @Override
    public void connectionFragmentCancelConnection() {
        cancelConnection();
    }


    @Override
    public void connectionFragmentDisconnectConnection() {
    }

    /**
     * Status callback that writes straight into the header view, so the views must already be
     * bound by onCreate and the call must come on the UI thread.
     */
    @Override
    public void onStatusChanged(String status) {

        headerConnectionStatusText.setText(status);
    }


    /**
     * The order below matters. stats must be set before the pager builds its page, the Handler
     * must exist before any download reports, and setEventListner must bind the views before
     * setEventListnerForDrawer calls setLayout, which dereferences them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        stats = this;

        setDonutProgress();

        // Logging is set up first because everything below logs through OmLogger.logger.
        OmLogger.setLogger(new Friend_MyLogger());
        OmLogger.enableAndroidLogging();
        OmLogger.setLogLevel(OmLogger.LogLevel.ALL);
        OmLogger.logger.start();

        OmLogger.logger.debug("hello", "Starting connect activity");

        dbHelper = new Friend_DBHelper(this);
        localeCountries = Friend_CountriesNames.getCountries();

        // Listens for system connectivity changes. NetworkChangeReceiver retries provisioning and
        // reloads servers when the connection type changes.
        networkReceiver = new NetworkChangeReceiver();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // prefManager is not created until the next line, so this call returns without storing
        // anything; the call after setup stores the device id.
        getImeiNo();
        prefManager = new Friend_PrefManager(this);
        // Every creation starts from NOT_CONNECTED with no server name, whatever state a previous
        // instance left behind.
        prefManager.setConnectionState(VPN_CONNECTION_STATE.NOT_CONNECTED);
        prefManager.setConnectionWithServer("");

        registerTheBroadcastReceiver();
        // One horizontal dialog is shared by every download message. The user cannot dismiss it,
        // and its range is 0 to 100, so ProgressBar clamps any larger value to 100.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("Downloading Servers.....");
        progressDialog.setCancelable(false);
        progressDialog.setMax(100);

        Toolbar toolbar = findViewById(R.id.custom_connect_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("");

        refresh = findViewById(R.id.refresh);
        help = toolbar.findViewById(R.id.help);
        logout = toolbar.findViewById(R.id.logout);

        logout.setOnClickListener(this);
        refresh.setOnClickListener(this);
        help.setOnClickListener(this);

        // Messages arrive here from the download and parse work, and message.arg1 selects the
        // case.
        updateHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.arg1) {
                    case LOAD_ERROR:
                        // The error case fills the bar first. It closes the dialog only while the
                        // activity is not finishing and the dialog is still showing.
                        progressDialog.setProgress(100);

                        if (!isFinishing() && progressDialog != null && progressDialog.isShowing())
                            progressDialog.cancel();
                        Toast.makeText(Friend_ConnectActivity.this, "Error occured during server downloading", Toast.LENGTH_LONG).show();
                        break;
                    case DOWNLOAD_PROGRESS:
                        // arg2 here is the cumulative percentDownload.
                        progressDialog.setProgress(message.arg2);
                        break;
                    case PARSE_PROGRESS:
                        //Loading Servers
                        progressDialog.setProgress(message.arg2);
                        break;
                    case LOADING_SUCCESS:
                        progressDialog.setProgress(100);
                        if (!isFinishing() && progressDialog != null && progressDialog.isShowing())
                            progressDialog.cancel();

                        // The downloaded flag is stored before the follow-up message, which
                        // arrives 500 ms later at SWITCH_TO_RESULT, where no action is taken.
                        prefManager.setIsFirstTimeServerDownloaded(true);
                        Message switch_now = new Message();
                        switch_now.arg1 = SWITCH_TO_RESULT;
                        updateHandler.sendMessageDelayed(switch_now, 500);
                        break;
                    case SWITCH_TO_RESULT:
                        break;
                }
                return true;
            }
        });

        // The key is derived from the app signature, the fixed usernameEn and salt. Either checked
        // exception is only printed, which leaves ourKey null.
        try {
            try {
                ourKey = Friend_MoreProtectedEncryption.generateKey(Friend_AppSignature.getAppSignature(this),usernameEn,salt);
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The adapter must exist before setEventListner runs, because setEventListner hands it to
        // the ViewPager through setPagerAdapter.
        adapter = new PagerAdapter(getSupportFragmentManager());

        setEventListner();
        setEventListnerForDrawer();

        // A stored validity that has not expired lets the server-list page load at once; otherwise
        // the initialising page and the countdown ring show the expiry.
        if (!prefManager.isValidityExpired()) {
            gotProvisiongResponse();
        } else {
            gotValidityExpiredFromProvisining();
        }

        getImeiNo();

        // The stored interval is in minutes; a value of -1 skips scheduling, as startSendingPing
        // checks.
        startSendingPing(prefManager.getKeepAliveTime());


    }

    /**
     * Binds the validity ring and shows placeholder text "--" until a deactivation time is known.
     * removeInitialisingFragment and gotValidityExpiredFromProvisining later overwrite its text,
     * colour and progress.
     */
    private void setDonutProgress() {


        donutProgress = findViewById(R.id.donut_progress);
        donutProgress.setFinishedStrokeColor(getResources().getColor(R.color.red));
        donutProgress.setDonut_progress("10");
        donutProgress.setText("--");
        donutProgress.setFinishedStrokeWidth(10f);
        donutProgress.setUnfinishedStrokeWidth(4f);
        donutProgress.setTextSize(60);
        donutProgress.setTextColor(getResources().getColor(R.color.white));
    }


    /**
     * Starts a PROV credential check with the stored user name, password and device id; the result
     * comes back through onTaskCompletion. If the id or the preference manager is missing, it
     * fills them in and calls itself again, and the retry reaches the last branch once getImeiNo
     * has stored an ANDROID_ID.
     */
    public void sendProvisiningRequest() {

        if (prefManager != null && prefManager.getImei() == null) {
            getImeiNo();
            sendProvisiningRequest();
        } else if (prefManager == null) {
            prefManager = new Friend_PrefManager(this);
            getImeiNo();
            sendProvisiningRequest();
        } else {
            credentialCheck = new Friend_CredentialCheck(Friend_ConnectActivity.this,
                    prefManager.getUserName(), prefManager.getPassword(), prefManager.getImei(),
                    Friend_CredentialCheck.RequestType.PROV, null);
            credentialCheck.execute();
        }
    }

    /**
     * Runs executeTask off the UI thread. If an earlier task is on record, it cancels that task
     * with interruption, clears the field and calls itself, which then takes the first branch.
     * Because execute uses AsyncTask's serial executor, the new doInBackground starts only after
     * the previous one has returned.
     */
    private void createWorkerAsyncTask(final int errorCode, final Friend_SelectedServer selectedServer, final Context ctx, final Friend_CredentialCheck.RequestType req) {
        if (workerAsyncTask == null) {
            workerAsyncTask = new AsyncTask<Object, Integer, Integer>() {

                protected Integer doInBackground(Object... params) {

                    OmLogger.logger.debug("WorkerAsynk", "Thread Start Running");
                    executeTask(errorCode, selectedServer, ctx, req);
                    return null;
                }

            }.execute();
        } else {
            workerAsyncTask.cancel(true);

            OmLogger.logger.debug("WorkerAsynk", "Thread isCancelled==" + workerAsyncTask.isCancelled());
            workerAsyncTask = null;
            createWorkerAsyncTask(errorCode, selectedServer, ctx, req);
        }
    }


    /**
     * Whatever the request type, it first marks provisioning as done in preferences and refreshes
     * the validity display on the UI thread. PROV then reloads the server list or shows the
     * expiry. SELECTED_SERVER builds a tunnel config from the chosen server and starts a TcpProxy
     * on this worker thread. Other request types stop after the first step.
     */
    public void executeTask(int errorCode, final Friend_SelectedServer selectedServer, final Context ctx, final Friend_CredentialCheck.RequestType req) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                waitingExpiryDate.setVisibility(View.GONE);
                prefManager.setIsProvisiningDone(true);
                if (!prefManager.isValidityExpired()) {
                    removeInitialisingFragment();
                    validityText.setText(prefManager.getDeactivationDate());
                } else {
                    validityText.setText("Expired");
                    donutProgress.setText("0");
                    textTimeUnit.setText(expiryTypeText);
                    donutProgress.setProgress(0f);
                }
            }
        });


        if (req == Friend_CredentialCheck.RequestType.PROV) {

            isProvisiningDone = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!prefManager.isValidityExpired()) {
                        gotProvisiongResponse();
                    } else {
                        gotValidityExpiredFromProvisining();
                    }
                }
            });
        } else if (req == Friend_CredentialCheck.RequestType.SELECTED_SERVER) {

            // Local port 1195 is the only local value passed to TcpProxy below. The remote
            // address, port and SNI come from the selected server, whose sniList must hold at
            // least one entry or get(0) throws.
            Friend_Config config = new Friend_Config();
            config.setLocalIp("0.0.0.0");
            config.setLocalPort(1195);
            config.setClientChildCount(1);
            config.setClientMppc(20000);
            config.setRemoteIp(selectedServer.ip);
            config.setRemotePort(selectedServer.port);
            config.setSni(selectedServer.sniList.get(0));


            // tp is static, so a proxy started by an earlier call or an earlier activity instance
            // is stopped before a new one is created on the same local port.
            if (tp != null) {
                OmLogger.logger.info("[TUNNEL] :: Stopping previous tunnel...");
                tp.stop();
            }

            OmLogger.logger.info("[TUNNEL] :: About to start tunnel...");
            OmLogger.logger.info("[TUNNEL] : " + config.getRemoteIp());
            OmLogger.logger.info("[TUNNEL] : " + config.getRemotePort());
            OmLogger.logger.info("[TUNNEL] : " + config.getSni());

            tp = new TcpProxy("testVpn", config.getLocalPort(), config.getRemoteIp(), config.getRemotePort(),"","",config.getSni(),ctx);

            // Any exception from serve is logged and swallowed, so the worker thread ends
            // normally.
            try {
                tp.serve();
            } catch (Exception e) {
                OmLogger.logger.debug("HomeActivity", "Exception ===" + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Starts the server-list download on AsyncTask's thread pool, so it does not wait behind
     * workerAsyncTask on the serial executor.
     */
    private void downloadCountryServer() {
                /* Background Task for Async Download */

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                downloadCSVFile(BASE_URL, BASE_FILE_NAME);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }//end of downloading countries

    /**
     * Downloads url into the cache directory under fileName, with 60-second connect, read and
     * write timeouts, and reports progress and completion to updateHandler. On completion it
     * either starts the premium download or parses the base file, as premiumServers and
     * premiumStage decide.
     */
    private void downloadCSVFile(String url, String fileName) {

        stopwatch = new Friend_Stopwatch();
        OkHttpClient newClient = new OkHttpClient()
                .newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        AndroidNetworking.download(url, getCacheDir().getPath(), fileName).setTag("downloadCSV")
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(newClient)
                .build()
                .setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long totalBytes) {
                        // When totalBytes is unknown (zero or negative), 1,200,000 bytes is
                        // assumed so that the divisor is never zero. Example: 600,000 bytes
                        // against that fallback adds 50 to percentDownload.
                        if (totalBytes <= 0)
                            totalBytes = 1200000;
                        // Each callback adds to the running total. In the first premium stage it
                        // adds without a limit; otherwise it adds only while the total is 95 or
                        // less.
                        if (premiumServers && premiumStage) {
                            percentDownload = percentDownload + (int) ((100 * bytesDownloaded) / totalBytes);
                        } else {

                            if (percentDownload <= 95) {
                                percentDownload = percentDownload + (int) ((100 * bytesDownloaded) / totalBytes);
                            }

                        }

                        Message msg = new Message();
                        msg.arg1 = DOWNLOAD_PROGRESS;
                        msg.arg2 = percentDownload;
                        updateHandler.sendMessage(msg);
                    }
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        // Completion forces the value to 100 regardless of what the progress
                        // callbacks added up to. The timestamp and the downloaded-once flag are
                        // stored before the next stage begins.
                        percentDownload = 100;

                        Message msg = new Message();
                        msg.arg1 = DOWNLOAD_PROGRESS;
                        msg.arg2 = percentDownload;
                        updateHandler.sendMessage(msg);

                        OmLogger.logger.debug("HomeActivity", "Csv File Download Complete");
                        prefManager.setLastTimeServerDownloadedTimestamp(System.currentTimeMillis());
                        prefManager.setIsCountryServerDownloadeOnce(true);

                        // In premium mode's first stage, this flips premiumStage to false and
                        // downloads the premium file. That download's own completion then returns
                        // here with the flag false and parses the base file.
                        if (premiumServers && premiumStage) {

                            premiumStage = false;
                            downloadCSVFile(PREMIUM_URL, PREMIUM_FILE_NAME);
                        } else {
                            parseCSVFile(BASE_FILE_NAME);
                        }
                        serverDownloadedSuccessfully();
                    }

                    @Override
                    public void onError(ANError anError) {
                        Toast.makeText(Friend_ConnectActivity.this, "Server Downloading Error,Please try again", Toast.LENGTH_SHORT).show();
                        Message msg = new Message();
                        msg.arg1 = LOAD_ERROR;
                        msg.arg2 = R.string.network_error;
                        updateHandler.sendMessage(msg);
                    }
                });


    }

    /**
     * Reads the cached file line by line into dbHelper. The base file skips its first two lines,
     * clears the table first and stores rows as type 0. The premium file keeps every line as type
     * 1 and sends no progress. An open or read failure sends LOAD_ERROR. In premium mode the end
     * of the base file chains to the premium file, and the last file parsed sends LOADING_SUCCESS
     * after 200 ms.
     */
    private void parseCSVFile(String filename) {
        BufferedReader csvReader = null;

        try {
            csvReader = new BufferedReader(new FileReader(getCacheDir().getPath().concat("/").concat(filename)));
        } catch (IOException e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.arg1 = LOAD_ERROR;
            msg.arg2 = R.string.csv_file_error;
            updateHandler.sendMessage(msg);
        }

        if (csvReader != null) {
            try {
                String row;
                int line = 0;

                // sub status for premium file

                int startingIndex = 2;

                int type = 0;

                // premiumStage is true here together with premiumServers only on the second call
                // in premium mode, so only the premium file takes this branch. The base file
                // clears the table so that a new download replaces the earlier rows.
                if (premiumServers && premiumStage) {

                    startingIndex = 0;

                    type = 1;
                } else {


                    dbHelper.clearTable();


                }

                //now accessing csv file

                while ((row = csvReader.readLine()) != null) {

                    if (line >= startingIndex) {
                        dbHelper.putLine(row, type);
                    }
                    line++;

                    if (premiumServers && premiumStage) {
                    } else {
                        Message message = new Message();
                        message.arg1 = PARSE_PROGRESS;
                        message.arg2 = line;
                        updateHandler.sendMessage(message);
                    }
                }
                //in case of completion
                if (premiumServers && !premiumStage) {
                    // Setting premiumStage back to true before the recursive call makes that call
                    // take the premium branch, and makes its own ending fall through to
                    // LOADING_SUCCESS.
                    premiumStage = true;
                    parseCSVFile(PREMIUM_FILE_NAME);
                } else {
                    Message msg = new Message();
                    msg.arg1 = LOADING_SUCCESS;
                    updateHandler.sendMessageDelayed(msg, 200);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Message msg = new Message();
                msg.arg1 = LOAD_ERROR;
                msg.arg2 = R.string.csv_file_error_parsing;
                updateHandler.sendMessage(msg);
            } finally {
                try {
                    // csvReader is non-null inside this block, so this close runs after both a
                    // normal end and a parse exception.
                    csvReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Every drawer item only closes the drawer; the item id is read, but no action depends on it.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        item.getItemId();
        DrawerLayout drawer = findViewById(R.id.connect_drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * While a connection is up or being set up, Back moves the task to the background instead of
     * finishing, so the activity, its receivers and its timers stay alive. Otherwise a
     * confirmation dialog asks before normal Back handling runs.
     */
    @Override
    public void onBackPressed() {
        if ((prefManager.getConnectionState() == VPN_CONNECTION_STATE.CONNECTED || prefManager.getConnectionState() == VPN_CONNECTION_STATE.CONNECTING)) {
            moveTaskToBack(false);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.exit_dialog_message)
                    .setTitle(R.string.exit_dialog_title);
            builder.setIcon(R.drawable.ic_exit_to_app_black_24dp);

            // Friend_ConnectActivity.super is needed because this code sits in an anonymous
            // listener, where a plain super would refer to the listener's own superclass.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button

                    Friend_ConnectActivity.super.onBackPressed();
                }
            });


            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog

                    dialog.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            if (!isFinishing())
                dialog.show();
        }


    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Binds every main-screen view and wires their clicks. setPagerAdapter is called from here, so
     * adapter must already exist. setLayout must not run before this method, because its default
     * branch uses these views without null checks.
     */
    private void setEventListner() {
        rechargeButton = findViewById(R.id.recharge_button);
        connected_status_text = findViewById(R.id.connected_status_text);
        connected_status_icon = findViewById(R.id.connected_status_icon);
        serverNameId = findViewById(R.id.server_name_id);
        sessionTime = findViewById(R.id.session_time);
        download_speed_text = findViewById(R.id.download_speed_text2);
        upload_speed_text = findViewById(R.id.upload_speed_text2);

        download_volume = findViewById(R.id.download_speed_text);
        upload_volume = findViewById(R.id.upload_speed_text);
        validityText = findViewById(R.id.validity_text_new);
        waitingExpiryDate = findViewById(R.id.waiting_expiry_date);
        connectedTimeMainChorono = findViewById(R.id.connected_time_main_chorono);
        textTimeUnit = findViewById(R.id.text_time_unit);
        viewPager = findViewById(R.id.viewPager);
        validity_layout = findViewById(R.id.validity_layout);
        headerConnectionStatusText = findViewById(R.id.header_connection_status_text);
        statusFloatingActionButton = findViewById(R.id.status_floating_action_button);
        statusFloatingActionButton.setOnClickListener(this);
        rechargeButton.setOnClickListener(this);
        connectingText = findViewById(R.id.connection_State);
        serverName = findViewById(R.id.server_name_text);


        setPagerAdapter();
        validity_layout.setOnClickListener(this);
    }

    /**
     * Called once from onCreate after the views are bound and the state has been reset to
     * NOT_CONNECTED, so the first draw is the disconnected view.
     */
    private void setEventListnerForDrawer() {


        setLayout();
    }

    /**
     * A single page holding a Friend_ServerListFragment built with stats. FragmentPagerAdapter
     * tags its pages "android:switcher:<pager id>:<position>", which getFragmentTag rebuilds so
     * that other methods can find the live page through the fragment manager.
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Position 0 is the only one getCount allows, so the pager never reaches the
                    // null return below.
                    return new Friend_ServerListFragment(stats);

            }

            return null;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }

    /**
     * Attaches the single-page adapter; the page-change listener takes no action on any event.
     */
    public void setPagerAdapter() {


        viewPager.setAdapter(adapter);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Clicked views are matched by identity. The dialog buttons can match only after a dialog has
     * bound them; before that those fields are null and cannot equal the clicked view. The
     * validity and recharge branches take no action.
     */
    @Override
    public void onClick(View v) {
        if (v == quickConnect) {
            quickConnection();
        } else if (v == cancelConnection) {
            cancelConnection();
        } else if (v == disConnectConnection) {
            disconnectConnection(false);
        } else if (v == validity_layout) {

        }
        else if (v == rechargeButton) {
        } else if (v == statusFloatingActionButton) {
            openDialog();
        } else if (v == btnCancel) {
            if (dialog != null)
                dialog.dismiss();

        }

        else if (v == refresh) {
            doRefresh();
        } else if (v == help) {
            openHelpDialog();
        } else if (v == infobtnCancel) {
            if (infoDialog != null)
                infoDialog.dismiss();
        } else if (v == helpbtnCancel) {
            if (helpDialog != null)
                helpDialog.dismiss();
        } else if (v == logout){
            doLogoutProcess();
        }

    }

    /**
     * Asks the server-list page to refresh, and does nothing if that page is not attached.
     */
    public void doRefresh() {
        Friend_ServerListFragment serverListFragment = (Friend_ServerListFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(viewPager.getId(), 0));
        if (serverListFragment!=null){
            serverListFragment.doRefresh();
        }
    }


    /**
     * Replaces the content of connect_fragment_container and remembers the tag in fragmentTag.
     * commitAllowingStateLoss lets this run even after the activity's state has been saved, in
     * which case the change may be lost on restore.
     */
    public void switchContent(Fragment fragment, String add_to_backStack) {

        fragmentTag = add_to_backStack;
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.connect_fragment_container, fragment, fragmentTag)
                .commitAllowingStateLoss();

    }


    Friend_InitialisingFragment fragment;

    /**
     * Stores CONNECTING before drawing, so that setLayout sees the new state. With isDemoApp true
     * the status dialog is not opened, so the dialog views stay as they were.
     */
    public void connecting(String shortCountry, int connectingFrom) {
        if (!isDemoApp){
            if (dialog == null || !dialog.isShowing()) {
                openDialog();
            }
        }

        this.connectingFrom = connectingFrom;

        // changeServerStatus reads VpnStatus.currentState, so it is reset before the new attempt
        // starts reporting.
        VpnStatus.resetCurrentState();

        prefManager.setConnectionState(VPN_CONNECTION_STATE.CONNECTING);

        this.connectingFrom = connectingFrom;
        this.shortCountry = shortCountry;
        connectingViewRelatedWork(shortCountry);
    }

    /**
     * Stores CONNECTED first, because setLayout, reached through connectedViewRelatedWork, draws
     * from the stored state. Both updateStatsForMode1 and changeServerStatus call this, and with
     * isDemoApp true every call restarts the main-screen session clock.
     */
    public void connected(String shortName) {
        prefManager.setConnectionState(VPN_CONNECTION_STATE.CONNECTED);

        connected_status_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_circle));
        connectedViewRelatedWork(shortName);
        serverNameId.setText(prefManager.getConnectionWithServer());

    }

    /**
     * Stops the provisioning countdown and clears the stored server name; the connection state
     * itself is not changed here. With fromCancel true the screen is not redrawn by this method.
     */
    public void disconnected(boolean fromCancel) {
        if (counterTimer != null) {
            counterTimer.cancel();
        }
        prefManager.setConnectionWithServer("");
        if (!fromCancel) {
            disconnectedViewRelatedWork();

        }
    }

    /**
     * Draws the screen from the stored state. With isDemoApp false, the work is posted to the UI
     * thread and touches the dialog views only when dialog is set. With it true, the work runs on
     * the caller's thread and writes the main-screen views directly, so such callers must already
     * be on the UI thread.
     */
    public void setLayout() {
        if (!isDemoApp){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (prefManager.getConnectionState() == VPN_CONNECTION_STATE.NOT_CONNECTED) {
                        OmLogger.logger.info("ConnectActivity", "Layout Not connected");
                        if (connectedTimeMainChorono!=null) {
                            connectedTimeMainChorono.stop();
                            connectedTimeMainChorono.setText("00:00");
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            statusFloatingActionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_wifi, Friend_ConnectActivity.this.getTheme()));
                        } else {
                            statusFloatingActionButton.setImageResource(R.drawable.ic_wifi);
                        }
                        if (dialog!=null) {

                            notConnectedLayout.setVisibility(View.VISIBLE);
                            connectedLayout.setVisibility(View.GONE);
                            connectingLayout.setVisibility(View.GONE);

                            if (sessionTimeText!=null) {
                                sessionTimeText.stop();
                                sessionTimeText.setText("00:00");
                            }
                        }
                    }
                    else if (prefManager.getConnectionState() == VPN_CONNECTION_STATE.CONNECTING) {
                        OmLogger.logger.info("ConnectActivity", "Layout connecting");
                        if (dialog!=null) {

                            notConnectedLayout.setVisibility(View.GONE);
                            connectingLayout.setVisibility(View.VISIBLE);
                            connectedLayout.setVisibility(View.GONE);
                            connectionProgress.setProgress(progress);
                            connectingText.setTextColor(getResources().getColor(R.color.black));
                            connectingText.setText("Initializing connection ....");
                        }

                    }
                    else if (prefManager.getConnectionState() == VPN_CONNECTION_STATE.CONNECTED) {
                        OmLogger.logger.info("ConnectActivity", "Layout connected");
                        // On API 11 and later the arc animates from its current value to 100 over
                        // 700 ms; older versions set it at once. progress is then reset so that
                        // the next attempt starts from 0.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            ObjectAnimator progressAnimator = ObjectAnimator.ofInt(connectionProgress, "progress", 100);
                            progressAnimator.setDuration(700);
                            progressAnimator.setInterpolator(new DecelerateInterpolator());
                            progressAnimator.start();
                        } else {
                            connectionProgress.setProgress(100);
                        }
                        progress = 0;
                        if (connectedTimeMainChorono!=null) {
                            connectedTimeMainChorono.start();
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            statusFloatingActionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_wifi_yellow, Friend_ConnectActivity.this.getTheme()));
                        } else {
                            statusFloatingActionButton.setImageResource(R.drawable.ic_wifi_yellow);
                        }
                        if (dialog!=null) {
                            notConnectedLayout.setVisibility(View.GONE);
                            connectingLayout.setVisibility(View.GONE);
                            connectedLayout.setVisibility(View.VISIBLE);
                            serverNameText.setText(connectedServerName);


                            // The dialog's session clock is given the main clock's current text
                            // before it starts.
                            if (sessionTimeText!=null) {
                                sessionTimeText.setText(connectedTimeMainChorono.getText());
                                sessionTimeText.start();
                            }
                        }
                    }
                }
            });
        }
        else {
            if (prefManager.getConnectionState() == VPN_CONNECTION_STATE.NOT_CONNECTED) {


                OmLogger.logger.info("ConnectActivity", "Layout Not connected");
                connectingText.setTextColor(getResources().getColor(R.color.red));
                connectingText.setText("Not Connected");



                headerConnectionStatusText.setText("You are not connected to any server");
                headerConnectionStatusText.setTextColor(getResources().getColor(R.color.red_disconnect));
                serverName.setText("---");
                connected_status_text.setText("Not Connected");
                download_speed_text.setText("--");
                upload_speed_text.setText("--");
                // The base is reset before stop, so the clock shows 00:00 until the next connection.
                sessionTime.setBase(SystemClock.elapsedRealtime());
                sessionTime.stop();

                if (connectedTimeMainChorono!=null) {
                    connectedTimeMainChorono.stop();
                    connectedTimeMainChorono.setText("00:00");
                }
                if (sessionTimeText!=null) {
                    sessionTimeText.stop();
                    sessionTimeText.setText("00:00");
                }

            } else if (prefManager.getConnectionState() == VPN_CONNECTION_STATE.CONNECTING) {
                OmLogger.logger.info("ConnectActivity", "Layout connecting");
                connectingText.setTextColor(getResources().getColor(R.color.black));
                connectingText.setText("Initializing connection ....");
                connected_status_text.setText("Connecting");

                // getRandomNo returns 1 to 3, so the label reads SV#1, SV#2 or SV#3.
                serverName.setText("SV#" + getRandomNo());

                getResources().getColor(R.color.green_color_connected);

                headerConnectionStatusText.setText("Connecting to server,Please wait..");


            } else if (prefManager.getConnectionState() == VPN_CONNECTION_STATE.CONNECTED) {
                OmLogger.logger.info("ConnectActivity", "Layout connected");

                connected_status_text.setText("Connected");

                getResources().getColor(R.color.green_color_connected);

                headerConnectionStatusText.setText("Connected");
                // Resetting the base before start makes the session clock count from 00:00 on
                // every call in the CONNECTED state.
                sessionTime.setBase(SystemClock.elapsedRealtime());
                sessionTime.start();
            }
        }


    }


    /**
     * nextInt(3) gives 0, 1 or 2, and adding 1 shifts the range to 1 to 3.
     */
    public int getRandomNo() {
        Random oRandom = new Random();

        return oRandom.nextInt(3) + 1;
    }


    /**
     * Starts a quick connection through the server-list page only when validity has not expired
     * and the password is not flagged invalid; otherwise a toast names the first of those two
     * reasons that applies. connectingFrom is set to 0 only if the page is attached, and
     * connectedViewRelatedWork later uses it to tell the page that the connection is up.
     */
    public void quickConnection() {

        if (!prefManager.isValidityExpired() && !prefManager.isPasswordInvalid()) {

            if (!prefManager.isValidityExpired()) {


                Friend_ServerListFragment serverListFragment = (Friend_ServerListFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(viewPager.getId(), 0));
                if (serverListFragment != null) {

                    serverListFragment.startQuickConnection();
                    connectingFrom = 0;
                }
            } else {
                Toast.makeText(Friend_ConnectActivity.this, "Your validity expired", Toast.LENGTH_LONG).show();
            }
        } else {
            if (prefManager.isValidityExpired()) {
                Toast.makeText(Friend_ConnectActivity.this, "Your validity expired", Toast.LENGTH_LONG).show();
            } else if (prefManager.isPasswordInvalid()) {
                Toast.makeText(Friend_ConnectActivity.this, "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(Friend_ConnectActivity.this, "Reattempt exceeded specified number", Toast.LENGTH_LONG).show();
            }
        }


    }

    /**
     * Without a "CF" fragment this uses the dialog widgets. The cancel button is dimmed and
     * disabled until startTimer turns it back on and resets the screen two seconds later. When
     * they are not bound, the connection is torn down with fromCancel false, so the screen is reset
     * at once. A "CF" fragment is removed only when the state is not CONNECTING. Otherwise the
     * connection is then torn down with fromCancel true.
     */
    public void cancelConnection() {

        Fragment connectionFragment = getSupportFragmentManager().findFragmentByTag("CF");

        if (connectionFragment == null) {


            if (counterTimer != null) {
                counterTimer.cancel();
            }
            try {
                cancelConnection.setEnabled(false);
                cancelConnection.setAlpha(0.2f);
                progress = 0;
                connectingText.setText("Disconnecting ,please wait...");

                connectingText.setTextColor(getResources().getColor(R.color.red));
                connectionProgress.setProgress(progress);
                startTimer();
            } catch (Exception e) {
                e.printStackTrace();
                disconnectConnection(false);
                return;
            }
        } else {
            if (prefManager.getConnectionState() != VPN_CONNECTION_STATE.CONNECTING) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(connectionFragment)
                        .commitAllowingStateLoss();
            }
        }
        disconnectConnection(true);
    }

    /**
     * Removes the "CF" fragment unless an attempt is still CONNECTING, tells the server-list page
     * to disconnect, then runs disconnected and the page's disconnected layout. The page always
     * receives false, even when fromCancel is true.
     */
    public void disconnectConnection(boolean fromCancel) {

        Fragment connectionFragment = getSupportFragmentManager().findFragmentByTag("CF");
        if (connectionFragment != null) {
            if (prefManager.getConnectionState() != VPN_CONNECTION_STATE.CONNECTING) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(connectionFragment)
                        .commitAllowingStateLoss();
            }
        }


        Friend_ServerListFragment serverListFragment = (Friend_ServerListFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(viewPager.getId(), 0));
        if (serverListFragment != null) {
            serverListFragment.disconnectConnection(false);
        }
        disconnected(fromCancel);
        setDisconnectLayoutVisibility();
    }

    /**
     * Starts, or restarts, a 10-second one-shot timer whose one-second ticks do nothing. When it
     * ends, it retries provisioning if provisioning has not completed and a network is available.
     * A restart cancels the earlier timer, so only one retry is pending.
     */
    public void startCountDown() {


        if (counterTimer == null) {
            counterTimer = new CountDownTimer(10000, 1000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (!isProvisiningDone) {
                        if (isNetworkAvailable()) {
                            sendProvisiningRequest();
                        }
                    }
                }

            }.start();
        } else {
            counterTimer.cancel();
            counterTimer = new CountDownTimer(10000, 1000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (!isProvisiningDone) {
                        if (isNetworkAvailable()) {
                            sendProvisiningRequest();
                        }
                    }
                }

            }.start();
        }
    }

    /**
     * Keeps the label in connectedServerName for a dialog opened later, writes it to the dialog if
     * one is bound, then stores CONNECTING again and redraws.
     */
    private void connectingViewRelatedWork(String shortAlphaCountry) {

        connectedServerName = shortAlphaCountry;

        if (serverNameText!=null) {
            serverNameText.setText(shortAlphaCountry);
        }
        prefManager.setConnectionState(VPN_CONNECTION_STATE.CONNECTING);
        setLayout();

    }

    /**
     * Records where this connection came from. Only a quick connection (connectingFrom 0) notifies
     * the server-list page. It cancels any pending provisioning retry before redrawing.
     */
    private void connectedViewRelatedWork(String shortAlphaCountry) {
        previouslyConnectedFrom = connectingFrom;

        if (connectingFrom == 0) {
            Friend_ServerListFragment serverListFragment = (Friend_ServerListFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(viewPager.getId(), 0));
            if (serverListFragment != null) {
                serverListFragment.connectionConnected();
            }
        }
        if (counterTimer!=null) {
            counterTimer.cancel();
        }

        if (serverNameText!=null) {
            serverNameText.setText(shortAlphaCountry);
        }
        setLayout();

    }

    /**
     * Switches the main-screen status icon to the cancelled image and redraws. Both disconnected
     * and the delayed reset in startTimer reach this method.
     */
    private void disconnectedViewRelatedWork() {
        connected_status_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_cancel_black));

        setLayout();
    }

    /**
     * Example: pager id 42 and position 0 give "android:switcher:42:0", the tag
     * FragmentPagerAdapter gave that page.
     */
    private String getFragmentTag(int viewPagerId, int fragmentPosition) {
        return "android:switcher:" + viewPagerId + ":" + fragmentPosition;
    }

    /**
     * Arc value shared by updateStatsForMode1, changeServerStatus, setLayout, cancelConnection and
     * startTimer. setLayout applies it in CONNECTING and resets it to 0 after CONNECTED.
     */
    private int progress = 0;

    /**
     * Reacts to a status broadcast. If the stored state is neither CONNECTED nor CONNECTING, it
     * tears the connection down. Otherwise, on the UI thread, it maps VpnStatus.currentState to
     * progress 0, 15, 30, 45, 60, 75, 90 or 100 plus a status text, with RECONNECTING keeping the
     * previous progress, and calls connected once the state reads CONNECTED. The two branches
     * differ in colours and texts.
     */
    private void changeServerStatus(final VpnStatus.ConnectionStatus status) {
        if (!isDemoApp) {
            if (!(prefManager.getConnectionState() == VPN_CONNECTION_STATE.CONNECTED || prefManager.getConnectionState() == VPN_CONNECTION_STATE.CONNECTING)) {
                Log.d("ConnectionStatus", "Inside else case");
                disconnectConnection(false);
            } else {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OmLogger.logger.info("CheckStatus", "Status ===" + String.valueOf(status));
                        OmLogger.logger.info("CheckStatus", "vpn current state ===" + VpnStatus.currentState);

                        if (VpnStatus.currentState.equalsIgnoreCase("CONNECTING")) {
                            progress = 0;
                            connected_status_text.setText("Connecting..");
                        } else if (VpnStatus.currentState.equalsIgnoreCase("TCP_CONNECT")) {
                            progress = 15;
                            connected_status_text.setText("TCP_CONNECT");
                        } else if (VpnStatus.currentState.equalsIgnoreCase("WAIT")) {
                            progress = 30;
                            connected_status_text.setText("WAIT");
                        } else if (VpnStatus.currentState.equalsIgnoreCase("AUTH")) {
                            progress = 45;
                            connected_status_text.setText("AUTH");
                        } else if (VpnStatus.currentState.equalsIgnoreCase("GET_CONFIG")) {
                            progress = 60;
                            connected_status_text.setText("GET_CONFIG");
                        } else if (VpnStatus.currentState.equalsIgnoreCase("ASSIGN_IP")) {
                            progress = 75;
                            connected_status_text.setText("ASSIGN_IP");
                        } else if (VpnStatus.currentState.equalsIgnoreCase("ADD_ROUTES")) {
                            progress = 90;
                            connected_status_text.setText("ADD_ROUTE");
                        } else if (VpnStatus.currentState.equalsIgnoreCase("CONNECTED")) {
                            progress = 100;
                            connected_status_text.setText("CONNECTED");

                        } else if (VpnStatus.currentState.equalsIgnoreCase("RECONNECTING")) {

                            connected_status_text.setText("RECONNECTING");
                        }
                        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) || progress == 100) {
                            if (progress != 100) {
                                connectionProgress.setProgress(progress);
                            }
                        }
                        if (connectingText != null) {
                            connectingText.setText("FreindTunnel Vpn " + VpnStatus.currentState + "...");
                            headerConnectionStatusText.setTextColor(getResources().getColor(R.color.green_color_connected));
                        }

                        if (headerConnectionStatusText != null) {
                            if (!VpnStatus.currentState.equalsIgnoreCase("CONNECTED")) {
                                headerConnectionStatusText.setTextColor(getResources().getColor(R.color.green_color_connected));
                                headerConnectionStatusText.setText("FriendTunnel Vpn " + VpnStatus.currentState + "...");
                            }
                        }
                        OmLogger.logger.info("ConnectActivity", "Vpn status===" + VpnStatus.currentState);
                        // In this branch a CONNECTED status also puts the country into the header
                        // before connected runs; repeated CONNECTED broadcasts call connected
                        // again.
                        if (VpnStatus.currentState.equalsIgnoreCase("CONNECTED")) {
                            OmLogger.logger.info("ConnectActivity", "Changing to connected from status");
                            headerConnectionStatusText.setText("You are connected to " + shortCountry);
                            connected(shortCountry);
                        }
                    }
                });
            }
        } else {
            if (!(prefManager.getConnectionState() == VPN_CONNECTION_STATE.CONNECTED || prefManager.getConnectionState() == VPN_CONNECTION_STATE.CONNECTING)) {
                Log.d("ConnectionStatus", "Inside else case");
                disconnectConnection(false);
            } else {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OmLogger.logger.info("CheckStatus", "Status ===" + String.valueOf(status));
                        OmLogger.logger.info("CheckStatus", "vpn current state ===" + VpnStatus.currentState);

                        if (VpnStatus.currentState.equalsIgnoreCase("CONNECTING")) {
                            progress = 0;
                            connected_status_text.setText("Connecting..");
                        } else if (VpnStatus.currentState.equalsIgnoreCase("TCP_CONNECT")) {
                            progress = 15;
                            connected_status_text.setText("TCP_CONNECT");
                        } else if (VpnStatus.currentState.equalsIgnoreCase("WAIT")) {
                            // Both WAIT and AUTH send STATUS "WAIT" on the app-local "VPN_STAT"
                            // broadcast, so listeners see one value for both states.
                            isConnected = true;
                            Intent intent = new Intent("VPN_STAT");
                            intent.putExtra("STATUS", "WAIT");
                            LocalBroadcastManager.getInstance(Friend_ConnectActivity.this).sendBroadcast(intent);
                            progress = 30;
                            connected_status_text.setText("WAIT");
                        } else if (VpnStatus.currentState.equalsIgnoreCase("AUTH")) {
                            isConnected = true;
                            Intent intent = new Intent("VPN_STAT");
                            intent.putExtra("STATUS", "WAIT");
                            LocalBroadcastManager.getInstance(Friend_ConnectActivity.this).sendBroadcast(intent);
                            progress = 45;
                            connected_status_text.setText("AUTH");
                        } else if (VpnStatus.currentState.equalsIgnoreCase("GET_CONFIG")) {
                            progress = 60;
                            connected_status_text.setText("GET_CONFIG");
                        } else if (VpnStatus.currentState.equalsIgnoreCase("ASSIGN_IP")) {
                            progress = 75;
                            connected_status_text.setText("ASSIGN_IP");
                        } else if (VpnStatus.currentState.equalsIgnoreCase("ADD_ROUTES")) {
                            progress = 90;
                            connected_status_text.setText("ADD_ROUTES");
                        } else if (VpnStatus.currentState.equalsIgnoreCase("CONNECTED")) {
                            progress = 100;
                            connected_status_text.setText("CONNECTED");

                        } else if (VpnStatus.currentState.equalsIgnoreCase("RECONNECTING")) {

                            connected_status_text.setText("RECONNECTING");
                        }
                        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) || progress == 100) {
                            if (progress != 100) {
                                connectionProgress.setProgress(progress);
                            }
                        }
                        if (headerConnectionStatusText != null) {
                            headerConnectionStatusText.setText("FriendTunnel Vpn " + VpnStatus.currentState + "...");
                            headerConnectionStatusText.setTextColor(getResources().getColor(R.color.green));
                        }
                        if (connectingText != null) {

                            connectingText.setText("FriendTunnel Vpn " + VpnStatus.currentState + "...");
                            connectingText.setTextColor(getResources().getColor(R.color.green));
                        }
                        OmLogger.logger.info("ConnectActivity", "Vpn status===" + VpnStatus.currentState);
                        if (VpnStatus.currentState.equalsIgnoreCase("CONNECTED")) {
                            OmLogger.logger.info("ConnectActivity", "Changing to connected from status");
                            connected(shortCountry);
                            connectingText.setText("You are connected to " + shortCountry);
                        }
                    }
                });
            }
        }

    }

    /**
     * Ignored unless VpnStatus reports an active VPN. The "status" extra must name a
     * VpnStatus.ConnectionStatus constant: valueOf throws IllegalArgumentException for an unknown
     * name and NullPointerException when the extra is missing.
     */
    private void receiveStatus(Intent intent) {
        if (VpnStatus.isVPNActive()) {
            VpnStatus.ConnectionStatus status = VpnStatus.ConnectionStatus.valueOf(intent.getStringExtra("status"));
            changeServerStatus(status);
        }

    }

    /**
     * Dispatches on the "_id" extra, and a missing or unlisted id does nothing.
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
     */
    public void registerTheBroadcastReceiver() {
        IntentFilter filter = new IntentFilter("android.intent.action.MadeenaVPN.ConnectActivity");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {


                if (intent != null) {

                    int id = intent.getIntExtra("_id", -1);
                    switch (id) {

                        case 1://receiveVPNStatus

                            receiveStatus(intent);
                            break;

                        case 2://vpn parameter obtained
                            getImeiNo();
                            // The interval arrives in minutes as "KeepAliveTimer". A missing extra
                            // gives -1, which startSendingPing ignores, so the old timer keeps
                            // running.
                            startSendingPing(intent.getIntExtra("KeepAliveTimer", -1));

                            break;
                        case 3://Expiring and deactivation date recieved

                            // A receiver registered without a Handler runs on the main thread, so
                            // this runnable executes at once. It hides the spinner and shows
                            // either the stored date or "Expired".
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    waitingExpiryDate.setVisibility(View.GONE);
                                    if (!prefManager.isValidityExpired()) {
                                        validityText.setText(prefManager.getDeactivationDate());
                                    } else {
                                        validityText.setText("Expired");
                                    }
                                }
                            });

                            break;


                        case 4: // Term of traffic (Speed, Upload etc )

                            receiveTraffic(intent);
                            break;

                        case 5:
                            gotCancelVpnRequest();
                            break;
                        case 6:
                            //on revoke disconnect
                            gotDisconnectionFromVPNService();
                            break;
                    }
                }
            }
        };
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void gotDisconnectionFromVPNService() {
        disconnectConnection(false);
    }

    /**
     * Schedules TimerMethod at once and then every (minutes - 1) seconds; for example, 5 minutes
     * gives a 4,000 ms period. Any earlier timer is cancelled first, so only one ping loop runs.
     * -1 leaves everything unchanged, and any other value must be above 1, because Timer.schedule
     * rejects a period of zero or less.
     */
    private void startSendingPing(int minutes) {
        if (minutes != -1) {
            if (myTimer == null) {
                myTimer = new Timer();
                myTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        TimerMethod();
                    }
                }, 0, (minutes - 1) * 1000);
            } else {
                myTimer.cancel();
                myTimer = new Timer();
                myTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        TimerMethod();
                    }
                }, 0, (minutes - 1) * 1000);

            }
        }
    }

    private void TimerMethod() {
        //This method is called directly by the timer
        //and runs in the same thread as the timer.
        Log.d("ConnectActivity", "SendingPing");
        // The reply comes back through okHttpResponse or okHttpErrorResponse, since this activity
        // is passed in as the response listener.
        if (isNetworkAvailable()) {
            new Friend_OkHttpRequest(this, this).sendKeepAlive();
        }
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();

    }

    /**
     * Looks only at the active network; when there is none, the result is false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Provisioning reply callback; it only logs.
     */
    @Override
    public void responseReceived(boolean responseReceived) {
        OmLogger.logger.debug("ConnectActivity", "Response of provising received in home activity");
    }

    /**
     * 0 means success: the expired flag is cleared and the stored credentials are copied into the
     * default shared preferences. 1004 marks the account expired and 1007 marks the password
     * invalid, both before the logout below. Every non-zero code shows its message, and every code
     * from 1000 to 1008 also logs the user out. This touches views, so it must be called on the UI
     * thread.
     */
    @Override
    public void getErrorCode(final int errorCode) {
        OmLogger.logger.info("Value of Error Code : " + errorCode);
        if (errorCode != 0) {

            OmLogger.logger.info("Client not initiliazed...Aborting.");

            Toast.makeText(this, parseErrorCode(errorCode), Toast.LENGTH_LONG).show();

            if (errorCode == 1004) {
                OmLogger.logger.debug("Expiry", "Setting Expiry true from user");
                prefManager.setIsValidityExpired(true);
                waitingExpiryDate.setVisibility(View.GONE);
                validityText.setText("Expired");

                gotValidityExpiredFromProvisining();
            }
            if (errorCode == 1007){
                OmLogger.logger.debug("PAssword","Invalid");
                prefManager.setPasswordInvalid(true);
                waitingExpiryDate.setVisibility(View.GONE);
                Toast.makeText(this,"Password has changed,please logout and login again with changed password",Toast.LENGTH_LONG).show();
            }

            if (errorCode == 1000 || errorCode == 1001 || errorCode == 1002 || errorCode == 1003||errorCode == 1004 || errorCode == 1005 || errorCode == 1006 || errorCode == 1007 || errorCode == 1008) {
                Log.e("ReError", "Error code due to which i am doing logout" + errorCode);
                startLogoutProcess();
            }


        } else {
            OmLogger.logger.debug("Expiry", "Setting expiry false from user expired");
            prefManager.setIsValidityExpired(false);
            savingUsernamePasswordToSharedPreference();
        }

    }

    /**
     * Copies the stored user name and password into the default shared preferences; apply writes
     * them in the background.
     */
    private void savingUsernamePasswordToSharedPreference() {
        SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        preferenceEditor.putString("pref_key_vpn_username", prefManager.getUserName());
        preferenceEditor.putString("pref_key_password", prefManager.getPassword());
        preferenceEditor.apply();
    }

    /**
     * Static, so one proxy instance is tracked across activity instances; executeTask stops it
     * before starting another.
     */
    static TcpProxy tp;


    /**
     * Callback from Friend_CredentialCheck. It hands the result to a fresh worker so that
     * executeTask, including the tunnel start, runs off the caller's thread.
     */
    @Override
    public void onTaskCompletion(int errorCode, Friend_SelectedServer selectedServer, Context ctx, Friend_CredentialCheck.RequestType type) {
        createWorkerAsyncTask(errorCode, selectedServer, ctx, type);
    }


    @Override
    public void okHttpErrorResponse() {


    }

    /**
     * Handles the keep-alive reply on the UI thread; a null body is ignored. A future validity
     * time is stored and shown, and a past one marks the account expired through stopVpnWorking.
     * Error codes 2010, 2011, 2012, 2014, 2015 and 2016 also stop the ping timer and clear stored
     * data before returning to Friend_MainActivity.
     */
    @Override
    public void okHttpResponse(final String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (s != null) {
                    // Example: a body of "{\"a\":1}", outer quotes included, becomes "{"a":1}"
                    // once backslashes are removed, and {"a":1} once the first and last characters
                    // are dropped. A body shorter than two characters after stripping makes
                    // substring throw.
                    String replaceString = s.replaceAll("\\\\", "");
                    String replaceString2 = replaceString.substring(1, replaceString.length() - 1);

                    OmLogger.logger.debug("HomeActivity", "OkHttp Response =====" + replaceString2);
                    final Friend_MessageParser messageParser = new Friend_MessageParser(replaceString2);

                    if (!messageParser.error) {
                        // validityInfo is compared with currentTimeMillis, so it is read as epoch
                        // milliseconds.
                        if (messageParser.validityInfo > System.currentTimeMillis()) {


                            Date resultdate = new Date(messageParser.validityInfo);

                            String endDate = new SimpleDateFormat("MMM d,yyyy").format(resultdate);
                            prefManager.setDeactivationTimeStamp(messageParser.validityInfo);
                            prefManager.setDeactivationDate(endDate);
                            prefManager.setIsValidityExpired(false);
                            if (isProvisiningDone) {
                                waitingExpiryDate.setVisibility(View.GONE);
                                validityText.setText(endDate);
                            }
                        } else {

                            stopVpnWorking(messageParser, "Expired");
                        }
                    } else {
                        // This code already runs on the UI thread, so runOnUiThread executes the
                        // inner runnable at once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (messageParser.errorCode == 2010) {

                                    stopVpnWorking(messageParser, "Invalid IMEI");
                                    if (myTimer != null) {
                                        myTimer.cancel();
                                    }
                                    clearAndGetOut();
                                } else if (messageParser.errorCode == 2011) {

                                    stopVpnWorking(messageParser, "Invalid Mobile No");
                                    if (myTimer != null) {
                                        myTimer.cancel();
                                    }
                                    clearAndGetOut();
                                } else if (messageParser.errorCode == 2012) {

                                    stopVpnWorking(messageParser, "Duplicate Registration");
                                    if (myTimer != null) {
                                        myTimer.cancel();
                                    }
                                    clearAndGetOut();
                                } else if (messageParser.errorCode == 2014) {

                                    stopVpnWorking(messageParser, "CHECKSUM_VALIDATION_FAILED");
                                    if (myTimer != null) {
                                        myTimer.cancel();
                                    }
                                    clearAndGetOut();
                                } else if (messageParser.errorCode == 2015) {

                                    stopVpnWorking(messageParser, "USER_DEACTIVATED");
                                    if (myTimer != null) {
                                        myTimer.cancel();
                                    }
                                    clearAndGetOut();
                                } else if (messageParser.errorCode == 2016) {

                                    stopVpnWorking(messageParser, "USER_EXPIRED");
                                    if (myTimer != null) {
                                        myTimer.cancel();
                                    }
                                    clearAndGetOut();
                                } else {

                                    // Any other error code stores the date but leaves the validity
                                    // text, the expiry flag and the ping timer as they are,
                                    // because stopVpnWorking skips its display step for "Error
                                    // Response".
                                    stopVpnWorking(messageParser, "Error Response");
                                }
                            }
                        });

                    }
                }
            }
        });
    }

    /**
     * The service reports that the VPN permission request was refused; the user is told and the
     * connection is torn down with a full screen reset.
     */
    private void gotCancelVpnRequest() {
        Toast.makeText(this, "VPN permission cancelled.", Toast.LENGTH_LONG).show();
        disconnectConnection(false);
    }

    /**
     * Always stores the deactivation time and the formatted date from the reply. Only after
     * provisioning, and only for a message other than "Error Response", does it also mark the
     * account expired and show the message in place of the date.
     */
    private void stopVpnWorking(Friend_MessageParser messageParser, String message) {
        Date resultdate = new Date(messageParser.validityInfo);

        String endDate = new SimpleDateFormat("MMM d,yyyy").format(resultdate);
        prefManager.setDeactivationTimeStamp(messageParser.validityInfo);
        prefManager.setDeactivationDate(endDate);

        if (isProvisiningDone) {
            if (!message.equals("Error Response")) {
                waitingExpiryDate.setVisibility(View.GONE);
                prefManager.setIsValidityExpired(true);
                validityText.setText(message);
            }
        }

    }

    /**
     * Clears the stored preferences, opens Friend_MainActivity and finishes this activity so that
     * Back does not return here.
     */
    private void clearAndGetOut() {
        prefManager.clearPreferenceData();

        startActivity(new Intent(this, Friend_MainActivity.class));
        finish();
    }


    /**
     * Only request code 11 is handled. With a stored device id it starts the PROV check on the
     * thread-pool executor, whereas sendProvisiningRequest uses execute.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PERMISSIONS_REQUEST_READ_PHONE_STATE) {
            if (prefManager != null && prefManager.getImei() != null) {
                credentialCheck = new Friend_CredentialCheck(Friend_ConnectActivity.this,
                        prefManager.getUserName(), prefManager.getPassword(), prefManager.getImei(),
                        Friend_CredentialCheck.RequestType.PROV, null);
                credentialCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                getImeiNo();
                sendProvisiningRequest();
            }
        }

    }

    /**
     * Stores Settings.Secure.ANDROID_ID as the device id only when none is stored yet, so a saved
     * id is kept. It does nothing while prefManager is null.
     */
    private void getImeiNo() {
        if (prefManager != null && prefManager.getImei() == null) {

                prefManager.setImei(Settings.Secure.getString(this.getContentResolver(),
                        Settings.Secure.ANDROID_ID));

        }
    }


    private void serverDownloadedSuccessfully() {

    }

    @Override
    protected void onDestroy() {
        // Both receivers registered in onCreate are unregistered here, and the keep-alive timer is
        // cancelled.
        if (mReceiver != null)
            unregisterReceiver(mReceiver);
        if (networkReceiver != null)
            unregisterReceiver(networkReceiver);
        if (myTimer != null)
            myTimer.cancel();
        super.onDestroy();

    }

    /**
     * If removeInitialisingFragment failed earlier and the account is still valid, the removal is
     * retried now that the activity is resumed; an expired account refreshes the expiry display
     * instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        OmLogger.logger.info("ConnectActivity", "On Resume");
        if (gotIlligalExceptionForremovingFragment && !prefManager.isValidityExpired()) {
            removeInitialisingFragment();
        } else {
            if (prefManager.isValidityExpired()) {
                gotValidityExpiredFromProvisining();
            }
        }
    }

    /**
     * Set when removeInitialisingFragment throws; onResume retries the removal, and a successful
     * retry also reloads the server list.
     */
    private boolean gotIlligalExceptionForremovingFragment = false;

    /**
     * When the deactivation time lies ahead, it removes the "IF" page and shows the remaining time
     * on the ring; otherwise it shows 0. getTimeDifference must run before textTimeUnit reads
     * expiryTypeText, because it sets that unit. Examples: 200 days gives 70; 20 days gives green
     * at 50; 2 days gives light orange at 15; 1 day, or any HRS or MIN value, gives red at 3. Any
     * exception sets the retry flag instead of propagating.
     */
    private void removeInitialisingFragment() {
        try {
            if (prefManager.getDeactivationTimeStamp() > System.currentTimeMillis()) {

                Fragment initialising = getSupportFragmentManager().findFragmentByTag("IF");
                if (initialising != null) {
                    getSupportFragmentManager().beginTransaction().remove(initialising).commitAllowingStateLoss();
                }

                if (gotIlligalExceptionForremovingFragment) {
                    gotIlligalExceptionForremovingFragment = false;
                    gotProvisiongResponse();
                }
                long days = getTimeDifference(prefManager.getDeactivationTimeStamp(), System.currentTimeMillis());
                donutProgress.setText(Long.toString(days));
                textTimeUnit.setText(expiryTypeText);


                if (expiryTypeText.equalsIgnoreCase("DAYS") && days >= 365) {
                    donutProgress.setProgress(98f);
                } else if (expiryTypeText.equalsIgnoreCase("DAYS") && days < 365 && days >= 150) {
                    donutProgress.setProgress(70f);
                } else if (expiryTypeText.equalsIgnoreCase("DAYS") && days < 150 && days >= 50) {
                    donutProgress.setProgress(50f);
                } else if (expiryTypeText.equalsIgnoreCase("DAYS") && days < 50 && days >= 3) {
                    donutProgress.setFinishedStrokeColor(getResources().getColor(R.color.green));
                    donutProgress.setProgress(50f);
                } else if (expiryTypeText.equalsIgnoreCase("DAYS") && days < 3 && days > 1) {
                    donutProgress.setFinishedStrokeColor(getResources().getColor(R.color.light_orange));
                    donutProgress.setProgress(15f);
                } else {
                    donutProgress.setFinishedStrokeColor(getResources().getColor(R.color.red));
                    donutProgress.setProgress(3f);
                }

            } else {
                donutProgress.setText("0");
                textTimeUnit.setText(expiryTypeText);
                donutProgress.setProgress(0f);
            }
        } catch (IllegalStateException ex) {
            gotIlligalExceptionForremovingFragment = true;
        } catch (Exception ex) {
            gotIlligalExceptionForremovingFragment = true;
        }
    }

    /**
     * Lets the server-list page load its data once provisioning has answered; nothing happens when
     * the page cannot be found.
     */
    private void gotProvisiongResponse() {
        Friend_ServerListFragment serverListFragment = (Friend_ServerListFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(viewPager.getId(), 0));
        // A page restored with the activity has no views yet; its onViewCreated reads the list.
        if (serverListFragment != null && serverListFragment.getView() != null) {
            Log.e("ServerList", "Got provisining");
            serverListFragment.gotProvisiongResponse();
        }
    }

    /**
     * Tells the "IF" page that validity expired, then redraws the ring like
     * removeInitialisingFragment but with other bands: 10 to 49 days orange at 50, and 2 to 9 days
     * red at 15. Example: 5 days gives red at 15 here but green at 50 in
     * removeInitialisingFragment. A deactivation time already past shows 0.
     */
    private void gotValidityExpiredFromProvisining() {
        Friend_InitialisingFragment initialisingFragment = (Friend_InitialisingFragment) getSupportFragmentManager().findFragmentByTag("IF");
        if (initialisingFragment != null) {
            Log.e("CountryList", "Got provisining");
            initialisingFragment.gotValidationExpired();
        }

        if (prefManager.getDeactivationTimeStamp() > System.currentTimeMillis()) {
            long days = getTimeDifference(prefManager.getDeactivationTimeStamp(), System.currentTimeMillis());
            donutProgress.setText(Long.toString(days));
            textTimeUnit.setText(expiryTypeText);

            if (expiryTypeText.equalsIgnoreCase("DAYS") && days >= 365) {
                donutProgress.setProgress(98f);
            } else if (expiryTypeText.equalsIgnoreCase("DAYS") && days < 365 && days >= 150) {
                donutProgress.setProgress(70f);
            } else if (expiryTypeText.equalsIgnoreCase("DAYS") && days < 150 && days >= 50) {
                donutProgress.setProgress(50f);
            } else if (expiryTypeText.equalsIgnoreCase("DAYS") && days < 50 && days >= 10) {
                donutProgress.setFinishedStrokeColor(getResources().getColor(R.color.orange));
                donutProgress.setProgress(50f);
            } else if (expiryTypeText.equalsIgnoreCase("DAYS") && days < 10 && days > 1) {
                donutProgress.setFinishedStrokeColor(getResources().getColor(R.color.red));
                donutProgress.setProgress(15f);
            } else {
                donutProgress.setFinishedStrokeColor(getResources().getColor(R.color.red));
                donutProgress.setProgress(3f);
            }
        } else {
            donutProgress.setText("0");
            textTimeUnit.setText(expiryTypeText);
            donutProgress.setProgress(0f);
        }
    }


    /**
     * Writes the traffic strings from a type-4 broadcast into whichever dialog and main-screen
     * views are bound, and only while a VPN is active. On the first message the session strings
     * stay empty, so the volume fields are cleared rather than filled. Speed values that contain
     * "-" appear as "0 kbit/s" on the main screen, while the dialog shows them as received.
     */
    private void receiveTraffic(Intent intent) {
        Log.d("vpnconnection", "receiving traffic ===" + VpnStatus.isVPNActive());
        if (VpnStatus.isVPNActive()) {
            String session = "";
            String sessionUpload = "";
            if (firstData) {
                firstData = false;
            } else {
                session = intent.getStringExtra("download_session");
                sessionUpload = intent.getStringExtra("upload_session");
            }
            String session_all = intent.getStringExtra("download_all");
            String session_upload_all = intent.getStringExtra("upload_all");
            if (this.downloadSpeedText!=null) {
                if (session_all != null)
                    downloadSpeedText.setText(session_all);
            }
            if (this.uploadSpeedText!=null){
                if (session_upload_all != null)
                    uploadSpeedText.setText(session_upload_all);
            }

            if (this.downloadVolumeText!=null) {

                if (session != null) {
                    downloadVolumeText.setText(session);
                }
            }
            if (this.uploadVolumeText!=null){
                if (sessionUpload != null)
                uploadVolumeText.setText(sessionUpload);
            }

            if (this.upload_speed_text != null) {
                 if (session_upload_all!=null) {
                    if (session_upload_all.contains("-")) {
                        upload_speed_text.setText("0 kbit/s");
                    } else {
                        upload_speed_text.setText(session_upload_all);
                    }
                }
            }
            if (this.download_speed_text!=null){
                if (session_all!=null){
                    if (session_all.contains("-")) {
                        download_speed_text.setText("0 kbit/s");
                    } else {
                        download_speed_text.setText(session_all);
                    }
                }
            }
            if (this.download_volume!=null){

                if (session != null) {
                    download_volume.setText(session);
                }
            }
            if (this.upload_volume!=null){
                if (sessionUpload != null) {
                    upload_volume.setText(sessionUpload);
                }
            }

        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        OmLogger.logger.info("ConnectActivity", "OnPause");
    }


    /**
     * Builds a new untitled dialog with a transparent window on each call and shows it, then binds
     * its views. dialog always points to the most recently opened one.
     */
    public void openDialog() {


        dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.getWindow().setContentView(R.layout.layout_dialog);

        dialog.show();

        setDialogEventListner(dialog);
    }


    /**
     * Rebinds the shared connection widgets to views inside the given dialog, styles the arc and
     * routes the buttons to onClick, then redraws so that the dialog opens on the current state.
     * setSelected(true) lets the server name scroll when the layout enables marquee text.
     */
    public void setDialogEventListner(Dialog v) {

        btnCancel = v.findViewById(R.id.btnCancel);

        notConnectedLayout = v.findViewById(R.id.not_connected_layout);
        connectingLayout = v.findViewById(R.id.connecting_layout);
        connectedLayout = v.findViewById(R.id.connected_layout);
        quickConnect = v.findViewById(R.id.quick_connect);
        cancelConnection = v.findViewById(R.id.cancel_connection);
        disConnectConnection = v.findViewById(R.id.disconnect_connection);
        downloadVolumeText = v.findViewById(R.id.download_volume_text);
        uploadVolumeText = v.findViewById(R.id.upload_volume_text);
        downloadSpeedText = v.findViewById(R.id.download_speed_text);
        uploadSpeedText = v.findViewById(R.id.upload_speed_text);
        sessionTimeText = v.findViewById(R.id.session_time_text);
        connectionProgress = v.findViewById(R.id.connection_progress);
        connectionProgress.setFinishedStrokeColor(getResources().getColor(R.color.friendtunnel_text_color));
        connectionProgress.setUnfinishedStrokeColor(getResources().getColor(R.color.expiry_view_text));
        connectionProgress.setBottomText("Connection");
        connectionProgress.setTextColor(getResources().getColor(R.color.friendtunnel_text_color));

        serverNameText = v.findViewById(R.id.server_name_text);
        serverNameText.setSelected(true);

        quickConnect.setOnClickListener(this);
        cancelConnection.setOnClickListener(this);
        disConnectConnection.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        setLayout();
    }



    /**
     * Inflates the status layout with the activity's R.id.popup group as parent and shows it in a
     * focusable popup sized to the screen minus 250 px of height and 30 px of width, centred and
     * shifted 110 px down. Example: a 1080 x 1920 px screen gives a 1050 x 1670 px popup.
     */
    private void showPopup(Activity context) {


        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int height = displayMetrics.heightPixels - 250;
        int width = displayMetrics.widthPixels - 30;


        RelativeLayout viewGroup = context.findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.connection_status_layout, viewGroup);


        setPopupEventListner(layout);


        popup = new PopupWindow(context);
        popup.setContentView(layout);
        popup.setWidth(width);
        popup.setHeight(height);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(layout, Gravity.CENTER, 0, 110);
    }

    /**
     * Binds the same shared fields as setDialogEventListner except connectionProgress and
     * serverNameText, which keep pointing at an earlier dialog's views, if any.
     */
    private void setPopupEventListner(View v) {

        btnCancel = v.findViewById(R.id.btnCancel);

        notConnectedLayout = v.findViewById(R.id.not_connected_layout);
        connectingLayout = v.findViewById(R.id.connecting_layout);
        connectedLayout = v.findViewById(R.id.connected_layout);
        quickConnect = v.findViewById(R.id.quick_connect);
        cancelConnection = v.findViewById(R.id.cancel_connection);
        disConnectConnection = v.findViewById(R.id.disconnect_connection);
        downloadVolumeText = v.findViewById(R.id.download_volume_text);
        uploadVolumeText = v.findViewById(R.id.upload_volume_text);
        downloadSpeedText = v.findViewById(R.id.download_speed_text);
        uploadSpeedText = v.findViewById(R.id.upload_speed_text);
        sessionTimeText = v.findViewById(R.id.session_time_text);

        quickConnect.setOnClickListener(this);
        cancelConnection.setOnClickListener(this);
        disConnectConnection.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        setLayout();
    }

    /**
     * Shows the stored user name. The eye button toggles the password field between "*******" and
     * the stored password and swaps the icon to match.
     */
    private void openInfoDialog() {


        infoDialog = new Dialog(this);

        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        infoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        infoDialog.getWindow().setContentView(R.layout.info_dialog_layout);

        TextView userIdText = infoDialog.findViewById(R.id.user_id_text);
        userIdText.setText(prefManager.getUserName());
        final TextView passwordText = infoDialog.findViewById(R.id.password_text);
        final ImageView passwordShowHideButton = infoDialog.findViewById(R.id.password_show_hide_button);

        passwordShowHideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (passwordText.getText().equals("*******")){
                    passwordText.setText(prefManager.getPassword());
                    passwordShowHideButton.setImageResource(R.drawable.ic_visibility_black_24dp);
                }
                else {
                    passwordText.setText("*******");
                    passwordShowHideButton.setImageResource(R.drawable.ic_visibility_off);
                }
            }
        });
        infobtnCancel = infoDialog.findViewById(R.id.infobtnCancel);

        infobtnCancel.setOnClickListener(this);

        infoDialog.show();

    }

    /**
     * Opens the help layout in an untitled, transparent dialog; its close button is handled in
     * onClick.
     */
    private void openHelpDialog() {


        helpDialog = new Dialog(this);

        helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        helpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        helpDialog.getWindow().setContentView(R.layout.help_dialog_layout);

        helpbtnCancel = helpDialog.findViewById(R.id.helpbtnCancel);

        helpbtnCancel.setOnClickListener(this);

        helpDialog.show();


    }


    /**
     * Reacts to connectivity broadcasts using the type from Friend_NetworkUtil, which the logs
     * read as 0 not connected, 1 Wi-Fi and 2 mobile. On either connected type it retries
     * provisioning until provisioning has completed. When the type differs from a previously
     * recorded one, it also reloads the server list. Example: -1 followed by Wi-Fi only records 1,
     * and a later switch to mobile (1 to 2) triggers the reload.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        Context mContext;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            mContext = context;
            int status = Friend_NetworkUtil.getConnectivityStatus(context);
            if (status == 0) {
                Log.e("ConnectActivity", "Not Connected");

                if (networkStatus != status && networkStatus != -1) {
                    networkStatus = status;
                } else {
                    networkStatus = status;
                }
            } else if (status == 1) {
                Log.e("ConnectActivity", "Connected to wifi");
                if (!isProvisiningDone) {
                    sendProvisiningRequest();
                }
                if ((networkStatus != status) && networkStatus != -1) {
                    networkStatus = status;
                    gotProvisiongResponse();
                } else {
                    networkStatus = status;
                }
            } else if (status == 2) {
                Log.e("ConnectActivity", "Connected to mobile");
                if (!isProvisiningDone) {
                    sendProvisiningRequest();
                }
                if (networkStatus != status && networkStatus != -1) {
                    networkStatus = status;
                    gotProvisiongResponse();
                } else {
                    networkStatus = status;
                }
            }
        }
    }

    /**
     * Uses the absolute difference, so a past deactivation time gives the same value as an equally
     * distant future one. It returns the largest unit with a non-zero whole count and records that
     * unit in expiryTypeText: days, else hours, else minutes. Examples: 90,000,000 ms is 25 hours,
     * giving 1 and "DAYS"; 7,200,000 ms gives 2 and "HRS"; 30,000 ms gives 0 and "MIN".
     */
    public long getTimeDifference(long deactivationTime, long currentTime) {
        // find the difference between deactivation
        // and current time in milliseconds
        long difference;
        if (deactivationTime >= currentTime) {
            difference = deactivationTime - currentTime;
        } else {
            difference = currentTime - deactivationTime;
        }

        // calculating seconds, minutes, hours and days
        // from the difference

        long seconds = difference / 1000;
        long minutes = difference / (60 * 1000);
        long hours = difference / (60 * 60 * 1000);
        // The divisor is computed in int arithmetic; 86,400,000 fits, so no overflow occurs before
        // the long division.
        long days = difference / (24 * 60 * 60 * 1000);

        // printing result
        System.out.println(
                "Time differences expressed in " +
                        "various units are given below");
        System.out.println(
                difference + " Milliseconds");
        System.out.println(seconds + " Seconds");
        System.out.println(minutes + " Minutes");
        System.out.println(hours + " Hours");
        System.out.println(days + " Days");

        if (days > 0) {
            expiryTypeText = "DAYS";
            return days;
        } else if (hours > 0) {
            expiryTypeText = "HRS";
            return hours;
        } else {
            expiryTypeText = "MIN";
            return minutes;
        }
    }

    /**
     * Unit label written as a side effect of getTimeDifference, and "DAYS" until the first call;
     * the ring's unit text reads it right after that call.
     */
    private String expiryTypeText = "DAYS";


    /**
     * Asks for confirmation; only OK continues to startLogoutProcess.
     */
    private void doLogoutProcess() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.logout_dialog)
                .setTitle(R.string.logout_dialog_title);
        builder.setIcon(R.drawable.ic_exit_to_app_black_24dp);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button

                startLogoutProcess();
            }
        });


        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog

                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        if (!isFinishing())
            dialog.show();

    }

    /**
     * An active or pending connection is cancelled first; logoutWork runs in both cases.
     */
    private void startLogoutProcess() {
        if (prefManager.getConnectionState() == VPN_CONNECTION_STATE.CONNECTED || prefManager.getConnectionState() == VPN_CONNECTION_STATE.CONNECTING) {
            cancelConnection();
            logoutWork();
        } else {
            logoutWork();
        }
    }

    /**
     * Marks the user logged out, clears the invalid-password flag, then opens the login screen and
     * finishes this one.
     */
    private void logoutWork() {
        prefManager.setIsLogin(false);
        prefManager.setIsLogoutDone(true);
        prefManager.setPasswordInvalid(false);
        startActivity(new Intent(Friend_ConnectActivity.this, Friend_LoginActivity.class));
        finish();
    }

    /**
     * One shot after 2 seconds: turns the cancel button back on and resets the dialog to the
     * disconnected view on the UI thread. disconnected skips that reset when called from a cancel.
     */
    public void startTimer() {

        // A new Timer is created per call. The task posts back to the UI thread because it runs on
        // the timer's own thread and touches views.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelConnection.setEnabled(true);
                        cancelConnection.setAlpha(1.0f);
                        progress = 0;
                        connectingText.setTextColor(getResources().getColor(R.color.black));
                        connectionProgress.setProgress(progress);
                        disconnectedViewRelatedWork();
                    }
                });
            }
        };
        timer.schedule(task, 2000);
    }


    /**
     * Tag "CF" is what cancelConnection and disconnectConnection look for.
     */
    private void showConnectionStatusFragment() {


        connectionFragment = new Friend_ConnectionFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, connectionFragment, "CF");
        transaction.commitAllowingStateLoss();

    }

    /**
     * Forwards to the server-list page if it is attached.
     */
    public void setDisconnectLayoutVisibility() {
        Friend_ServerListFragment serverListFragment = (Friend_ServerListFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag(viewPager.getId(), 0));
        if (serverListFragment != null) {
            serverListFragment.setDisconnectLayoutVisibility();
        }
    }


    private void openSettingDialog() {

    }


    /**
     * Spinner shown until the validity date is known. executeTask, the type-3 broadcast, error
     * codes 1004 and 1007 and keep-alive replies hide it.
     */
    ProgressBar waitingExpiryDate;

    private void openValidityUpdationActivity() {

    }


    /**
     * Set to this activity in onCreate and given to the server-list page built by PagerAdapter, so
     * it must be set before the pager builds that page.
     */
    UpdateStats stats;

    /**
     * Codes 1000, 1001 and 1007 share "Invalid Credentials". Any code without a case, such as
     * 1002, 1003 or 1009, falls back to the generic message.
     */
    public static String parseErrorCode(int errorCode) {

        switch (errorCode) {
            case 1000:
                return "Invalid Credentials";

            case 1001:
                return "Invalid Credentials";

            case 1004:
                return "User Account Expired.";

            case 1005:
                return "Account linked to another device.";


            case 1006:
                return "Unsupported Version. Please update app";


            case 1007:
                return "Invalid Credentials";


            case 1010:
                return "UserID Not Found";

            case 1008:
                return "Maximum allowed devices exceeded.";

            case 1016:
                return "Multiple Login Not Allowed !!";

            default:
                return "Sorry! Something went wrong.";


        }
    }
}
