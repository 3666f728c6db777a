/*
 * An activity with no screen of its own: it opens the "prUrl" extra with ACTION_VIEW, shows a
 * toast when no app can handle it, and finishes.
 */
package com.lantelor.supervpn.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.vpnmaster.mobinet.R;

/**
 * Opened from the promotion notification: opens its link and finishes.
 */
public class NotifyActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String prUrl = getIntent().getStringExtra("prUrl");
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prUrl)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.can_not_launch_market, Toast.LENGTH_SHORT).show();
        }
        // finish() runs in both cases, so this activity never stays on the back stack.
        finish();
    }
}
