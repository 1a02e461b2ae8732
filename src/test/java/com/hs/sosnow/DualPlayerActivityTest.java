/*
 * Opens DualPlayerActivity with front and back paths and an IS_VIDEO flag. Photo pairs must fill
 * both image views from files. Video pairs must hand both URIs to the video views and restart on
 * replay.
 */
package com.hs.sosnow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

public class DualPlayerActivityTest extends AppTestBase {

    private static DualPlayerActivity play(String front, String back, boolean video) {
        Intent i = new Intent(app(), DualPlayerActivity.class).putExtra("FRONT_URI", front).putExtra("BACK_URI", back).putExtra("IS_VIDEO", video);
        return Robolectric.buildActivity(DualPlayerActivity.class, i).setup().get();
    }

    /**
     * Writes a blank JPEG of the given size into the external files directory, where the evidence
     * service also stores its files.
     */
    private static File photo(String name, int width, int height) throws Exception {
        File f = new File(app().getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    private static void assertShows(DualPlayerActivity a, int view, int width, int height) {
        // Reads the bitmap back through the image view's BitmapDrawable so its pixel size can be
        // compared.
        Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(view)).getDrawable()).getBitmap();
        assertEquals(width, shown.getWidth());
        assertEquals(height, shown.getHeight());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws
    public void aPhotoPairShowsBothPhotos() throws Exception {
        // The two photos get different sizes, 6×4 and 3×5, so each view's bitmap shows which file
        // it loaded.
        File front = photo("FRONT_1.jpg", 6, 4), back = photo("BACK_1.jpg", 3, 5);
        DualPlayerActivity a = play(front.getAbsolutePath(), back.getAbsolutePath(), false);
        assertShows(a, R.id.ivPhotoFront, 6, 4);
        assertShows(a, R.id.ivPhotoBack, 3, 5);
        assertEquals(View.GONE, a.findViewById(R.id.videoViewFront).getVisibility());
    }

    @Test
    public void aVideoPairPlaysBothAndReplays() {
        // The video files need not exist, since only the URI string each view's shadow records is
        // compared.
        DualPlayerActivity a = play("file:///f.mp4", "file:///b.mp4", true);
        VideoView front = a.findViewById(R.id.videoViewFront), back = a.findViewById(R.id.videoViewBack);
        assertEquals(View.GONE, a.findViewById(R.id.ivPhotoFront).getVisibility());
        assertEquals("file:///f.mp4", shadowOf(front).getVideoURIString());
        assertEquals("file:///b.mp4", shadowOf(back).getVideoURIString());
        front.stopPlayback();
        // The front view is stopped first, so isPlaying turning true can only come from the replay
        // click.
        a.findViewById(R.id.btnReplayDual).performClick();
        assertTrue(front.isPlaying());
    }
}
