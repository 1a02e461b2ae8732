/*
 * Checks the two background services. press() imitates a power-button press by broadcasting
 * SCREEN_OFF and idling the main looper; the first test counts such presses against
 * PRESS_WINDOW_MS and checks that a destroyed service no longer listens. The second logs in, opens
 * an incident through call(), registers a back and a front camera, and runs SmartEvidenceService
 * with that incident's token for two clip lengths. It then checks the files written to external
 * storage and the evidence records the server lists. Deprecation warnings are suppressed for
 * android.hardware.Camera.
 */
package com.hs.sosnow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class ServicesTest extends AppTestBase {

    /**
     * Idling right after the broadcast delivers it to the registered receiver, so the press count
     * is current when the next line runs.
     */
    private static void press() {
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void threeQuickPowerPressesRunTheProtocolFewerOrSlowerDoNot() {
        prefs().edit().putString("CALL_CONTACTS", "[\"9000000001\"]").apply();
        ServiceController<PowerButtonService> service = Robolectric.buildService(PowerButtonService.class).create();
        // Only create() is run, with no start command, so the foreground notification must come
        // from creation alone.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        press();
        press();
        assertNull(nextActivity());
        // Waiting 100 ms beyond the window drops the two earlier presses, so the next press starts
        // a new count of one.
        pass(PowerButtonService.PRESS_WINDOW_MS + 100);
        press();
        assertNull(nextActivity());
        press();
        // Presses two and three of the new count fall inside the window, so the only saved contact
        // is called.
        press();
        assertEquals("tel:9000000001", nextActivity().getDataString());

        // Once destroyed, the service no longer reacts: three quick presses start nothing.
        service.destroy();
        press();
        press();
        press();
        assertNull(nextActivity());
    }

    @Test
    public void evidenceServiceRecordsAPairAndAudioUploadsThemAndStops() throws Exception {
        String token = loggedInUser();
        String incident = call("action=trigger_emergency", "latitude=1&longitude=2", token).get("incident_token").getAsString();
        // Each facing value is also used as the camera id, registering ids 0 and 1 so the service
        // can find both a back and a front camera.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        ServiceController<SmartEvidenceService> service = Robolectric.buildService(SmartEvidenceService.class,
                new Intent().putExtra("INCIDENT_TOKEN", incident)).create().startCommand(0, 1);
        assertTrue(SmartEvidenceService.isServiceRunning);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        pass(2 * SmartEvidenceService.CLIP_MS);

        String[] files = app().getExternalFilesDir(null).list();
        Arrays.sort(files);
        // After sorting, any AUDIO_ name precedes BACK_ and FRONT_ ones, so files[0] is an audio
        // file; the text between AUDIO_ and the first dot is the stamp shared by one round, e.g.
        // AUDIO_123.m4a gives 123.
        String round = files[0].substring("AUDIO_".length(), files[0].indexOf('.'));
        List<String> first = Arrays.asList("AUDIO_" + round + ".m4a", "BACK_" + round + ".jpg", "BACK_" + round + ".mp4",
                "FRONT_" + round + ".jpg", "FRONT_" + round + ".mp4");
        assertTrue(Arrays.toString(files), Arrays.asList(files).containsAll(first));

        Map<String, String> uploaded = new HashMap<>();
        // The evidence list is read from the server on each poll until all five names appear; each
        // entry is keyed by the part of file_url after the last slash.
        await(() -> {
            try {
                for (JsonElement e : call("action=get_user_evidence&auth_token=" + token, null, null).getAsJsonArray("evidence")) {
                    String url = e.getAsJsonObject().get("file_url").getAsString();
                    uploaded.put(url.substring(url.lastIndexOf('/') + 1), e.getAsJsonObject().get("evidence_type").getAsString());
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return uploaded.keySet().containsAll(first);
        });
        // The type recorded for each file follows its kind: the audio clip, the still image and
        // the video.
        assertEquals("AUDIO", uploaded.get(first.get(0)));
        assertEquals("IMAGE", uploaded.get(first.get(1)));
        assertEquals("VIDEO", uploaded.get(first.get(2)));

        // Destroying the service clears isServiceRunning, and the local audio file must still
        // exist afterwards.
        service.destroy();
        assertFalse(SmartEvidenceService.isServiceRunning);
        File audio = new File(app().getExternalFilesDir(null), first.get(0));
        assertTrue(audio.exists());
    }
}
