/*
 * Starts the MIDlet once per JVM with MicroEmulator's headless runner and keeps it. Every later
 * screen is a new MainCanvas over that same MIDlet, so record stores carry over between restarts
 * unless empty clears them. paint and press run on the event thread through serially and return
 * only after it has run them, so the caller sees their effects. contact builds list entries, and
 * rows prints a list in the short form the tests compare. All test classes in one JVM share the
 * MIDlet and its stores, which is why each test begins with empty or a saved list.
 */
package com.projectgoth.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.ContactEntry;
import unnamed.MessageQueue;

/**
 * Runs the MIDlet in MicroEmulator (memory stores, test.jad's profile) for the tests, and
 * restarts its screen over the same stores.
 */
public final class Phone {
    /**
     * Set by the first start and never cleared; start is synchronized so two callers cannot launch
     * the MIDlet twice.
     */
    private static MIDlet midlet;

    private static synchronized void start() throws Exception {
        if (midlet == null) {
            // The MIDlet is loaded by the system class loader that also loads the tests, so static
            // fields the tests set, such as MainCanvas.notice, are the ones the MIDlet reads.
            Headless.main(new String[] { "--appclassloader", "system",
                    "com.projectgoth.Roshan.MessengerMIDlet", "--propertiesjad",
                    "src/test/resources/test.jad" });
            midlet = MIDletBridge.getCurrentMIDlet();
        }
    }

    /**
     * What the MIDlet does at the next start: a new list screen restored from the stores.
     */
    public static MainCanvas restart() throws Exception {
        start();

        MainCanvas canvas = new MainCanvas(midlet);

        Display.getDisplay(midlet).setCurrent(canvas);

        // A key pressed before the list's thread first waits would wake nobody, and the marquee
        // would not start. On a phone the thread is waiting long before the first key.
        while (canvas.contactList.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }

        return canvas;
    }

    /**
     * Restarts with no stores and no settings.
     */
    public static MainCanvas empty() throws Exception {
        start();
        // Stores are cleared before the settings store is deleted; the exception is ignored
        // because MIDP throws when the store does not exist.
        MessageQueue.clearStores();

        try {
            RecordStore.deleteRecordStore("settings");
        } catch (Exception e) {
        }

        return restart();
    }

    /**
     * Runs on the emulator's event thread, where MIDP serializes keys and paints, and waits.
     */
    private static void serially(final Runnable r) throws Exception {
        // The caller holds done's lock before queueing, so the runnable's notify cannot come
        // before wait: its synchronized block waits until wait releases the lock. If the runnable
        // never runs or throws before notify, the call returns after 10 s with no error.
        final Object done = new Object();

        synchronized (done) {
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    r.run();

                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            done.wait(10000);
        }
    }

    public static Image paint(final MainCanvas canvas) throws Exception {
        // Paints into an off-screen mutable image of the canvas's size, so the tests can read its
        // pixels.
        final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());

        serially(new Runnable() {
            public void run() {
                canvas.paint(image.getGraphics());
            }
        });

        return image;
    }

    public static void press(final MainCanvas canvas, final int gameAction) throws Exception {
        serially(new Runnable() {
            public void run() {
                // getKeyCode maps the game action to the device's key code, and keyPressed handles
                // it as if that key were pressed.
                canvas.keyPressed(canvas.getKeyCode(gameAction));
            }
        });
    }

    /**
     * A contact with a main handle at this status. Example: contact(7, "Ann", 2, 1) is online
     * member 7 of group 2.
     */
    public static ContactEntry contact(int id, String name, int groupId, int status) {
        // The constructor's order is (name, status, groupId, id), unlike this method's. Field 57
        // gets the lower-case name, which comes back as mainHandle ("pa" in MainCanvasTest), and
        // field 58 gets the status as text.
        ContactEntry m = new ContactEntry(name, status, groupId, id);

        m.setField(57, name.toLowerCase());
        m.setField(58, String.valueOf(status));
        m.setField(92, "8");

        return m;
    }

    /**
     * The rows as text. Example: "8 6 [Work +2] -Ann -Bob" has Work collapsed.
     */
    public static String rows(MessageQueue q) {
        StringBuffer b = new StringBuffer();

        for (int i = 0; i < q.size(); ++i) {
            ContactEntry m = q.get(i);

            // Type 0 prints as a header, type 1 as a contact with "-" when hidden is 1, and any
            // other type as its number, such as the 8 and 6 of the two fixed rows.
            b.append(i == 0 ? "" : " ");

            if (m.type == 0) {
                b.append("[").append(m.groupName).append(m.collapsed ? " +" : " ")
                        .append(m.childCount).append("]");
            } else if (m.type == 1) {
                b.append(m.hidden == 1 ? "-" : "").append(m.displayName);
            } else {
                b.append(m.type);
            }
        }

        return b.toString();
    }
}
