/*
 * A RecordFilter for enumerateRecords that reads the first four bytes of each record as a
 * big-endian int and accepts the record when they equal the id. A record shorter than four bytes
 * is rejected instead of ending the enumeration with an error.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordFilter;

/**
 * Finds the record of one group in store "30" (kind 0), one contact in store "31" (kind 1) or
 * one setting in store "settings" (kind 2, MainCanvas). Each record starts with that id as an
 * int, so the kind only names the store. Example:
 * new ContactFilter(1, 7, false) accepts the record of contact 7.
 */
public final class ContactFilter implements RecordFilter {
    private int id;

    /**
     * The callers always pass false as the last argument; nothing depends on it.
     */
    public ContactFilter(int kind, int id, boolean unused) {
        this.id = id;
    }

    public boolean matches(byte[] candidate) {
        try {
            return new DataInputStream(new ByteArrayInputStream(candidate)).readInt() == id;
        } catch (Exception e) {
            return false;
        }
    }
}
