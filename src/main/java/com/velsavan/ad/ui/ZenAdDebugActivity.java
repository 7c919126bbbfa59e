package com.velsavan.ad.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.fragment.NavHostFragment;

import com.velsavan.ad.R;

/**
 * The ad debug view: hosts the navigation graph of the ad debug screens, starting at the ad config
 * screen.
 */
public class ZenAdDebugActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zen_ad_debug);
        if (savedInstanceState == null) {
            NavHostFragment host = NavHostFragment.create(R.xml.zen_ad_debug_navigation);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.zen_ad_debug_container, host)
                    .setPrimaryNavigationFragment(host)
                    .commitNow();
        }
    }
}
