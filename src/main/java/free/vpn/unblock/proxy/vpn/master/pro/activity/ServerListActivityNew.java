/*
 * Shows servers in pager tabs: an optional festival tab first, then VIP and free tabs, each a
 * ServerListFragment for one ServerType. A handler message builds the tabs shortly after onCreate.
 * A broadcast with step 104 stops every fragment's refresh spinner. It also adds or removes the
 * festival tab when StatusManager's festival name appears or goes away. Users who are not VIP also
 * get a delayed purchase check and a listener for verified orders; onDestroy unregisters both and
 * drops pending messages.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.net.ServerFetchThread;
import co.mellevel.lib.utils.IntentActions;
import co.mellevel.lib.utils.StatusManager;
import co.mellevel.lib.utils.UserSession;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.adapter.ServerPagerAdapter;
import free.vpn.unblock.proxy.vpn.master.pro.util.AppUtils;
import free.vpn.unblock.proxy.vpn.master.pro.util.TipsManager;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.ServerListFragment;

import java.util.ArrayList;
import java.util.List;

public class ServerListActivityNew extends BaseActivity {

   /**
    * fragments and tabTitles are parallel lists: the title at index i belongs to page i, so each
    * insert or remove touches both at the same index.
    */
   private List<ServerListFragment> fragments = new ArrayList<>();
   private List<String> tabTitles = new ArrayList<>();
   private ViewPager viewPager;
   private ServerPagerAdapter pagerAdapter;
   private TabLayout tabLayout;
   /**
    * Set whenever an EXT festival page is put at index 0, and cleared when that page is removed.
    */
   private boolean hasFestivalTab = false;
   private String festivalName = null;
   private ServerListReceiver stepReceiver;

   private final int msgBillingCheck = 101;
   private final int msgLoadTabs = 102;
   /**
    * Delayed work runs on this handler so that onDestroy can cancel all of it with one
    * removeCallbacksAndMessages call.
    */
   private Handler handler = new Handler(new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
         if (msg.what == msgBillingCheck) {
            BillingAgent.checkPurchases(ServerListActivityNew.this);
         } else if (msg.what == msgLoadTabs) {
            setupTabs();
         }
         return false;
      }
   });

   private VipOrderVerifiedReceiver.OnOrderVerifiedListener orderVerifiedListener = new VipOrderVerifiedReceiver.OnOrderVerifiedListener() {
      @Override
      public void onOrderVerified() {
         // The try-free view is looked up and checked for null each time, since the layout may not
         // contain it.
         if (findViewById(R.id.server_try_free_tv) != null) {
            findViewById(R.id.server_try_free_tv).setVisibility(View.INVISIBLE);
         }
         TipsManager.getInstance().showTip(context, "Super Monster is refreshing servers");
      }
   };

   @Override
   protected void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      initViews();

      // Registered once; onDestroy unregisters it and clears the field.
      if (stepReceiver == null) {
         stepReceiver = new ServerListReceiver();
         registerReceiver(stepReceiver, new IntentFilter(IntentActions.getStepAction()));
      }

      if (!UserSession.isVip()) {
         VipOrderVerifiedReceiver.register(context, orderVerifiedListener);
         // Purchases are checked 1000 ms after creation, and only for users who are not VIP.
         handler.sendEmptyMessageDelayed(msgBillingCheck, 1000);
      }
   }

   @Override
   public int getLayoutId() {
      return R.layout.activity_server_list_new;
   }

   private void initViews() {
      tabLayout = findViewById(R.id.layout_tab);
      viewPager = findViewById(R.id.view_pager);
      // setupTabs runs 32 ms later from the handler, after onCreate has returned, not inline.
      handler.sendEmptyMessageDelayed(msgLoadTabs, 32);
   }

   private void setupTabs() {
      festivalName = StatusManager.getInstance().getFestivalName();
      // A null or empty festival name means there is no festival tab.
      hasFestivalTab = !TextUtils.isEmpty(festivalName);
      if (hasFestivalTab) {
         fragments.add(ServerListFragment.newInstance(ServerType.EXT));
         tabTitles.add(festivalName);
         // A stat event is logged for the first tab shown, either the festival tab or the regular
         // server tab.
         AppUtils.logEvent(context, AppUtils.formatStatName(context, R.string.stat_vip_show, "server_festival"));
      } else {
         AppUtils.logEvent(context, AppUtils.formatStatName(context, R.string.stat_vip_show, "server"));
      }
      fragments.add(ServerListFragment.newInstance(ServerType.VIP));
      fragments.add(ServerListFragment.newInstance(ServerType.FREE));

      tabTitles.add(getString(R.string.main_fast));
      tabTitles.add(getString(R.string.network_free_server));

      // The adapter wraps the fragments list, and tabLayout takes its tabs from the pager, so the
      // titles are applied afterwards by refreshTabTitles.
      pagerAdapter = new ServerPagerAdapter(getSupportFragmentManager(), fragments);
      viewPager.setAdapter(pagerAdapter);
      viewPager.addOnPageChangeListener(pageChangeListener);
      tabLayout.setupWithViewPager(viewPager);

      refreshTabTitles();
   }

   @Override
   protected void onDestroy() {
      if (stepReceiver != null) {
         unregisterReceiver(stepReceiver);
         stepReceiver = null;
      }
      VipOrderVerifiedReceiver.unregister(context, orderVerifiedListener);
      // Pending messages are dropped so setupTabs and the purchase check can't run after destroy.
      handler.removeCallbacksAndMessages(null);
      super.onDestroy();
   }

   private View createFestivalTabView() {
      TextView view = new TextView(context);
      view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selector_tab_world_cup, 0, 0, 0);
      view.setText(festivalName);
      view.setSingleLine(true);
      view.setEllipsize(TextUtils.TruncateAt.END);
      view.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
      view.setAllCaps(true);
      view.setGravity(Gravity.CENTER);
      view.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
      view.setTextColor(ContextCompat.getColorStateList(context, R.color.color_tab_text_world_cup));
      view.setCompoundDrawablePadding(AppUtils.dpToPx(context, 8));

      return view;
   }

   private void refreshTabTitles() {
      // Titles are set by index, so this relies on tabTitles matching the pager's page order.
      for (int i = 0; i < tabTitles.size(); i++) {
         TabLayout.Tab tab = tabLayout.getTabAt(i);
         if (tab != null) {
            tab.setText(tabTitles.get(i));
         }
      }

      if (hasFestivalTab) {
         TabLayout.Tab tab = tabLayout.getTabAt(0);
         if (tab != null) {
            // The custom view replaces the default look of the festival tab at index 0.
            tab.setCustomView(createFestivalTabView());
         }
      }
   }


   private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
         // pagerAdapter is null until setupTabs runs. The selected page's spinner follows
         // ServerFetchThread's loading state.
         if (pagerAdapter != null) {
            pagerAdapter.getFragment(position)
                    .setRefreshing(ServerFetchThread.isRunning());
         }

         // Stat logging: the festival title logs the festival event, the optimal-location title
         // logs the plain server event, and other titles log nothing.
         TabLayout.Tab tab = tabLayout.getTabAt(position);
         if (tab != null && tab.getText() != null) {
            String title = tab.getText().toString();
            if (title.equals(festivalName)) {
               AppUtils.logEvent(context, AppUtils.formatStatName(context, R.string.stat_vip_show, "server_festival"));
            } else if (title.equals(getString(R.string.optimal_location))) {
               AppUtils.logEvent(context, AppUtils.formatStatName(context, R.string.stat_vip_show, "server"));
            }
         }
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
   };

   class ServerListReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         int step = intent.getIntExtra("step", 0);
         // Other steps are ignored, and so is a missing extra, which is read as 0.
         if (step == 104) {
            for (ServerListFragment fragment : fragments) {
               fragment.setRefreshing(false);
            }

            String promotion = StatusManager.getInstance().getFestivalName();
            // The festival tab appeared or disappeared, so the pages are rebuilt
            if (hasFestivalTab == TextUtils.isEmpty(promotion)) {
               if (!TextUtils.isEmpty(promotion)) {
                  fragments.add(0, ServerListFragment.newInstance(ServerType.EXT));
                  tabTitles.add(0, promotion);
                  festivalName = promotion;
                  hasFestivalTab = true;
               } else {
                  // Index 0 is removed from both lists together, keeping them parallel.
                  fragments.remove(0);
                  tabTitles.remove(0);
                  hasFestivalTab = false;
               }

               // A new adapter is set because the page count and order have changed.
               pagerAdapter = new ServerPagerAdapter(getSupportFragmentManager(), fragments);
               viewPager.setAdapter(pagerAdapter);
            } else {
               if (pagerAdapter != null) {
                  // Otherwise the same pages are kept and the adapter is told to refresh them.
                  pagerAdapter.notifyDataSetChanged();
               }
            }
            // Titles and the festival custom view are applied again after either path.
            refreshTabTitles();
         }
      }
   }
}
