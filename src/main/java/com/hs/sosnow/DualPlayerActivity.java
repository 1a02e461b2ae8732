/*
 * Shows a pair of front and back captures, either as two videos or as two still photos, chosen by
 * the intent extras FRONT_URI, BACK_URI and IS_VIDEO, which are read once in onCreate.
 * playDualPlayback runs right after setup and again on each press of the replay button. It shows
 * one pair of views, hides the other, and loads each source that is present. Videos are passed as
 * URI strings, while photos are read as plain file paths and decoded with BitmapFactory.
 */
package com.hs.sosnow;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;

public class DualPlayerActivity extends AppCompatActivity {

    private VideoView videoViewFront, videoViewBack;
    private ImageView ivPhotoFront, ivPhotoBack;
    private String frontUri = "", backUri = "";
    private boolean isVideo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dual_player);

        Toolbar toolbar = findViewById(R.id.toolbarDualPlayer);
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(v -> finish());
        }

        videoViewFront = findViewById(R.id.videoViewFront);
        videoViewBack = findViewById(R.id.videoViewBack);
        ivPhotoFront = findViewById(R.id.ivPhotoFront);
        ivPhotoBack = findViewById(R.id.ivPhotoBack);

        // getStringExtra returns null when an extra is absent, which replaces the empty defaults
        // of the fields, so every later use checks for both null and empty.
        frontUri = getIntent().getStringExtra("FRONT_URI");
        backUri = getIntent().getStringExtra("BACK_URI");
        isVideo = getIntent().getBooleanExtra("IS_VIDEO", false);

        findViewById(R.id.btnReplayDual).setOnClickListener(v -> playDualPlayback());

        playDualPlayback();
    }

    private void playDualPlayback() {
        // The mode is fixed for the life of the screen, and the unused pair is set to GONE, so it
        // takes no layout space.
        if (isVideo) {
            ivPhotoFront.setVisibility(View.GONE);
            ivPhotoBack.setVisibility(View.GONE);
            videoViewFront.setVisibility(View.VISIBLE);
            videoViewBack.setVisibility(View.VISIBLE);

            if (frontUri != null && !frontUri.isEmpty()) {
                // Each side is started separately, one after the other, and a side with no source
                // stays idle while the other plays.
                videoViewFront.setVideoURI(Uri.parse(frontUri));
                videoViewFront.start();
            }
            if (backUri != null && !backUri.isEmpty()) {
                videoViewBack.setVideoURI(Uri.parse(backUri));
                videoViewBack.start();
            }
        } else {
            videoViewFront.setVisibility(View.GONE);
            videoViewBack.setVisibility(View.GONE);
            ivPhotoFront.setVisibility(View.VISIBLE);
            ivPhotoBack.setVisibility(View.VISIBLE);

            if (frontUri != null && !frontUri.isEmpty()) {
                // The photo value is treated as a file path, not parsed as a URI, and a path that
                // does not exist leaves that image view as it was.
                File f = new File(frontUri);
                if (f.exists()) {
                    ivPhotoFront.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
                }
            }
            if (backUri != null && !backUri.isEmpty()) {
                File b = new File(backUri);
                if (b.exists()) {
                    ivPhotoBack.setImageBitmap(BitmapFactory.decodeFile(b.getAbsolutePath()));
                }
            }
        }
    }
}
