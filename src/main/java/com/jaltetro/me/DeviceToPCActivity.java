/*
 * Shows the static help screen for sharing mode, opened from MainActivity's help button.
 */
package com.jaltetro.me;

import android.app.Activity;
import android.os.Bundle;

public class DeviceToPCActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_to_pc);
    }



}
