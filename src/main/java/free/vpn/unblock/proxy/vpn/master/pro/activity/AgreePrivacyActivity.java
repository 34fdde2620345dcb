/*
 * Makes first use of the app wait until the privacy policy is accepted. The screen shows a policy
 * line with a tappable link, and back is ignored until the accept button is pressed. Accepting
 * stores an "agree_privacy" preference and shows a progress dialog. It then goes through
 * onBackPressed, which starts the SDKs on the application object, opens MainActivity and finishes.
 * The close icon skips that guard and finishes without agreeing or starting anything.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import free.vpn.unblock.proxy.vpn.master.pro.R;
import free.vpn.unblock.proxy.vpn.master.pro.util.PrefUtils;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;

public class AgreePrivacyActivity extends Activity implements View.OnClickListener {

   /**
    * The dialog shown while the SDKs start; it is kept in a field so onDestroy can dismiss it and
    * not leak its window.
    */
   private AlertDialog dialog;
   private boolean agreed = false;

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_agree_privacy);
      setupPrivacyText();

      findViewById(R.id.tv_accept).setOnClickListener(this);
      findViewById(R.id.iv_close).setOnClickListener(this);
   }

   private void setupPrivacyText() {
      String content = getString(R.string.privacy_policy_line);
      String policy = getString(R.string.privacy_policy);
      // The policy name must occur inside the line's text: if it doesn't, indexOf gives -1 and
      // setSpan rejects the range.
      int start = content.indexOf(policy);
      int end = start + policy.length();
      SpannableString link = new SpannableString(content);
      link.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAction)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      link.setSpan(new ClickableSpan() {
         @Override
         public void onClick(View widget) {
            startActivity(new Intent(AgreePrivacyActivity.this, PrivacyPolicyActivity.class));
         }
      }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

      TextView privacyTv = findViewById(R.id.tv_privacy_policy);
      // Without LinkMovementMethod the ClickableSpan gets no taps, and the link would only be
      // coloured.
      privacyTv.setMovementMethod(LinkMovementMethod.getInstance());
      privacyTv.setText(link);
   }


   @Override
   public void onClick(View v) {
      if (v.getId() == R.id.tv_accept) {
         // agreed must be set before the onBackPressed call below, otherwise the override ignores
         // the call and the screen stays open.
         agreed = true;
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setMessage("Initialize...");
         dialog = builder.create();
         dialog.show();
         PrefUtils.putBoolean(this, "agree_privacy", true);
         onBackPressed();
      } else if (v.getId() == R.id.iv_close) {
         // Calling super directly skips the agreed check in the override, so the activity just
         // finishes.
         super.onBackPressed();
      }
   }

   @Override
   protected void onDestroy() {
      if (dialog != null && dialog.isShowing()) {
         dialog.dismiss();
      }
      super.onDestroy();
   }

   @Override
   public void onBackPressed() {
      // Back is ignored until the policy has been accepted
      if (agreed) {
         AppContext appContext = (AppContext) getApplication();
         appContext.initSdks();
         startActivity(new Intent(this, MainActivity.class));
         super.onBackPressed();
      }
   }
}
