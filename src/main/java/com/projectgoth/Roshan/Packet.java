/*
 * Stores string fields in a Hashtable under Short keys, so equal ids reach the same entry. put
 * replaces a field, and getNumber parses the text on each call, catching the exception that a null
 * field or bad text raises.
 */
package com.projectgoth.Roshan;

import java.util.Hashtable;

/**
 * Fields of a server message keyed by a short id, such as the user's profile or a notice.
 * Example: the profile's field 1 is the user's own name.
 */
public final class Packet {
    private Hashtable fields = new Hashtable();

    public void put(short id, String value) {
        fields.put(new Short(id), value);
    }

    /**
     * Returns the field, or null when the packet does not have it.
     */
    public String getString(short id) {
        return (String) fields.get(new Short(id));
    }

    /**
     * Returns the field as a number, 0 when it is missing or not a number.
     */
    public int getNumber(short id) {
        try {
            return Integer.parseInt(getString(id));
        } catch (Exception e) {
            return 0;
        }
    }
}
