package com.elvalio.itelmobiledialer.service;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.SubscriptionHelper;

import java.util.ArrayList;

final class SubscriptionSyncTask implements Runnable {
    SubscriptionSyncTask(ContactsObserver contactsobserver) {
        observer = contactsobserver;
    }

    public final void run() {
        ArrayList arraylist = new ArrayList(SubscriptionHelper.getContactNumbers(DialerService.serviceContext));
        ArrayList arraylist1 = new ArrayList(DialerService.phoneBook.getNumbers());
        // Numbers no longer present in the contacts are unsubscribed
        arraylist1.removeAll(arraylist);
        for (int k = 0; k < arraylist1.size(); k++) {
            DialerService.phoneBook.removeContact((String) arraylist1.get(k));
            DialerService.subscribedNumbers.remove(arraylist1.get(k));
            observer.service.sipProvider.sendPresenceSubscription((String) arraylist1.get(k), 1);
            if (observer.service.presenceManager.isSubscribed((String) arraylist1.get(k))) {
                observer.service.presenceManager.unsubscribe((String) arraylist1.get(k));
                Log.i("jdoe", (new StringBuilder("jdoe testing sending unsubsribe")).append((String) arraylist1.get(k)).toString());
            }
        }

        // Newly added contact numbers are subscribed
        arraylist.removeAll(DialerService.phoneBook.getNumbers());
        for (int j = 0; j < arraylist.size(); j++) {
            DialerService.phoneBook.addContact((String) arraylist.get(j), SubscriptionHelper.getContactName(observer.service, (String) arraylist.get(j)));
            DialerService.subscribedNumbers.add((String) arraylist.get(j));
            observer.service.sipProvider.sendPresenceSubscription((String) arraylist.get(j), 0);
            Log.i("jdoe", (new StringBuilder("jdoe testing sending subscribe")).append((String) arraylist.get(j)).toString());
        }

        observer.service.presenceManager.refresh();
    }

    final ContactsObserver observer;
}
