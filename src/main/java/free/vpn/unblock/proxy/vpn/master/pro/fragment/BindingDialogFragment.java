/*
 * Base for dialog fragments whose views are bound with ButterKnife: onCreateView inflates the
 * subclass's layout and binds it, and onDestroyView unbinds it. onAttach stores the context and
 * host activity in package-visible fields, so subclasses can use them only after attach.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

public abstract class BindingDialogFragment extends DialogFragment {

    Context context;
    FragmentActivity activity;
    View rootView;
    private Unbinder unbinder;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment adds the view to its dialog itself.
        rootView = inflater.inflate(getLayoutId(), container, false);
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @LayoutRes
    protected abstract int getLayoutId();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbinder is set only in onCreateView, so this relies on a view having been created.
        unbinder.unbind();
    }
}
