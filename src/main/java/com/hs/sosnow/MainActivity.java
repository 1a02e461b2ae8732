/*
 * Main screen that arms an emergency trigger, stored in the SosNowPrefs preferences. Releasing the
 * SOS button starts a countdown of TRIGGER_DELAY seconds, which the cancel button or destruction
 * of the screen can stop. When it ends it hands off to SosHelper.executeEmergency. isTimerRunning,
 * triggerTimer and progressAnimator together hold the countdown state, and abortCountdown is the
 * one place that resets them along with the label, ring and status text. On creation the screen
 * also requests any missing runtime permissions and tries to start PowerButtonService.
 */
package com.hs.sosnow;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private SosHelper sosHelper;
    private final Gson gson = new Gson();

    /**
     * Matched in onRequestPermissionsResult so that results of any other request are ignored
     * there.
     */
    private static final int PERMISSION_REQ_CODE = 201;

    private TextView tvStatus, tvSosLabel;
    private CardView cardSosWrapper;
    private RelativeLayout btnSos;
    private View btnCancelTimer;

    private CircularProgressIndicator circularTimerProgress;
    private CountDownTimer triggerTimer;
    private ValueAnimator progressAnimator;
    /**
     * Blocks a second press from starting a second countdown while one runs. It is set only in
     * startSosSequence and cleared only in abortCountdown.
     */
    private boolean isTimerRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = getSharedPreferences("SosNowPrefs", MODE_PRIVATE);
        sosHelper = new SosHelper(this);

        tvStatus = findViewById(R.id.tvStatus);
        tvSosLabel = findViewById(R.id.tvSosLabel);
        cardSosWrapper = findViewById(R.id.cardSosWrapper);
        btnSos = findViewById(R.id.btnSos);
        btnCancelTimer = findViewById(R.id.btnCancelTimer);
        circularTimerProgress = findViewById(R.id.circularTimerProgress);

        ImageButton btnMenuDots = findViewById(R.id.btnMenuDots);
        ImageButton btnSettings = findViewById(R.id.btnSettings);

        btnMenuDots.setOnClickListener(this::showAboutMenu);
        btnSettings.setOnClickListener(v -> startActivity(new Intent(MainActivity.this, SettingsActivity.class)));

        // Passing true marks a user cancel, which is the only case that shows the aborted toast.
        btnCancelTimer.setOnClickListener(v -> abortCountdown(true));

        // Premium Tactile Press Feedback on SOS Trigger
        btnSos.setOnTouchListener((v, event) -> {
            // ACTION_DOWN must return true so the view keeps receiving the rest of the gesture.
            // The sequence fires on release, not on press, and a cancelled gesture only restores
            // the card. Other actions return false.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    cardSosWrapper.animate().scaleX(0.9f).scaleY(0.9f).translationZ(-12f).setDuration(100).setInterpolator(new DecelerateInterpolator()).start();
                    return true;
                case MotionEvent.ACTION_UP:
                    cardSosWrapper.animate().scaleX(1f).scaleY(1f).translationZ(0f).setDuration(260).setInterpolator(new OvershootInterpolator(3f)).start();
                    startSosSequence();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    cardSosWrapper.animate().scaleX(1f).scaleY(1f).translationZ(0f).setDuration(150).start();
                    return true;
            }
            return false;
        });

        // The permission request is asynchronous, so the service is started without waiting for
        // the user's answer.
        checkAndRequestPermissions();
        safeStartPowerTriggerService();
    }

    private void showAboutMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add(0, 1, 0, "About");
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) {
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
                return true;
            }
            return false;
        });
        popup.show();
    }

    private void safeStartPowerTriggerService() {
        // Any exception from starting the service is swallowed, so a failure leaves this screen
        // usable without the service running.
        try {
            Intent serviceIntent = new Intent(this, PowerButtonService.class);
            // startForegroundService is used from API 26 and plain startService below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } catch (Exception e) {
            // ignored for fallback safety
        }
    }

    private void startSosSequence() {
        if (isTimerRunning) return;
        List<String> callList = getList("CALL_CONTACTS");
        // A missing or empty contact list sends the user to Settings instead of firing.
        if (callList.isEmpty()) {
            Toast.makeText(this, "Please configure emergency contacts in Settings first!", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, SettingsActivity.class));
            return;
        }

        // The delay defaults to 2 seconds when it was never saved, and 0 fires at once with no
        // countdown UI.
        int delaySec = prefs.getInt("TRIGGER_DELAY", 2);
        if (delaySec == 0) {
            executeEmergencyProtocol();
        } else {
            isTimerRunning = true;
            btnCancelTimer.setVisibility(View.VISIBLE);
            
            // Setup Circular Border Progress Animation (0% to 100% in specified seconds)
            circularTimerProgress.setVisibility(View.VISIBLE);
            circularTimerProgress.setMax(100);
            circularTimerProgress.setProgress(0);

            // The ring animator runs beside the CountDownTimer with the same duration, so the ring
            // reaches 100 as the count runs out. For example, a delay of 3 gives 3000 ms for both.
            progressAnimator = ValueAnimator.ofInt(0, 100);
            progressAnimator.setDuration(delaySec * 1000L);
            progressAnimator.setInterpolator(new LinearInterpolator());
            progressAnimator.addUpdateListener(anim -> {
                int val = (int) anim.getAnimatedValue();
                circularTimerProgress.setProgress(val);
            });
            progressAnimator.start();

            // Ticks every 100 ms, and the ceiling keeps the label on whole seconds counting down
            // to 1: 2950 ms left gives 2.95, shown as 3, and 900 ms gives 1.
            triggerTimer = new CountDownTimer(delaySec * 1000L, 100) {
                public void onTick(long millisUntilFinished) {
                    int sec = (int) Math.ceil(millisUntilFinished / 1000.0);
                    tvSosLabel.setText(String.valueOf(sec));
                    tvStatus.setText("Triggering SOS in " + sec + "s...");
                }

                public void onFinish() {
                    // State and UI are reset before firing, so isTimerRunning is false again and
                    // the status line is then replaced by executeEmergencyProtocol's text.
                    abortCountdown(false);
                    executeEmergencyProtocol();
                }
            }.start();
        }
    }

    private void abortCountdown(boolean isManualCancel) {
        // The null checks cover a call before any countdown was created, as from onDestroy. A
        // repeat call only resets the UI again.
        if (triggerTimer != null) triggerTimer.cancel();
        if (progressAnimator != null) progressAnimator.cancel();
        isTimerRunning = false;
        tvSosLabel.setText("SOS");
        btnCancelTimer.setVisibility(View.GONE);
        // INVISIBLE, unlike GONE, keeps the ring's layout space while it is hidden.
        circularTimerProgress.setVisibility(View.INVISIBLE);
        tvStatus.setText("Protection Active • Ready for Dispatch");
        if (isManualCancel) {
            Toast.makeText(this, "SOS Alert Aborted", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The countdown ends with this screen, so a screen that is gone (after a rotation, say) cannot
     * fire the protocol beside a countdown of the screen that replaced it.
     */
    @Override
    protected void onDestroy() {
        abortCountdown(false);
        super.onDestroy();
    }

    private void executeEmergencyProtocol() {
        tvStatus.setText("Emergency Protocol In Flight...");
        sosHelper.executeEmergency();
    }

    private List<String> getList(String key) {
        // A missing key yields a fresh empty list, and a stored value is parsed as a JSON array of
        // strings.
        String json = prefs.getString(key, null);
        if (json != null) {
            // The TypeToken keeps the generic type ArrayList<String>, which erasure would
            // otherwise lose for Gson.
            Type type = new TypeToken<ArrayList<String>>() {}.getType();
            return gson.fromJson(json, type);
        }
        return new ArrayList<>();
    }

    private void checkAndRequestPermissions() {
        List<String> perms = new ArrayList<>();
        perms.add(Manifest.permission.SEND_SMS);
        perms.add(Manifest.permission.CALL_PHONE);
        perms.add(Manifest.permission.READ_PHONE_STATE);
        perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
        perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        perms.add(Manifest.permission.RECORD_AUDIO);
        perms.add(Manifest.permission.CAMERA);
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is requested only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        List<String> missing = new ArrayList<>();
        for (String perm : perms) {
            // Only permissions not yet granted are collected, so no dialog appears when all are
            // already held.
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
            }
        }

        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQ_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQ_CODE) {
            boolean allGranted = true;
            // Any single denial triggers the toast, while an empty result array leaves allGranted
            // true and shows nothing.
            for (int res : grantResults) {
                if (res != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (!allGranted) {
                Toast.makeText(this, "Emergency automated features require all permissions!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
