/*
 * Checks MainActivity under Robolectric: at launch it requests permissions and starts
 * PowerButtonService, its menu opens AboutActivity, and the SOS button behaves differently
 * depending on saved contacts and delay. Each test builds a fresh activity with start(), after
 * writing any CALL_CONTACTS (a JSON array of numbers) or TRIGGER_DELAY it needs into prefs().
 * Presses on the SOS button go through tap(), which dispatches raw touch events, while other
 * buttons use performClick().
 */
package com.hs.sosnow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends AppTestBase {

    /**
     * setup() runs the activity through create, start, resume and visible, so the layout is
     * inflated and findViewById works on the returned activity.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void tap(View v) {
        // Down and up share one timestamp at point (0,0), forming a zero-length press that reaches
        // the view's touch listener and its own touch handling alike.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * The id must belong to a TextView or a subclass; any other view type throws
     * ClassCastException here.
     */
    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void homeScreenAsksForPermissionsAndArmsThePowerTrigger() {
        MainActivity a = start();
        assertEquals("SOS", text(a, R.id.tvSosLabel));
        // Only the most recent permission request is read, so all three permissions must be asked
        // in that single call; containsAll lets it ask for more.
        List<String> asked = Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA)));
        // The recorded service start is taken from the application's shadow, since the service is
        // started through the app context.
        assertEquals(PowerButtonService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // Feeds a denial of CAMERA under request code 201 straight into the callback; the warning
        // toast must follow from any denied result.
        a.onRequestPermissionsResult(201, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Emergency automated features require all permissions!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutMenuOpensAboutWhoseBackArrowCloses() {
        MainActivity a = start();
        a.findViewById(R.id.btnMenuDots).performClick();
        // The overflow popup is its own window, so the newest view held by the window manager is
        // taken as the menu, and its first list item is chosen.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        find(windows.get(windows.size() - 1), ListView.class).performItemClick(null, 0, 0);
        Intent about = nextActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        // Building the About screen from the captured intent passes on whatever extras
        // MainActivity put in it.
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The toolbar's navigation arrow is the ImageButton inside the Toolbar; clicking it must
        // finish the screen.
        find((Toolbar) screen.findViewById(R.id.toolbarAbout), android.widget.ImageButton.class).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sosWithoutCallContactsSendsTheUserToSettings() {
        MainActivity a = start();
        // No CALL_CONTACTS were saved, so the SOS press must divert to Settings instead of
        // counting down.
        tap(a.findViewById(R.id.btnSos));
        assertEquals("Please configure emergency contacts in Settings first!", ShadowToast.getTextOfLatestToast());
        assertEquals(SettingsActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void sosCountsDownThenRunsTheProtocolAndCancelAborts() {
        prefs().edit().putString("CALL_CONTACTS", "[\"9876543210\"]").apply();
        MainActivity a = start();
        // Frames run only as the clock moves, so the ring does not run the countdown to its end.
        ShadowChoreographer.setPaused(true);
        tap(a.findViewById(R.id.btnSos));
        // With no TRIGGER_DELAY saved, 100 ms after the tap the label already reads 2 and the
        // status counts 2s.
        pass(100);
        assertEquals("2", text(a, R.id.tvSosLabel));
        assertEquals("Triggering SOS in 2s...", text(a, R.id.tvStatus));
        a.findViewById(R.id.btnCancelTimer).performClick();
        assertEquals("SOS Alert Aborted", ShadowToast.getTextOfLatestToast());
        // 3000 ms runs past the 2 s countdown; after cancelling, the label and status must still
        // show the idle texts.
        pass(3000);
        assertEquals("SOS", text(a, R.id.tvSosLabel));
        assertEquals("Protection Active • Ready for Dispatch", text(a, R.id.tvStatus));

        tap(a.findViewById(R.id.btnSos));
        // Left alone this time, the countdown ends within 3000 ms, and a call to the single saved
        // number is started.
        pass(3000);
        assertEquals("Emergency Protocol In Flight...", text(a, R.id.tvStatus));
        assertEquals("tel:9876543210", nextActivity().getDataString());
    }

    @Test
    public void aZeroDelayFiresAtOnce() {
        // A saved delay of 0 skips the countdown: the status changes during the tap itself and the
        // cancel button stays hidden.
        prefs().edit().putString("CALL_CONTACTS", "[\"9876543210\"]").putInt("TRIGGER_DELAY", 0).apply();
        MainActivity a = start();
        tap(a.findViewById(R.id.btnSos));
        assertEquals("Emergency Protocol In Flight...", text(a, R.id.tvStatus));
        assertEquals(View.GONE, a.findViewById(R.id.btnCancelTimer).getVisibility());
        // Runs the work queued on the main looper before the call intent is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_CALL, nextActivity().getAction());
    }
}
