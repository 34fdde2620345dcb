/*
 * Settings screen with an about entry and a switch for the VPN notification, whose on/off state is
 * stored in StatusManager.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.StatusManager;

import free.vpn.unblock.proxy.vpn.master.pro.R;

public class SettingsActivity extends BaseActivity {

   @BindView(R.id.notification_switch)
   SwitchCompat notificationSwitch;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The switch starts from the flag stored in StatusManager.
      notificationSwitch.setChecked(StatusManager.getInstance().isNotificationEnabled(true));
   }

   @Override
   public int getLayoutId() {
      return R.layout.activity_settings;
   }

   @OnClick(R.id.about_layout)
   public void onViewClicked() {
      startActivity(new Intent(context, AboutActivity.class));
   }

   @OnCheckedChanged(R.id.notification_switch)
   public void checkedChanged(CompoundButton button) {
      StatusManager.getInstance().setNotificationEnabled(button.isChecked());
      // Turning the switch off also hides the VPN service's notification at once; turning it on
      // only stores the flag here.
      if (!button.isChecked()) {
         OpenVpnService.setNotificationVisible(context, false);
      }
   }
}
