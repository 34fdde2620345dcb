/*
 * Shows the privacy policy as a web page in a WebView.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.os.Bundle;
import android.webkit.WebView;

import butterknife.BindView;

import free.vpn.unblock.proxy.vpn.master.pro.R;

public class PrivacyPolicyActivity extends BaseActivity {
   @BindView(R.id.policy_web_view)
   WebView policyWebView;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // policyWebView is filled by ButterKnife's @BindView, so it is used only after
      // super.onCreate has run.
      policyWebView.loadUrl("http://www.policy-site.example/2018/08/privacy.html?m=1");
   }

   @Override
   public int getLayoutId() {
      return R.layout.activity_privacy_policy;
   }
}
