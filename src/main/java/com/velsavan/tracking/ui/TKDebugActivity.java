package com.velsavan.tracking.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.fragment.NavHostFragment;

import com.velsavan.tracking.R;

/**
 * The tracking debug view's SDK event screens: hosts their navigation graph, whose start screen
 * gets this activity's extras (the "events" list) as its arguments.
 */
public class TKDebugActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        if (savedInstanceState == null) {
            NavHostFragment host = NavHostFragment.create(R.xml.tk_debug_navigation, getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(container.getId(), host)
                    .setPrimaryNavigationFragment(host)
                    .commitNow();
        }
    }
}
