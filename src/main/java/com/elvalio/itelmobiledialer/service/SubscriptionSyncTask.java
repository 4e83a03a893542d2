/*
 * Reconciles the phone book with the current device contacts. Numbers gone from the contacts are
 * removed and unsubscribed from presence, new numbers are added with their contact name and
 * subscribed, and the presence manager is refreshed last. For example, a book of {A, B} checked
 * against contacts {B, C} removes A and adds C.
 */
package com.elvalio.itelmobiledialer.service;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.SubscriptionHelper;

import java.util.ArrayList;

final class SubscriptionSyncTask implements Runnable {
    SubscriptionSyncTask(ContactsObserver observer) {
        this.observer = observer;
    }

    public final void run() {
        // Both sets are copied into new lists so that removeAll changes neither the helper's
        // result nor the phone book.
        ArrayList<String> contactNumbers = new ArrayList<String>(SubscriptionHelper.getContactNumbers(DialerService.serviceContext));
        ArrayList<String> removedNumbers = new ArrayList<String>(DialerService.phoneBook.getNumbers());
        // Numbers no longer present in the contacts are unsubscribed
        removedNumbers.removeAll(contactNumbers);
        for (int k = 0; k < removedNumbers.size(); k++) {
            DialerService.phoneBook.removeContact(removedNumbers.get(k));
            DialerService.subscribedNumbers.remove(removedNumbers.get(k));
            // The second argument is 1 when unsubscribing and 0 when subscribing.
            observer.service.sipProvider.sendPresenceSubscription(removedNumbers.get(k), 1);
            if (observer.service.presenceManager.isSubscribed(removedNumbers.get(k))) {
                observer.service.presenceManager.unsubscribe(removedNumbers.get(k));
                Log.i("jdoe", "jdoe testing sending unsubsribe" + removedNumbers.get(k));
            }
        }

        // Newly added contact numbers are subscribed
        contactNumbers.removeAll(DialerService.phoneBook.getNumbers());
        for (int j = 0; j < contactNumbers.size(); j++) {
            DialerService.phoneBook.addContact(contactNumbers.get(j), SubscriptionHelper.getContactName(observer.service, contactNumbers.get(j)));
            DialerService.subscribedNumbers.add(contactNumbers.get(j));
            observer.service.sipProvider.sendPresenceSubscription(contactNumbers.get(j), 0);
            Log.i("jdoe", "jdoe testing sending subscribe" + contactNumbers.get(j));
        }

        observer.service.presenceManager.refresh();
    }

    final ContactsObserver observer;
}
