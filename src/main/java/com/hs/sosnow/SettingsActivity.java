/*
 * Lets the user keep two lists of ten-digit mobile numbers (call contacts and SMS contacts), pick
 * one call number as the priority, and choose a trigger delay, all stored in the "SosNowPrefs"
 * shared preferences. Numbers come from typing or the system contact picker. Both paths pass
 * through sanitize10Digit before being added. Each list change is written to preferences at once
 * and its rows are rebuilt, so the screen and storage match. A background thread fetches a
 * helpline list from the server and shows each entry as a tappable row that opens the dialer.
 */
package com.hs.sosnow;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Holds the keys CALL_CONTACTS and SMS_CONTACTS (JSON string arrays), PRIORITY_CALL_PHONE and
     * TRIGGER_DELAY; it must be assigned before setupTimerWheel or loadSavedData runs.
     */
    private android.content.SharedPreferences prefs;
    private final com.google.gson.Gson gson = new com.google.gson.Gson();
    /**
     * In-memory copies of the stored arrays, in insertion order; the add handlers refuse a number
     * already present, so neither list gains duplicates through this screen.
     */
    private final java.util.List<String> callList = new java.util.ArrayList<>();
    private final java.util.List<String> smsList = new java.util.ArrayList<>();
    /**
     * An empty string means no priority number; the add and delete handlers keep it pointing at a
     * member of callList whenever the list is not empty.
     */
    private String priorityPhone = "";
    /**
     * Set just before the picker opens and read later in the result callback, so the picked number
     * lands in the call or the SMS input field.
     */
    private boolean isPickingForCall = true;

    private EditText etCallInput, etSmsInput;
    private android.widget.LinearLayout containerSavedCalls, containerSavedSms, containerHelplines;
    private android.widget.NumberPicker pickerTimerSeconds;
    private TextView tvTimerLabel;
    private ActivityResultLauncher<Intent> contactPickerLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        prefs = getSharedPreferences("SosNowPrefs", MODE_PRIVATE);

        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbarSettings);
        setSupportActionBar(toolbar);
        if (toolbar != null) toolbar.setNavigationOnClickListener(v -> finish());

        etCallInput = findViewById(R.id.etCallInput);
        etSmsInput = findViewById(R.id.etSmsInput);
        containerSavedCalls = findViewById(R.id.containerSavedCalls);
        containerSavedSms = findViewById(R.id.containerSavedSms);
        containerHelplines = findViewById(R.id.containerHelplines);
        pickerTimerSeconds = findViewById(R.id.pickerTimerSeconds);
        tvTimerLabel = findViewById(R.id.tvTimerLabel);

        findViewById(R.id.btnOpenDashboard).setOnClickListener(v -> startActivity(new Intent(this, DashboardActivity.class)));

        // registerForActivityResult has to run during onCreate, before the activity is started,
        // which is why the launcher is created here and not inside openContacts.
        contactPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        extractPhone(result.getData().getData());
                    }
                }
        );

        // Runs after prefs and the views are assigned, and fills both lists before any click
        // handler below can modify them.
        setupTimerWheel();
        loadSavedData();
        loadHelplinesFromCloud();

        findViewById(R.id.btnAddCall).setOnClickListener(v -> {
            String num = sanitize10Digit(etCallInput.getText().toString());
            if (num != null) {
                if (!callList.contains(num)) {
                    callList.add(num);
                    // The first number added while no priority exists becomes the priority, so a
                    // non-empty call list always has one.
                    if (priorityPhone.isEmpty()) priorityPhone = num;
                    saveCallData();
                    refreshCallRows();
                    // The input is cleared only after a successful add; a duplicate or invalid
                    // number stays in the field for correction.
                    etCallInput.setText("");
                    Toast.makeText(this, "Call contact add ho gaya!", Toast.LENGTH_SHORT).show();
                } else Toast.makeText(this, "Yeh number pehle se add hai", Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.btnAddSms).setOnClickListener(v -> {
            String num = sanitize10Digit(etSmsInput.getText().toString());
            if (num != null) {
                if (!smsList.contains(num)) {
                    smsList.add(num);
                    saveSmsData();
                    refreshSmsRows();
                    etSmsInput.setText("");
                    Toast.makeText(this, "SMS contact add ho gaya!", Toast.LENGTH_SHORT).show();
                } else Toast.makeText(this, "Yeh number pehle se add hai", Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.btnPickCallContact).setOnClickListener(v -> { isPickingForCall = true; openContacts(); });
        findViewById(R.id.btnPickSmsContact).setOnClickListener(v -> { isPickingForCall = false; openContacts(); });
    }

    // Keeps the last 10 digits and accepts only mobile numbers starting with 6-9
    private String sanitize10Digit(String raw) {
        if (raw == null) return null;
        // Example: "+91 98765-43210" becomes "919876543210" (12 digits), then the last ten,
        // "9876543210", which starts with 9 and passes.
        String digits = raw.replaceAll("[^0-9]", "");
        if (digits.length() > 10) digits = digits.substring(digits.length() - 10);
        if (digits.matches("^[6-9]\\d{9}$")) return digits;
        Toast.makeText(this, "Kripya valid 10-digit mobile number daalein (e.g. 9876543210)", Toast.LENGTH_SHORT).show();
        return null;
    }

    private void openContacts() {
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        contactPickerLauncher.launch(i);
    }

    private void extractPhone(Uri uri) {
        if (uri == null) return;
        // The projection asks only for the phone number, so column 0 of the first row holds it.
        try (android.database.Cursor c = getContentResolver().query(uri, new String[]{android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                // A picked number goes through the same check as typed input and is only placed in
                // the field; the user still presses the add button to save it.
                String num = sanitize10Digit(c.getString(0));
                if (num != null) {
                    if (isPickingForCall) etCallInput.setText(num);
                    else etSmsInput.setText(num);
                }
            }
        } catch (Exception e) { }
    }

    private void setupTimerWheel() {
        pickerTimerSeconds.setMinValue(1);
        pickerTimerSeconds.setMaxValue(10);
        // Falls back to 2 seconds when no delay has been stored; the picker range is 1 to 10.
        int current = prefs.getInt("TRIGGER_DELAY", 2);
        pickerTimerSeconds.setValue(current);
        tvTimerLabel.setText("Selected: " + current + " Seconds");

        // Each wheel change is saved immediately, so there is no separate save step for the delay.
        pickerTimerSeconds.setOnValueChangedListener((picker, oldVal, newVal) -> {
            prefs.edit().putInt("TRIGGER_DELAY", newVal).apply();
            tvTimerLabel.setText("Selected: " + newVal + " Seconds");
            Toast.makeText(this, "Timer set to " + newVal + "s", Toast.LENGTH_SHORT).show();
        });
    }

    private void loadSavedData() {
        java.lang.reflect.Type t = new com.google.gson.reflect.TypeToken<java.util.ArrayList<String>>(){}.getType();
        String c = prefs.getString("CALL_CONTACTS", null);
        // The priority is read apart from the list, so it may be empty even when CALL_CONTACTS
        // holds numbers.
        priorityPhone = prefs.getString("PRIORITY_CALL_PHONE", "");
        // Appends to the lists, which start empty for each new activity instance.
        if (c != null) callList.addAll(gson.fromJson(c, t));

        String s = prefs.getString("SMS_CONTACTS", null);
        if (s != null) smsList.addAll(gson.fromJson(s, t));

        refreshCallRows();
        refreshSmsRows();
    }

    private void refreshCallRows() {
        // Each refresh discards every row and inflates one per number, so row listeners always
        // capture the current list entries.
        containerSavedCalls.removeAllViews();
        for (String ph : callList) {
            android.view.View v = LayoutInflater.from(this).inflate(R.layout.item_saved_contact, containerSavedCalls, false);
            TextView tv = v.findViewById(R.id.tvSavedNumber);
            android.view.View badge = v.findViewById(R.id.tvPriorityBadge);
            com.google.android.material.button.MaterialButton btnPri = v.findViewById(R.id.btnMakePriority);
            android.widget.ImageButton btnDel = v.findViewById(R.id.btnDeleteSaved);

            tv.setText(ph);
            // The priority row shows the badge and hides the make-priority button; every other row
            // shows the button instead.
            if (ph.equals(priorityPhone)) {
                badge.setVisibility(android.view.View.VISIBLE);
                btnPri.setVisibility(android.view.View.GONE);
            } else {
                badge.setVisibility(android.view.View.GONE);
                btnPri.setVisibility(android.view.View.VISIBLE);
            }

            btnPri.setOnClickListener(x -> {
                priorityPhone = ph;
                saveCallData();
                refreshCallRows();
                Toast.makeText(this, "Priority set to " + ph, Toast.LENGTH_SHORT).show();
            });

            btnDel.setOnClickListener(x -> {
                callList.remove(ph);
                if (ph.equals(priorityPhone)) {
                    // Example: list [A, B, C] with priority B; deleting B leaves [A, C] and
                    // priority becomes A, the entry at index 0; deleting the last number sets it
                    // back to empty.
                    priorityPhone = callList.isEmpty() ? "" : callList.get(0);
                }
                saveCallData();
                refreshCallRows();
                Toast.makeText(this, "Contact hata diya gaya", Toast.LENGTH_SHORT).show();
            });
            containerSavedCalls.addView(v);
        }
    }

    /**
     * Same row layout as call contacts, but only the number and delete button are used, since SMS
     * contacts have no priority.
     */
    private void refreshSmsRows() {
        containerSavedSms.removeAllViews();
        for (String ph : smsList) {
            android.view.View v = LayoutInflater.from(this).inflate(R.layout.item_saved_contact, containerSavedSms, false);
            TextView tv = v.findViewById(R.id.tvSavedNumber);
            android.widget.ImageButton btnDel = v.findViewById(R.id.btnDeleteSaved);
            tv.setText(ph);
            btnDel.setOnClickListener(x -> {
                smsList.remove(ph);
                saveSmsData();
                refreshSmsRows();
                Toast.makeText(this, "Contact hata diya gaya", Toast.LENGTH_SHORT).show();
            });
            containerSavedSms.addView(v);
        }
    }

    private void loadHelplinesFromCloud() {
        // The network read runs off the main thread; any failure, including a reply without a
        // "helplines" array, drops into the catch below.
        new Thread(() -> {
            try {
                java.net.URL url = new java.net.URL(AppConfig.SERVER_BASE_URL + "?action=get_helplines");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
                r.close();

                org.json.JSONObject root = new org.json.JSONObject(sb.toString());
                org.json.JSONArray arr = root.getJSONArray("helplines");

                // Views may only be touched on the main thread, so building the rows is posted to
                // its looper.
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    containerHelplines.removeAllViews();
                    for (int i = 0; i < arr.length(); i++) {
                        org.json.JSONObject h = arr.optJSONObject(i);
                        // Entries that are not JSON objects are skipped; missing title or number
                        // fields show as empty text through optString.
                        if (h == null) continue;
                        TextView tv = new TextView(this);
                        tv.setText("• " + h.optString("title") + ": " + h.optString("tollfree_number"));
                        tv.setTextSize(14);
                        tv.setTextColor(0xFF0284C7);
                        tv.setPadding(0, 6, 0, 6);
                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call.
                        tv.setOnClickListener(click -> startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + h.optString("tollfree_number")))));
                        containerHelplines.addView(tv);
                    }
                });
            } catch (Exception e) {
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> Toast.makeText(this, "Failed to load helplines", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void saveCallData() {
        // The list and the priority are written in one edit, so the stored priority matches the
        // stored list after each change.
        prefs.edit().putString("CALL_CONTACTS", gson.toJson(callList)).putString("PRIORITY_CALL_PHONE", priorityPhone).apply();
    }

    private void saveSmsData() {
        prefs.edit().putString("SMS_CONTACTS", gson.toJson(smsList)).apply();
    }
}
