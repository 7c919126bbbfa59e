// Stand-in support shared by the ad network SDK stand-ins (AppLovin, AdColony, Vungle), whose real
// SDKs can't be had here: the one plain full-screen "ad". It shows the ad's text and a Close button,
// built in code. Its creation reports the ad as shown, a tap on the text as a click, and Close (or
// any other way the activity finishes) as the close.
package standin.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StandInAdActivity extends Activity {
    private String sessionId;
    private StandInAdSession session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionId = getIntent().getStringExtra(StandInAds.EXTRA_SESSION_ID);
        session = StandInAds.find(sessionId);
        if (session == null) {
            finish();
            return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.BLACK);

        TextView word = new TextView(this);
        word.setText(session.getText());
        word.setTextColor(Color.WHITE);
        word.setTextSize(24);
        word.setGravity(Gravity.CENTER);
        word.setOnClickListener(v -> session.clicked());
        root.addView(word);

        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> close());
        root.addView(close);

        setContentView(root);
        session.shown();
    }

    private void close() {
        finish();
        report();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            report();
        }
    }

    private void report() {
        if (session == null) return;
        StandInAds.remove(sessionId);
        session.closed();
    }
}
