/*
 * Shows the activity_welcom layout and nothing else; it holds no logic and does not extend
 * BaseActivity.
 */
package com.norvezo.bhshare.main.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norvezo.bhshare.R;

public class WelcomActivity extends AppCompatActivity {

    @Override protected void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcom);
    }
}
