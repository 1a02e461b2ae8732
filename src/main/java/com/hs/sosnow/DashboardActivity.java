/*
 * An account dashboard for a recording app, built as one activity that signs the user in, then
 * shows a profile, a guardian list, a recorded-evidence list and the state of a background
 * recording service. Sign-in state, the master PIN and profile details live in one
 * SharedPreferences file, and the stored token is sent with every data request. All server traffic
 * goes through performNetworkCall, which runs each request on its own thread and hands the reply
 * string back on the main thread to a callback that parses the JSON and updates views. The
 * evidence list is fetched once into fullEvidenceArray and then filtered locally by the selected
 * category tab.
 */
package com.hs.sosnow;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.card.MaterialCardView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialogs chain into one another (login, register, OTP, back to login), and the dashboard content
 * stays hidden until a token that has not expired is stored.
 */
public class DashboardActivity extends AppCompatActivity {

    /**
     * Holds AUTH_TOKEN, TOKEN_EXPIRY_MILLIS, the USER_* profile fields and SECURITY_MASTER_PIN;
     * each network method reads the token from here at call time.
     */
    private SharedPreferences prefs;
    /**
     * containerCircle and containerEvidenceList are cleared and refilled with inflated rows on
     * each reload; layoutAuthChecking is hidden in both branches of verifyLoginSession.
     */
    private LinearLayout containerCircle, containerEvidenceList, layoutAuthChecking;
    private ScrollView scrollDashboardContent;
    
    /**
     * Banner views that updateRecordingStatusVisuals restyles between the running and stopped
     * states.
     */
    private MaterialCardView cardActiveRecordingBanner;
    private View viewStatusDotIndicator;
    private TextView tvProfileName, tvProfileMobile, tvProfileEmail;
    private TextView tvRecordingStatusLabel, tvRecordingSubLabel;
    /**
     * Category tabs; the one matching selectedCategory gets the primary background.
     */
    private TextView tabCategoryVideo, tabCategoryImage, tabCategoryAudio;

    /**
     * Substring matched against each upper-cased evidence_type, one of "VIDEO", "IMAGE" or
     * "AUDIO"; IMAGE is selected when the screen opens.
     */
    private String selectedCategory = "IMAGE"; 
    /**
     * Last evidence list from the server, kept so that switching tabs filters it again without a
     * new request; it is never left null because loadEvidenceVault swaps a missing array for an
     * empty one.
     */
    private JSONArray fullEvidenceArray = new JSONArray();

