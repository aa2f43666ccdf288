/*
 * Inflates the activity layout and, on a first start only, places a new MainFragment into its
 * container view.
 */
package com.dortebex.batterystatsdumper;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activity. It only holds MainFragment, which later replaces the container with
 * DumpConfigFragment.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set first, because the fragment is added into its R.id.container
        // view.
        setContentView(R.layout.activity_main);
        // A recreated activity gets the retained MainFragment back from the fragment manager.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new MainFragment())
                    .commit();
        }
    }
}
