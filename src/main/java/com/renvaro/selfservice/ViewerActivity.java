package com.renvaro.selfservice;

import android.app.Activity;
import android.os.Bundle;

import com.renvaro.selfservice.ongo.R;

/**
 * The launcher: hosts the app's screens.
 */
public class ViewerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);
    }
}
