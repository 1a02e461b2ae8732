/*
 * Treats every screen-off and screen-on broadcast as a power-button press and runs SosHelper's
 * emergency protocol when enough land in a sliding window. On creation the service goes to the
 * foreground and registers the receiver, which onDestroy unregisters. SmartEvidenceService also
 * calls the static startInForeground helper.
 */
package com.hs.sosnow;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Power trigger: a press of the power button turns the screen off or on, and PRESS_COUNT such
 * presses within PRESS_WINDOW_MS run the same emergency protocol as the SOS button.
 */
public class PowerButtonService extends Service {

    static final int PRESS_COUNT = 3;
    /**
     * With 3 presses in 3000 ms, presses at 0, 1200 and 2800 ms fire; at 0, 2000 and 3500 ms the
     * first is dropped (3500 > 3000) and only two remain.
     */
    static final long PRESS_WINDOW_MS = 3000;
    private static final String CHANNEL_ID = "power_trigger";

    /** Times of the recent presses, oldest first. */
    private final List<Long> presses = new ArrayList<>();

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so
            // clock adjustments do not stretch or shrink the window.
            long now = SystemClock.elapsedRealtime();
            // Adding first keeps the list non-empty, so get(0) below cannot fail and trimming
            // stops at the newest press, whose age is 0.
            presses.add(now);
            while (now - presses.get(0) > PRESS_WINDOW_MS) presses.remove(0);
            if (presses.size() >= PRESS_COUNT) {
                // Cleared so a fourth quick press does not fire again; the next trigger needs
                // three fresh presses.
                presses.clear();
                new SosHelper(PowerButtonService.this).executeEmergency();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this, 1, CHANNEL_ID, "Power trigger", "SOS Now is armed",
                "Press the power button " + PRESS_COUNT + " times quickly to send SOS");

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on and off broadcasts reach only receivers registered at runtime, so the receiver
        // lives exactly as long as the service.
        registerReceiver(screenReceiver, filter);
    }

    /** Runs the service in the foreground with an ongoing notification on its own channel. */
    static void startInForeground(Service service, int id, String channelId, String channelName, String title, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(id, new NotificationCompat.Builder(service, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
