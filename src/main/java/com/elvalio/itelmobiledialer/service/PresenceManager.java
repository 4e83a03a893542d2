/*
 * Tracks which numbers watch my presence and caches the statuses my contacts send me. Watchers are
 * added and removed by incoming SUBSCRIBE requests, and each gets a NOTIFY carrying my "status"
 * preference when it subscribes, on refresh, and with expiry 0 when dropped. Both collections are
 * concurrent, because the SIP receive thread and the service change and read them at the same
 * time.
 */
package com.elvalio.itelmobiledialer.service;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/** Who watches my presence, and the statuses my contacts send me. */
public final class PresenceManager {

    private final DialerService service;
    /**
     * Copy-on-write lets refresh() iterate while onSubscribe adds or removes watchers on another
     * thread.
     */
    private final Set<String> watchers = new CopyOnWriteArraySet<String>();
    private final Map<String, String> statuses = new ConcurrentHashMap<String, String>();

    PresenceManager(DialerService service) {
        this.service = service;
    }

    private String ownStatus() {
        return service.preferences.getString("status", "");
    }

    public final boolean isSubscribed(String number) {
        return watchers.contains(number);
    }

    /** Drops the watcher and ends its subscription. */
    public final void unsubscribe(String number) {
        watchers.remove(number);
        // A NOTIFY with expires 0 tells the watcher its subscription has ended.
        service.sipProvider.sendNotify(number, ownStatus(), 0);
    }

    /** Sends my status to every watcher. */
    public final void refresh() {
        for (String number : watchers) {
            // Each refresh renews every watcher for 3600 s with the current status.
            service.sipProvider.sendNotify(number, ownStatus(), 3600);
        }
    }

    public final void onSubscribe(String number, int expires) {
        // Expires 0 is an unsubscribe: the watcher is dropped and no NOTIFY is sent; a repeated
        // subscribe only refreshes an existing entry.
        if (expires == 0) {
            watchers.remove(number);
        } else {
            watchers.add(number);
            // The subscriber gets my status at once, with the expiry it asked for.
            service.sipProvider.sendNotify(number, ownStatus(), expires);
        }
    }

    public final void onNotify(String number, String status) {
        statuses.put(number, status);
    }

    public final String getStatus(String number) {
        return statuses.get(number);
    }
}
