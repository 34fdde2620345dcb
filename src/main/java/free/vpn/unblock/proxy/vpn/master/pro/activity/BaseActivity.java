/*
 * Builds each screen's content in code: a vertical layout holding a new toolbar, then the subclass
 * layout inflated under it. The toolbar becomes the action bar.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

/**
 * Base screen: a toolbar with the screen's title above the layout of getLayoutId(), whose views
 * Butter Knife binds.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected Context context;
    protected Toolbar toolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The toolbar is added before inflating, so it sits above the screen's layout.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        toolbar = new Toolbar(this);
        root.addView(toolbar);
        // Attaching to root adds the inflated views directly, below the toolbar.
        LayoutInflater.from(this).inflate(getLayoutId(), root, true);
        setContentView(root);
        setSupportActionBar(toolbar);
        // Binding after setContentView lets Butter Knife find the inflated views in the activity's
        // content.
        ButterKnife.bind(this);
    }

    @LayoutRes
    public abstract int getLayoutId();
}
