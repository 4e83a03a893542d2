/*
 * Builds the phone book on a background thread from every phone-number row of the device contacts.
 * It then publishes the book through the static DialerService.phoneBook, tells the service the
 * load finished, and wakes a thread waiting on DialerService.contactsLock.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.util.PhoneBook;

final class ContactsLoadTask extends AsyncTask {
    ContactsLoadTask(DialerService service) {
        super();
        this.service = service;
    }

    private Void loadContacts() {
        Context context = this.service;
        // A fresh PhoneBook is filled first, so the static field is replaced only once the new
        // book is complete.
        PhoneBook phonebook = new PhoneBook();
        if (context != null && context.getContentResolver() != null) {
            Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                for (; cursor.moveToNext(); ) {
                    String number = "";
                    if (cursor.getString(numberIndex) != null) {
                        // Every non-digit is stripped, so "+1 (555) 010-2000" becomes
                        // "15550102000"; rows left with no digits are skipped.
                        number = cursor.getString(numberIndex).replaceAll("\\D", "");
                    }
                    if (number.length() > 0) {
                        phonebook.addContact(number, cursor.getString(nameIndex));
                    }
                }
                cursor.close();
            }
        }
        DialerService.phoneBook = phonebook;
        service.onContactsLoaded();
        try {
            synchronized (DialerService.contactsLock) {
                // notify wakes only one thread waiting on the lock, and any exception it throws is
                // ignored.
                DialerService.contactsLock.notify();
            }
        } catch (Exception e) {
        }
        return null;
    }

    protected final Object doInBackground(Object[] params) {
        return loadContacts();
    }

    protected final void onPreExecute() {
        super.onPreExecute();
    }

    final DialerService service;
}
