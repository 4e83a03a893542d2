/*
 * Drives DialerService through its command broadcasts and checks what reaches the SwitchStandIn, a
 * Peer, the shared preferences, toasts or started activities. The tests cover the signup and PIN
 * flow, the rate query, the screens for showing a number and writing SMS and IM, the takeover of
 * native outgoing calls, and the country list. Robolectric only records the activities the service
 * starts, so nextActivity builds them from the recorded intent, and a started-service intent is
 * handed to onStartCommand by hand.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppTest;
import com.elvalio.itelmobiledialer.dialer.ComposeActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.mobiledialer.geovoiz.naztel_66430.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    private static void request(String type) {
        // Each call sends a requesttype command and idles the main looper.
        command(new Intent().putExtra("requesttype", type));
    }

    /** Starts the activity the service asked for, with its intent. */
    private static <T extends Activity> T nextActivity(Class<T> type) {
        // Intents for other classes are taken off the queue and dropped on the way; setup runs the
        // activity through create, start and resume.
        Intent intent = shadowOf(context()).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(type.getName())) {
            intent = shadowOf(context()).getNextStartedActivity();
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void signupMakesAPinThatRegistersTheNumberAndAWrongPinIsToldAndRefused() throws Exception {
        // Country code and number are joined into the account number 447700900001, the key under
        // which the switch files the PIN.
        preferences().edit().putString("countrycode", "44").putString("phonenumber", "7700900001").commit();
        startService("");
        request("signup");
        waitFor(() -> switchStandIn.pins.containsKey("447700900001"));
        // The voicecall request makes the switch log a voice call line holding that PIN.
        request("voicecall");
        waitFor(() -> switchStandIn.log.contains("Voice call to 447700900001: your PIN is "
                + switchStandIn.pins.get("447700900001")));

        // A wrong PIN must give the toast and leave the app unregistered before the right one is
        // tried.
        preferences().edit().putString("pin", "wrong").commit();
        request("pinverification");
        waitFor(() -> "Wrong PIN".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(SIPProvider.registered);

        preferences().edit().putString("pin", switchStandIn.pins.get("447700900001")).commit();
        request("pinverification");
        waitFor(() -> SIPProvider.registered);
        // Success also stores the full number as the username.
        assertEquals("447700900001", preferences().getString("username", ""));
    }

    @Test
    public void rateAndDurationAreShown() {
        startService("4001");
        command(new Intent().putExtra("get_rate_duration", "8801711000000"));
        waitFor(() -> "8801711000000: 0.04 per minute, 250 minutes".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void screensShowTheNumberAndComposeSmsAndIm() throws Exception {
        startService("4011");
        // The peer registers as 4012, so the IM has a user to reach.
        Peer peer = peer("4012");
        command(new Intent().putExtra("shownumber", "4099"));
        RootActivity root = nextActivity(RootActivity.class);
        ViewGroup content = (ViewGroup) root.findViewById(android.R.id.content);
        // RootActivity shows the number in the first child of its content view.
        assertEquals("4099", ((TextView) content.getChildAt(0)).getText().toString());

        for (String kind : new String[] { "startsms", "startims" }) {
            command(new Intent().putExtra(kind, "4012"));
            ComposeActivity compose = nextActivity(ComposeActivity.class);
            // In the form, child 1 is the text field and child 2 is the control that sends and
            // closes the screen.
            ViewGroup form = (ViewGroup) ((ViewGroup) compose.findViewById(android.R.id.content)).getChildAt(0);
            ((EditText) form.getChildAt(1)).setText("text by " + kind);
            form.getChildAt(2).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(compose.isFinishing());
        }
        // The SMS reaches the switch on its own, while the IM leaves as a service intent carrying
        // outgoingmessage.
        waitFor(() -> switchStandIn.log.contains("SMS from 4011 to 4012: text by startsms"));
        Intent im = shadowOf(context()).getNextStartedService();
        while (!im.hasExtra("outgoingmessage")) {
            im = shadowOf(context()).getNextStartedService();
        }
        // Robolectric only records startService, so the intent is passed to onStartCommand here; 2
        // serves only as a start id.
        service.onStartCommand(im, 0, 2);
        assertEquals("text by startims", peer.expect("MESSAGE sip:4012").get("body"));
    }

    private static String placeNativeCall(String number) {
        // Sends NEW_OUTGOING_CALL as an ordered broadcast with the number as the initial result
        // data, and returns the result data after every receiver has run: null means the app took
        // the call, and the unchanged number means the call went through.
        String[] result = new String[1];
        context().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, number), null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    private static void answerDialogue(int button) {
        // Starts the dialogue activity the service asked for and clicks the given button of the
        // newest alert dialog.
        nextActivity(OutgoingCallDialogue.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nativeCallsAreTakenOverWhenIntegratedAndPassOtherwise() throws Exception {
        startService("4021");
        Peer peer = peer("4022");
        // 4022 is taken over, the positive button sends an INVITE to the peer, and rejectcall then
        // ends the call.
        assertNull(placeNativeCall("4022"));
        answerDialogue(DialogInterface.BUTTON_POSITIVE);
        peer.expect("INVITE sip:4022");
        command(new Intent().putExtra("rejectcall", true));

        // The negative button sets the bypass flag and starts an ACTION_CALL; the flag lets
        // exactly the next native call through and is then cleared.
        assertNull(placeNativeCall("5550100"));
        answerDialogue(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(DialerService.bypassNextOutgoingCall);
        assertEquals(Intent.ACTION_CALL, shadowOf(context()).getNextStartedActivity().getAction());
        assertEquals("5550100", placeNativeCall("5550100"));
        assertFalse(DialerService.bypassNextOutgoingCall);

        // Cleared so that the null check below sees only activities started by the last call.
        shadowOf(context()).clearNextStartedActivities();
        // With integratewithdialer set to a value other than R.id.integrate_native_yes, here that
        // id plus one, the native call goes through with no dialogue.
        preferences().edit().putInt("integratewithdialer", R.id.integrate_native_yes + 1).commit();
        assertEquals("5550101", placeNativeCall("5550101"));
        assertNull(shadowOf(context()).getNextStartedActivity());
    }

    @Test
    public void countryListShowsNamesAndFlagsAndATapStoresTheCode() {
        CountrySelectionActivity activity = Robolectric.buildActivity(CountrySelectionActivity.class).setup().get();
        ListView list = activity.getListView();
        // The adapter shows four countries here, one row per entry in the resource arrays.
        assertEquals(4, list.getAdapter().getCount());
        ViewGroup row = (ViewGroup) list.getAdapter().getView(1, null, list);
        assertEquals("Germany", ((TextView) row.findViewById(R.id.country_name_textview)).getText().toString());
        assertTrue(((ImageView) row.findViewById(R.id.country_flag_imageview)).getDrawable() != null);
        // Tapping row 1, Germany, stores 49 and closes the list.
        list.performItemClick(row, 1, 1);
        assertEquals("49", preferences().getString("countrycode", ""));
        assertTrue(activity.isFinishing());
    }
}
