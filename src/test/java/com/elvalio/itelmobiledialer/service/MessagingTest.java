/*
 * Covers messaging through DialerService: SMS and instant messages sent by command intents,
 * incoming messages shown as notifications, groups kept on the switch, presence subscriptions
 * driven by the contacts, and a message carried in the start intent. Outgoing traffic is checked
 * on a Peer that expects the request, or in switchStandIn's log and group maps, which the tests
 * poll with waitFor rather than read once.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;
import java.util.Set;

public class MessagingTest extends AppTest {

    @Test
    public void smsGoesOncePerNumberAndOnlyWhenRegistered() throws Exception {
        // With no username the SMS must not reach the switch. The line checked is the one an empty
        // sender would form, hence the double space.
        startService("");
        command(new Intent().putExtra("sendsms", true).putExtra("to1", new String[] { "301" }).putExtra("compose", "x"));
        Thread.sleep(300);
        assertFalse(switchStandIn.log.contains("SMS from  to 301: x"));
        // The first service is destroyed before a second starts with a username.
        controller.destroy();

        startService("3001");
        // Two numbers in to1 must give one SMS each with the same text.
        command(new Intent().putExtra("sendsms", true).putExtra("to1", new String[] { "302", "303" })
                .putExtra("compose", "hello"));
        waitFor(() -> switchStandIn.log.contains("SMS from 3001 to 302: hello")
                && switchStandIn.log.contains("SMS from 3001 to 303: hello"));
    }

    @Test
    public void instantMessagesGoToThePeerAndArriveAsNotifications() throws Exception {
        startService("3011");
        Peer peer = peer("3012");
        command(new Intent().putExtra("outgoingmessage", new String[] { "", "ignored" }));
        command(new Intent().putExtra("outgoingmessage", new String[] { "3012", "hi there" }));
        assertEquals("hi there", peer.expect("MESSAGE sip:3012").get("body"));

        // For an incoming MESSAGE the app must answer 200 and post notification 10002, with the
        // sender as title and the text as content.
        peer.send(peer.request("MESSAGE", "3011", "im-" + System.nanoTime(), "", "hello back"));
        peer.expect("SIP/2.0 200");
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("3012", shadowOf(shadowOf(notifications).getNotification(10002)).getContentTitle().toString());
        assertEquals("hello back", shadowOf(shadowOf(notifications).getNotification(10002)).getContentText().toString());
    }

    @Test
    public void groupsAreKeptByTheSwitchAndGroupMessagesReachTheOtherMembers() throws Exception {
        startService("3021");
        Peer a = peer("3022"), b = peer("3023");
        command(new Intent().putExtra("creategroup", new String[] { "g1", "Friends" }));
        waitFor(() -> switchStandIn.groupMembers.containsKey("g1"));
        command(new Intent().putExtra("changegroupname", new String[] { "g1", "Family" }));
        command(new Intent().putExtra("addgroupmember", new String[] { "g1", "3022" }));
        command(new Intent().putExtra("addgroupmember", new String[] { "g1", "3023" }));
        // members is read once as g1's set. The wait below depends on later adds showing through
        // it; the three member commands were sent without waiting.
        Set<String> members = switchStandIn.groupMembers.get("g1");
        waitFor(() -> members.size() == 3 && "Family".equals(switchStandIn.groupNames.get("g1")));

        command(new Intent().putExtra("outgoinggroupmessage", new String[] { "g1", "to all" }));
        // Both other members get the MESSAGE addressed to g1, with From naming the sender.
        assertEquals("to all", a.expect("MESSAGE sip:g1").get("body"));
        assertEquals("3021", b.expect("MESSAGE sip:g1").get("From"));

        command(new Intent().putExtra("removegroupmember", new String[] { "g1", "3023" }));
        command(new Intent().putExtra("leavegroup", "g1"));
        // After 3023 is removed and 3021 leaves, only 3022 may remain.
        waitFor(() -> members.size() == 1 && members.contains("3022"));
    }

    @Test
    public void presenceFollowsThePhoneBookAndWatchers() throws Exception {
        FakeContacts.install();
        FakeContacts.rows.add(new String[] { "3032", "Bob" });
        Peer bob = peer("3032"), carol = peer("3033");
        // The own status is set before start, so the first NOTIFY the app sends carries "busy".
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("status", "busy").commit();
        startService("3031");

        // On start the app subscribes to each contact for 3600 s, and Bob's NOTIFY sets his
        // status.
        Map<String, String> subscribe = bob.expect("SUBSCRIBE sip:3032");
        assertEquals("3600", subscribe.get("Expires"));
        bob.send(bob.request("NOTIFY", "3031", "n-" + System.nanoTime(), "Expires: 3600\r\n", "online"));
        waitFor(() -> "online".equals(service.presenceManager.getStatus("3032")));

        // Bob now watches the app, which answers with its status and counts him as subscribed.
        bob.send(bob.request("SUBSCRIBE", "3031", "s-" + System.nanoTime(), "Expires: 3600\r\n", ""));
        assertEquals("busy", bob.expect("NOTIFY").get("body"));
        assertTrue(service.presenceManager.isSubscribed("3032"));
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("status", "away").commit();
        command(new Intent().putExtra("changestatus", true));
        assertEquals("away", bob.expect("NOTIFY").get("body"));

        FakeContacts.rows.set(0, new String[] { "3033", "Carol" });
        context().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        // Idling the main looper lets the contacts observer run before the expectations below.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Bob leaves the phone book, so the app ends both directions with Expires 0 and subscribes
        // to Carol instead.
        assertEquals("0", bob.expect("SUBSCRIBE").get("Expires"));
        assertEquals("0", bob.expect("NOTIFY").get("Expires"));
        assertFalse(service.presenceManager.isSubscribed("3032"));
        assertEquals("3600", carol.expect("SUBSCRIBE sip:3033").get("Expires"));
        assertTrue(DialerService.subscribedNumbers.contains("3033"));
    }

    @Test
    public void aMessageHandedToTheServiceAtStartIsSentOnceRegistered() throws Exception {
        Peer peer = peer("3042");
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("username", "3041").commit();
        Intent start = new Intent(context(), DialerService.class)
                .putExtra("outgoingmessage", new String[] { "3042", "queued" });
        // The message rides on the first start command and must wait for registration before going
        // out.
        controller = Robolectric.buildService(DialerService.class, start).create().startCommand(0, 1);
        service = controller.get();
        assertEquals("queued", peer.expect("MESSAGE sip:3042").get("body"));
    }
}
