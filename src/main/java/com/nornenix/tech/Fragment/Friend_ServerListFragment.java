/*
 * Shows the provisioned VPN servers in a swipe-to-refresh list and starts or stops a connection to
 * the server the user picks. Server data comes from Friend_Information.fetchServerConfig into
 * serversDetailList, which the adapter and every click handler index by row position. A connect
 * first tears down any current session, then follows one of two paths chosen by the stored VPN
 * mode: mode "0" runs executeTask on an AsyncTask, which may start a local TcpProxy and then
 * builds, saves and launches an OpenVPN profile; any other mode builds an openconnect profile and
 * hands it to GrantPermissionsActivity. The fragment binds OpenVPNService for stopping sessions
 * and shares selection indexes, clickedPos and the proxy across these paths.
 */
package com.nornenix.tech.Fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nornenix.tech.Config.Friend_ClientConfig;
import com.nornenix.tech.DashboardActivity.Friend_ConnectActivity;
import com.nornenix.tech.Provisioning.Friend_Information;
import com.nornenix.tech.Provisioning.Friend_ServerConfig;
import com.nornenix.tech.Provisioning.Friend_ServerDetails;
import com.nornenix.tech.R;
import com.nornenix.tech.Tunnel.Friend_Config;
import com.nornenix.tech.Tunnel.Friend_Constants;
import com.nornenix.tech.Tunnel.Friend_LaunchVPN;
import com.nornenix.tech.Utilities.Friend_CredentialCheck;
import com.nornenix.tech.Utilities.Friend_PrefManager;
import com.nornenix.tech.Utilities.Friend_Studio;
import com.nornenix.tech.core.GrantPermissionsActivity;
import com.nornenix.tech.core.OpenVpnService;
import com.nornenix.tech.core.ProfileManager;
import com.nornenix.tech.core.UpdateStats;
import com.nornenix.tech.core.VPNConnector;
import com.nornenix.tech.core.VpnProfile;
import com.nornenix.tech.ssldroid.TcpProxy;

import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

import opt.log.OmLogger;

/**
 * Also acts as the SwipeRefreshLayout listener; a pull and doRefresh both end in the host
 * activity's sendProvisiningRequest, whose answer comes back through gotProvisiongResponse.
 */
