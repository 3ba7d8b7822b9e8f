/*
 * On create it opens the shared drone through DevicesUtil unless a handle is already open, so a
 * recreated activity reuses the existing one. Its buttons start ControlActivity, with or without
 * the remote-control extra, or open the album. When the activity finishes for good it releases the
 * drone.
 */
package com.velnorel.drone.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.velnorel.drone.DevicesUtil;
import com.velnorel.drone.R;

/**
 * The launcher: opens the drone and leads to the flight screen and the album.
 */
public class PlayActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        findViewById(R.id.btn_play).setOnClickListener(this);
        findViewById(R.id.btn_play_remote).setOnClickListener(this);
        findViewById(R.id.btn_album).setOnClickListener(this);

        // A handle that survived a rotation is kept as it is; a failed open leaves null, so the
        // next create tries again.
        if (DevicesUtil.getCurrentConnectDevices() == null) {
            DevicesUtil.open(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
                startActivity(new Intent(this, ControlActivity.class));
                break;
            case R.id.btn_play_remote:
                // Opens the same control screen as btn_play, with IS_REMOTE_CONTROL set to true.
                startActivity(new Intent(this, ControlActivity.class).putExtra(ControlActivity.IS_REMOTE_CONTROL, true));
                break;
            case R.id.btn_album:
                startActivity(new Intent(this, MediaSelectActivity.class));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving the app releases the drone; a rotation or a system kill keeps it
        if (isFinishing()) {
            DevicesUtil.close();
        }
        super.onDestroy();
    }
}
