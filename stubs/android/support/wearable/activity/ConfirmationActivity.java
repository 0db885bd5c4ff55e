/*
 * Stand-in for android.support.wearable.activity.ConfirmationActivity of the Wearable Support
 * Library, which no registry serves: a short full-screen confirmation that closes itself. It shows
 * the message of EXTRA_MESSAGE over a colour for the animation type, for one and a half seconds.
 * The watch app's manifest declares it, as the library's own manifest would.
 */
package android.support.wearable.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

public class ConfirmationActivity extends Activity {
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ANIMATION_TYPE = "animation_type";
    public static final int SUCCESS_ANIMATION = 1;

    private static final long DURATION = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int type = getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, SUCCESS_ANIMATION);
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(type == SUCCESS_ANIMATION ? 0xff2e7d32 : 0xffc62828);
        view.setText(getIntent().getStringExtra(EXTRA_MESSAGE));
        setContentView(view);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, DURATION);
    }
}
