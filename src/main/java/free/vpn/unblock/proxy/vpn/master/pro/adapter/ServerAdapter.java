/*
 * Binds a flat list of VpnServer items in which headers are items too. Each item's getViewType
 * picks the header or the server row layout, and both rows show their text in server_name_tv.
 * Header rows get their title from the header item's isVip flag and no click handler. Server rows
 * show "city, country" and pass the tapped server to the OnServerSelectListener, if one is set.
 */
package free.vpn.unblock.proxy.vpn.master.pro.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mellevel.lib.VpnServer;

import free.vpn.unblock.proxy.vpn.master.pro.R;

import java.util.List;

/**
 * The fragment's servers: a header row (view type 4), then one row a server; a tapped server goes
 * to the select listener.
 */
public class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.Holder> {
    /**
     * Any other view type gets the server row layout.
     */
    public static final int TYPE_HEADER = 4;

    public interface OnServerSelectListener {
        void onServerSelected(VpnServer server);
    }

    private final Context context;
    private final List<VpnServer> servers;
    private OnServerSelectListener listener;

    public ServerAdapter(Context context, List<VpnServer> servers) {
        this.context = context;
        this.servers = servers;
    }

    public void setOnServerSelectListener(OnServerSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the item itself, so headers sit at their own positions in the server
        // list.
        return servers.get(position).getViewType();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only TYPE_HEADER gets the header layout; every other type is inflated as a server row.
        int layout = viewType == TYPE_HEADER ? R.layout.item_server_header : R.layout.item_server;
        return new Holder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final VpnServer server = servers.get(position);
        // A header item has its own view type, so its holder is never recycled for a server row,
        // and the reverse.
        if (server.getViewType() == TYPE_HEADER) {
            // A VIP header gets the fast title; any other header gets the free-server title.
            holder.name.setText(server.isVip() ? R.string.main_fast : R.string.network_free_server);
            // Returning before the click listener leaves header rows unclickable.
            return;
        }
        holder.name.setText(server.city + ", " + server.country);
        // The listener field is read at tap time, so a listener set after binding still gets the
        // tap.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps are ignored.
                if (listener != null) listener.onServerSelected(server);
            }
        });
    }

    @Override
    public int getItemCount() {
        return servers.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(View itemView) {
            super(itemView);
            // Both layouts must contain server_name_tv, since every holder looks it up and every
            // bind sets its text.
            name = itemView.findViewById(R.id.server_name_tv);
        }
    }
}
