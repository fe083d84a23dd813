/*
 * Drives MainCanvas through Phone. savedList saves a fixed list and restarts, so every test starts
 * from what the stores give back. Keys are pressed and screens painted on the emulator's event
 * thread. Results are checked as row text from Phone.rows, or as single pixel colours at positions
 * worked out from MainCanvas's layout fields (screenWidth, listTop, listBottom, fontHeight)
 * against Theme colours. If MainCanvas changes how it lays out the list, these offsets must change
 * with it. Checks on the list's own thread poll its flags with short sleeps and a bounded count.
 */
package com.projectgoth.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.ContactEntry;
import unnamed.MessageQueue;

/**
 * The list screen as the MIDlet starts it, driven by its keys and commands.
 */
public class MainCanvasTest {
    /**
     * Only Pa gets this text; it is long enough to overflow its row, which
     * longStatusTextScrollsUntilItsEnd relies on.
     */
    private static final String LONG = "on holiday until the end of the month, call the office";

    /**
     * Saves groups Work (Eve, Dan) and Friends (Cy, Bo), and 16 ungrouped contacts, then starts
     * again. Every contact comes back offline.
     */
    private static MainCanvas savedList() throws Exception {
        MessageQueue q = Phone.empty().contactList;

        // A group row is ContactEntry(name, id, false, 0), so Work is group 2 and Friends group 1;
        // insertion order does not matter, since the restored list puts Friends first.
        q.insertMessage(new ContactEntry("Work", 2, false, 0), false, false, false);
        q.insertMessage(new ContactEntry("Friends", 1, false, 0), false, false, false);
        q.insertMessage(Phone.contact(20, "Eve", 2, 1), false, false, false);
        q.insertMessage(Phone.contact(21, "Dan", 2, 99), false, false, false);
        q.insertMessage(Phone.contact(22, "Cy", 1, 99), false, false, false);
        q.insertMessage(Phone.contact(23, "Bo", 1, 99), false, false, false);

        for (int i = 0; i < 16; ++i) {
            // Ids 1 to 16 with names Pa to Pp, all ungrouped, so they sort ahead of the group
            // headers.
            ContactEntry m = Phone.contact(i + 1, "P" + (char) ('a' + i), -1, 99);

            // Fields 2, 91 and 81 come back after restart as statusText, avatarId and handle5, as
            // startRestoresSavedList asserts.
            m.setField(2, i == 0 ? LONG : "here");
            m.setField(91, "pic" + i);
            m.setField(81, "h5-" + i);
            q.insertMessage(m, false, false, false);
        }

        // Writes the list to the stores; restart builds the new list only from them.
        q.saveAll();

        return Phone.restart();
    }