public class Friend_ServerListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Built in onCreate; stopOpenconnect reads its service field to query and stop an openconnect
     * session.
     */
    public VPNConnector mConn;
    Friend_PrefManager prefManager;
    /**
     * Set by mConnection when the OpenVPNService binding completes and cleared when it drops, so
     * it stays null until then.
     */
    protected OpenVPNService mService;
    /**
     * At most one proxy is kept: executeTask stops the previous one before creating another, and
     * disconnectConnection and onDestroy stop it.
     */
    TcpProxy tp;
    UpdateStats stats;
    private ServerListAdapter mAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView serverListContainer;
    private RecyclerView.LayoutManager mLayoutManager;
    private String TAG = Friend_ServerListFragment.class.getSimpleName();
    private Random randomGenerator;
    ArrayList<String> countryList = new ArrayList<>();
    /**
     * Rows shown by the adapter; row positions passed to click handlers are indexes into this
     * list, so it must not be replaced without resetting selectedPosition and
     * prevSelectedPosition.
     */
    ArrayList<Friend_ServerDetails> serversDetailList = new ArrayList<>();
    private TextView noServerText;
    /**
     * Index of the last tapped row in serversDetailList, or -1 when nothing is selected.
     */
    public int selectedPosition = -1;
    public int imageType = 0;
    public int connectedPosition = -1;
    /**
     * Row whose selected flag was set by the previous tap; cleared when another row is tapped so
     * at most one row stays flagged through taps.
     */
    public int prevSelectedPosition=-1;

    /**
     * Kept so disconnectConnection can cancel it; createWorkerAsyncTask replaces it when one
     * already exists.
     */
    AsyncTask<Object, Integer, Integer> workerAsyncTask = null;
    Friend_Config config = new Friend_Config();

    boolean mBound = false;
    /**
     * Starts at 6, the value stopOpenconnect treats as not connected, and follows the service
     * state through updateUI.
     */
    private int mConnectionState = 6;

   /**
    * Used when the caller supplies the stats sink directly instead of relying on the activity.
    */
   public Friend_ServerListFragment(UpdateStats stats){
       this.stats = stats;
   }

    /**
     * Used by the fragment manager when it restores the page; onCreate then takes stats from the
     * activity.
     */
   public Friend_ServerListFragment(){
   }

    /**
     * Pushes service and connector stats to the stats sink, then reads the service state and
     * copies it into mConnectionState when it differs. Reached only from mConn.onUpdate in VPN
     * mode "1".
     */
    private void updateUI(OpenVpnService openVpnService) {
        stats.updateUIStats(openVpnService,mConn);
        int connectionState = openVpnService.getConnectionState();
        Log.e("updateUI", "" + connectionState);
        openVpnService.startActiveDialog(getActivity());
        if (mConnectionState != connectionState) {
            mConnectionState = connectionState;

        }

    }

    /**
     * Resolves the stats sink, binds OpenVPNService so stopVPN can reach its management interface,
     * and creates the openconnect connector whose updates feed updateUI.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the no-argument constructor stats is null, so the host activity must implement
        // UpdateStats or this cast fails.
        if (stats == null) {
            stats = (UpdateStats) getActivity();
        }
        Intent intent=new Intent(getContext(),OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // BIND_AUTO_CREATE starts the service if needed; mService is filled asynchronously by
        // mConnection, not by this call.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        prefManager=new Friend_PrefManager(getActivity());
        // Updates from the connector reach the UI only in mode "1", the openconnect mode; in mode
        // "0" they are ignored.
        mConn = new VPNConnector(getActivity(), false) {
            @Override
            public void onUpdate(OpenVpnService openVpnService) {
                if(prefManager.getVpnMode().equals("1")){
                    updateUI(openVpnService);
                }
                openVpnService.getConnectionState();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_server_list_fragment, container, false);
    }

    /**
     * Refreshing is allowed only while NOT_CONNECTED, because a new server list resets row indexes
     * that an active session relies on; otherwise a toast asks for a disconnect first.
     */
    public void doRefresh() {
        if (prefManager.getConnectionState() == Friend_ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED) {
            // Posted so the spinner is set after the layout has attached; it then triggers the
            // same provisioning request a pull-down would.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                    swipeRefreshListner.onRefresh();
                }
            });
        } else {
            Toast.makeText(getActivity(), "Refresh after vpn disconnection", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Must run before setRecyclerView, which uses both views found here.
     */
    private void setEventListner(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        serverListContainer = view.findViewById(R.id.list_view_server_list);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Called only from doRefresh; a real swipe goes to the fragment's own onRefresh, and both send
     * the same provisioning request.
     */
    SwipeRefreshLayout.OnRefreshListener swipeRefreshListner = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
            ((Friend_ConnectActivity) getActivity()).sendProvisiningRequest();
        }
    };

    /**
     * Binds the service again, shows the empty-list text according to the current list, then wires
     * the views and builds the list.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Intent intent=new Intent(getActivity(),OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        noServerText = view.findViewById(R.id.no_server_text);
        // Before the first provisioning response the list is empty, so the "no server" text shows.
        if (serversDetailList.size() > 0) {
            noServerText.setVisibility(View.GONE);
        } else {
            noServerText.setVisibility(View.VISIBLE);
        }
        OmLogger.logger.info("ServerList", "On view created");
        setEventListner(view);
        setRecyclerView();
    }

    /**
     * Teardown order: end any session and clear saved connection state, stop the proxy, then
     * unbind the service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        OmLogger.logger.info(TAG, "onDestroy: ");
        disconnectConnection(false);
        if (tp != null)
            tp.stop();
        // mConnection is nulled after unbinding so a repeated call does not unbind twice.
        if(mConnection != null){
            getActivity().unbindService(mConnection);
            mConnection =null;
        }
    }

    /**
     * Must be called on the UI thread: runOnUiThread then runs the block at once, so
     * serversDetailList is replaced before the adapter below wraps it. From another thread the
     * block would be queued and the adapter would wrap the old list.
     */
    public void setRecyclerView() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Friend_ServerConfig mServerConfiguration = Friend_Information.fetchServerConfig(getContext());
                if (mServerConfiguration != null) {
                    OmLogger.logger.info("ServerList", "ServerConfig not null");
                    // When networkStatus is 1 the servers are copied into a fresh list; otherwise
                    // the fragment uses the config's own list object directly.
                    if (Friend_ConnectActivity.networkStatus == 1) {
                        ArrayList<Friend_ServerDetails> allServerList = new ArrayList<>();

                        for (int i = 0; i < mServerConfiguration.servers.size(); i++) {
                            allServerList.add(mServerConfiguration.servers.get(i));
                        }
                        serversDetailList = allServerList;
                    } else {
                            serversDetailList = mServerConfiguration.servers;


                    }


                    OmLogger.logger.info("ServerList", "Server Detail size ==" + serversDetailList.size());
                    // The row indexes belong to the old list.
                    prevSelectedPosition = -1;
                    selectedPosition = -1;
                }
                // Runs even when no server config was fetched, so an empty or unchanged list still
                // sets the text visibility correctly.
                if (serversDetailList.size() > 0) {
                    noServerText.setVisibility(View.GONE);
                } else {
                    noServerText.setVisibility(View.VISIBLE);
                }
            }
        });

        // A new adapter and layout manager are built on every call, so each refresh rebinds every
        // row from the current serversDetailList.
        mAdapter = new ServerListAdapter(getActivity(), serversDetailList);
        mLayoutManager = new LinearLayoutManager(getActivity());
        serverListContainer.setLayoutManager(mLayoutManager);
        serverListContainer.setItemAnimator(new DefaultItemAnimator());
        serverListContainer.setAdapter(mAdapter);
        swipeRefreshLayout.setRefreshing(false);

    }

    /**
     * Swipe gesture handler registered in setEventListner; unlike doRefresh it does not check the
     * connection state.
     */
    @Override
    public void onRefresh() {
        ((Friend_ConnectActivity) getActivity()).sendProvisiningRequest();
    }

    /**
     * Redraws all rows so configureRow reapplies the clickedPos layout and the connected-row
     * checks.
     */
    public void setDisconnectLayoutVisibility() {
        Log.d("ServerListFragment", "setDisconnectLayoutVisibility");
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Binds each server to a row and attaches the connect, disconnect and select handlers; row
     * behaviour depends on the fragment's clickedPos and selection fields.
     */
    public class ServerListAdapter extends RecyclerView.Adapter<MyViewHolder> {
        private Context mContext;
        private ArrayList<Friend_ServerDetails> list = new ArrayList<>();

        public ServerListAdapter(Context mContext, ArrayList<Friend_ServerDetails> list) {
            this.mContext = mContext;
            // Holds the same list object as serversDetailList at creation, so positions bound here
            // match the indexes click handlers use.
            this.list = list;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.server_list_item, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            configureRow(holder, list.get(position), position);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows instead of throwing.
            return list == null ? 0 : list.size();
        }

        /**
         * Called on every bind, so listeners are replaced each time and capture the current
         * position; layout state comes from clickedPos, not from the row view.
         */
        private void configureRow(final MyViewHolder holder, Friend_ServerDetails details, final int position) {
            holder.getTvServerName().setText(details.getName());
            Log.d(TAG, "configureRow: "+details.getName());
            // The row shows its own zero-based index, e.g. "0" for the first server.
            holder.getPositionText().setText(Integer.toString(position));
            // Logo is picked by substring tests on the lowercased name, with a wifi variant when
            // the name also contains "wifi"; the "eti" test runs first, so a name containing both
            // substrings gets that logo. Anything else gets the default flag.
            if(details.getName().toLowerCase().contains("eti")){
                holder.serverLogo.setImageDrawable(   details.getName().toLowerCase().contains("wifi") ? ContextCompat.getDrawable(getActivity(), R.drawable.etisalat_wifi)
                        :ContextCompat.getDrawable(getActivity(), R.drawable.etisalat));
            }else if (details.getName().toLowerCase().contains("du")){
                holder.serverLogo.setImageDrawable(   details.getName().toLowerCase().contains("wifi") ? ContextCompat.getDrawable(getActivity(), R.drawable.du_wifi)
                        :ContextCompat.getDrawable(getActivity(), R.drawable.du));
            }else{
                holder.serverLogo.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.default_flag));
            }

            // Hides the button, then connects only when the account is neither expired nor marked
            // with an invalid password; otherwise the toast explains which check failed.
            holder.connectImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    slideOut(holder.connectImage);

                    if (!prefManager.isValidityExpired() && !prefManager.isPasswordInvalid()) {
                        // The mode is stored before startConnection because startConnection and
                        // disconnectConnection read it to choose the openconnect or OpenVPN path.
                        prefManager.setVpnMode(serversDetailList.get(position).getServer_mode());
                        startConnection(serversDetailList.get(position));
                    } else {
                        if (prefManager.isValidityExpired()) {
                            Toast.makeText(getActivity(), "Your validity expired", Toast.LENGTH_LONG).show();
                        } else if (prefManager.isPasswordInvalid()) {
                            Toast.makeText(getActivity(), "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), "Reattempt exceeded specified number", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            // Clears the row marker before tearing down so the redraw triggered by
            // disconnectConnection shows every row with its connect controls.
            holder.disconnectImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedPos = -1;
                    disconnectConnection(false);
                    ((Friend_ConnectActivity) getActivity()).disconnected(false);
                }
            });


            // Only the row whose index equals clickedPos shows the disconnect controls and border;
            // every other row shows the connect controls.
            if (clickedPos == position) {
                holder.connectLayout.setVisibility(View.GONE);
                holder.clickableRow.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.disconnect_border));
                holder.disconnectLayout.setVisibility(View.VISIBLE);
                holder.tvServerName.setTextColor(getResources().getColor(R.color.black));
            } else {
                holder.connectLayout.setVisibility(View.VISIBLE);
                holder.clickableRow.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.home_border));
                holder.disconnectLayout.setVisibility(View.GONE);
                holder.tvServerName.setTextColor(getResources().getColor(R.color.black));
            }

            // Switches the row to its disconnect look at once, ends any current session, then
            // connects to this row's server after a short delay.
            holder.connectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!prefManager.isValidityExpired() && !prefManager.isPasswordInvalid()) {

                        holder.connectLayout.setVisibility(View.GONE);
                        holder.disconnectLayout.setVisibility(View.VISIBLE);
                        holder.tvServerName.setTextColor(getResources().getColor(R.color.white));
                        holder.clickableRow.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.disconnect_border));
                        Log.d(TAG, "onClick: Connect" + prefManager.isValidityExpired());
                        // The old session is stopped and the activity told first, so the new
                        // connection starts from a NOT_CONNECTED state.
                        disconnectConnection(false);
                        ((Friend_ConnectActivity) getActivity()).disconnected(false);

                        // The Handler is created on the UI thread inside the click, so the start
                        // runs there 500 ms later, giving the teardown time before startConnection
                        // runs.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "onClick: ConnectRun");
                                prefManager.setVpnMode(serversDetailList.get(position).getServer_mode());
                                startConnection(serversDetailList.get(position));
                            }
                        }, 500);
                        // Set before the delayed start so the redraw below marks this row at once;
                        // e.g. tapping row 3 makes clickedPos 3 and only row 3 shows disconnect
                        // controls.
                        clickedPos = position;
                        ServerListAdapter.this.notifyDataSetChanged();

                    } else {
                        if (prefManager.isValidityExpired()) {
                            Toast.makeText(getActivity(), "Your validity expired", Toast.LENGTH_LONG).show();
                        } else if (prefManager.isPasswordInvalid()) {
                            Toast.makeText(getActivity(), "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), "Reattempt exceeded specified number", Toast.LENGTH_LONG).show();
                        }
                    }

                }
            });

            // Restores the connect controls and asks the activity to cancel; it does not call
            // disconnectConnection itself.
            holder.disconnectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.connectLayout.setVisibility(View.VISIBLE);
                    holder.disconnectLayout.setVisibility(View.GONE);
                    holder.clickableRow.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.home_border));
                    Log.d(TAG, "onClick: Disconnect");
                    ((Friend_ConnectActivity) getActivity()).cancelConnection();
                    clickedPos = -1;
                }
            });


            // Toggles this row's selected flag and clears the flag of the previously tapped row.
            // Example: tap row 2, then row 5: row 2 is set unselected, prevSelectedPosition
            // becomes 5 and row 5 is toggled to selected; tapping row 5 again toggles it back off.
            holder.clickableRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prevSelectedPosition == -1) {
                        prevSelectedPosition = position;
                    } else {
                        if (prevSelectedPosition != position) {
                            serversDetailList.get(prevSelectedPosition).setSelected(false);
                            prevSelectedPosition = position;
                        }
                    }

                    selectedPosition = position;
                    Friend_ServerDetails serverDetails = serversDetailList.get(position);
                    // The same row tapped twice flips between selected and unselected; a null
                    // entry only updates the indexes.
                    if (serverDetails != null && serverDetails.isSelected) {
                        serverDetails.setSelected(false);
                    } else if (serverDetails != null) {
                        serverDetails.setSelected(true);
                    }
                    // Posted to the RecyclerView so the full redraw happens after the current
                    // click handling.
                    serverListContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                }
            });


            // A row matches when the saved server name equals the shown name ignoring case and the
            // saved state is CONNECTED; both branches end with the connected label hidden and a
            // transparent row background.
            if (prefManager.getConnectionWithServer().equalsIgnoreCase(holder.getTvServerName().getText().toString())
                    && prefManager.getConnectionState() == Friend_ConnectActivity.VPN_CONNECTION_STATE.CONNECTED) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.getConnectedText().setVisibility(View.GONE);
                        holder.rowContent.setBackgroundColor(getResources().getColor(R.color.transparent));
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.rowContent.setBackgroundColor(getResources().getColor(R.color.transparent));
                        holder.getConnectedText().setVisibility(View.GONE);
                    }
                });
            }
        }

    }

    /**
     * Plain visibility toggles with no animation.
     */
    public void slideIn(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the view's space in the layout, so the row does not shift when the button
     * hides.
     */
    public void slideOut(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Caches the views of one server_list_item row; the adapter reads them directly and through
     * the getters.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvServerName, positionText,connectedText;
        private ImageView connectImage, disconnectImage, serverLogo;
        private boolean isServerSelected = false;
        private LinearLayout clickedRowSideLine;
        private RelativeLayout clickableRow,  rowContent, connectLayout,
                disconnectLayout ;

        public MyViewHolder(View view) {
            super(view);
            tvServerName = view.findViewById(R.id.tv_server_name);
            positionText = view.findViewById(R.id.position_text);
            connectImage = view.findViewById(R.id.connect_button);
            disconnectImage = view.findViewById(R.id.disconnect_button);
            clickableRow = view.findViewById(R.id.clickable_row);
            connectedText = view.findViewById(R.id.connected_text);
            clickedRowSideLine = view.findViewById(R.id.clicked_row_side_line);
            rowContent = view.findViewById(R.id.row_content);
            connectLayout = view.findViewById(R.id.connect_layout);
            disconnectLayout = view.findViewById(R.id.disconnect_layout);
            serverLogo=view.findViewById(R.id.server_logo);
        }

        public TextView getTvServerName() {
            return tvServerName;
        }

        public TextView getPositionText() {
            return positionText;
        }

        public TextView getConnectedText() {
            return connectedText;
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Index of the row showing disconnect controls, or -1 for none; set by the connect layout
     * click and cleared by both disconnect handlers.
     */
    int clickedPos = -1;

    /**
     * Ends any session in progress and resets all shared connection state. With addDelay true, as
     * startConnection passes, the saved state finishes as CONNECTING instead of NOT_CONNECTED so
     * the coming connect is not shown as idle.
     */
    public void disconnectConnection(boolean addDelay) {
        // Cancelling does not null the field, so the next createWorkerAsyncTask takes its replace
        // branch.
        if (workerAsyncTask != null) {
            workerAsyncTask.cancel(true);
        }
        // Both indexes are valid in the current list, because setRecyclerView resets them when it
        // replaces the list.
        if(prevSelectedPosition != -1){
            serversDetailList.get(prevSelectedPosition).setSelected(false);
        }
        if(selectedPosition != -1){
            serversDetailList.get(selectedPosition).setSelected(false);
        }
        prevSelectedPosition=-1;
        selectedPosition = -1;
        // Cleared connection state and server name make configureRow treat no row as connected on
        // the next redraw.
        prefManager.setConnectionState(Friend_ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED);
        prefManager.setConnectionWithServer("");
        selectedPosition = -1;
        imageType = 0;
        // Posted to the RecyclerView so the adapter is refreshed on the UI thread whatever thread
        // calls this.
        serverListContainer.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
        // OpenVPN teardown runs in every mode; the proxy and the openconnect session are stopped
        // after it.
        stopVPN();

        if (tp != null) {
            tp.stop();
        }
        // Only mode "1" has an openconnect session to stop, and it needs mConn.service from
        // onCreate.
        if (prefManager.getVpnMode().equals("1")) {
            Log.e(TAG, "disconenctConnectiondc");
            stopOpenconnect();
        }
        // Runs last so it overrides the NOT_CONNECTED written above.
        if(addDelay) {
            prefManager.setConnectionState(Friend_ConnectActivity.VPN_CONNECTION_STATE.CONNECTING);
        }
    }

    /**
     * Stops the openconnect session and tells the activity only when the service reports a state
     * other than not connected, so an idle session is left alone.
     */
    public void stopOpenconnect(){
        // 6 is the not-connected state
        if(mConn.service.getConnectionState()!= 6) {
            mConn.service.stopVPN();
            ((Friend_ConnectActivity)getActivity()).disconnectConnection(false);
        }
    }

    /**
     * Called once a session is up: clears the selection flags and indexes and redraws, leaving
     * clickedPos so the connected row keeps its disconnect controls.
     */
    public void connectionConnected() {
        if(prevSelectedPosition != -1){
            serversDetailList.get(prevSelectedPosition).setSelected(false);
        }
        if(selectedPosition != -1){
            serversDetailList.get(selectedPosition).setSelected(false);
        }

        prevSelectedPosition=-1;
        selectedPosition = -1;

        serverListContainer.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Connects to one server: disconnectConnection(true) runs first so any old session, proxy or
     * worker is stopped and the state reads CONNECTING, then the server name is saved for the
     * connected-row check in configureRow.
     */
    public void startConnection(Friend_ServerDetails details) {
        disconnectConnection(true);
        prefManager.setConnectionWithServer(details.getName());
        // Collects the fields the OpenVPN path needs; the openconnect path uses details directly.
        Friend_SelectedServer mSpecifiedServer = new Friend_SelectedServer(details.getIp(), details.getPort(), details.getProtocol(), details.getSniList(),details.getCertificate());
        Friend_Studio.log(TAG, "startConnection: " + "ServerDetails:- " + details.getIp() +
                " " + "port:- " + details.getPort() + " " + "sniList:- " + details.getSniList() + " " + "Protocol:- " +
                details.getProtocol());
        // Mode "0" goes through the worker task because executeTask may start a proxy and write
        // profiles; any other mode uses openconnect.
        if (prefManager.getVpnMode().equals("0")) {
            Log.d("OpenConnect", "Mode 0");
            createWorkerAsyncTask(mSpecifiedServer, getActivity(), Friend_CredentialCheck.RequestType.SELECTED_SERVER);
        } else {
            Log.d("OpenConnect", "Mode 1");
            Log.d("OpenConnect", "Starting connection with openconnect");
            startOpenconnectVPN(details);
        }
        // Set after launching either path; the activity is then told which server is connecting.
        prefManager.setConnectionState(Friend_ConnectActivity.VPN_CONNECTION_STATE.CONNECTING);
        ((Friend_ConnectActivity) getActivity()).connecting(details.getName(),0);
    }

    /**
     * Builds a "domain:port" target, e.g. domain d and port 443 give "d:443", creates an
     * openconnect profile for it and starts GrantPermissionsActivity with that profile's UUID.
     */
    private void startOpenconnectVPN(Friend_ServerDetails details) {
        String domain = details.getServerDomain();
        int port = details.getPort();
        StringBuilder sb = new StringBuilder();
        sb.append(domain).append(":").append(port);
        // Credentials go into static fields on Friend_ConnectActivity rather than the intent.
        Friend_ConnectActivity.AuthKey = details.getUserName();
        Friend_ConnectActivity.AuthPass = details.getPassword();
        Log.d("OpenConnect", "Domain==" + sb.toString() + "  username==" + details.getUserName());
        VpnProfile vpnProfile = ProfileManager.create(sb.toString());
        Intent intent = new Intent(getActivity(), GrantPermissionsActivity.class);
        String pkg = getActivity().getPackageName();
        Log.e("pkg", "" + pkg);
        // The extra key is prefixed with the package name, so the receiving activity must read it
        // under the same key.
        intent.putExtra(pkg + ".UUID", vpnProfile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        getActivity().startActivity(intent);
    }


    /**
     * Marks the connected OpenVPN profile as disconnected and asks the bound service's management
     * interface to stop.
     */
    private void stopVPN() {
        OmLogger.logger.info("HomeFragment", "Stopping Vpn");
        try {
            // Any exception, including one from mService being null before the binding completes,
            // is caught and printed, so the rest of disconnectConnection still runs.
            de.blinkt.openvpn.core.ProfileManager.setConntectedVpnProfileDisconnected(getActivity());
            if (mService.getManagement() != null) {
                mService.getManagement().stopVPN(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the worker thread: builds the tunnel settings, starts a local TcpProxy for protocols
     * other than 5 and 6, then configures and launches the OpenVPN profile. Request types other
     * than SELECTED_SERVER do nothing.
     */
    public void executeTask(Friend_SelectedServer mSpecifiedServer, Context mActivity, Friend_CredentialCheck.RequestType reqType) {

        if (reqType == Friend_CredentialCheck.RequestType.SELECTED_SERVER) {
            Friend_Config config = new Friend_Config();
            config.setLocalIp("0.0.0.0");
            this.randomGenerator = new Random();
            // nextInt(19) returns 0 to 18, so the port lies in 1196 to 1214; e.g. 7 gives 1195 + 1
            // + 7 = 1203.
            config.setLocalPort(1195 + 1 + randomGenerator.nextInt(20 - 1));
            config.setClientChildCount(1);
            config.setClientMppc(20000);
            config.setRemoteIp(mSpecifiedServer.ip);
            config.setRemotePort(mSpecifiedServer.port);
            // sniList must hold at least one entry, since its first entry is taken as the SNI.
            config.setSni(mSpecifiedServer.sniList.get(0));
            // protocols 5 and 6 connect directly; all others go through the local tunnel
            if (mSpecifiedServer.protocol != 5 && mSpecifiedServer.protocol != 6) {
                OmLogger.logger.info(TAG, "InLocalTunnel");
                // Stopping the old proxy first keeps only one proxy alive across reconnects.
                if (tp != null) {
                    OmLogger.logger.info("[TUNNEL] :: Stopping previous tunnel...");
                    tp.stop();
                }
                OmLogger.logger.info("[TUNNEL] :: About to start tunnel...");
                OmLogger.logger.info("[TUNNEL] : " + config.getRemoteIp());
                OmLogger.logger.info("[TUNNEL] : " + config.getRemotePort());
                OmLogger.logger.info("[TUNNEL] : " + config.getSni());
                tp = new TcpProxy("testVpn", config.getLocalPort(), config.getRemoteIp(), config.getRemotePort(), "", "", config.getSni(), mActivity);
                // A failure to start the proxy is only logged; the VPN is still configured and
                // launched.
                try {
                    tp.serve();
                } catch (Exception ex) {
                    OmLogger.logger.debug("HomeActivity", "Exception ===" + Log.getStackTraceString(ex));
                }



            }
            // Runs for every protocol, with or without a proxy.
            configureAndStartVpn(mSpecifiedServer, config, mActivity,mSpecifiedServer.cert);
        }

    }


    /**
     * Starts a new AsyncTask that runs executeTask in the background. If a task is already stored
     * it is cancelled, cleared and this method calls itself once, which then takes the first
     * branch.
     */
    private void createWorkerAsyncTask(final Friend_SelectedServer selectedServer, final Context ctx, final Friend_CredentialCheck.RequestType requestType) {
        if (workerAsyncTask == null) {
            workerAsyncTask = new AsyncTask<Object, Integer, Integer>() {

                @Override
                protected void onCancelled(Integer integer) {
                    super.onCancelled(integer);
                    Log.d("AsynkTask", "Oncancelled ==" + integer);
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    Log.e("AsynkTask", "Oncancelled ==");
                }

                // Does the whole connect on the background thread and returns null, since no
                // result is used.
                @Override
                protected Integer doInBackground(Object[] objects) {
                    OmLogger.logger.debug("WorkerAsynk", "Thread Start Running");
                    executeTask(selectedServer, ctx, requestType);
                    return null;
                }
            };
            workerAsyncTask.execute();
        } else {
            // Cancelling with interruption stops the old task before the new one starts.
            workerAsyncTask.cancel(true);
            OmLogger.logger.debug("WorkerAsynk", "Thread isCancelled==" + workerAsyncTask.isCancelled());
            workerAsyncTask = null;
            createWorkerAsyncTask(selectedServer, ctx, requestType);
        }
    }

    private void configureAndStartVpn(Friend_SelectedServer mSpecifiedServer, Friend_Config config, Context context,String cert) {
        OmLogger.logger.info("[TUNNEL] :: VPN Configure");
        try {
            // Direct TCP: the client targets the server's own IP and port, with a /24 subnet mask.
            if (mSpecifiedServer.protocol == 6) {
                Friend_ClientConfig mClientConfig = new Friend_ClientConfig();
                mClientConfig.setClientName("client");
                mClientConfig.setProtocol("tcp");
                mClientConfig.setLocalPort(mSpecifiedServer.port);
                mClientConfig.setCipherMethod("AES-256-CBC");
                mClientConfig.setCompression(true);
                mClientConfig.setReplay(true);
                mClientConfig.setVerbLevel(3);
                mClientConfig.setIp(mSpecifiedServer.ip);
                mClientConfig.setSubnet("255.255.255.0");
                // The remote IP given to the proxy config is passed as the excluded route.
                mClientConfig.setExcludedRoutes(config.getRemoteIp());

                mClientConfig.setCipherMethod("AES-128-CBC");
                mClientConfig.setCompression(false);
                mClientConfig.setReplay(false);
                StringBuilder ng = mClientConfig.createConfig(context,cert);
                Log.d(TAG, "configureAndStartVpn: InTcp");
                String config_value = ng.toString();
                OmLogger.logger.debug("HomeActivity", "ng == " + config_value);
                // A non-blank config is parsed and saved as a new profile and launched; a blank
                // one falls back to the profile already saved under the standard name.
                if (config_value != null && config_value.trim().length() > 0) {
                    de.blinkt.openvpn.VpnProfile vpProfile = saveProfile(config_value.getBytes(), context);
                    if (vpProfile != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(vpProfile, context);
                    }
                } else {
                    startVPN(context);
                }
            } else if (mSpecifiedServer.protocol == 5) {
                // Direct UDP: same settings as the tcp branch apart from the protocol.
                Friend_ClientConfig mClientConfig = new Friend_ClientConfig();
                mClientConfig.setClientName("client");
                mClientConfig.setProtocol("udp");
                mClientConfig.setLocalPort(mSpecifiedServer.port);
                mClientConfig.setCipherMethod("AES-256-CBC");
                mClientConfig.setCompression(true);
                mClientConfig.setReplay(true);
                mClientConfig.setVerbLevel(3);
                mClientConfig.setSubnet("255.255.255.0");

                mClientConfig.setIp(mSpecifiedServer.ip);
                mClientConfig.setExcludedRoutes(config.getRemoteIp());


                mClientConfig.setCipherMethod("AES-128-CBC");
                mClientConfig.setCompression(false);
                mClientConfig.setReplay(false);
                StringBuilder ng = mClientConfig.createConfig(context,cert);
                String config_value = ng.toString();
                OmLogger.logger.debug("HomeActivity", "ng ==" + config_value);
                if (config_value != null && config_value.trim().length() > 0) {
                    de.blinkt.openvpn.VpnProfile vpProfile = saveProfile(config_value.getBytes(), context);
                    if (vpProfile != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(vpProfile, context);
                    }
                } else {
                    startVPN(context);
                }
            }else {
                // protocols 1 and 2 with a certificate use the TLS configuration
                if((mSpecifiedServer.protocol == 1 || mSpecifiedServer.protocol == 2) && mSpecifiedServer.cert != null){
                    Log.e("inside ","protocol tls");

                    // TLS branch: requires a non-null certificate, and builds its text with
                    // createTlsConfig instead of createConfig.
                    Friend_ClientConfig mClientConfig = new Friend_ClientConfig();
                    mClientConfig.setClientName("client");
                    mClientConfig.setProtocol("tcp");
                    mClientConfig.setLocalPort(1195);
                    mClientConfig.setVerbLevel(3);
                    mClientConfig.setSubnet("255.255.255.255");




                    // Points the client at the local proxy, whose port comes from executeTask,
                    // with a /32 mask.
                    mClientConfig.setIp("127.0.0.1");
                    mClientConfig.setLocalPort(config.getLocalPort());
                    mClientConfig.setExcludedRoutes(config.getRemoteIp());
                    mClientConfig.setCipherMethod("AES-128-CBC");
                    mClientConfig.setCompression(false);
                    mClientConfig.setReplay(false);
                    StringBuilder ng = mClientConfig.createTlsConfig(context,cert);
                    String config_value = ng.toString();
                    OmLogger.logger.debug("HomeActivity", "ng ==" + config_value);
                    if (config_value != null && config_value.trim().length() > 0) {
                        de.blinkt.openvpn.VpnProfile vpProfile = saveProfile(config_value.getBytes(), context);
                        if (vpProfile != null) {
                            Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                            startVPN(vpProfile, context);
                        }
                    } else {
                        startVPN(context);
                    }


                }else {
                    // Plain branch, also through the local proxy; taken for protocols 1 and 2 when
                    // there is no certificate and for every other protocol.
                    Friend_ClientConfig mClientConfig = new Friend_ClientConfig();
                    mClientConfig.setClientName("client");
                    mClientConfig.setProtocol("tcp");
                    mClientConfig.setLocalPort(1195);
                    mClientConfig.setCipherMethod("AES-256-CBC");
                    mClientConfig.setSubnet("255.255.255.255");
                    mClientConfig.setCompression(true);
                    mClientConfig.setReplay(true);
                    mClientConfig.setVerbLevel(3);


                    mClientConfig.setIp("127.0.0.1");
                    mClientConfig.setLocalPort(config.getLocalPort());
                    mClientConfig.setExcludedRoutes(config.getRemoteIp());
                    mClientConfig.setCipherMethod("AES-128-CBC");
                    mClientConfig.setCompression(false);
                    mClientConfig.setReplay(false);
                    StringBuilder ng = mClientConfig.createConfig(context,cert);
                    String config_value = ng.toString();
                    OmLogger.logger.debug("HomeActivity", "ng ==" + config_value);
                    if (config_value != null && config_value.trim().length() > 0) {
                        de.blinkt.openvpn.VpnProfile vpProfile = saveProfile(config_value.getBytes(), context);
                        if (vpProfile != null) {
                            Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                            startVPN(vpProfile, context);
                        }
                    } else {
                        startVPN(context);
                    }
                }
            }


        } catch (Exception e) {
            // Only printed, so a failed configuration leaves the state CONNECTING with no VPN
            // launched.
            e.printStackTrace();
        }
    }
    /**
     * Launches Friend_LaunchVPN for the given profile, identified by its UUID.
     */
    public void startVPN(de.blinkt.openvpn.VpnProfile vpProfile, Context context) {
        Intent intent = new Intent(context, Friend_LaunchVPN.class);
        intent.putExtra(Friend_LaunchVPN.EXTRA_PROFILE_UUID, vpProfile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        // Called on the worker thread; the activity is started from the main thread.
        new Handler(Looper.getMainLooper()).post(() -> context.startActivity(intent));
    }

    /**
     * Fallback launch using the profile saved under Friend_Constants.VPN_PROFILE_NAME.
     */
    private void startVPN(Context mActivity) {
        de.blinkt.openvpn.VpnProfile profile = de.blinkt.openvpn.core.ProfileManager.getInstance(mActivity).getProfileByName(Friend_Constants.VPN_PROFILE_NAME);
        // With no saved profile it returns quietly and nothing is launched.
        if (profile == null) {
            return;
        }
        Intent startVPN = new Intent(mActivity, Friend_LaunchVPN.class);
        startVPN.putExtra(Friend_LaunchVPN.EXTRA_PROFILE_UUID, profile.getUUID().toString());
        startVPN.setAction(Intent.ACTION_MAIN);
        new Handler(Looper.getMainLooper()).post(() -> mActivity.startActivity(startVPN));
    }

    /**
     * Parses OpenVPN config text into a profile, names it with the standard profile name, then
     * adds and saves it and the profile list. Any parse or save failure returns null, and the
     * caller then launches nothing.
     */
    private de.blinkt.openvpn.VpnProfile saveProfile(byte[] configData, Context mContext) {
        ConfigParser cp = new ConfigParser();
        try {
            InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(configData));
            cp.parseConfig(isr);
            de.blinkt.openvpn.VpnProfile vp = cp.convertProfile();
            de.blinkt.openvpn.core.ProfileManager vpl = de.blinkt.openvpn.core.ProfileManager.getInstance(mContext);

            // Every saved profile gets the same name, which the fallback startVPN looks up.
            vp.mName = Friend_Constants.VPN_PROFILE_NAME;
            vpl.addProfile(vp);

            vpl.saveProfile(mContext, vp);
            vpl.saveProfileList(mContext);
            return vp;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Connects to a random server from the current list after storing that server's mode; an empty
     * list only shows a toast.
     */
    public void startQuickConnection() {
        if (serversDetailList.size() > 0) {
            this.randomGenerator = new Random();
            // nextInt(size) gives 0 to size-1, e.g. with 3 servers one of rows 0, 1 or 2.
            int rnd = randomGenerator.nextInt(serversDetailList.size());
            prefManager.setVpnMode(serversDetailList.get(rnd).getServer_mode());
            startConnection(serversDetailList.get(rnd));
        } else {
            Toast.makeText(getActivity(), "Server list is empty", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called when the provisioning answer arrives: it moves to the UI thread, updates the empty
     * text from the old list, rebuilds the list through setRecyclerView and then posts an adapter
     * refresh.
     */
    public void gotProvisiongResponse() {
        Log.e("ServerList", "Setting recycle view");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                {
                    if (serversDetailList.size() > 0) {
                        noServerText.setVisibility(View.GONE);
                    } else {
                        noServerText.setVisibility(View.VISIBLE);
                    }
                    // Running on the UI thread here lets setRecyclerView replace the list before
                    // its new adapter is built.
                    setRecyclerView();
                    serverListContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                }
            }
        });

    }

    /**
     * Keeps mService and mBound in step with the OpenVPNService binding; both are set when it
     * connects and cleared if it drops.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
            mBound = false;
        }
    };

}
