/*
 * Pages a fixed list of ServerListFragment instances, one per page, in list order. Overriding
 * notifyDataSetChanged lets a data change also reload each fragment's servers.
 */
package free.vpn.unblock.proxy.vpn.master.pro.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import free.vpn.unblock.proxy.vpn.master.pro.fragment.ServerListFragment;

import java.util.List;

/**
 * One server list page a fragment; a data change makes every page reload its servers.
 */
public class ServerPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * The caller's list is kept as given; the page count and order follow it.
     */
    private final List<ServerListFragment> fragments;

    public ServerPagerAdapter(FragmentManager fm, List<ServerListFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    public ServerListFragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the same instance as getFragment, so callers can reach a page the pager shows.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public void notifyDataSetChanged() {
        // The pager update runs first, then every fragment reloads, including pages not on screen.
        super.notifyDataSetChanged();
        for (ServerListFragment fragment : fragments) {
            fragment.reloadServers();
        }
    }
}