    /**
     * A 1x1 getRGB reads one pixel, and the mask drops alpha.
     */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];

        image.getRGB(rgb, 0, 1, x, y, 1, 1);

        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Samples one pixel 6 px into a 12 px box that ends 2 px from the right edge, e.g. screenWidth
     * 240 gives x 232. For down it is 5 px into the 12 px box ending 2 px above listBottom, for up
     * 7 px below listTop + 2. True when that pixel has Theme.getInt(138).
     */
    private static boolean arrows(MainCanvas canvas, boolean down) throws Exception {
        Image image = Phone.paint(canvas);
        int x = MainCanvas.screenWidth - 2 - 12 + 6;

        return pixel(image, x, down ? MainCanvas.listBottom - 2 - 12 + 5 : MainCanvas.listTop + 2
                + 7) == Theme.getInt(138);
    }

    /**
     * The rows from the first group header on.
     */
    private static String groups(MessageQueue q) {
        // Throws if the list has no group header, since indexOf gives -1.
        String rows = Phone.rows(q);

        return rows.substring(rows.indexOf('['));
    }

    /**
     * Relies on DOWN wrapping at the end; index must be a row that DOWN can select, or the loop
     * never ends.
     */
    private static void select(MainCanvas canvas, int index) throws Exception {
        while (canvas.contactList.getSelectedIndex() != index) {
            Phone.press(canvas, Canvas.DOWN);
        }
    }

    @Test
    public void startRestoresSavedList() throws Exception {
        MainCanvas canvas = savedList();
        MessageQueue q = canvas.contactList;

        // Ungrouped contacts sort by name before the group headers; headers sort by name and show
        // their member count, with members sorted by name below them.
        assertEquals("8 6 Pa Pb Pc Pd Pe Pf Pg Ph Pi Pj Pk Pl Pm Pn Po Pp [Friends 2] Bo Cy"
                + " [Work 2] Dan Eve", Phone.rows(q));

        ContactEntry pa = q.get(2);
        assertEquals(1, pa.contactId);
        assertEquals(LONG, pa.statusText);
        assertEquals("pic0", pa.avatarId);
        assertEquals("pa", pa.mainHandle);
        assertEquals("h5-0", pa.handle5);
        assertEquals(99, pa.presence);
        assertEquals(11, pa.iconId);

        Phone.paint(canvas);
        // contactCount is worked out while painting: the 16 ungrouped contacts plus the 4 group
        // members, with headers and the two fixed rows left out.
        assertEquals(20, MainCanvas.contactCount);
    }

    @Test
    public void keysMovePageAndWrap() throws Exception {
        MainCanvas canvas = savedList();
        MessageQueue q = canvas.contactList;

        // At the top only the down marker shows.
        assertTrue(arrows(canvas, true));
        assertFalse(arrows(canvas, false));

        Phone.press(canvas, Canvas.DOWN);
        Phone.press(canvas, Canvas.DOWN);
        Phone.press(canvas, Canvas.UP);
        assertEquals(1, q.getSelectedIndex());
        // UP from row 0 wraps to the last row, and DOWN from the last row wraps back to 0.
        Phone.press(canvas, Canvas.UP);
        Phone.press(canvas, Canvas.UP);
        assertEquals(q.size() - 1, q.getSelectedIndex());
        assertTrue(arrows(canvas, false));
        Phone.press(canvas, Canvas.DOWN);
        assertEquals(0, q.getSelectedIndex());

        // RIGHT moves a page, which takes the selection past row 2.
        Phone.press(canvas, Canvas.RIGHT);
        int page = q.getSelectedIndex();
        assertTrue(page > 2);
        Phone.press(canvas, Canvas.RIGHT);
        assertTrue(q.getSelectedIndex() > page);
        assertTrue(arrows(canvas, false));

        // Two pages forward need only two LEFT presses; the extra ones show that LEFT stops at row
        // 0 rather than wrapping as UP does.
        for (int i = 0; i < 4; ++i) {
            Phone.press(canvas, Canvas.LEFT);
        }
        assertEquals(0, q.getSelectedIndex());
        assertFalse(arrows(canvas, false));
    }

    @Test
    public void fireCollapsesAndExpandsGroup() throws Exception {
        MainCanvas canvas = savedList();
        MessageQueue q = canvas.contactList;
        int friends = q.findSeparatorIndex(1);

        select(canvas, friends);
        // FIRE on a header collapses it: "+" before the count, its members hidden, and DOWN then
        // skips them to land on Work's header.
        Phone.press(canvas, Canvas.FIRE);
        assertEquals("[Friends +2] -Bo -Cy [Work 2] Dan Eve", groups(q));
        Phone.press(canvas, Canvas.DOWN);
        assertEquals(q.findSeparatorIndex(2), q.getSelectedIndex());

        Phone.press(canvas, Canvas.UP);
        Phone.press(canvas, Canvas.FIRE);
        assertEquals("[Friends 2] Bo Cy [Work 2] Dan Eve", groups(q));
    }

    @Test
    public void hiddenOfflineContactsStayHiddenAfterRestart() throws Exception {
        MainCanvas canvas = savedList();

        // Brings contact 20, Eve, to status 1, so she is the one row Offline does not hide.
        canvas.contactList.updateStyles(20, 1, -1, -1, -1, -1, -1);
        // UP wraps to the last row, so the list is scrolled when Offline puts row 0 on top
        Phone.press(canvas, Canvas.UP);
        canvas.commandAction(canvas.offlineCommand, canvas);
        // The view is back at the top after hiding, so no up marker shows.
        assertEquals("[Friends 2] -Bo -Cy [Work 2] Eve -Dan", groups(canvas.contactList));
        assertFalse(arrows(canvas, false));

        // After restart the hide setting is kept, and Eve, restored offline like every contact, is
        // hidden too; a second Offline shows all rows again and that also survives a restart.
        canvas = Phone.restart();
        assertFalse(canvas.contactList.showRead);
        assertEquals("[Friends 2] -Bo -Cy [Work 2] -Dan -Eve", groups(canvas.contactList));

        canvas.commandAction(canvas.offlineCommand, canvas);
        canvas = Phone.restart();
        assertEquals("[Friends 2] Bo Cy [Work 2] Dan Eve", groups(canvas.contactList));
    }

    @Test
    public void renamedGroupIsResortedAndKept() throws Exception {
        MainCanvas canvas = savedList();

        // Renaming Work to Colleagues resorts the groups by name, and the selection follows the
        // header to its new index.
        select(canvas, canvas.contactList.findSeparatorIndex(2));
        canvas.commandAction(canvas.renameCommand, canvas);
        canvas.nameBox.setString("Colleagues");
        canvas.commandAction(canvas.okCommand, canvas.nameBox);
        assertEquals("[Colleagues 2] Dan Eve [Friends 2] Bo Cy", groups(canvas.contactList));
        assertEquals(canvas.contactList.findSeparatorIndex(2),
                canvas.contactList.getSelectedIndex());
        // the renamed header is the top row, with its top line shown
        assertEquals(Theme.getInt(96), pixel(Phone.paint(canvas), 4, MainCanvas.listTop + 2));

        // The new name is kept in the stores.
        canvas = Phone.restart();
        assertEquals("[Colleagues 2] Dan Eve [Friends 2] Bo Cy", groups(canvas.contactList));
    }

    @Test
    public void longStatusTextScrollsUntilItsEnd() throws Exception {
        MainCanvas canvas = savedList();
        MessageQueue q = canvas.contactList;

        // Row 2 is Pa, the contact with LONG as status.
        select(canvas, 2);
        Phone.paint(canvas);

        // Waits up to 10 s for the list's thread to find that the text overflows; textScroll above
        // 0 shows the marquee has advanced.
        for (int i = 0; i < 100 && !q.overflow; ++i) {
            Thread.sleep(100);
        }

        assertTrue(q.scrolling);
        assertTrue(q.overflow);
        assertTrue(q.textScroll > 0);

        // Moving the selection resets the scroll to the start.
        Phone.press(canvas, Canvas.DOWN);
        assertEquals(0, q.textScroll);
    }

    /**
     * The last contact, reached with DOWN, grows to two lines inside the list once its scroll
     * starts: its fill is 2 rows less 2 pixels tall. Example: fontHeight 13 gives 36.
     */
    @Test
    public void lastContactGrowsInsideTheList() throws Exception {
        MainCanvas canvas = savedList();
        // The row height has a floor of 13: fontHeight 5 gives max(11, 13) = 13 and a fill of 24.
        int height = 2 * Math.max(MainCanvas.fontHeight + 6, 13) - 2;
        int fill = 0;

        select(canvas, canvas.contactList.size() - 1);

        // The growth comes only after the scroll starts, so this repaints up to 50 times, 100 ms
        // apart, each time counting again the pixels at x = 4 between the list's inner edges that
        // have Theme.getInt(87).
        for (int i = 0; i < 50 && fill != height; ++i) {
            Thread.sleep(100);

            Image image = Phone.paint(canvas);

            fill = 0;

            for (int y = MainCanvas.listTop + 2; y < MainCanvas.listBottom - 2; ++y) {
                fill += pixel(image, 4, y) == Theme.getInt(87) ? 1 : 0;
            }
        }

        assertEquals(height, fill);
    }
}
