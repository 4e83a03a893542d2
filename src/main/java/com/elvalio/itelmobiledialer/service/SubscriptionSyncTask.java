package com.elvalio.itelmobiledialer.service;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.SubscriptionHelper;

import java.util.ArrayList;

final class SubscriptionSyncTask implements Runnable {
    SubscriptionSyncTask(ContactsObserver observer) {
        this.observer = observer;
    }

    public final void run() {
        ArrayList contactNumbers = new ArrayList(SubscriptionHelper.getContactNumbers(DialerService.serviceContext));
        ArrayList removedNumbers = new ArrayList(DialerService.phoneBook.getNumbers());
        // Numbers no longer present in the contacts are unsubscribed
        removedNumbers.removeAll(contactNumbers);
        for (int k = 0; k < removedNumbers.size(); k++) {
            DialerService.phoneBook.removeContact((String) removedNumbers.get(k));
            DialerService.subscribedNumbers.remove(removedNumbers.get(k));
            observer.service.sipProvider.sendPresenceSubscription((String) removedNumbers.get(k), 1);
            if (observer.service.presenceManager.isSubscribed((String) removedNumbers.get(k))) {
                observer.service.presenceManager.unsubscribe((String) removedNumbers.get(k));
                Log.i("jdoe", (new StringBuilder("jdoe testing sending unsubsribe")).append((String) removedNumbers.get(k)).toString());
            }
        }

        // Newly added contact numbers are subscribed
        contactNumbers.removeAll(DialerService.phoneBook.getNumbers());
        for (int j = 0; j < contactNumbers.size(); j++) {
            DialerService.phoneBook.addContact((String) contactNumbers.get(j), SubscriptionHelper.getContactName(observer.service, (String) contactNumbers.get(j)));
            DialerService.subscribedNumbers.add((String) contactNumbers.get(j));
            observer.service.sipProvider.sendPresenceSubscription((String) contactNumbers.get(j), 0);
            Log.i("jdoe", (new StringBuilder("jdoe testing sending subscribe")).append((String) contactNumbers.get(j)).toString());
        }

        observer.service.presenceManager.refresh();
    }

    final ContactsObserver observer;
}
