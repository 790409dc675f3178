/*
 * Home screen with three buttons. Each button starts another screen (speed test, network diagnosis
 * or secure detection) by sending an implicit Intent with its own action string.
 */
package com.alnovia.netadmin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alnovia.netadmin.R;

public class MainActivity extends BaseActivity {

    private Button speedTestButton;
    private Button networkDiagButton;
    private Button secureDetectButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpActionBar();

        speedTestButton = findViewById(R.id.start_speed_test_button);
        networkDiagButton = findViewById(R.id.start_network_diag_button);
        secureDetectButton = findViewById(R.id.start_secure_detect_button);

        speedTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View button) {
                openSpeedTest();
            }
        });

        networkDiagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View button) {
                openNetworkDiagnose();
            }
        });

        secureDetectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View button) {
                openSecureDetect();
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.na_activity_main;
    }

    /**
     * Nothing to set up here, because the buttons are wired in onCreate.
     */
    @Override
    protected void initViews() {

    }

    @Override
    protected void loadData() {

    }

    /**
     * Starts the speed test screen. With no activity matching the action, startActivity throws
     * ActivityNotFoundException.
     */
    private void openSpeedTest() {
        this.startActivity(new Intent("com.alnovia.netadmin.ACTION_START_SPEED_TEST"));
    }

    private void openNetworkDiagnose() {
        // The action string must match an intent filter declared for the target activity;
        // otherwise startActivity throws ActivityNotFoundException.
        this.startActivity(new Intent("com.alnovia.netadmin.ACTION_START_DIAGNONSE"));
    }

    private void openSecureDetect() {
        // Uses the same implicit-action lookup as the other two buttons.
        this.startActivity(new Intent("com.alnovia.netadmin.ACTION_START_DETECT"));
    }
}
