/*
 * Base for Robolectric tests that run DialerService in the test JVM against a SwitchStandIn
 * listening on UDP port 5070. The switch is started once and kept in a static field. Every test
 * gets static app state reset in @Before and its service and peer sockets released in @After.
 * Tests call startService, then drive the app with command broadcasts and poll with waitFor, which
 * idles the main looper between checks. Peer plays a second SIP user over real UDP sockets, and
 * FakeContacts serves the device contacts from a static list of rows.
 */
package com.elvalio.itelmobiledialer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.elvalio.itelmobiledialer.media.AudioPlayerThread;
import com.elvalio.itelmobiledialer.media.RingtonePlayer;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallNotifier;
import com.elvalio.itelmobiledialer.util.PhoneBook;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import softswitch.SwitchStandIn;

/** Runs the app's service against the switch stand-in in this JVM (port 5070, as config.xml says). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Static so that, across test instances, the switch is made and port 5070 is taken only once.
     */
    protected static SwitchStandIn switchStandIn;
    protected ServiceController<DialerService> controller;
    protected DialerService service;
    /**
     * Peers made by this test, closed in stopService.
     */
    private final List<Peer> peers = new ArrayList<>();

    @Before
    public void startSwitchAndResetStatics() throws Exception {
        if (switchStandIn == null) {
            switchStandIn = new SwitchStandIn(5070);
            new Thread(switchStandIn, "switch").start();
        }
        // The old player thread is stopped, interrupted and joined for up to one second before the
        // log is cleared, so its last lines are written before ShadowLog.clear and stay out of the
        // next test's played() list.
        AudioPlayerThread player = (AudioPlayerThread) resetSingleton(AudioPlayerThread.class);
        if (player != null) {
            player.stopAndRelease();
            player.interrupt();
            player.join(1000);
            ShadowLog.clear();
        }
        // Set below any sequence MediaTest feeds, since those start at 1, so its waits on
        // lastPlayedSequence cannot pass on a previous test's value.
        AudioPlayerThread.lastPlayedSequence = -1;
        resetSingleton(CallNotifier.class);
        SIPProvider.registered = false;
        SIPProvider.gsmCallInterrupted = false;
        RingtonePlayer.isRinging = false;
        // A fresh PhoneBook and cleared statics keep contacts, subscriptions and the bypass flag
        // from carrying over between tests.
        DialerService.phoneBook = new PhoneBook();
        DialerService.subscribedNumbers.clear();
        DialerService.bypassNextOutgoingCall = false;
        FakeContacts.rows.clear();
        // Robolectric's host has no default ringtone to play
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo());
    }

    // Both singletons keep the context of the test that made them
    private static Object resetSingleton(Class<?> type) throws Exception {
        // Works only for classes with a static field named instance. The old value is returned so
        // the caller can shut it down, and it is null when none was made.
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }

    @After
    public void stopService() {
        // controller is null when the test never called startService.
        if (controller != null) {
            controller.destroy();
        }
        // Closing both sockets of every peer frees their ports and ends any receive blocked on
        // them.
        for (Peer peer : peers) {
            peer.socket.close();
            peer.media.close();
        }
    }

    protected static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    protected DialerService startService(String username) {
        // The username is committed before the service is created. An empty one skips the wait for
        // registration, which MediaTest and the signup test rely on.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("username", username).commit();
        controller = Robolectric.buildService(DialerService.class).create();
        service = controller.get();
        if (!username.isEmpty()) {
            waitFor(() -> SIPProvider.registered);
        }
        return service;
    }

    /** Sends one command the way the app's screens do. */
    protected static void command(Intent extras) {
        // setAction changes and returns the caller's own intent; idling the main looper delivers
        // the broadcast before this returns.
        context().sendBroadcast(extras.setAction(DialerService.ACTION_DIALER_COMMAND));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper each round so that main-thread work
     * posted by the service can run. The timeout fails through assertTrue, whose AssertionError is
     * an Error and so passes the catch unchanged; exceptions thrown by the condition or by sleep
     * are wrapped in an AssertionError.
     */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("condition not met in time", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The peer is registered at the switch before this returns and is recorded for closing after
     * the test.
     */
    protected Peer peer(String number) throws Exception {
        Peer peer = new Peer(number);
        peers.add(peer);
        return peer;
    }

    /** Another SIP user registered at the switch, driven by the test. */
    protected static final class Peer {
        public final String number;
        /**
         * Both sockets bind to free local ports; socket carries SIP, and media is the port
         * announced by sdp().
         */
        public final DatagramSocket socket = new DatagramSocket();
        public final DatagramSocket media = new DatagramSocket();

        Peer(String number) throws Exception {
            this.number = number;
            socket.connect(new InetSocketAddress("127.0.0.1", 5070));
            socket.setSoTimeout(10000);
            media.setSoTimeout(5000);
            // Registration uses Call-ID reg-<number>, e.g. reg-4012; the constructor throws
            // SocketTimeoutException if no datagram comes within 10 s.
            send(request("REGISTER", number, "reg-" + number, "", ""));
            expect("SIP/2.0 200");
        }

        /**
         * headers is inserted as-is before Content-Length, so it must be empty or end with CRLF.
         */
        public String request(String method, String target, String callId, String headers, String body) {
            return method + " sip:" + target + " SIP/2.0\r\nFrom: " + number + "\r\nTo: " + target + "\r\nCall-ID: "
                    + callId + "\r\nCSeq: 1 " + method + "\r\n" + headers + "Content-Length: " + body.length()
                    + "\r\n\r\n" + body;
        }

        public String sdp() {
            return "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio " + media.getLocalPort() + " RTP/AVP 18 101\r\n";
        }

        public void send(String text) throws Exception {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length));
        }

        /**
         * Copies From, To, Call-ID and CSeq from the parsed request; the reason phrase is always
         * Reply.
         */
        public void reply(Map<String, String> request, int code, String body) throws Exception {
            send("SIP/2.0 " + code + " Reply\r\nFrom: " + request.get("From") + "\r\nTo: " + request.get("To")
                    + "\r\nCall-ID: " + request.get("Call-ID") + "\r\nCSeq: " + request.get("CSeq")
                    + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
        }

        /** The next message that starts so, skipping others. */
        public Map<String, String> expect(String start) throws Exception {
            // A datagram longer than 2048 bytes is cut to the buffer, because DatagramSocket drops
            // the excess. Reusing the buffer works since each datagram becomes a String before the
            // next receive.
            byte[] buffer = new byte[2048];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                // Throws SocketTimeoutException when no datagram arrives within the socket
                // timeout; each skipped message starts the wait again.
                socket.receive(packet);
                Map<String, String> message = SwitchStandIn.parse(
                        new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
                // Matches the start entry of SwitchStandIn.parse by prefix, so "SIP/2.0 200"
                // matches any 200 response.
                if (message.get("start").startsWith(start)) {
                    return message;
                }
            }
        }

        /** Whether any message that starts so comes within the time. */
        public boolean receives(String start, int millis) throws Exception {
            // The timeout applies to each receive, so skipped messages can stretch the total wait
            // past millis. finally restores the 10 s default even when expect throws.
            socket.setSoTimeout(millis);
            try {
                expect(start);
                return true;
            } catch (SocketTimeoutException e) {
                return false;
            } finally {
                socket.setSoTimeout(10000);
            }
        }
    }

    /** The device's contacts: rows of number and name. */
    public static final class FakeContacts extends ContentProvider {
        public static final List<String[]> rows = new ArrayList<>();

        /**
         * Registers the provider under the com.android.contacts authority so that the app's
         * ContactsContract queries reach it.
         */
        public static void install() {
            Robolectric.buildContentProvider(FakeContacts.class).create("com.android.contacts");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Without a projection all three columns are returned. _id, data1 and display_name are
            // the ContactsContract column names for a row id, Phone.NUMBER and DISPLAY_NAME.
            String[] columns = projection != null ? projection : new String[] { "_id", "data1", "display_name" };
            MatrixCursor cursor = new MatrixCursor(columns);
            // Only phone_lookup paths filter rows; their last path segment is the decoded number,
            // and other URIs get every row.
            String lookup = uri.getPath().startsWith("/phone_lookup/") ? uri.getLastPathSegment() : null;
            for (int i = 0; i < rows.size(); i++) {
                String[] row = rows.get(i);
                // A row matches when its digits equal the lookup's digits: "+44 7700-900001"
                // matches a lookup of 447700900001.
                if (lookup != null && !row[0].replaceAll("\\D", "").equals(lookup.replaceAll("\\D", ""))) {
                    continue;
                }
                Object[] values = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    // _id is the row's index in rows, which getContactPhoto then uses as the
                    // contact id; any other column gets null.
                    values[c] = columns[c].equals("_id") ? (Object) i
                            : columns[c].equals("data1") ? row[0] : columns[c].equals("display_name") ? row[1] : null;
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
