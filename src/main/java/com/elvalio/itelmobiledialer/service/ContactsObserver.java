/*
 * Reacts to changes in the contacts database by posting a SubscriptionSyncTask to the service
 * handler. It does so only while instant messaging is enabled or no StunInfo exists, and only
 * while the SIP provider is registered.
 */
package com.elvalio.itelmobiledialer.service;

import android.database.ContentObserver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class ContactsObserver extends ContentObserver {
    ContactsObserver(DialerService service) {
        super(null);
        this.service = service;
    }

    public boolean deliverSelfNotifications() {
        return true;
    }

    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if ((service.stunInfo == null || service.stunInfo.IM) && service.sipProvider != null && SIPProvider.registered) {
            service.lastContactChangeTime = System.currentTimeMillis();
            // A change that comes within syncInterval ms of the last sync posts nothing, though
            // its time is still recorded.
            if (service.lastContactChangeTime - service.lastSyncTime > service.syncInterval) {
                service.handler.post(new SubscriptionSyncTask(this));
                service.lastSyncTime = System.currentTimeMillis();
            }
        }
    }

    final DialerService service;
}
