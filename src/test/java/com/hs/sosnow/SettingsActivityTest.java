/*
 * Exercises SettingsActivity, built afresh before each test. Call and SMS numbers are entered with
 * add(), which fills an input and clicks its button, and are checked through the JSON arrays saved
 * in prefs() and through the saved rows that row() reads from a container by index. Further tests
 * cover the priority call number, a picked contact reaching the input that asked for it, the delay
 * wheel saving TRIGGER_DELAY and helplines fetched from the server that dial when tapped.
 * Rejections are checked through the latest toast text.
 */
package com.hs.sosnow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

public class SettingsActivityTest extends AppTestBase {

    private SettingsActivity a;

    @Before
    public void open() {
        a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * The text is set before the click so the button's handler reads the new number.
     */
    private void add(int input, int button, String number) {
        ((EditText) a.findViewById(input)).setText(number);
        a.findViewById(button).performClick();
    }

    private View row(int container, int index) {
        return ((LinearLayout) a.findViewById(container)).getChildAt(index);
    }

    @Test
    public void callNumbersAreSanitisedDeduplicatedPrioritisedAndDeleted() {
        // The number is stored as 9876543210, with the +91 prefix, spaces and dash stripped; 98765
        // 43210 then reduces to the same ten digits and is refused as a duplicate.
        add(R.id.etCallInput, R.id.btnAddCall, "+91 98765-43210");
        add(R.id.etCallInput, R.id.btnAddCall, "98765 43210");
        assertEquals("Yeh number pehle se add hai", ShadowToast.getTextOfLatestToast());
        // Although ten digits long, a number starting with 5 is refused as invalid and not stored.
        add(R.id.etCallInput, R.id.btnAddCall, "5876543210");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Kripya valid 10-digit"));
        add(R.id.etCallInput, R.id.btnAddCall, "9123456789");
        // Numbers keep the order they were added in, and the first one added became the priority
        // number.
        assertEquals("[\"9876543210\",\"9123456789\"]", prefs().getString("CALL_CONTACTS", ""));
        assertEquals("9876543210", prefs().getString("PRIORITY_CALL_PHONE", ""));
        // Only the priority row shows its badge; other rows hide it.
        assertEquals(View.VISIBLE, row(R.id.containerSavedCalls, 0).findViewById(R.id.tvPriorityBadge).getVisibility());
        assertEquals(View.GONE, row(R.id.containerSavedCalls, 1).findViewById(R.id.tvPriorityBadge).getVisibility());

        row(R.id.containerSavedCalls, 1).findViewById(R.id.btnMakePriority).performClick();
        assertEquals("9123456789", prefs().getString("PRIORITY_CALL_PHONE", ""));
        // Deleting the priority number hands priority back to the remaining one, 9876543210.
        row(R.id.containerSavedCalls, 1).findViewById(R.id.btnDeleteSaved).performClick();
        assertEquals("[\"9876543210\"]", prefs().getString("CALL_CONTACTS", ""));
        assertEquals("9876543210", prefs().getString("PRIORITY_CALL_PHONE", ""));
        row(R.id.containerSavedCalls, 0).findViewById(R.id.btnDeleteSaved).performClick();
        // Deleting the last number leaves PRIORITY_CALL_PHONE stored as an empty string; the null
        // default would show through only if the key were removed.
        assertEquals("", prefs().getString("PRIORITY_CALL_PHONE", null));
    }

    @Test
    public void smsNumbersAreAddedAndDeleted() {
        add(R.id.etSmsInput, R.id.btnAddSms, "9123456789");
        add(R.id.etSmsInput, R.id.btnAddSms, "9123456789");
        assertEquals("Yeh number pehle se add hai", ShadowToast.getTextOfLatestToast());
        assertEquals("[\"9123456789\"]", prefs().getString("SMS_CONTACTS", ""));
        // Priority belongs to the call list: an SMS row shows neither its badge nor its button.
        assertEquals(View.GONE, row(R.id.containerSavedSms, 0).findViewById(R.id.tvPriorityBadge).getVisibility());
        assertEquals(View.GONE, row(R.id.containerSavedSms, 0).findViewById(R.id.btnMakePriority).getVisibility());
        row(R.id.containerSavedSms, 0).findViewById(R.id.btnDeleteSaved).performClick();
        // An emptied list is saved as [] and not removed.
        assertEquals("[]", prefs().getString("SMS_CONTACTS", ""));
    }

    @Test
    public void aPickedContactFillsTheInputForWhichItWasPicked() {
        Uri contact = Uri.parse("content://com.android.contacts/data/7");
        // The fake cursor's moveToFirst succeeds and every getString returns the formatted number,
        // so whichever column the activity reads yields it; close does nothing.
        shadowOf(a.getContentResolver()).setCursor(contact, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return "+91 99887-76655"; }
            @Override public void close() { }
        });
        a.findViewById(R.id.btnPickSmsContact).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result is delivered with RESULT_OK and the contact URI; the number arrives
        // sanitised to 9988776655 in the SMS input only, and the call input stays empty.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals("9988776655", ((EditText) a.findViewById(R.id.etSmsInput)).getText().toString());
        assertEquals("", ((EditText) a.findViewById(R.id.etCallInput)).getText().toString());
    }

    @Test
    public void theDelayWheelSavesAtOnce() throws Exception {
        NumberPicker wheel = a.findViewById(R.id.pickerTimerSeconds);
        // The wheel spans 1 to 10 seconds and starts at 2.
        assertEquals(1, wheel.getMinValue());
        assertEquals(10, wheel.getMaxValue());
        assertEquals(2, wheel.getValue());
        // As a user's scroll does: the value changes and the listener hears of it.
        Method scroll = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        scroll.setAccessible(true);
        scroll.invoke(wheel, 7, true);
        // Choosing 7 saves TRIGGER_DELAY at once and updates the label, with no separate save
        // step.
        assertEquals(7, prefs().getInt("TRIGGER_DELAY", 0));
        assertEquals("Selected: 7 Seconds", ((TextView) a.findViewById(R.id.tvTimerLabel)).getText().toString());
    }

    @Test
    public void helplinesFromTheServerAreListedAndATapDialsOne() throws Exception {
        LinearLayout list = a.findViewById(R.id.containerHelplines);
        // Helplines arrive from the server, so the list is polled until it has rows; the first row
        // reads National Emergency: 112.
        await(() -> list.getChildCount() > 0);
        TextView first = (TextView) list.getChildAt(0);
        assertEquals("• National Emergency: 112", first.getText().toString());
        first.performClick();
        Intent dial = nextActivity();
        // A helpline tap opens the dialer with ACTION_DIAL and does not place the call with
        // ACTION_CALL.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:112", dial.getDataString());
    }
}
