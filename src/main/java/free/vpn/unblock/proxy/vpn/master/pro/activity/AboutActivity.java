/*
 * Shows the about screen: the app's version name, read at runtime through AppUtils, is put into
 * the version text, and tapping the policy text opens PrivacyPolicyActivity.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.util.AppUtils;

public class AboutActivity extends BaseActivity {


   @Override
   protected void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      findViewById(R.id.policy_tv).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // context is a field inherited from BaseActivity, used here as the Intent's source.
            startActivity(new Intent(context, PrivacyPolicyActivity.class));
         }
      });

      TextView versionTv = findViewById(R.id.version_tv);
      versionTv.setText(AppUtils.getVersionName(context));
   }

   @Override
   public int getLayoutId() {
      return R.layout.activity_about;
   }
}
