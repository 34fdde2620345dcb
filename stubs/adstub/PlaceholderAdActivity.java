package adstub;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for an ad network's full-screen ad page: a plain text; leaving it closes the ad.
 */
public class PlaceholderAdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Placeholder full-screen ad");
        setContentView(text);
    }

    @Override
    protected void onDestroy() {
        PlaceholderAd.closed();
        super.onDestroy();
    }
}
