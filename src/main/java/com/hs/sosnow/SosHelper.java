/*
 * Runs an emergency response: it reads saved contact lists, builds an ordered call sequence, and
 * once the last known location is fetched it sends an SMS with a map link, starts dialing and
 * posts the coordinates to a server. The call order and progress live in static fields shared by
 * every instance, so a later executeEmergency rebuilds the sequence that the single registered
 * call-state listener keeps walking. Each call that goes off-hook and then back to idle dials the
 * next number. The server reply supplies an incident token handed to SmartEvidenceService.
 */
package com.hs.sosnow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SosHelper {
    private final Context context;
    private final SharedPreferences prefs;
    private final FusedLocationProviderClient locationClient;
    private final TelecomManager telecomManager;
    private final TelephonyManager telephonyManager;
    private final Gson gson = new Gson();

    /**
     * Ordered numbers to dial; static, so it is shared by every instance and by the listener, and
     * rebuilt by each executeEmergency.
     */
    private static final List<String> callSequence = new ArrayList<>();
    /**
     * Position in callSequence of the number being dialed; reset to 0 by executeEmergency and
     * advanced only by the listener.
     */
    private static int currentCallIndex = 0;
    /**
     * Set on off-hook, so an idle state that follows no call does not advance the index.
     */
    private static boolean callActive = false;
    /**
     * Non-null once a listener is registered; keeps registration to one per process.
     */
    private static PhoneStateListener failoverListener = null;

    public SosHelper(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("SosNowPrefs", Context.MODE_PRIVATE);
        this.locationClient = LocationServices.getFusedLocationProviderClient(context);
        // TelecomManager may come back null, which dialWithoutSimPrompt checks before use.
        this.telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @SuppressLint({"MissingPermission", "Deprecation"})
    public void executeEmergency() {
        List<String> callList = getList("CALL_CONTACTS");
        String priorityPhone = prefs.getString("PRIORITY_CALL_PHONE", "");
        // An empty call list aborts everything, even when a priority number is saved.
        if (callList.isEmpty()) {
            Toast.makeText(context, "Kripya Settings me contact add karein!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Priority number goes first and duplicates are dropped: priority "111" with call list
        // ["222","111","333"] gives ["111","222","333"].
        callSequence.clear();
        if (!priorityPhone.isEmpty()) callSequence.add(priorityPhone);
        for (String ph : callList) { if (!callSequence.contains(ph)) callSequence.add(ph); }
        currentCallIndex = 0;

        List<String> smsRecipients = getList("SMS_CONTACTS");
        // With no SMS contacts saved, the whole call sequence, priority number included, is texted
        // instead.
        if (smsRecipients.isEmpty()) smsRecipients.addAll(callSequence);

        // SMS, calls and upload all run once the location task completes. A failed task or a null
        // last location gives coordinates 0.0,0.0 in both the map link and the upload.
        locationClient.getLastLocation().addOnCompleteListener(task -> {
            Location loc = task.isSuccessful() ? task.getResult() : null;
            double lat = (loc != null) ? loc.getLatitude() : 0.0;
            double lng = (loc != null) ? loc.getLongitude() : 0.0;
            String mapUrl = "https://maps.google.com/?q=" + lat + "," + lng;
            
            dispatchDirectSms(smsRecipients, "EMERGENCY! Mujhe turant sahayata chahiye. Live GPS: " + mapUrl);
            // The listener is registered before the first dial so that call's off-hook state is
            // seen.
            registerSmartFailover();
            dialWithoutSimPrompt();
            triggerCloudBroadcast(lat, lng);
        });
    }

    // Sends via the first active SIM; on any failure the default SmsManager sends to the numbers
    // not yet texted, and a toast tells when that fails too.
    @SuppressLint({"MissingPermission", "NewApi"})
    private void dispatchDirectSms(List<String> list, String text) {
        int sent = 0;
        try {
            SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> subs = (sm != null) ? sm.getActiveSubscriptionInfoList() : null;
            // Uses the first active subscription, through createForSubscriptionId on API 31 and up
            // or getSmsManagerForSubscriptionId below; with no subscriptions the default manager
            // is used.
            SmsManager smsMgr = (subs != null && !subs.isEmpty())
                    ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? context.getSystemService(SmsManager.class).createForSubscriptionId(subs.get(0).getSubscriptionId()) 
                                                                     : SmsManager.getSmsManagerForSubscriptionId(subs.get(0).getSubscriptionId()))
                    : SmsManager.getDefault();
            // sent counts completed sends so the fallback resumes where this loop stopped: with
            // three numbers and a throw on the second, sent is 1 and the fallback retries the
            // second and third.
            for (String num : list) { smsMgr.sendTextMessage(num, null, text, null, null); sent++; }
        } catch (Exception e) {
            try { SmsManager fallback = SmsManager.getDefault(); for (String num : list.subList(sent, list.size())) { fallback.sendTextMessage(num, null, text, null, null); } }
            catch (Exception e2) { Toast.makeText(context, "Emergency SMS could not be sent!", Toast.LENGTH_LONG).show(); }
        }
    }

    // Attaches a phone account to the call intent so the system does not ask which SIM to use.
    @SuppressLint("MissingPermission")
    private void dialWithoutSimPrompt() {
        // Past the end of the sequence nothing is dialed.
        if (currentCallIndex >= callSequence.size()) return;
        String phone = callSequence.get(currentCallIndex);
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phone));
        // Needed because the context passed in may not be an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (telecomManager != null) {
            PhoneAccountHandle targetHandle = null;
            // Any exception here is swallowed so the first call-capable account is tried instead.
            try { targetHandle = telecomManager.getDefaultOutgoingPhoneAccount("tel"); } catch (Exception ignored) {}
            if (targetHandle == null) { List<PhoneAccountHandle> handles = telecomManager.getCallCapablePhoneAccounts(); if (handles != null && !handles.isEmpty()) targetHandle = handles.get(0); }
            if (targetHandle != null) intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, targetHandle);
        }
        context.startActivity(intent);
    }

    // When a call ends, dials the next contact in the sequence.
    private void registerSmartFailover() {
        if (failoverListener != null) return;
        failoverListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                super.onCallStateChanged(state, phoneNumber);
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK: callActive = true; break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (callActive) {
                            // With three numbers, the end of the first call moves the index to 1
                            // and the second is dialed; after the third call the index is 3 and
                            // dialing stops.
                            callActive = false; currentCallIndex++;
                            if (currentCallIndex < callSequence.size()) {
                                // The next dial is posted to the main thread and runs 800 ms
                                // later.
                                new Handler(Looper.getMainLooper()).postDelayed(() -> dialWithoutSimPrompt(), 800);
                            }
                        }
                        break;
                }
            }
        };
        // Registering also reports the current state at once, which the callActive guard keeps
        // from counting as a finished call.
        telephonyManager.listen(failoverListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void triggerCloudBroadcast(double lat, double lng) {
        // Network I/O runs on a separate thread because Android forbids it on the main thread.
        new Thread(() -> {
            String token = prefs.getString("AUTH_TOKEN", "");
            // Without a saved auth token the upload and evidence service are skipped silently.
            if (token.isEmpty()) return;
            try {
                URL url = new URL(AppConfig.SERVER_BASE_URL + "?action=trigger_emergency");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST"); conn.setDoOutput(true);
                // The stored token is sent as the whole Authorization header value.
                conn.setRequestProperty("Authorization", token);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // For latitude 12.5 and longitude 77.25 the body is
                // "latitude=12.5&longitude=77.25"; with no location both are 0.0.
                String post = "latitude=" + lat + "&longitude=" + lng;
                OutputStream os = conn.getOutputStream(); os.write(post.getBytes()); os.flush();
                BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder(); String l; while ((l = r.readLine()) != null) sb.append(l); r.close();
                JSONObject res = new JSONObject(sb.toString());
                // A reply without incident_token yields "active"; a reply that is not JSON throws
                // and is swallowed, so the service never starts.
                String incToken = res.optString("incident_token", "active");
                Intent sIntent = new Intent(context, SmartEvidenceService.class);
                sIntent.putExtra("INCIDENT_TOKEN", incToken);
                // From API 26 a service started this way must be launched as a foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(sIntent);
                else context.startService(sIntent);
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Reads a JSON array of strings stored under key; an absent key gives a new empty list that
     * callers may add to.
     */
    private List<String> getList(String key) {
        String json = prefs.getString(key, null);
        if (json != null) { Type type = new TypeToken<ArrayList<String>>(){}.getType(); return gson.fromJson(json, type); }
        return new ArrayList<>();
    }
}
