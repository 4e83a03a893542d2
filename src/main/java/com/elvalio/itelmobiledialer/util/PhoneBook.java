/*
 * Synchronized number-to-name map kept in insertion order. Adding a known number replaces its name
 * but keeps its place, and getNumbers returns a copy that callers can use without the lock.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PhoneBook {

    private final Map<String, String> contacts = new LinkedHashMap<String, String>();

    public final synchronized void addContact(String number, String name) {
        contacts.put(number, name);
    }

    public final synchronized void removeContact(String number) {
        contacts.remove(number);
    }

    public final synchronized Collection<String> getNumbers() {
        return new ArrayList<String>(contacts.keySet());
    }
}
