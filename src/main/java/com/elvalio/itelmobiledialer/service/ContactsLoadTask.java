package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.util.PhoneBook;

final class ContactsLoadTask extends AsyncTask {
    private ContactsLoadTask(DialerService dialerservice) {
        super();
        this.service = dialerservice;
    }

    ContactsLoadTask(DialerService dialerservice, byte byte0) {
        this(dialerservice);
    }

    private Void loadContacts() {
        Context context = this.service;
        PhoneBook phonebook = new PhoneBook();
        if (context != null && context.getContentResolver() != null) {
            Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                int i = cursor.getColumnIndex("data1");
                int j = cursor.getColumnIndex("display_name");
                for (; cursor.moveToNext(); ) {
                    String s = "";
                    if (cursor.getString(i) != null) {
                        s = cursor.getString(i).replaceAll("\\D", "");
                    }
                    if (s.length() > 0) {
                        phonebook.addContact(s, cursor.getString(j));
                    }
                }
                cursor.close();
            }
        }
        DialerService.phoneBook = phonebook;
        service.onContactsLoaded();
        try {
            synchronized (DialerService.contactsLock) {
                DialerService.contactsLock.notify();
            }
        } catch (Exception exception) {
        }
        return null;
    }

    protected final Object doInBackground(Object aobj[]) {
        return loadContacts();
    }

    protected final void onPreExecute() {
        super.onPreExecute();
    }

    final DialerService service;
}
