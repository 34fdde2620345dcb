/*
 * Shows the VPN servers of one tier (free, VIP or extra) and hands the one the user taps back to
 * the hosting activity as its result. newInstance stores the tier in the arguments, onCreate reads
 * it and builds the adapter over the servers list, and onViewCreated fills that list through
 * loadServers, wires pull-to-refresh and the empty-state retry, and may add a trial banner. Both
 * refresh gestures go through requestRefresh, which may first ask to disconnect the VPN and then
 * starts a ServerFetchThread. reloadServers and setRefreshing are public entry points that rebuild
 * the list in place and toggle the spinner from outside.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnServer;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.net.ServerFetchThread;
import co.mellevel.lib.stat.EventTracker;
import co.mellevel.lib.utils.UserSession;
import co.mellevel.lib.vip.billing.BillingAgent;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.adapter.ServerAdapter;
import free.vpn.unblock.proxy.vpn.master.pro.helper.ConnectionChecker;
import free.vpn.unblock.proxy.vpn.master.pro.util.AppUtils;
import free.vpn.unblock.proxy.vpn.master.pro.util.TipsManager;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppState;

import java.util.ArrayList;
import java.util.List;

public class ServerListFragment extends BindingDialogFragment implements View.OnClickListener {
    private RecyclerView recyclerView;
    private RelativeLayout emptyLayout;
    private SwipeRefreshLayout swipeRefresh;
    private ServerAdapter adapter;
    /**
     * FREE is kept only when the fragment was created without arguments.
     */
    private ServerType serverType = ServerType.FREE;
    /**
     * The list handed to the adapter; the code only clears and refills it, never reassigns it.
     */
    private List<VpnServer> servers = new ArrayList<>();

    /**
     * The tier is stored under "server_type", the key onCreate reads it back from.
     */
    public static ServerListFragment newInstance(ServerType serverType) {
        Bundle args = new Bundle();
        args.putSerializable("server_type", serverType);
        ServerListFragment fragment = new ServerListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_server;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            serverType = (ServerType) getArguments().getSerializable("server_type");
        }

        // Guarded so an adapter that already exists is kept rather than rebuilt.
        if (adapter == null) {
            adapter = new ServerAdapter(context, servers);
        }
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Rebuilt every time the view is created, so a recreated view shows the current servers.
        servers.clear();
        servers.addAll(loadServers());

        recyclerView = rootView.findViewById(R.id.rv_server);
        swipeRefresh = rootView.findViewById(R.id.layout_swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestRefresh("pull_down");
            }
        });
        // A fetch may already be running when the view appears, so the spinner is turned on to
        // show it.
        if (ServerFetchThread.isRunning()) {
            swipeRefresh.setRefreshing(true);
        }
        emptyLayout = rootView.findViewById(R.id.layout_server_empty);
        // The retry click listener is attached even when the list starts out full, since a reload
        // can empty it.
        emptyLayout.setOnClickListener(this);
        if (servers.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
        // Only the VIP and EXT tiers log a click stat; every tier then returns the server in the
        // "select_node" extra with RESULT_OK and closes through onBackPressed.
        adapter.setOnServerSelectListener(new ServerAdapter.OnServerSelectListener() {
            @Override
            public void onServerSelected(VpnServer server) {
                if (serverType == ServerType.VIP) {
                    AppUtils.logEvent(context, AppUtils.formatStatName(context, R.string.stat_vip_click, "server"));
                } else if (serverType == ServerType.EXT) {
                    AppUtils.logEvent(context, AppUtils.formatStatName(context, R.string.stat_vip_click, "server_festival"));
                }
                Intent data = new Intent();
                data.putExtra("select_node", server);
                activity.setResult(Activity.RESULT_OK, data);
                activity.onBackPressed();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        // The trial banner is offered only to non-VIP users on a paid tier, with network available
        // and at least one trial SKU loaded.
        if (!UserSession.isVip() && serverType != ServerType.FREE && ConnectionChecker.isAvailable(context)) {
            if (UserSession.trialSkus.size() != 0) {
                showTryFreeBanner();
            }
        }
    }

    private void showTryFreeBanner() {
        // Inflated against rootView for layout params but not attached, then added with its own
        // params.
        View tryFree = LayoutInflater.from(context).inflate(R.layout.layout_try_free, (ViewGroup) rootView, false);
        tryFree.setOnClickListener(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        // Converted from dp to pixels: 32 dp above the bottom edge and 16 dp on each side.
        params.bottomMargin = AppUtils.dpToPx(context, 32.0F);
        params.leftMargin = params.rightMargin = AppUtils.dpToPx(context, 16.0F);
        ((ViewGroup) rootView).addView(tryFree, params);
    }

    /**
     * The FREE tier is used as returned; the other tiers are reordered before a header entry is
     * prepended.
     */
    private List<VpnServer> loadServers() {
        List<VpnServer> nodes = new ArrayList<>();

        if (serverType == ServerType.FREE) {
            nodes.addAll(VpnAgent.getInstance().getFreeServers(true));
        } else {
            List<VpnServer> source = new ArrayList<>();
            if (serverType == ServerType.EXT) {
                source.addAll(VpnAgent.getInstance().getExtServers(true));
            } else if (serverType == ServerType.VIP) {
                source.addAll(VpnAgent.getInstance().getVipServers(true));
            }
            // Preferred servers go to the top of the list
            List<VpnServer> preferred = new ArrayList<>();
            for (VpnServer node : source) {
                if (AppUtils.isPreferred(node))
                    preferred.add(node);
            }
            // Moves preferred servers to the front while keeping the order inside each group, e.g.
            // [A, B*, C, D*] becomes [B, D, A, C].
            source.removeAll(preferred);
            source.addAll(0, preferred);

            nodes.addAll(source);
        }

        // An empty result gets no header, so callers can test size() == 0 to show the empty
        // layout; a header alone would make the list look non-empty.
        if (nodes.isEmpty()) return nodes;

        // Header entry placed before the servers
        VpnServer header = new VpnServer();
        // A synthetic entry the adapter draws as a header rather than as a server, marked VIP for
        // every tier except FREE.
        header.setViewType(ServerAdapter.TYPE_HEADER);
        header.setId(3001);
        header.setFlag(2);
        header.setVip(serverType != ServerType.FREE);
        header.setServerType(serverType);
        // Index 0 keeps the header above the first server.
        nodes.add(0, header);
        return nodes;
    }

    @Override
    public void onClick(View v) {
        // The banner tap starts the monthly trial subscription purchase and records in AppState
        // which paid tier led the user there.
        if (v.getId() == R.id.server_try_free_tv) {
            BillingAgent.getInstance(activity).launchPurchase("vpn_sub_1month_trial", "subs");

            if (serverType == ServerType.VIP) {
                AppUtils.logEvent(context, AppUtils.formatStatName(context, R.string.stat_vip_click, "server_try"));
                AppState.trialServerType = ServerType.VIP;
            } else if (serverType == ServerType.EXT) {
                AppUtils.logEvent(context, AppUtils.formatStatName(context, R.string.stat_vip_click, "server_festival_try"));
                AppState.trialServerType = ServerType.EXT;
            }
        } else if (v.getId() == R.id.layout_server_empty) {
            // The empty-state layout doubles as a retry button.
            requestRefresh("refresh_btn");
        }
    }

    /**
     * Before onViewCreated both view fields are null, so only the list and the adapter are updated
     * and the visibility switching is skipped.
     */
    public void reloadServers() {
        servers.clear();
        servers.addAll(loadServers());

        if (servers.size() != 0 && recyclerView != null && emptyLayout != null) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);

            // The banner is found by its view id, so it is added only when it is not already on
            // screen.
            if (serverType != ServerType.FREE && rootView.findViewById(R.id.server_try_free_tv) == null) {
                showTryFreeBanner();
            }
        } else if (recyclerView != null && emptyLayout != null) {
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Shared by pull-down and the retry button; action only labels the stat event.
     */
    private void requestRefresh(final String action) {
        // When refreshing is blocked, the spinner the pull gesture started is stopped and a tip is
        // shown instead.
        if (AppUtils.isRefreshBlocked(context)) {
            swipeRefresh.setRefreshing(false);
            TipsManager.getInstance().showTip(context, R.string.error_tips_server_invalid);
            return;
        }
        // OK disconnects, then calls requestRefresh again after 1000 ms with the same action, so
        // the connection check runs again; if the VPN is still connected the dialog appears again.
        if (VpnAgent.getInstance().isConnected()) {
            // Refreshing needs the VPN to be disconnected first
            DialogInterface.OnClickListener reconnect = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VpnAgent.getInstance().disconnect();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestRefresh(action);
                        }
                    }, 1000);
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.network_disconnect_to_refresh);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, reconnect);
            builder.show();
            // Cancel does nothing else, so the spinner is stopped here whichever button is chosen.
            swipeRefresh.setRefreshing(false);
        } else {
            // Skipped while a fetch is already running, so two fetch threads are never started
            // from here; the spinner is left as it is.
            if (!ServerFetchThread.isRunning()) {
                swipeRefresh.setRefreshing(true);
                EventTracker.logEvent(context, "stat_3_4_3_server_refresh", "action", action);

                // The agent is prepared before the forced fetch thread starts.
                VpnAgent.getInstance().prepareServerRefresh();
                new ServerFetchThread(context).setForceRefresh(true).start();
            }
        }
    }

    /**
     * Null-checked because it can be called before onViewCreated has found the layout.
     */
    public void setRefreshing(boolean refreshing) {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(refreshing);
        }
    }
}
