/*
 * Shows one MainCanvas on the first start and keeps it across pauses; pausing and destroying
 * release nothing.
 */
package com.projectgoth.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts: it shows the contact list.
 */
public final class MessengerMIDlet extends MIDlet {
    protected void startApp() {
        // startApp runs again after a pause, when the list is already shown.
        if (Display.getDisplay(this).getCurrent() == null) {
            Display.getDisplay(this).setCurrent(new MainCanvas(this));
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
