/*
 * Activity that only runs the default creation step; it sets no layout and keeps no state.
 */
package com.ralletix.qikuwatch.debug;

import android.app.Activity;
import android.os.Bundle;

public class TestRunnerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
