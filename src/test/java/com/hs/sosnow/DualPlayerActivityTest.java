package com.hs.sosnow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

public class DualPlayerActivityTest extends AppTestBase {

    private static DualPlayerActivity play(String front, String back, boolean video) {
        Intent i = new Intent(app(), DualPlayerActivity.class).putExtra("FRONT_URI", front).putExtra("BACK_URI", back).putExtra("IS_VIDEO", video);
        return Robolectric.buildActivity(DualPlayerActivity.class, i).setup().get();
    }

    @Test
    public void aPhotoPairShowsBothPhotos() throws Exception {
        File front = new File(app().getExternalFilesDir(null), "FRONT_1.jpg"), back = new File(app().getExternalFilesDir(null), "BACK_1.jpg");
        for (File f : new File[]{front, back}) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        DualPlayerActivity a = play(front.getAbsolutePath(), back.getAbsolutePath(), false);
        assertNotNull(((ImageView) a.findViewById(R.id.ivPhotoFront)).getDrawable());
        assertNotNull(((ImageView) a.findViewById(R.id.ivPhotoBack)).getDrawable());
        assertEquals(View.GONE, a.findViewById(R.id.videoViewFront).getVisibility());
    }

    @Test
    public void aVideoPairPlaysBothAndReplays() {
        DualPlayerActivity a = play("file:///f.mp4", "file:///b.mp4", true);
        VideoView front = a.findViewById(R.id.videoViewFront), back = a.findViewById(R.id.videoViewBack);
        assertEquals(View.GONE, a.findViewById(R.id.ivPhotoFront).getVisibility());
        assertEquals("file:///f.mp4", shadowOf(front).getVideoURIString());
        assertEquals("file:///b.mp4", shadowOf(back).getVideoURIString());
        front.stopPlayback();
        a.findViewById(R.id.btnReplayDual).performClick();
        assertTrue(front.isPlaying());
    }
}
