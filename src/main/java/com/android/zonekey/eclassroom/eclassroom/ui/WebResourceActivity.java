/*
 * Shows the pop_web_source layout when created; apart from the standard AppCompatActivity
 * lifecycle, the activity holds no state and adds no behavior.
 */
package com.android.zonekey.eclassroom.eclassroom.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.android.zonekey.eclassroom.eclassroom.R;

public class WebResourceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_web_source);
    }
}
