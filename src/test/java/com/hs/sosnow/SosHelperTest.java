/*
 * Calls SosHelper.executeEmergency directly on the application context and checks its effects
 * through Robolectric shadows for SMS, location, telecom and telephony. The tests show that texts
 * carry a maps link to the current fix and that calls go to the priority number first, then to the
 * other saved numbers in order, one each time a call ends. When no SMS contacts are saved, the
 * call list receives the texts; with no call contacts only a toast appears; with a session token
 * an incident is posted and SmartEvidenceService starts with its token.
 */
package com.hs.sosnow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

public class SosHelperTest extends AppTestBase {

    /**
     * The shadow of the default SmsManager records the last text sent, which the tests read.
     */
    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    private static void callEnds() {
        TelephonyManager telephony = app().getSystemService(TelephonyManager.class);
        // Going off-hook and then idle imitates a call being answered and hung up; 800 ms are then
        // let pass before the next call is checked.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        pass(800);
    }

    @Test
    public void protocolTextsTheLocationAndCallsPriorityFirstThenFailsOver() {
        prefs().edit().putString("CALL_CONTACTS", "[\"9000000001\",\"9000000002\",\"9000000003\"]")
                .putString("PRIORITY_CALL_PHONE", "9000000002").putString("SMS_CONTACTS", "[\"9111111111\"]").apply();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.5);
        here.setLongitude(77.25);
        // A last known GPS fix plus the granted fine-location permission lets the lookup yield
        // 12.5,77.25.
        shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PhoneAccountHandle sim = new PhoneAccountHandle(new ComponentName(app(), MainActivity.class), "sim1");
        // A default outgoing account is set, so the call intent must carry it as
        // EXTRA_PHONE_ACCOUNT_HANDLE.
        shadowOf(app().getSystemService(TelecomManager.class)).setDefaultOutgoingPhoneAccount("tel", sim);

        new SosHelper(app()).executeEmergency();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("9111111111", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(sms().getLastSentTextMessageParams().getText().endsWith("https://maps.google.com/?q=12.5,77.25"));
        Intent first = nextActivity();
        assertEquals(Intent.ACTION_CALL, first.getAction());
        assertEquals("tel:9000000002", first.getDataString());
        assertEquals(sim, first.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));

        callEnds();
        // After the priority number 9000000002, the others follow in saved order: 9000000001, then
        // 9000000003, and nothing after the third call ends.
        assertEquals("tel:9000000001", nextActivity().getDataString());
        callEnds();
        assertEquals("tel:9000000003", nextActivity().getDataString());
        callEnds();
        assertNull(nextActivity());
    }

    @Test
    public void withoutSmsContactsTheCallSequenceIsTextedAndWithoutATokenNothingIsUploaded() throws Exception {
        // Without a location permission the location task fails: the protocol still runs, at 0.0,0.0.
        prefs().edit().putString("CALL_CONTACTS", "[\"9000000001\",\"9000000002\"]").apply();
        new SosHelper(app()).executeEmergency();
        shadowOf(Looper.getMainLooper()).idle();

        // No SMS_CONTACTS are saved, so the texts go to the call list, and the last one went to
        // 9000000002.
        assertEquals("9000000002", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(sms().getLastSentTextMessageParams().getText().endsWith("?q=0.0,0.0"));
        // Waits 300 ms so any background incident post has time to run; with no session token, no
        // service may start.
        Thread.sleep(300);
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void withoutCallContactsOnlyAToastIsShown() {
        // Cleared first, so the null checked below shows that this run sent no text.
        sms().clearLastSentTextMessageParams();
        new SosHelper(app()).executeEmergency();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kripya Settings me contact add karein!", ShadowToast.getTextOfLatestToast());
        assertNull(sms().getLastSentTextMessageParams());
        assertNull(nextActivity());
    }

    @Test
    public void withATokenTheIncidentIsPostedAndEvidenceStartsWithItsToken() throws Exception {
        String token = loggedInUser();
        prefs().edit().putString("CALL_CONTACTS", "[\"9000000001\"]").apply();
        new SosHelper(app()).executeEmergency();
        Intent[] started = new Intent[1];
        // A one-slot array lets the lambda keep the started intent it finds while the test polls
        // until the service is started.
        await(() -> (started[0] = shadowOf(app()).getNextStartedService()) != null);

        assertEquals(SmartEvidenceService.class.getName(), started[0].getComponent().getClassName());
        String incident = started[0].getStringExtra("INCIDENT_TOKEN");
        // The server accepts evidence for that incident from this user only.
        assertEquals("success", call("action=upload_evidence&incident_token=" + incident + "&file_name=a.jpg", "", token).get("status").getAsString());
        // A token that names no incident of this user is refused with an error.
        assertEquals("error", call("action=upload_evidence&incident_token=active&file_name=a.jpg", "", token).get("status").getAsString());
    }
}
