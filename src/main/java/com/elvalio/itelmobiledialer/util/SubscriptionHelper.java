/*
 * Reads the device contacts through ContactsContract: every phone number reduced to its digits,
 * and, by number, the first matching contact's name or photo. getContactName and getContactPhoto
 * share lookup, whose projection puts the contact id at column 0 and the display name at column 1.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashSet;

public final class SubscriptionHelper {

    private SubscriptionHelper() {
    }

    // The device's phone numbers, digits only, as ContactsLoadTask reads them
    public static Collection<String> getContactNumbers(Context context) {
        // The set drops numbers that become equal once stripped and keeps first-seen order: "+1
        // 555-0100" and "15550100" give one entry.
        LinkedHashSet<String> numbers = new LinkedHashSet<String>();
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // A null number, or one with no digits, ends up empty and is skipped.
                String number = cursor.getString(0) == null ? "" : cursor.getString(0).replaceAll("\\D", "");
                if (number.length() > 0) {
                    numbers.add(number);
                }
            }
            cursor.close();
        }
        return numbers;
    }

    private static Cursor lookup(Context context, String number) {
        // The number is URI-encoded as the last path segment of the PhoneLookup filter URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        return context.getContentResolver().query(uri,
                new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
    }

    public static String getContactName(Context context, String number) {
        Cursor cursor = lookup(context, number);
        String name = null;
        if (cursor != null) {
            // Only the first match is used; no cursor or no match gives null.
            if (cursor.moveToFirst()) {
                name = cursor.getString(1);
            }
            cursor.close();
        }
        return name;
    }

    public static Bitmap getContactPhoto(Context context, String number) {
        Cursor cursor = lookup(context, number);
        if (cursor == null) {
            return null;
        }
        Bitmap photo = null;
        if (cursor.moveToFirst()) {
            // The contact URI is built from the _id of the first match; no match, no photo stream
            // or an undecodable stream gives null.
            Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
            InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contact);
            if (in != null) {
                photo = BitmapFactory.decodeStream(in);
            }
        }
        cursor.close();
        return photo;
    }
}
