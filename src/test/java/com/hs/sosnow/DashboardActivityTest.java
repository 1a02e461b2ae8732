/*
 * Drives DashboardActivity against the server replacement from AppTestBase, covering login and
 * registration, the master PIN, the safety circle, access logs and the evidence vault. Each test
 * builds the activity through open(), clicks views and dialog buttons, and waits with await or
 * awaitToast while network threads answer. Server state is prepared by calling the server directly
 * or by reading codes and links it prints.
 */
package com.hs.sosnow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

public class DashboardActivityTest extends AppTestBase {

    /**
     * Kept so a test can pause and resume the same activity to make it read its state again.
     */
    private ActivityController<DashboardActivity> controller;

    private DashboardActivity open() {
        controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        return controller.get();
    }

    private static Dialog dialog() {
        // Only the most recently shown dialog is returned, so a helper sees a new dialog as soon
        // as it replaces the old one.
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types into the dialog's only field and presses its positive button. */
    private static void answer(String text) {
        AlertDialog d = (AlertDialog) dialog();
        // find walks the decor view depth first, so in a dialog with several fields only the first
        // EditText would be filled.
        find(d.getWindow().getDecorView(), EditText.class).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted on the main looper, such as dismissing the dialog or
        // showing a toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitToast(String text) throws InterruptedException {
        // Polls through await, so a toast raised after a network reply is caught within 500 tries
        // spaced 20 ms apart.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anExpiredSessionAsksForLoginThenRegisterVerifyAndLoginShowTheProfile() throws Exception {
        // An expiry of 1 ms after the epoch is long past, so the saved session counts as expired;
        // the preset PIN keeps the set-PIN prompt from opening.
        prefs().edit().putString("SECURITY_MASTER_PIN", "2468").putString("AUTH_TOKEN", "old").putLong("TOKEN_EXPIRY_MILLIS", 1).apply();
        DashboardActivity a = open();
        assertEquals(View.GONE, a.findViewById(R.id.scrollDashboardContent).getVisibility());
        dialog().findViewById(R.id.btnGoToRegister).performClick();
        Dialog register = dialog();
        type(register, R.id.etRegUsername, "Asha");
        type(register, R.id.etRegEmail, "asha@example.com");
        type(register, R.id.etRegPassword, "secret");
        type(register, R.id.etRegMobile, "5876543210");
        register.findViewById(R.id.btnRegisterSubmit).performClick();
        // The rejected number has ten digits but starts with 5, while 9812345678 is accepted
        // below, so the check looks beyond length.
        assertEquals("Enter valid 10-digit Indian mobile number", ShadowToast.getTextOfLatestToast());
        // A refused form keeps the same dialog open with what was typed.
        assertSame(register, dialog());

        type(register, R.id.etRegMobile, "9812345678");
        // The server prints the six-digit code instead of mailing it; capture lasts until the
        // verify dialog has replaced the register dialog.
        String otp = otpMailedDuring(() -> {
            register.findViewById(R.id.btnRegisterSubmit).performClick();
            await(() -> dialog() != register);
        });
        Dialog verify = dialog();
        // Picks a wrong code that cannot equal the real one: 111111 when the real code is 000000,
        // otherwise 000000.
        type(verify, R.id.etOtpCode, otp.equals("000000") ? "111111" : "000000");
        verify.findViewById(R.id.btnVerifyOtp).performClick();
        awaitToast("Invalid OTP");
        type(verify, R.id.etOtpCode, otp);
        verify.findViewById(R.id.btnVerifyOtp).performClick();
        await(() -> dialog() != verify);

        Dialog login = dialog();
        type(login, R.id.etIdentifier, "9812345678");
        type(login, R.id.etPassword, "wrong");
        login.findViewById(R.id.btnLoginSubmit).performClick();
        awaitToast("Invalid credentials or account not verified");
        type(login, R.id.etPassword, "secret");
        login.findViewById(R.id.btnLoginSubmit).performClick();
        awaitToast("Login Successful!");
        assertEquals(View.VISIBLE, a.findViewById(R.id.scrollDashboardContent).getVisibility());
        assertEquals("Name: Asha", text(a.getWindow().getDecorView(), R.id.tvProfileName));
        assertEquals("Mobile: +91 9812345678", text(a.getWindow().getDecorView(), R.id.tvProfileMobile));
        // The saved expiry must lie more than 71 hours ahead, that is 71 × 3,600,000 = 255,600,000
        // ms past now.
        assertTrue(prefs().getLong("TOKEN_EXPIRY_MILLIS", 0) > System.currentTimeMillis() + 71 * 3600_000L);

        a.findViewById(R.id.btnLogout).performClick();
        // Logout removes the token from preferences and hides the dashboard content again.
        assertFalse(prefs().contains("AUTH_TOKEN"));
        assertEquals(View.GONE, a.findViewById(R.id.scrollDashboardContent).getVisibility());
        dialog().findViewById(R.id.btnCloseModal).performClick();
        // Closing the login modal while logged out finishes the activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void theMasterPinIsSetOnceAndGuardsStoppingTheEvidenceStream() throws Exception {
        loggedInUser();
        // Without a saved PIN, opening the dashboard asks for one in a single-field dialog.
        prefs().edit().remove("SECURITY_MASTER_PIN").apply();
        DashboardActivity a = open();
        answer("12");
        // "12" is refused for having fewer than four digits; the following four-digit answer is
        // saved.
        assertEquals("PIN must be at least 4 digits!", ShadowToast.getTextOfLatestToast());
        answer("4321");
        assertEquals("4321", prefs().getString("SECURITY_MASTER_PIN", ""));

        // The flag is set directly instead of starting the service, and pause then resume makes
        // the activity read it for the banner.
        SmartEvidenceService.isServiceRunning = true;
        controller.pause().resume();
        assertEquals("Evidence Stream: ACTIVE (Dual Cam & Audio)", text(a.getWindow().getDecorView(), R.id.tvRecordingStatusLabel));
        a.findViewById(R.id.btnStopRecordingPinProtected).performClick();
        answer("1111");
        // A wrong PIN leaves the service flag set.
        assertEquals("Incorrect PIN! Stop denied.", ShadowToast.getTextOfLatestToast());
        assertTrue(SmartEvidenceService.isServiceRunning);
        a.findViewById(R.id.btnStopRecordingPinProtected).performClick();
        answer("4321");
        assertEquals(SmartEvidenceService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals("Evidence Stream: STOPPED", text(a.getWindow().getDecorView(), R.id.tvRecordingStatusLabel));
        assertEquals(View.GONE, a.findViewById(R.id.btnStopRecordingPinProtected).getVisibility());
    }

    @Test
    public void safetyCircleMembersAreAddedAndDeleted() throws Exception {
        String token = loggedInUser();
        DashboardActivity a = open();
        LinearLayout circle = a.findViewById(R.id.containerCircle);
        // An empty circle holds one row without a member-name view, and the later waits use that
        // to tell empty from filled.
        await(() -> circle.getChildCount() == 1 && circle.getChildAt(0).findViewById(R.id.tvMemberName) == null);

        a.findViewById(R.id.btnAddGuardian).performClick();
        Dialog add = dialog();
        type(add, R.id.etGName, "Ravi");
        type(add, R.id.etGEmail, "ravi@example.com");
        type(add, R.id.etGMobile, "12345");
        add.findViewById(R.id.btnSaveG).performClick();
        assertEquals("Enter valid 10-digit mobile number", ShadowToast.getTextOfLatestToast());
        type(add, R.id.etGMobile, "9811111111");
        // A refused add keeps the dialog and what was typed in it.
        prefs().edit().putString("AUTH_TOKEN", "ended").apply();
        // The server refuses the token "ended", and the app reports the refusal as an expired
        // session.
        add.findViewById(R.id.btnSaveG).performClick();
        awaitToast("Session expired. Please login again.");
        assertTrue(add.isShowing());
        prefs().edit().putString("AUTH_TOKEN", token).apply();
        add.findViewById(R.id.btnSaveG).performClick();
        await(() -> circle.getChildAt(0).findViewById(R.id.tvMemberName) != null);
        assertEquals("Ravi", text(circle.getChildAt(0), R.id.tvMemberName));
        // Details read as mobile, a bullet, then email.
        assertEquals("9811111111 • ravi@example.com", text(circle.getChildAt(0), R.id.tvMemberDetails));

        circle.getChildAt(0).findViewById(R.id.btnDeleteMember).performClick();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the confirmation, the circle falls back to the nameless empty-circle row.
        await(() -> circle.getChildAt(0).findViewById(R.id.tvMemberName) == null);
    }

    @Test
    public void accessLogsListWhoOpenedTheTrackingLink() throws Exception {
        String token = loggedInUser();
        DashboardActivity a = open();
        a.findViewById(R.id.btnViewAccessLogs).performClick();
        await(() -> dialog() != null);
        assertEquals("No one has accessed your tracking link yet.", text(dialog().getWindow().getDecorView(), android.R.id.message));

        // This call passes the token as a form field rather than in the Authorization header.
        call("action=add_circle_contact", "auth_token=" + token + "&name=Ravi&email=ravi@example.com&mobile=9811111111", null);
        // Triggering an emergency makes the server print the tracking link; the regex takes
        // everything from http up to the next whitespace.
        String link = printedDuring("(http\\S+action=track\\S+)", () -> call("action=trigger_emergency", "latitude=1&longitude=2", token));
        new URL(link).openStream().close();
        // The current dialog is kept so the wait below ends only when a new one appears.
        Dialog empty = dialog();
        a.findViewById(R.id.btnViewAccessLogs).performClick();
        await(() -> dialog() != empty);
        String logs = text(dialog().getWindow().getDecorView(), android.R.id.message);
        assertTrue(logs, logs.startsWith("• ravi@example.com") && logs.endsWith("IP Address: 127.0.0.1"));
    }

    @Test
    public void theVaultFiltersByCategoryVerifiesLocalCopiesAndOpensEach() throws Exception {
        String token = loggedInUser();
        String incident = call("action=trigger_emergency", "latitude=1&longitude=2", token).get("incident_token").getAsString();
        File dir = app().getExternalFilesDir(null);
        // Each local file holds its own name as bytes, and the same bytes are uploaded, so local
        // and cloud copies start out equal.
        for (String name : new String[]{"BACK_1.jpg", "FRONT_1.jpg", "AUDIO_1.m4a", "BACK_2.mp4"}) {
            String type = name.endsWith("jpg") ? "IMAGE" : name.endsWith("mp4") ? "VIDEO" : "AUDIO";
            Files.write(new File(dir, name).toPath(), name.getBytes());
            call("action=upload_evidence&incident_token=" + incident + "&evidence_type=" + type + "&file_name=" + name, name, token);
        }
        // Changing the local audio makes it differ from its uploaded copy, and deleting the video
        // leaves only the cloud copy.
        Files.write(new File(dir, "AUDIO_1.m4a").toPath(), "changed".getBytes());
        new File(dir, "BACK_2.mp4").delete();

        DashboardActivity a = open();
        LinearLayout vault = a.findViewById(R.id.containerEvidenceList);
        await(() -> vault.getChildAt(0).findViewById(R.id.tvEvidenceType) != null);
        assertEquals(2, vault.getChildCount());
        assertTrue(text(vault.getChildAt(0), R.id.tvEvidenceHash), text(vault.getChildAt(0), R.id.tvEvidenceHash).startsWith("SHA-256 Match: "));
        vault.getChildAt(0).findViewById(R.id.btnOpenFile).performClick();
        // nextActivity skips any permission requests the click may start.
        Intent dual = nextActivity();
        assertEquals(DualPlayerActivity.class.getName(), dual.getComponent().getClassName());
        // The front and back photos of round 1 open together, passed as absolute paths.
        assertEquals(new File(dir, "FRONT_1.jpg").getAbsolutePath(), dual.getStringExtra("FRONT_URI"));
        assertEquals(new File(dir, "BACK_1.jpg").getAbsolutePath(), dual.getStringExtra("BACK_URI"));

        a.findViewById(R.id.tabCategoryAudio).performClick();
        assertEquals(R.drawable.btn_3d_primary, shadowOf(a.findViewById(R.id.tabCategoryAudio).getBackground()).getCreatedFromResId());
        assertEquals("Warning: Local file modified! Cloud Backup Available.", text(vault.getChildAt(0), R.id.tvEvidenceHash));
        vault.getChildAt(0).findViewById(R.id.btnOpenFile).performClick();
        Intent viewer = nextActivity();
        assertEquals("content://com.hs.sosnow.provider/evidence/AUDIO_1.m4a", viewer.getDataString());
        assertEquals("audio/*", viewer.getType());

        a.findViewById(R.id.tabCategoryVideo).performClick();
        assertEquals("CLOUD VAULT BACKUP", text(vault.getChildAt(0), R.id.tvStorageSourceBadge));
        vault.getChildAt(0).findViewById(R.id.btnOpenFile).performClick();
        // A cloud-only file opens from the server's uploads path for its incident.
        assertTrue(nextActivity().getDataString().endsWith("/uploads/" + incident + "/BACK_2.mp4"));

        call("action=upload_evidence&incident_token=" + incident + "&evidence_type=VIDEO&file_name=FRONT_3.mp4", "clip", token);
        a.findViewById(R.id.btnRefreshVault).performClick();
        // After refresh the video category holds two rows, the new upload joining the cloud-only
        // clip.
        await(() -> vault.getChildCount() == 2);
    }
}
