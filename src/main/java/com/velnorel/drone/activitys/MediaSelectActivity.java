/*
 * A menu with two choices that opens MediaUriListActivity for either photos or videos, passing the
 * choice as a boolean extra under IS_VIDEO; a back button closes it. The activity itself is the
 * single listener for all three buttons and tells them apart by view id.
 */
package com.velnorel.drone.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.velnorel.drone.R;
import com.velnorel.drone.media_file_list_activity.MediaUriListActivity;

/**
 * The album: choose between the photo list and the video list.
 */
public class MediaSelectActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_select);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_photos).setOnClickListener(this);
        findViewById(R.id.btn_videos).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only these three views are given this listener, so no other id reaches this switch.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_photos:
                openList(false);
                break;
            case R.id.btn_videos:
                openList(true);
                break;
        }
    }

    /**
     * true opens the video list and false the photo list; the list screen reads the flag from the
     * extra.
     */
    private void openList(boolean isVideo) {
        Intent intent = new Intent(this, MediaUriListActivity.class);
        intent.putExtra(MediaUriListActivity.IS_VIDEO, isVideo);
        startActivity(intent);
    }
}
