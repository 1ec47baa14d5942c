package com.renvaro.selfservice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renvaro.selfservice.ongo.R;

/**
 * Shown when the server no longer supports this version of the app: the server's message, and a
 * button that opens its update link when it gave one.
 */
public class ClientCheckFailedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing message extra leaves the text empty.
        setContentView(R.layout.activity_client_check_failed);
        ((TextView) findViewById(R.id.client_check_failed_message)).setText(getIntent().getStringExtra("checkClientFailedMessage"));
        final String updateUrl = getIntent().getStringExtra("checkClientFailedUpdateUrl");
        // Without an update link the button is left as the layout sets it. Only a link makes it
        // visible.
        if (updateUrl != null) {
            View update = findViewById(R.id.client_check_failed_update);
            update.setVisibility(View.VISIBLE);
            update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uri.parse doesn't check the link. If no app can open it, startActivity
                    // throws ActivityNotFoundException.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
                }
            });
        }
    }
}
