/*
 * Calls MessageQueue directly, as the messenger's network side would, on a list begun by
 * Phone.empty, and checks the results as row text, fields or record counts. Contact records go to
 * the store named "31" and group records to "30", and they are checked by opening those stores.
 * Entries are added through insertMessage with all three flags false, and the expected rows show
 * where the list itself placed them. Static MainCanvas.notice is set in one test and cleared in a
 * finally block, since every test class shares the same MIDlet and classes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.projectgoth.Roshan.MainCanvas;
import com.projectgoth.Roshan.Packet;
import com.projectgoth.Roshan.Phone;

/**
 * The calls that the messenger's server side makes on the list.
 */
public class MessageQueueTest {
    /**
     * Opening with create true makes a missing store count as 0 records.
     */
    private static int records(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        int n = store.getNumRecords();

        store.closeRecordStore();

        return n;
    }

    /**
     * This constructor makes a group header row, type 0 in Phone.rows.
     */
    private static ContactEntry group(int id, String name) {
        return new ContactEntry(name, id, false, 0);
    }

    private static void add(MessageQueue q, ContactEntry m) {
        q.insertMessage(m, false, false, false);
    }

    @Test
    public void historyRecordsAreOverwrittenAndDeleted() throws Exception {
        Phone.empty();

        ContactEntry ann = Phone.contact(7, "Ann", -1, 99);

        // Saving the same contact again overwrites its record: one record remains, holding the
        // later field 4, which comes back as displayName.
        assertTrue(MessageQueue.saveToHistory(ann));
        ann.setField(4, "Anne");
        assertTrue(MessageQueue.saveToHistory(ann));
        assertEquals(1, records("31"));

        RecordStore store = RecordStore.openRecordStore("31", false);
        ContactEntry back = MessageQueue.parseMessage(store.getRecord(
                store.enumerateRecords(null, null, false).nextRecordId()));

        store.closeRecordStore();
        assertEquals("Anne", back.displayName);

        ContactEntry work = group(2, "Work");

        // Groups behave the same way in store "30".
        MessageQueue.saveToCache(work);
        work.setField(55, "Office");
        MessageQueue.saveToCache(work);
        assertEquals(1, records("30"));

        // removeFromHistory for the contact and deleteFromHistory for the group each leave their
        // store empty.
        MessageQueue.removeFromHistory(ann);
        MessageQueue.deleteFromHistory(work);
        assertEquals(0, records("31"));
        assertEquals(0, records("30"));
    }

    @Test
    public void insertSortsGroupsByNameAndOnlineBeforeOffline() throws Exception {
        MainCanvas canvas = Phone.empty();
        MessageQueue q = canvas.contactList;

        add(q, group(2, "Work"));
        add(q, group(3, "family"));
        add(q, Phone.contact(1, "Zed", -1, 1));
        add(q, Phone.contact(2, "Amy", -1, 99));
        add(q, Phone.contact(3, "bob", -1, 1));
        add(q, Phone.contact(4, "Cat", 2, 99));
        add(q, Phone.contact(5, "Eve", 2, 1));
        add(q, Phone.contact(6, "Dan", 2, 1));
        // Online ungrouped contacts come first by name, ignoring case (bob before Zed), then
        // offline ones (Amy). Headers follow, by name ignoring case, with member counts (family
        // has none). Inside Work, online members come first by name (Dan, Eve), then offline ones
        // (Cat).
        assertEquals("8 6 bob Zed Amy [family 0] [Work 3] Dan Eve Cat", Phone.rows(q));

        // the selection stays on its row while rows are added above it and removed
        Phone.press(canvas, Canvas.DOWN);
        Phone.press(canvas, Canvas.DOWN);
        add(q, Phone.contact(8, "Al", -1, 1));
        assertEquals("Al", q.get(q.getSelectedIndex() - 1).displayName);
        q.removeMessage(q.get(q.findActiveIndex(5)));
        assertEquals("8 6 Al bob Zed Amy [family 0] [Work 2] Dan Cat", Phone.rows(q));
        assertEquals(3, q.getSelectedIndex());
    }

    @Test
    public void presenceUpdatesReorderAndDropServiceOnlyContacts() throws Exception {
        MessageQueue q = Phone.empty().contactList;
        ContactEntry cy = new ContactEntry("Cy", 99, -1, 3);

        cy.setField(59, "cy");
        add(q, Phone.contact(1, "Ann", -1, 99));
        add(q, Phone.contact(2, "Bob", -1, 99));
        add(q, cy);

        // The first call sets Bob online, so he sorts first. The second changes only the third
        // argument for contact 3, Cy, whose sole handle is field 59, and he then sorts ahead of
        // offline Ann.
        q.updateStyles(2, 1, -1, -1, -1, -1, -1);
        q.updateStyles(3, -1, 1, -1, -1, -1, -1);
        assertEquals("8 6 Bob Cy Ann", Phone.rows(q));
        // computeStyle: handle1 (12) at status 1
        assertEquals(12, q.get(3).iconId);

        // Setting that back to 99 drops Cy's row instead of showing him offline.
        q.updateStyles(3, -1, 99, -1, -1, -1, -1);
        assertEquals("8 6 Bob Ann", Phone.rows(q));
    }

