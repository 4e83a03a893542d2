/*
 * Runs as the long-lived Android service that owns the signalling stack and the app state shared
 * by activities and receivers. onCreate loads switch settings from resources into a StunInfo
 * before it builds the SIPProvider, which reads them. It then registers the command broadcast
 * receiver, the outgoing-call receiver, the call-state listener and the contacts observer, loads
 * contacts in the background, and goes foreground. Static fields are set and read by other
 * classes. onStartCommand queues an outgoing IM for DialerStartupWaiter, and the package-private
 * methods carry out commands by calling the SIPProvider.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.dialer.ComposeActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.CallNotifier;
import com.elvalio.itelmobiledialer.util.PhoneBook;
import com.elvalio.mobiledialer.geovoiz.naztel_66430.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class DialerService extends Service {

    /** The action of the broadcasts that DialerCommandReceiver carries out. */
    public static final String ACTION_DIALER_COMMAND = "com.elvalio.itelmobiledialer.DIALER_COMMAND";

    /**
     * Set in onCreate, so it is only usable once the service has been created.
     */
    static Context serviceContext;
    /**
     * Volatile so that swapping in a whole new PhoneBook is seen by every thread.
     */
    public static volatile PhoneBook phoneBook = new PhoneBook();
    static final Object contactsLock = new Object();
    /**
     * Collects the numbers whose presence has been subscribed; it is synchronized because
     * receivers and worker threads reach it.
     */
    public static final Set<String> subscribedNumbers = Collections.synchronizedSet(new HashSet<String>());
    public static volatile boolean gsmCallActive;
    public static volatile boolean bypassNextOutgoingCall;
    public static volatile boolean interceptOutgoingCalls;

    public SIPProvider sipProvider;
    public StunInfo stunInfo;
    public PresenceManager presenceManager;
    Handler handler;
    SharedPreferences preferences;
    long lastContactChangeTime;
    long lastSyncTime;
    /**
     * 5000 ms, five seconds.
     */
    final long syncInterval = 5000L;

    /**
     * Holds the message taken from the last start intent for DialerStartupWaiter to send; a newer
     * intent overwrites it.
     */
    String pendingMessageTo;
    String pendingMessageText;
    boolean pendingMessageIsGroup;

    private DialerCommandReceiver commandReceiver;
    private OutgoingCallReceiver outgoingCallReceiver;
    private CallStateListener callStateListener;
    private ContactsObserver contactsObserver;

    /**
     * Each of these requests is a MESSAGE with an X-Kind of signup, voicecall or pin, addressed to
     * the country code plus the phone number.
     */
    final Runnable signupRunnable = new Runnable() {
        public void run() {
            sipProvider.sendSignupRequest("signup", getSignupNumber(), "");
        }
    };

    final Runnable voiceCallRunnable = new Runnable() {
        public void run() {
            sipProvider.sendSignupRequest("voicecall", getSignupNumber(), "");
        }
    };

    final Runnable pinVerificationRunnable = new Runnable() {
        public void run() {
            // The PIN is read from preferences when the runnable runs, not when it is created.
            sipProvider.sendSignupRequest("pin", getSignupNumber(), preferences.getString("pin", ""));
        }
    };

    final Runnable statusChangeRunnable = new Runnable() {
        public void run() {
            presenceManager.refresh();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        serviceContext = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        handler = new Handler();

        Resources res = getResources();
        stunInfo = new StunInfo();
        // This must happen before the SIPProvider is built, because its constructor copies
        // service.stunInfo into its static config and opens the socket to SWITCH_IP.
        stunInfo.SWITCH_IP.set(res.getString(R.string.switch_ip));
        stunInfo.SWITCH_PORT = res.getInteger(R.integer.switch_port);
        stunInfo.IM = res.getBoolean(R.bool.im);
        stunInfo.IVR_EXTENSION.set(res.getString(R.string.ivr_extension));
        stunInfo.VOICE_MAIL_EXTENSION.set(res.getString(R.string.voice_mail_extension));
        stunInfo.SUPPORT_EXTENSION.set(res.getString(R.string.support_extension));

        // Built before the SIPProvider so that incoming SUBSCRIBE and NOTIFY requests find it
        // ready.
        presenceManager = new PresenceManager(this);
        sipProvider = new SIPProvider(this);

        commandReceiver = new DialerCommandReceiver(this);
        registerReceiver(commandReceiver, new IntentFilter(ACTION_DIALER_COMMAND));
        outgoingCallReceiver = new OutgoingCallReceiver(this);
        registerReceiver(outgoingCallReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
        callStateListener = new CallStateListener(this);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
        contactsObserver = new ContactsObserver(this);
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
        // Contacts load off the main thread; onContactsLoaded follows from that task.
        new ContactsLoadTask(this).execute();

        CallNotifier.getInstance(this).startForegroundNotification(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts this sticky service, so there is nothing to
        // queue.
        if (intent != null) {
            String[] message = intent.getStringArrayExtra("outgoingmessage");
            // The group flag is true whenever "outgoingmessage" is absent; ComposeActivity's IM
            // has that extra, so it is sent as a non-group message.
            pendingMessageIsGroup = message == null;
            if (pendingMessageIsGroup) {
                message = intent.getStringArrayExtra("outgoinggroupmessage");
            }
            // Requires a non-empty recipient; message[1] is the text and may be null, which
            // becomes an empty body when sent.
            if (message != null && message[0] != null && message[0].length() != 0) {
                pendingMessageTo = message[0];
                pendingMessageText = message[1];
                // Each queued message starts its own waiter thread.
                new Thread(new DialerStartupWaiter(this)).start();
            }
        }
        // Asks the system to restart the service after it is killed, with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Undoes each registration made in onCreate before the provider is shut down.
        unregisterReceiver(commandReceiver);
        unregisterReceiver(outgoingCallReceiver);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callStateListener,
                PhoneStateListener.LISTEN_NONE);
        getContentResolver().unregisterContentObserver(contactsObserver);
        sipProvider.shutdown();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** With IM on, watches the presence of every number in the phone book. */
    final void onContactsLoaded() {
        // Each number gets a SUBSCRIBE with Expires 3600 and is recorded in subscribedNumbers.
        if (stunInfo.IM) {
            for (String number : phoneBook.getNumbers()) {
                subscribedNumbers.add(number);
                sipProvider.sendPresenceSubscription(number, 0);
            }
        }
    }

    /** Results of the account requests that the user must see. */
    public final void onMessageResult(String kind, int code, String number, String body) {
        // A successful PIN stores the confirmed number as the username, which makes register()
        // send a REGISTER, since it skips empty usernames.
        if ("pin".equals(kind) && code == 200) {
            preferences.edit().putString("username", number).commit();
            sipProvider.register();
        } else if ("pin".equals(kind) && code == 403) {
            showToast(getString(R.string.wrong_pin));
        } else if ("rate".equals(kind) && code == 200) {
            // The body is split on spaces; the first two words fill the rate and duration in the
            // message.
            String[] rate = body.split(" ");
            showToast(getString(R.string.rate_duration, number, rate[0], rate[1]));
        }
    }

    private void showToast(final String text) {
        // Posted to the handler made on the main thread in onCreate, because results arrive on the
        // SIP receive thread.
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(DialerService.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public final String getOwnNumber() {
        return preferences.getString("username", "");
    }

    /**
     * Concatenates without a separator: "12" and "345" give "12345".
     */
    private String getSignupNumber() {
        return preferences.getString("countrycode", "") + preferences.getString("phonenumber", "");
    }

    final void showNumber(String number) {
        Intent intent = new Intent(this, RootActivity.class);
        intent.putExtra("shownumber", number);
        // SINGLE_TOP delivers to a RootActivity already on top through onNewIntent instead of
        // opening a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /** Calls the number; an empty one answers the ringing call. */
    final void startCall(String number) {
        // An empty number is the answer command; acceptCall() does nothing unless a call is
        // ringing in.
        if (number.length() == 0) {
            sipProvider.acceptCall();
        } else {
            sipProvider.call(number);
        }
    }

    final void rejectCall() {
        sipProvider.rejectCall();
    }

    final void startSms(String number) {
        startCompose(number, false);
    }

    final void startIms(String number) {
        startCompose(number, true);
    }

    private void startCompose(String number, boolean im) {
        Intent intent = new Intent(this, ComposeActivity.class);
        intent.putExtra("number", number);
        intent.putExtra("im", im);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    final void requestRateDuration(String number) {
        sipProvider.requestRate(number);
    }

    final void restartSipProvider() {
        // The new provider reopens its sockets and sends REGISTER again from its constructor.
        sipProvider.shutdown();
        sipProvider = new SIPProvider(this);
    }

    final void startRegistration() {
        sipProvider.register();
    }
}
