/*
 * Checks service start-up. Launching RootActivity asks for DialerService, which registers the
 * username from preferences, loads contacts, posts its foreground notification and listens for
 * dialer commands and outgoing calls. Other tests cover starting without a username, the restart
 * and registration commands, and the flag that follows GSM call state.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.elvalio.itelmobiledialer.AppTest;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.SocketAddress;

public class StartTest extends AppTest {

    @Test
    public void launchStartsTheServiceWhichRegistersLoadsContactsAndShowsItsNotification() throws Exception {
        FakeContacts.install();
        // Numbers are kept as digits only, so "+1 (555) 010-0001" must appear as "15550100001".
        FakeContacts.rows.add(new String[] { "+1 (555) 010-0001", "Ann" });
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("username", "1001").commit();
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        // Robolectric records the start request without running the service, so the test builds
        // the service from that same intent.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(DialerService.class.getName(), started.getComponent().getClassName());

        controller = Robolectric.buildService(DialerService.class, started).create().startCommand(0, 1);
        service = controller.get();
        waitFor(() -> SIPProvider.registered);
        assertTrue(switchStandIn.registered.containsKey("1001"));
        waitFor(() -> DialerService.phoneBook.getNumbers().contains("15550100001"));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Mobile Dialer", shadowOf(notification).getContentTitle().toString());
        assertEquals("connected", shadowOf(notification).getContentText().toString());
        assertTrue(shadowOf(context()).hasReceiverForIntent(new Intent(DialerService.ACTION_DIALER_COMMAND)));
        assertTrue(shadowOf(context()).hasReceiverForIntent(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)));
    }

    @Test
    public void withoutUsernameTheServiceStartsAndDoesNotRegister() throws Exception {
        // Earlier registrations are cleared so an empty map proves this service sent none; the
        // sleep leaves time for one that must not happen.
        switchStandIn.registered.clear();
        startService("");
        Thread.sleep(300);
        assertFalse(SIPProvider.registered);
        assertTrue(switchStandIn.registered.isEmpty());
    }

    @Test
    public void restartAndRegistrationCommandsRegisterAgain() throws Exception {
        startService("1002");
        SIPProvider first = service.sipProvider;
        SocketAddress firstAddress = switchStandIn.registered.get("1002");

        // Restarting must build a new SIPProvider that registers again from a new address.
        command(new Intent().putExtra("restart_sip_provider", true));
        assertNotSame(first, service.sipProvider);
        waitFor(() -> SIPProvider.registered && !firstAddress.equals(switchStandIn.registered.get("1002")));

        // After clearing, start_registration alone must register 1002 again.
        switchStandIn.registered.clear();
        command(new Intent().putExtra("start_registration", true));
        waitFor(() -> switchStandIn.registered.containsKey("1002"));
    }

    @Test
    public void aGsmCallSetsGsmCallActive() {
        startService("1003");
        TelephonyManager telephony = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // The flag is read straight after each state change, with no wait.
        assertTrue(DialerService.gsmCallActive);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(DialerService.gsmCallActive);
    }
}