    @Test
    public void serviceLossAndRefreshSetContactsOffline() throws Exception {
        MessageQueue q = Phone.empty().contactList;
        ContactEntry cy = new ContactEntry("Cy", 1, -1, 3);
        ContactEntry dee = Phone.contact(4, "Dee", -1, 99);
        ContactEntry eve = new ContactEntry("Eve", 1, -1, 5);

        cy.setField(59, "cy");
        cy.setField(60, "1");
        dee.setField(59, "dee");
        dee.setField(60, "1");
        dee.setField(69, "1");
        eve.setField(75, "eve");
        eve.setField(76, "1");
        add(q, Phone.contact(1, "Ann", -1, 99));
        add(q, cy);
        add(q, dee);
        add(q, eve);
        // Cy, Dee and Eve are online through other handles, so they sort ahead of offline Ann.
        assertEquals("8 6 Cy Dee Eve Ann", Phone.rows(q));

        // service 1 goes away while offline rows are hidden: Cy had nothing else, Dee keeps an
        // offline main handle
        q.setShowRead(false);
        // Index 4 is Dee, now at presence 99; Eve keeps her field 75 handle and stays online.
        q.collectByType(1);
        assertEquals("8 6 Eve -Ann -Dee", Phone.rows(q));
        assertEquals(99, q.get(4).presence);

        // everyone offline: Eve, with no main or alt handle, is not put back, and Bob hides with
        // the other offline rows
        add(q, Phone.contact(2, "Bob", -1, 1));
        // Bob, added online, goes offline and hidden together with the rest.
        q.refreshStyles();
        assertEquals("8 6 -Ann -Bob -Dee", Phone.rows(q));
    }

    @Test
    public void newStatusTextIsDrawnAgain() throws Exception {
        MainCanvas canvas = Phone.empty();
        MessageQueue q = canvas.contactList;
        ContactEntry ann = Phone.contact(7, "Ann", -1, 1);

        ann.setField(2, "away");
        add(q, ann);
        Phone.paint(canvas);
        // Painting fills cachedLine as "name - status".
        assertEquals("Ann - away", ann.cachedLine);

        // updateMessage finds the contact by id, sets the new status and avatar, clears cachedLine
        // so the next paint builds it again, and returns the entry; an unknown id gives null.
        assertEquals(ann, q.updateMessage(7, "busy", "pic7"));
        assertNull(ann.cachedLine);
        assertEquals("pic7", ann.avatarId);
        assertNull(q.updateMessage(99, "gone", null));
    }

    @Test
    public void noticeStaysOneRowAtIndexTwo() throws Exception {
        MessageQueue q = Phone.empty().contactList;

        MainCanvas.notice = new Packet();
        MainCanvas.notice.put((short) 1, "Maintenance");
        MainCanvas.notice.put((short) 2, "tonight");

        try {
            // The notice row, type 7, goes to index 2 after the fixed rows and ahead of the
            // contacts; addEntry with nulls removes it.
            q.reset();
            add(q, Phone.contact(1, "Ann", -1, 1));
            q.addEntry("Maintenance done", "now");
            assertEquals("8 6 7 Ann", Phone.rows(q));
            assertEquals("Maintenance done", q.get(2).displayName);
            assertEquals("now", q.get(2).subtitle);

            q.addEntry(null, null);
            assertEquals("8 6 Ann", Phone.rows(q));
        } finally {
            MainCanvas.notice = null;
        }
    }

    @Test
    public void targetsAndGroupsAreFound() throws Exception {
        MessageQueue q = Phone.empty().contactList;
        ContactEntry bob = Phone.contact(2, "Bob", 2, 99);

        bob.setField(59, "bob1");
        bob.setField(60, "1");
        add(q, group(2, "Work"));
        add(q, Phone.contact(1, "Ann", -1, 1));
        add(q, Phone.contact(3, "Me", -1, 1));
        add(q, bob);

        // A handle counts only under its own type: bob1 under 4 but not 5, and Ann's main handle
        // under 1.
        assertTrue(q.containsTarget(4, "bob1"));
        assertTrue(q.containsTarget(1, "ann"));
        assertFalse(q.containsTarget(5, "bob1"));

        // Bob is offline at presence 99, yet his type 4 handle is still collected.
        Vector targets = q.collectTargets(1);
        assertEquals(1, targets.size());
        assertEquals("ann", targets.elementAt(0));
        targets = q.collectTargets(4);
        assertEquals("bob1", targets.elementAt(0));

        assertEquals(1, q.getGroups().size());
        // Work's header sits directly above Bob, its only member.
        assertEquals(q.findSeparatorIndex(2), q.findActiveIndex(2) - 1);
    }

    @Test
    public void missingStoreAndUnknownFieldAreHarmless() throws Exception {
        MessageQueue q = Phone.empty().contactList;
        ContactEntry ann = Phone.contact(7, "Ann", -1, 1);

        // An unknown field number is taken without an exception, and the entry is never added.
        ann.setField(500, "x");
        assertFalse(q.loadFromStore());
        assertFalse(q.saveToStore());
        // A two-byte record gives null rather than an exception.
        assertNull(MessageQueue.parseMessage(new byte[] { 0, 0 }));
        assertEquals("8 6", Phone.rows(q));
    }
}