    /**
     * Every view lookup and click listener is set before the three calls at the end, because those
     * calls may show dialogs or fill views right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // Private preferences file read and written by every method below.
        prefs = getSharedPreferences("SosNowPrefs", Context.MODE_PRIVATE);

        Toolbar toolbar = findViewById(R.id.toolbarDash);
        setSupportActionBar(toolbar);
        // The toolbar's navigation button closes the activity instead of going up to a parent.
        if (toolbar != null) toolbar.setNavigationOnClickListener(v -> finish());

        containerCircle = findViewById(R.id.containerCircle);
        containerEvidenceList = findViewById(R.id.containerEvidenceList);
        
        cardActiveRecordingBanner = findViewById(R.id.cardActiveRecordingBanner);
        viewStatusDotIndicator = findViewById(R.id.viewStatusDotIndicator);
        tvProfileName = findViewById(R.id.tvProfileName);
        tvProfileMobile = findViewById(R.id.tvProfileMobile);
        tvProfileEmail = findViewById(R.id.tvProfileEmail);
        
        tvRecordingStatusLabel = findViewById(R.id.tvRecordingStatusLabel);
        tvRecordingSubLabel = findViewById(R.id.tvRecordingSubLabel);
        
        layoutAuthChecking = findViewById(R.id.layoutAuthChecking);
        scrollDashboardContent = findViewById(R.id.scrollDashboardContent);
        
        tabCategoryVideo = findViewById(R.id.tabCategoryVideo);
        tabCategoryImage = findViewById(R.id.tabCategoryImage);
        tabCategoryAudio = findViewById(R.id.tabCategoryAudio);

        // Each button only opens a dialog or starts a request; the request methods read the token
        // from prefs when they run.
        findViewById(R.id.btnAddGuardian).setOnClickListener(v -> showAddGuardianDialog());
        findViewById(R.id.btnLogout).setOnClickListener(v -> logout());
        findViewById(R.id.btnViewAccessLogs).setOnClickListener(v -> showAccessLogsDialog());
        findViewById(R.id.btnRefreshVault).setOnClickListener(v -> loadEvidenceVault());
        
        // Master PIN stop recording trigger
        findViewById(R.id.btnStopRecordingPinProtected).setOnClickListener(v -> showStopRecordingPinPrompt());

        // The PIN check runs before the session check, so on a first launch with no session the
        // PIN dialog and the login dialog both open, one after the other.
        setupCategoryPillListeners();
        ensureSecurityPinInitialized();
        verifyLoginSession();
    }

    /**
     * Runs after onCreate as well as on each return to the screen, so the banner follows the
     * service's static running flag even if recording started or stopped while the user was away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateRecordingStatusVisuals();
    }

    /**
     * The colors are ARGB literals, and the stop button is visible only while the service reports
     * itself running, so stopping is offered only through the PIN prompt.
     */
    private void updateRecordingStatusVisuals() {
        if (SmartEvidenceService.isServiceRunning) {
            // Active state
            cardActiveRecordingBanner.setCardBackgroundColor(0xFFECFDF5);
            cardActiveRecordingBanner.setStrokeColor(0xFFA7F3D0);
            viewStatusDotIndicator.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF10B981));
            tvRecordingStatusLabel.setText("Evidence Stream: ACTIVE (Dual Cam & Audio)");
            tvRecordingStatusLabel.setTextColor(0xFF065F46);
            tvRecordingSubLabel.setText("Logging background proof • PIN required to stop");
            tvRecordingSubLabel.setTextColor(0xFF047857);
            findViewById(R.id.btnStopRecordingPinProtected).setVisibility(View.VISIBLE);
        } else {
            // Stopped state
            cardActiveRecordingBanner.setCardBackgroundColor(0xFFFEF2F2);
            cardActiveRecordingBanner.setStrokeColor(0xFFFECACA);
            viewStatusDotIndicator.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFFEF4444));
            tvRecordingStatusLabel.setText("Evidence Stream: STOPPED");
            tvRecordingStatusLabel.setTextColor(0xFF991B1B);
            tvRecordingSubLabel.setText("Background logging inactive • System armed for next SOS");
            tvRecordingSubLabel.setTextColor(0xFFB91C1C);
            findViewById(R.id.btnStopRecordingPinProtected).setVisibility(View.GONE);
        }
    }

    private void ensureSecurityPinInitialized() {
        // An empty stored value means no PIN has been saved yet; once saved, the dialog never
        // shows again unless the preference is removed.
        String savedPin = prefs.getString("SECURITY_MASTER_PIN", "");
        if (savedPin.isEmpty()) {
            showSetInitialPinDialog();
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must save a PIN before using the rest of the
     * screen.
     */
    private void showSetInitialPinDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set Master Security PIN");
        builder.setMessage("Create a 4-digit PIN to stop evidence recording securely.");
        builder.setCancelable(false);
        
        final EditText etPin = new EditText(this);
        // Numeric password input hides the digits as they are typed.
        etPin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        etPin.setHint("Enter 4-Digit PIN");
        etPin.setPadding(40, 30, 40, 30);
        builder.setView(etPin);

        builder.setPositiveButton("Save PIN", (dialog, which) -> {
            String p = etPin.getText().toString().trim();
            // Four or more characters are accepted, so "12345" is saved as it is; trim runs first,
            // so spaces do not count.
            if (p.length() >= 4) {
                prefs.edit().putString("SECURITY_MASTER_PIN", p).apply();
                Toast.makeText(this, "Master PIN saved successfully!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "PIN must be at least 4 digits!", Toast.LENGTH_SHORT).show();
                // A short entry opens a fresh copy of this dialog, because the positive button has
                // already dismissed the current one; this repeats until a long enough PIN is
                // given.
                showSetInitialPinDialog();
            }
        });
        builder.show();
    }

    /**
     * Unlike the first-run dialog this one can be cancelled, and a wrong PIN only shows a toast,
     * so the service keeps running.
     */
    private void showStopRecordingPinPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Verify PIN to Stop");
        builder.setMessage("Enter Master PIN to safely stop background recording.");
        
        final EditText etPin = new EditText(this);
        etPin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        etPin.setHint("Enter PIN");
        etPin.setPadding(40, 30, 40, 30);
        builder.setView(etPin);

        builder.setPositiveButton("Verify & Stop", (dialog, which) -> {
            String entered = etPin.getText().toString().trim();
            // The stored PIN is read when the button is pressed, so a PIN saved after the dialog
            // opened is still compared.
            String correct = prefs.getString("SECURITY_MASTER_PIN", "1234");

            if (entered.equals(correct)) {
                // Halt service completely
                Intent stopIntent = new Intent(this, SmartEvidenceService.class);
                // stopService is called with an explicit intent for the service class.
                stopService(stopIntent);
                
                // The static flag is cleared here as well, so the banner can be redrawn straight
                // away instead of waiting for the service to update it.
                SmartEvidenceService.isServiceRunning = false;
                updateRecordingStatusVisuals();
                Toast.makeText(this, "Evidence recording safely stopped.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Incorrect PIN! Stop denied.", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Each tab sets the category, restyles all three tabs, then filters the cached list; no
     * network request is made.
     */
    private void setupCategoryPillListeners() {
        tabCategoryVideo.setOnClickListener(v -> { selectedCategory = "VIDEO"; updatePillStyling(); filterAndDisplayEvidence(); });
        tabCategoryImage.setOnClickListener(v -> { selectedCategory = "IMAGE"; updatePillStyling(); filterAndDisplayEvidence(); });
        tabCategoryAudio.setOnClickListener(v -> { selectedCategory = "AUDIO"; updatePillStyling(); filterAndDisplayEvidence(); });
    }

    /**
     * Exactly one tab gets the primary background, because selectedCategory holds one value at a
     * time.
     */
    private void updatePillStyling() {
        tabCategoryVideo.setBackgroundResource("VIDEO".equals(selectedCategory) ? R.drawable.btn_3d_primary : R.drawable.bg_dark_button);
        tabCategoryImage.setBackgroundResource("IMAGE".equals(selectedCategory) ? R.drawable.btn_3d_primary : R.drawable.bg_dark_button);
        tabCategoryAudio.setBackgroundResource("AUDIO".equals(selectedCategory) ? R.drawable.btn_3d_primary : R.drawable.bg_dark_button);
    }

    /**
     * With no token, or with the default expiry of 0, the content is hidden and the login dialog
     * opens; otherwise the stored profile fills the header and both lists load.
     */
    private void verifyLoginSession() {
        String token = prefs.getString("AUTH_TOKEN", "");
        long expiryTime = prefs.getLong("TOKEN_EXPIRY_MILLIS", 0);
        long currentTime = System.currentTimeMillis();

        // Strictly greater than: the session counts as valid up to and including the stored expiry
        // millisecond.
        if (token.isEmpty() || currentTime > expiryTime) {
            layoutAuthChecking.setVisibility(View.GONE);
            scrollDashboardContent.setVisibility(View.GONE);
            showLoginDialog();
        } else {
            layoutAuthChecking.setVisibility(View.GONE);
            scrollDashboardContent.setVisibility(View.VISIBLE);
            tvProfileName.setText("Name: " + prefs.getString("USER_NAME", "User"));
            // The mobile number is stored without a country code, and the "+91 " prefix is added
            // only when it is shown.
            tvProfileMobile.setText("Mobile: +91 " + prefs.getString("USER_MOBILE", "---"));
            tvProfileEmail.setText("Email: " + prefs.getString("USER_EMAIL", "---"));
            updatePillStyling();
            updateRecordingStatusVisuals();
            loadDashboardData();
        }
    }

    /**
     * The buttons in the inflated layout are wired by hand, so a failed login leaves the dialog
     * open with its fields intact.
     */
    private void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_login, null);
        builder.setView(view);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();

        EditText etIdentifier = view.findViewById(R.id.etIdentifier);
        EditText etPassword = view.findViewById(R.id.etPassword);

        // Closing the dialog also ends the activity, since the dashboard cannot be used without a
        // session.
        view.findViewById(R.id.btnCloseModal).setOnClickListener(v -> { dialog.dismiss(); finish(); });
        view.findViewById(R.id.btnLoginSubmit).setOnClickListener(v -> {
            String idn = etIdentifier.getText().toString().trim();
            String pwd = etPassword.getText().toString().trim();
            if (idn.isEmpty() || pwd.isEmpty()) {
                Toast.makeText(this, "Please enter all fields", Toast.LENGTH_SHORT).show();
                return;
            }
            // Both values are URL-encoded, so characters such as "&" or "=" in a password cannot
            // split the form body.
            String params = "identifier=" + enc(idn) + "&password=" + enc(pwd);
            // A non-empty body makes this a POST; the callback runs on the main thread, so it can
            // touch views directly.
            performNetworkCall("action=login", params, response -> {
                try {
                    JSONObject res = new JSONObject(response);
                    if ("success".equals(res.optString("status"))) {
                        String token = res.getString("auth_token");
                        JSONObject user = res.getJSONObject("user");
                        // Expiry is set on the device, not taken from the server: 3 × 24 × 60 × 60
                        // × 1000 = 259,200,000 ms, three days from now.
                        long expiryTime = System.currentTimeMillis() + (3L * 24 * 60 * 60 * 1000);
                        // The getString calls run before apply, so if the user object lacks any of
                        // the three keys, nothing is saved and the catch shows "Connection error".
                        prefs.edit().putString("AUTH_TOKEN", token).putLong("TOKEN_EXPIRY_MILLIS", expiryTime)
                                .putString("USER_NAME", user.getString("username")).putString("USER_EMAIL", user.getString("email"))
                                .putString("USER_MOBILE", user.getString("mobile")).apply();
                        // The screen is updated directly here instead of through
                        // verifyLoginSession, using the values from the response.
                        dialog.dismiss(); layoutAuthChecking.setVisibility(View.GONE); scrollDashboardContent.setVisibility(View.VISIBLE);
                        tvProfileName.setText("Name: " + user.getString("username"));
                        tvProfileMobile.setText("Mobile: +91 " + user.getString("mobile"));
                        tvProfileEmail.setText("Email: " + user.getString("email"));
                        updateRecordingStatusVisuals(); loadDashboardData();
                        Toast.makeText(this, "Login Successful!", Toast.LENGTH_SHORT).show();
                    } else Toast.makeText(this, res.getString("message"), Toast.LENGTH_LONG).show();
                } catch (Exception e) { Toast.makeText(this, "Connection error", Toast.LENGTH_SHORT).show(); }
            });
        });
        // The login dialog is dismissed before the register dialog is built, so only one auth
        // dialog is open at a time.
        view.findViewById(R.id.btnGoToRegister).setOnClickListener(v -> { dialog.dismiss(); showRegisterDialog(); });
        dialog.show();
    }

    /**
     * Flow: register posts the details; on success the OTP dialog opens for the same email, and a
     * verified OTP leads back to login.
     */
    private void showRegisterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_register, null);
        builder.setView(view);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        EditText etUsername = view.findViewById(R.id.etRegUsername), etEmail = view.findViewById(R.id.etRegEmail), etMobile = view.findViewById(R.id.etRegMobile), etPassword = view.findViewById(R.id.etRegPassword);
        view.findViewById(R.id.btnCloseRegModal).setOnClickListener(v -> { dialog.dismiss(); finish(); });
        view.findViewById(R.id.btnRegisterSubmit).setOnClickListener(v -> {
            String u = etUsername.getText().toString().trim(), e = etEmail.getText().toString().trim(), m = etMobile.getText().toString().trim(), p = etPassword.getText().toString().trim();
            // Only the mobile number is checked on the device: ten digits starting with 6 to 9, so
            // "9876543210" passes and "5876543210" or "987654321" fail; the other fields may be
            // empty and are left for the server to reject.
            if (!m.matches("^[6-9]\\d{9}$")) { Toast.makeText(this, "Enter valid 10-digit Indian mobile number", Toast.LENGTH_SHORT).show(); return; }
            // The password goes to the server as typed, after trimming and URL-encoding.
            String params = "username=" + enc(u) + "&email=" + enc(e) + "&mobile=" + enc(m) + "&password=" + enc(p);
            // The catch variable is named e2 because e already holds the email in this scope.
            performNetworkCall("action=register", params, response -> {
                try {
                    JSONObject res = new JSONObject(response);
                    // The trimmed email is passed on, and showOtpDialog sends it back with the
                    // code.
                    if ("success".equals(res.optString("status"))) { Toast.makeText(this, "OTP sent successfully!", Toast.LENGTH_SHORT).show(); dialog.dismiss(); showOtpDialog(e); }
                    else Toast.makeText(this, res.getString("message"), Toast.LENGTH_LONG).show();
                } catch (Exception e2) { Toast.makeText(this, "Registration error", Toast.LENGTH_SHORT).show(); }
            });
        });
        view.findViewById(R.id.btnBackToLogin).setOnClickListener(v -> { dialog.dismiss(); showLoginDialog(); });
        dialog.show();
    }

    /**
     * The dialog cannot be cancelled and has no close button; it leaves only when verification
     * succeeds.
     */
    private void showOtpDialog(String email) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_otp, null);
        builder.setView(view);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        EditText etOtp = view.findViewById(R.id.etOtpCode);
        view.findViewById(R.id.btnVerifyOtp).setOnClickListener(v -> {
            String otp = etOtp.getText().toString().trim();
            // Exactly six characters are needed; anything else is rejected before a request is
            // made.
            if (otp.length() != 6) { Toast.makeText(this, "Enter complete 6-digit OTP code", Toast.LENGTH_SHORT).show(); return; }
            String params = "email=" + enc(email) + "&otp=" + enc(otp);
            performNetworkCall("action=verify_otp", params, response -> {
                try {
                    JSONObject res = new JSONObject(response);
                    // A successful check does not sign the user in; they must still log in through
                    // the login dialog.
                    if ("success".equals(res.optString("status"))) { Toast.makeText(this, "Registration Successful! Please Login.", Toast.LENGTH_LONG).show(); dialog.dismiss(); showLoginDialog(); }
                    else Toast.makeText(this, res.getString("message"), Toast.LENGTH_LONG).show();
                } catch (Exception e2) { Toast.makeText(this, "Verification error", Toast.LENGTH_SHORT).show(); }
            });
        });
        dialog.show();
    }

    /**
     * A GET with the token in the query string; the dialog is built only after the reply arrives.
     */
    private void showAccessLogsDialog() {
        String token = prefs.getString("AUTH_TOKEN", "");
        // A network failure returns the error JSON, which has no "logs" array, so getJSONArray
        // throws and the toast is shown.
        performNetworkCall("action=get_access_logs&auth_token=" + enc(token), "", res -> {
            try {
                JSONObject o = new JSONObject(res); JSONArray logs = o.getJSONArray("logs"); StringBuilder sb = new StringBuilder();
                if (logs.length() == 0) sb.append("No one has accessed your tracking link yet.");
                else {
                    // Each entry becomes a bullet block with the viewer email, time and IP; if any
                    // field is missing, getString throws and the whole dialog is skipped.
                    for (int i = 0; i < logs.length(); i++) { JSONObject l = logs.getJSONObject(i); sb.append("• ").append(l.getString("viewer_email")).append("\n  Timestamp: ").append(l.getString("accessed_at")).append("\n  IP Address: ").append(l.getString("viewer_ip")).append("\n\n"); }
                }
                // The trim removes the blank lines after the last entry.
                new AlertDialog.Builder(this).setTitle("Access History").setMessage(sb.toString().trim()).setPositiveButton("Close", null).show();
            } catch (Exception e) { Toast.makeText(this, "Failed to load logs", Toast.LENGTH_SHORT).show(); }
        });
    }

    /**
     * The two requests run on separate threads, so either list may fill first.
     */
    private void loadDashboardData() { loadEvidenceVault(); loadSafetyCircle(); }

    /**
     * Also bound to the refresh button, so it refetches the whole list and then filters it by the
     * current tab.
     */
    private void loadEvidenceVault() {
        String token = prefs.getString("AUTH_TOKEN", "");
        performNetworkCall("action=get_user_evidence&auth_token=" + enc(token), "", res -> {
            try {
                JSONObject o = new JSONObject(res);
                // optJSONArray returns null when the key is missing, for example in the
                // network-error JSON, so the next line swaps in an empty array and the list shows
                // the no-records message.
                fullEvidenceArray = o.optJSONArray("evidence");
                if (fullEvidenceArray == null) fullEvidenceArray = new JSONArray();
                filterAndDisplayEvidence();
            } catch (Exception e) {}
        });
    }

    /**
     * Rebuilds the list from the cache each time; if an entry cannot be read, the loop stops, but
     * the cards already added stay in place.
     */
    private void filterAndDisplayEvidence() {
        containerEvidenceList.removeAllViews();
        int matchedCount = 0;
        try {
            for (int i = 0; i < fullEvidenceArray.length(); i++) {
                JSONObject ev = fullEvidenceArray.getJSONObject(i);
                // Upper-casing lets a lower-case type such as "dual_video" match the "VIDEO" tab
                // through contains.
                String type = ev.optString("evidence_type", "").toUpperCase();
                String url = ev.optString("file_url", "");
                String time = ev.optString("created_at", "");
                String serverHash = ev.optString("sha256_hash", "");
                // Matching uses a substring test, so one type string could match more than one
                // tab.
                if (type.contains(selectedCategory)) {
                    matchedCount++;
                    renderEvidenceCard(type, url, time, serverHash);
                }
            }
        } catch (Exception e) {}
        // The placeholder is also shown when the cache is empty or the first entry cannot be read.
        if (matchedCount == 0) {
            TextView tv = new TextView(this); tv.setText("No evidence records found in " + selectedCategory + ".");
            tv.setTextColor(0xFF64748B); tv.setTextSize(13f); containerEvidenceList.addView(tv);
        }
    }

    /**
     * Decides whether the file is also stored on the device, shows where it is stored and how its
     * hash compares, and sets up the open button to play both camera files together, open the
     * single local file, or open the server URL.
     */
    private void renderEvidenceCard(String type, String serverUrl, String timestamp, String serverHash) {
        // Inflating with the parent but attachToRoot false gives the card the parent's layout
        // params; it is added at the end of this method.
        View card = LayoutInflater.from(this).inflate(R.layout.item_vault_evidence, containerEvidenceList, false);
        TextView tvType = card.findViewById(R.id.tvEvidenceType), tvSource = card.findViewById(R.id.tvStorageSourceBadge), tvTime = card.findViewById(R.id.tvEvidenceTimestamp), tvHash = card.findViewById(R.id.tvEvidenceHash), btnOpen = card.findViewById(R.id.btnOpenFile);
        // The local name is the last path segment of the URL, so ".../uploads/BACK_7.mp4" gives
        // "BACK_7.mp4"; a URL with no slash is used whole, since lastIndexOf returns -1.
        String fileName = serverUrl.substring(serverUrl.lastIndexOf("/") + 1);
        // Local copies are looked up in the app's external files directory under that same name.
        File localFile = new File(getExternalFilesDir(null), fileName);
        boolean isLocal = localFile.exists();

        if (isLocal) {
            tvSource.setText("LOCAL STORAGE (OFFLINE VERIFIED)"); tvSource.setTextColor(0xFF166534); tvSource.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFFDCFCE7));
            // The digest is computed on the main thread while the card is built, reading the whole
            // file.
            String localComputed = calculateFileSHA256(localFile);
            // The comparison ignores case, since the local digest is lower-case hex; on a match,
            // only the first 16 of the 64 hex characters are shown.
            if (serverHash.equalsIgnoreCase(localComputed)) tvHash.setText("SHA-256 Match: " + serverHash.substring(0, 16) + "... (100% Authentic)");
            else { tvHash.setText("Warning: Local file modified! Cloud Backup Available."); tvHash.setTextColor(0xFFDC2626); }
        } else {
            tvSource.setText("CLOUD VAULT BACKUP"); tvSource.setTextColor(0xFF0369A1); tvSource.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFFE0F2FE));
            // With no local copy, only the server's hash is shown and nothing is checked.
            tvHash.setText("SHA-256 (Server): " + serverHash.substring(0, 16) + "...");
        }
        tvType.setText(type); tvTime.setText(timestamp);
        // fileName, localFile and isLocal are fixed when the card is built, so a file added or
        // removed later is not noticed until the list is rebuilt.
        btnOpen.setOnClickListener(v -> {
            // Swaps the camera prefix: "BACK_7.mp4" becomes "FRONT_7.mp4", and "FRONT_7.mp4"
            // becomes "BACK_7.mp4".
            String companionFileName = fileName.contains("BACK_") ? fileName.replace("BACK_", "FRONT_") : fileName.replace("FRONT_", "BACK_");
            File companionFile = new File(getExternalFilesDir(null), companionFileName);
            // A file without a camera prefix has no companion of its own, and a pair plays only
            // when both files are stored here.
            if (isLocal && !companionFileName.equals(fileName) && companionFile.exists()) {
                // Each extra gets whichever path has the matching prefix: tapping "BACK_7.mp4"
                // puts the companion path in FRONT_URI and the tapped file in BACK_URI.
                Intent dual = new Intent(this, DualPlayerActivity.class); dual.putExtra("FRONT_URI", fileName.contains("FRONT_") ? localFile.getAbsolutePath() : companionFile.getAbsolutePath());
                dual.putExtra("BACK_URI", fileName.contains("BACK_") ? localFile.getAbsolutePath() : companionFile.getAbsolutePath());
                // IS_VIDEO depends on the type string, so the same dual-player screen is used for
                // paired non-video files too.
                dual.putExtra("IS_VIDEO", type.contains("VIDEO")); startActivity(dual);
            } else if (isLocal) openSingleLocalMedia(localFile, type);
            else { Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(serverUrl)); startActivity(browser); }
        });
        containerEvidenceList.addView(card);
    }

    /**
     * Shares the file through a content URI with read access, rather than a raw file path.
     */
    private void openSingleLocalMedia(File file, String type) {
        try {
            // The authority must match a FileProvider declared for this package; getUriForFile
            // throws if the file is outside its configured paths, and the catch turns that into a
            // toast.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            // Without the read grant, the app that receives the intent could not open the content
            // URI.
            Intent intent = new Intent(Intent.ACTION_VIEW); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // IMAGE and AUDIO types get their own MIME family; any other type falls through to
            // video.
            if (type.contains("IMAGE")) intent.setDataAndType(uri, "image/*"); else if (type.contains("AUDIO")) intent.setDataAndType(uri, "audio/*"); else intent.setDataAndType(uri, "video/*");
            startActivity(intent);
        } catch (Exception e) { Toast.makeText(this, "Unable to open this file", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Streams the file through SHA-256 in 8 KB blocks, so memory use does not grow with file size,
     * and returns 64 lower-case hex characters; on any error it returns an empty string.
     */
    private String calculateFileSHA256(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buf = new byte[8192]; int read;
            while ((read = fis.read(buf)) != -1) digest.update(buf, 0, read);
            byte[] hash = digest.digest(); StringBuilder sb = new StringBuilder();
            // Each of the 32 digest bytes gives two hex digits; %02x on a negative byte adds 256
            // first, so -1 prints as "ff".
            for (byte b : hash) sb.append(String.format("%02x", b)); return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * Each row's delete button keeps that row's server id.
     */
    private void loadSafetyCircle() {
        String token = prefs.getString("AUTH_TOKEN", "");
        performNetworkCall("action=get_my_circle&auth_token=" + enc(token), "", response -> {
            try {
                // The list is cleared only once the answer holds a circle, so a failed load keeps it.
                JSONObject res = new JSONObject(response); JSONArray circle = res.getJSONArray("circle"); containerCircle.removeAllViews();
                // An empty circle shows a hint row instead of leaving the section blank.
                if (circle.length() == 0) { TextView tv = new TextView(this); tv.setText("No guardians added yet. Tap + Add Member to add your circle."); tv.setTextColor(0xFF64748B); tv.setTextSize(13f); containerCircle.addView(tv); }
                else {
                    for (int i = 0; i < circle.length(); i++) {
                        // Reading all four fields first means a row missing any of them throws
                        // before its card is inflated; rows already added stay in place.
                        JSONObject c = circle.getJSONObject(i); final int contactId = c.getInt("id"); final String gName = c.getString("guardian_name"), gPhone = c.getString("guardian_mobile"), gEmail = c.getString("guardian_email");
                        View card = LayoutInflater.from(this).inflate(R.layout.item_circle_member, containerCircle, false);
                        TextView tvName = card.findViewById(R.id.tvMemberName), tvDetails = card.findViewById(R.id.tvMemberDetails); View btnDelete = card.findViewById(R.id.btnDeleteMember);
                        tvName.setText(gName); tvDetails.setText(gPhone + " • " + gEmail);
                        // contactId is copied into a final local so each delete button's lambda
                        // keeps its own row's id.
                        btnDelete.setOnClickListener(v -> deleteGuardianMember(contactId)); containerCircle.addView(card);
                    }
                }
            } catch (Exception e) { Toast.makeText(this, "Failed to load safety circle", Toast.LENGTH_SHORT).show(); }
        });
    }

    /**
     * Asks for confirmation first; nothing is sent if the user cancels.
     */
    private void deleteGuardianMember(int contactId) {
        new AlertDialog.Builder(this).setTitle("Delete Member").setMessage("Are you sure you want to remove this member from your safety circle?")
                .setPositiveButton("Delete", (d, w) -> {
                    String token = prefs.getString("AUTH_TOKEN", "");
                    // The delete is a POST with the token in the body, and the circle is reloaded
                    // once the call returns; only a successful delete is reported as a removal.
                    performNetworkCall("action=delete_circle_contact", "auth_token=" + enc(token) + "&contact_id=" + contactId, res -> {
                        // The reload starts before the reply is parsed, so the list refreshes
                        // whatever the result.
                        loadSafetyCircle();
                        try {
                            JSONObject o = new JSONObject(res);
                            // A failed delete shows the server's message, which for a network
                            // failure is "Network error".
                            Toast.makeText(this, "success".equals(o.optString("status")) ? "Member removed" : o.getString("message"), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) { Toast.makeText(this, "Connection error", Toast.LENGTH_SHORT).show(); }
                    });
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * The dialog stays open on validation errors and server rejections, and closes only after a
     * successful add.
     */
    private void showAddGuardianDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_guardian, null);
        builder.setView(view); AlertDialog dialog = builder.create();
        EditText etName = view.findViewById(R.id.etGName), etEmail = view.findViewById(R.id.etGEmail), etMobile = view.findViewById(R.id.etGMobile);
        view.findViewById(R.id.btnSaveG).setOnClickListener(v -> {
            String n = etName.getText().toString().trim(), e = etEmail.getText().toString().trim(), m = etMobile.getText().toString().trim();
            // Same ten-digit check as registration; name and email are not checked on the device.
            if (!m.matches("^[6-9]\\d{9}$")) { Toast.makeText(this, "Enter valid 10-digit mobile number", Toast.LENGTH_SHORT).show(); return; }
            String token = prefs.getString("AUTH_TOKEN", "");
            // The token goes in the POST body along with the new contact's fields.
            String params = "auth_token=" + enc(token) + "&name=" + enc(n) + "&email=" + enc(e) + "&mobile=" + enc(m);
            performNetworkCall("action=add_circle_contact", params, res -> {
                try {
                    JSONObject o = new JSONObject(res);
                    // The list reloads from the server instead of adding the new row locally, so
                    // the row shows the id the server gave it.
                    if ("success".equals(o.optString("status"))) { dialog.dismiss(); loadSafetyCircle(); Toast.makeText(this, "Safety Member Added!", Toast.LENGTH_SHORT).show(); }
                    else Toast.makeText(this, o.getString("message"), Toast.LENGTH_LONG).show();
                } catch (Exception e2) { Toast.makeText(this, "Connection error", Toast.LENGTH_SHORT).show(); }
            });
        });
        dialog.show();
    }

    /**
     * Only the token and expiry are removed; the stored profile and master PIN stay.
     */
    private void logout() {
        prefs.edit().remove("AUTH_TOKEN").remove("TOKEN_EXPIRY_MILLIS").apply();
        // Rechecking the session hides the content and reopens the login dialog in this same
        // activity.
        Toast.makeText(this, "Logged out", Toast.LENGTH_SHORT).show(); verifyLoginSession();
    }

    /**
     * Form-encodes a value as UTF-8, so "a b&c" becomes "a+b%26c"; if encoding fails it returns an
     * empty string.
     */
    private String enc(String val) { try { return URLEncoder.encode(val, "UTF-8"); } catch (Exception e) { return ""; } }

    /**
     * Callback for performNetworkCall; it is always called on the main thread, with the server
     * body or the error JSON.
     */
    interface ResponseListener { void onResponse(String response); }

    /**
     * actionQuery always goes in the URL; an empty postData gives a GET and any other value gives
     * a POST with a form-encoded body.
     */
    private void performNetworkCall(String actionQuery, String postData, ResponseListener listener) {
        // A new thread per call, not a pool, so several calls can run at once.
        new Thread(() -> {
            try {
                // The action is added to the configured base URL as its query string, with no
                // extra encoding here, so callers pass values already encoded through enc.
                URL url = new URL(AppConfig.SERVER_BASE_URL + "?" + actionQuery);
                // Only the connect timeout is set here, at 8000 ms; reading the reply has no
                // timeout of its own.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection(); conn.setRequestMethod(postData.isEmpty() ? "GET" : "POST"); conn.setConnectTimeout(8000);
                // The body is written with String.getBytes, which uses the platform's default
                // charset; enc has already reduced it to ASCII.
                if (!postData.isEmpty()) { conn.setDoOutput(true); conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); OutputStream os = conn.getOutputStream(); os.write(postData.getBytes()); os.flush(); }
                // readLine removes line breaks, so a reply spread over several lines is joined
                // into one string before parsing.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream())); StringBuilder sb = new StringBuilder(); String line;
                while ((line = reader.readLine()) != null) sb.append(line); reader.close();
                // Both success and failure post to the main looper, and any exception becomes an
                // error JSON whose "message" callers can show, so the listener is called exactly
                // once in either case.
                new Handler(Looper.getMainLooper()).post(() -> listener.onResponse(sb.toString()));
            } catch (Exception e) { new Handler(Looper.getMainLooper()).post(() -> listener.onResponse("{\"status\":\"error\",\"message\":\"Network error\"}")); }
        }).start();
    }
}
