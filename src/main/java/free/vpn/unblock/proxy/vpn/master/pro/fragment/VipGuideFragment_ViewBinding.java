/*
 * Connects VipGuideFragment's close and trial views to its onViewClicked handler and removes those
 * listeners on unbind. The constructor sets up both listeners; unbind clears them once and throws
 * on any later call.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import free.vpn.unblock.proxy.vpn.master.pro.R;

public class VipGuideFragment_ViewBinding implements Unbinder {
  private VipGuideFragment target;

  private View closeView;
  private View trialView;

  @UiThread
  public VipGuideFragment_ViewBinding(final VipGuideFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails if the layout lacks the id; the description names the handler for
    // that error message.
    view = Utils.findRequiredView(source, R.id.close_iv, "method 'onViewClicked'");
    closeView = view;
    // The debouncing listener drops rapid repeat clicks before they reach onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.vip_trial_tv, "method 'onViewClicked'");
    trialView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Clearing target first makes a second unbind throw instead of touching the nulled views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    closeView.setOnClickListener(null);
    closeView = null;
    trialView.setOnClickListener(null);
    trialView = null;
  }
}
