package com.projectgoth.Roshan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.MessageQueue;

public class MainCanvasTest {
    @Test
    public void startRestoresSavedList() throws Exception {
        MessageQueue q = Phone.empty();

        q.insertMessage(new unnamed.ContactEntry("Work", 2, false, 0), false, false, false);
        q.insertMessage(Phone.contact(7, "Ann", 2, 1), false, false, false);
        q.insertMessage(Phone.contact(8, "Bob", -1, 99), false, false, false);
        q.saveAll();

        MainCanvas canvas = Phone.restart();

        assertEquals("8 6 Bob [Work 1] Ann", Phone.rows(canvas.contactList));
        Phone.paint(canvas);
    }
}
