/*
 * Keeps every row of a contact list screen in one Vector, puts each new or changed row in its
 * sorted place, and paints the visible part with LCDUI Graphics. Rows are told apart by type: 8
 * and 6 are the fixed rows reset adds, 7 is a notice row, 0 is a group header followed by its
 * childCount contacts, and 1 is a contact. Edits hold the messages lock, reposition rows through
 * removeMessage and insertMessage, then call layoutForward or layoutFrom, which set topIndex,
 * lastVisible and scrollOffset for paint to read. Groups persist in record store 30 and contacts
 * in 31. The thread waits until wakeScroller notifies it, then starts a ScrollTask for the
 * selected contact's status line once the selection stops moving.
 */
package unnamed;

import com.projectgoth.Roshan.ScrollTask;
import com.projectgoth.Roshan.Theme;
import com.projectgoth.Roshan.Platform;
import com.projectgoth.Roshan.MainCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final public class MessageQueue extends Thread {
    /**
     * Every row in display order, and also the lock that list edits and lookups hold. Rows 0 and 1
     * are the rows reset adds, and insertMessage keeps each group header directly followed by its
     * childCount contacts.
     */
    private Vector messages;
    /**
     * Index of the highlighted row. The layout methods measure a selected contact as activeHeight
     * instead of rowHeight unless they are told the selection is moving.
     */
    private int selectedIndex;
    private int leftX;
    /**
     * Width left for a status line beside an avatar. run starts a greedy scroll when the selected
     * status text is wider than this.
     */
    private int maxTextWidth;
    /**
     * y of the first drawn row during paint, already shifted up by scrollOffset.
     */
    private int drawY;
    public int viewWidth;
    /**
     * Pixels the selected status line is shifted left. drawMessageRow adds 3 per scroll step, and
     * stopScroll sets it back to 0.
     */
    public int textScroll;
    /**
     * When false, contacts at presence 99 are hidden (see markRead). setShowRead saves the value
     * as setting 20.
     */
    public boolean showRead = true;
    /**
     * Pixel width of the number drawn at the right of the profile row, plus 2. It is set by
     * measureLabel.
     */
    private int labelWidth;
    /**
     * Vertical inset that centres a 12 pixel icon in a rowHeight tall row.
     */
    private int iconOffset;
    /**
     * First row drawn at the top of the view. It may sit scrollOffset pixels above the view's top
     * edge.
     */
    private int topIndex;
    /**
     * Last row that layoutForward or layoutFrom found at least partly visible. paint stops after
     * it, and the paging methods use it.
     */
    private int lastVisible;
    /**
     * Pixels the topIndex row is pushed above the view, which lets the bottom-anchored layout show
     * the last row in full.
     */
    private int scrollOffset;
    /**
     * Height of the background shared by rows 0 and 1, which is profileHeight plus contactsHeight.
     */
    private int headerHeight;
    /**
     * Height of the selected contact while its status is shown on a second line.
     */
    private int activeHeight;
    private int rowHeight;
    private int profileHeight;
    private int contactsHeight;
    private int noticeHeight;
    private Timer timer;
    private ScrollTask scrollTask;
    /**
     * True between startScroll and stopScroll. While it is set, paint counts activeHeight for the
     * selected contact, and drawMessageRow draws that row as two lines.
     */
    public boolean scrolling;
    /**
     * One colour per pixel line. headerGradient has headerHeight entries;
     * selectedGroupGradient and groupGradient have rowHeight entries.
     */
    private int[] headerGradient;
    private int[] selectedGroupGradient;
    private int[] groupGradient;
    /**
     * Set once the scrolling status line has moved far enough to show its end.
     */
    public boolean overflow;
    public int viewHeight;
    private MainCanvas app;

    // Record store "30" holds groups, "31" holds contacts.
    private static byte[] serialize(ContactEntry m) throws IOException {
        // Encodes a group as its groupId int followed by its groupName in modified UTF-8, the
        // layout deserialize reads back. Returns null when writing fails.
        ByteArrayOutputStream outStream = null;
        DataOutputStream out = null;

        try {
            outStream = new ByteArrayOutputStream();
            out = new DataOutputStream(outStream);
            out.writeInt(m.groupId);
            out.writeUTF(m.groupName);
            out.flush();
        } catch (Exception exception) {
            return null;
        } finally {
            if (outStream != null) {
                outStream.close();
            }

            if (out != null) {
                out.close();
            }
        }

        // Read after the streams are closed. Closing a ByteArrayOutputStream leaves its buffer
        // intact, so the written bytes are still returned.
        return outStream.toByteArray();
    }

    /**
     * Decodes a record from store 31 in a fixed order: two ints into fields 53 and 54, then nine
     * UTF strings and one optional trailing string. Missing strings become null or leave their
     * field unset. Returns null when the record is too short or setting a field fails, and
     * loadFromStore skips such records.
     */
    public static final ContactEntry parseMessage(byte[] bytes) throws IOException {
        String text;
        ByteArrayInputStream inStream = null;
        DataInputStream in = null;

        try {
            // Stays 7 unless a handle is present. The first non-empty handle in read order sets
            // score, and later handles only change it while it is still 7. The values are
            // computeStyle's base scores plus the 3 it adds for status 99: 11 = 8 + 3, 15 = 12 +
            // 3, 23 = 20 + 3, 27 = 24 + 3, 19 = 16 + 3, 79 = 76 + 3. Example: the handles read
            // third and fourth are present, so score is 23.
            int score = 7;

            inStream = new ByteArrayInputStream(bytes);
            in = new DataInputStream(inStream);
            ContactEntry m = new ContactEntry(null, 99, -1, 0);

            m.setField(53, String.valueOf(in.readInt()));
            m.setField(54, String.valueOf(in.readInt()));
            text = in.readUTF();

            // "¤" marks an empty value
            if (text.equals("¤")) {
                text = null;
            }

            m.setField(4, text);

            text = in.readUTF();

            if (text.equals("¤")) {
                text = null;
            }

            m.setField(1, text);

            // When present, this handle, the four after it and the optional one at the end each
            // get their paired status field set to 99. These are the fields updateStyles fills
            // from mainStatus and status1 to status5, so a loaded contact starts with every
            // service at 99.
            text = in.readUTF();
            if (!text.equals("¤")) {
                m.setField(57, text);
                m.setField(58, "99");

                // The first handle always wins, so this assignment does not need the score == 7
                // test used below.
                score = 11;
            }

            text = in.readUTF();
            if (!text.equals("¤")) {
                m.setField(59, text);
                m.setField(60, "99");

                if (score == 7) {
                    score = 15;
                }
            }

            text = in.readUTF();
            if (!text.equals("¤")) {
                m.setField(75, text);
                m.setField(76, "99");

                if (score == 7) {
                    score = 23;
                }
            }

            text = in.readUTF();
            if (!text.equals("¤")) {
                m.setField(77, text);
                m.setField(78, "99");

                if (score == 7) {
                    score = 27;
                }
            }

            text = in.readUTF();
            if (!text.equals("¤")) {
                m.setField(79, text);
                m.setField(80, "99");

                if (score == 7) {
                    score = 19;
                }
            }

            text = in.readUTF();

            if (text.equals("¤")) {
                text = null;
            }

            m.setField(91, text);
            text = in.readUTF();

            if (text.equals("¤")) {
                text = null;
            }

            m.setField(2, text);

            // older records may end before this field
            try {
                text = in.readUTF();
                if (!text.equals("¤")) {
                    m.setField(81, text);
                    m.setField(82, "99");

                    if (score == 7) {
                        score = 79;
                    }
                }
            } catch (Exception e) {
            }

            // Field 69 and the score in field 92 are written last, so the score reflects every
            // handle read above.
            m.setField(69, "99");
            m.setField(92, String.valueOf(score));

            return m;
        } catch (Exception e) {
        } finally {
            if (inStream != null) {
                inStream.close();
            }

            if (in != null) {
                in.close();
            }
        }

        return null;
    }

    public static void saveToCache(ContactEntry m) {
        // Looks for an existing record with this groupId first. A miss adds a record and a hit
        // overwrites it, so saving one group again replaces its record rather than adding another.
        int cacheId = findCacheRecord(m);
        RecordStore store = null;

        if (cacheId == -1) {
            try {
                byte[] b = serialize(m);

                // Creating the store is allowed here because a miss can also mean that store 30
                // does not exist yet: findCacheRecord returns -1 when opening fails.
                store = RecordStore.openRecordStore("30", true);
                store.addRecord(b, 0, b.length);
            } catch (Exception e) {
                // Any storage failure wipes all three stores, not only store 30.
                clearStores();
            } finally {
                MainCanvas.closeStore(store);
            }
        } else {
            try {
                // The store already exists here, since findCacheRecord has just found a record in
                // it.
                store = RecordStore.openRecordStore("30", false);

                byte[] b = serialize(m);

                store.setRecord(cacheId, b, 0, b.length);
            } catch (Exception e) {
                clearStores();
            } finally {
                MainCanvas.closeStore(store);
            }
        }
    }

    public static boolean saveToHistory(ContactEntry m) {
        // Same pattern as saveToCache, keyed by contactId in store 31. It uses ContactEntry's own
        // record format, which parseMessage reads back when loadFromStore runs.
        int historyId = findHistoryRecord(m);
        RecordStore store = null;

        if (historyId == -1) {
            try {
                byte[] b = ContactEntry.serialize(m);

                store = RecordStore.openRecordStore("31", true);
                store.addRecord(b, 0, b.length);
            } catch (Exception e) {
                clearStores();
            } finally {
                MainCanvas.closeStore(store);
            }

            return true;
        } else {
            try {
                store = RecordStore.openRecordStore("31", false);

                byte[] b = ContactEntry.serialize(m);

                store.setRecord(historyId, b, 0, b.length);
            } catch (Exception e) {
                // Only the overwrite path flags MainCanvas.storeError and reports false.
                MainCanvas.storeError = true;
                clearStores();

                return false;
            } finally {
                MainCanvas.closeStore(store);
            }

            return true;
        }
    }

    /**
     * Deletes the record in store "30" for the group's groupId. Does nothing when none is found.
     */
    public static void deleteFromHistory(ContactEntry group) {
        int cacheId = findCacheRecord(group);
        RecordStore rs = null;

        if (cacheId != -1) {
            try {
                rs = RecordStore.openRecordStore("30", false);
                rs.deleteRecord(cacheId);
            } catch (Exception e) {
                clearStores();
            } finally {
                MainCanvas.closeStore(rs);
            }
        }
    }

    /**
     * Deletes the record in store 31 whose contact id matches, as found by findHistoryRecord.
     * Nothing happens when there is none, and a failure clears every store.
     */
    public static void removeFromHistory(ContactEntry contact) {
        RecordStore rs = null;
        int i = findHistoryRecord(contact);

        if (i != -1) {
            try {
                rs = RecordStore.openRecordStore("31", false);
                rs.deleteRecord(i);
            } catch (Exception e) {
                clearStores();
            } finally {
                MainCanvas.closeStore(rs);
            }
        }
    }

    /**
     * Rebuilds rows from every contact record in store 31. Rows are inserted with loading set, so
     * insertMessage skips its index and layout work for each row; the indexes are reset and laid
     * out once after the loop. Returns false when the store cannot be opened, which includes a
     * store that was never created.
     */
    public final boolean loadFromStore() {
        RecordEnumeration re = null;
        RecordStore history = null;

        try {
            history = RecordStore.openRecordStore("31", false);
            re = history.enumerateRecords(null, null, false);

            while (re.hasNextElement()) {
                ContactEntry m = parseMessage(history.getRecord(re.nextRecordId()));

                if (m != null) {
                    // hidden is set before insertion because insertMessage's hidden argument only
                    // decides whether the target group is expanded. With showRead off, every
                    // loaded contact starts hidden.
                    if (showRead) {
                        m.hidden = 0;
                        insertMessage(m, false, false, true);
                    } else {
                        m.hidden = 1;
                        insertMessage(m, false, true, true);
                    }
                }
            }

            topIndex = 0;
            selectedIndex = 0;

            layoutForward(false);

            return true;
        } catch (Exception e) {
        } finally {
            MainCanvas.closeStore(history);

            if (re != null) {
                re.destroy();
            }
        }

        return false;
    }

    /**
     * Inserts a row for every group record in store 30, decoded by deserialize, then moves the
     * selection to the top and lays out once. Returns false when store 30 cannot be opened or a
     * read fails.
     */
    public final boolean saveToStore() {
        RecordEnumeration re = null;
        RecordStore cache = null;

        try {
            cache = RecordStore.openRecordStore("30", false);
            re = cache.enumerateRecords(null, null, false);

            while (re.hasNextElement()) {
                ContactEntry m = deserialize(cache.getRecord(re.nextRecordId()));

                if (m != null) {
                    insertMessage(m, false, false, true);
                }
            }

            topIndex = 0;
            selectedIndex = 0;

            layoutForward(false);

            return true;
        } catch (Exception e) {
        } finally {
            MainCanvas.closeStore(cache);

            if (re != null) {
                re.destroy();
            }
        }

        return false;
    }

    /**
     * Writes every group to store 30, and every contact with a non-empty mainHandle or altHandle
     * to store 31. It adds a new record for each without looking for an existing one, and creates
     * both stores if they are missing. The messages lock is held throughout, so the list cannot
     * change during the write. On failure all stores are cleared and false is returned.
     */
    public final boolean saveAll() {
        synchronized (messages) {
            RecordStore cache = null;
            RecordStore history = null;

            try {
                history = RecordStore.openRecordStore("31", true);
                cache = RecordStore.openRecordStore("30", true);

                for (int i = 0; i < messages.size(); ++i) {
                    ContactEntry m = (ContactEntry) messages.elementAt(i);

                    if (m.type == 1) {
                        if ((m.mainHandle != null && !m.mainHandle.equals(""))
                                || (m.altHandle != null && !m.altHandle.equals(""))) {
                            byte[] b = ContactEntry.serialize(m);

                            history.addRecord(b, 0, b.length);
                        }
                    } else if (m.type == 0) {
                        byte[] b = serialize(m);

                        cache.addRecord(b, 0, b.length);
                    }
                }
            } catch (Exception e) {
                clearStores();

                return false;
            } finally {
                MainCanvas.closeStore(history);
                MainCanvas.closeStore(cache);
            }

            return true;
        }
    }

    /**
     * Returns the id of the first record in store 30 that ContactFilter matches for this groupId.
     * Returns -1 when there is none, when the store is missing, or when anything fails. The
     * finally block releases the store and the enumeration whichever way the method exits.
     */
    private static int findCacheRecord(ContactEntry m) {
        RecordStore cache = null;
        RecordEnumeration re = null;

        try {
            cache = RecordStore.openRecordStore("30", false);
            re = cache.enumerateRecords(new ContactFilter(0, m.groupId, false), null,
                    false);

            if (re.hasNextElement()) {
                return re.nextRecordId();
            }
        } catch (Exception e) {
        } finally {
            MainCanvas.closeStore(cache);

            if (re != null) {
                re.destroy();
            }
        }

        return -1;
    }

    /**
     * Counterpart of findCacheRecord for store 31, keyed by contactId.
     */
    private static int findHistoryRecord(ContactEntry m) {
        RecordStore history = null;
        RecordEnumeration re = null;

        try {
            history = RecordStore.openRecordStore("31", false);
            re = history.enumerateRecords(new ContactFilter(1, m.contactId, false), null,
                    false);
            if (re.hasNextElement()) {
                return re.nextRecordId();
            } else {
                return -1;
            }

        } catch (Exception e) {
        } finally {
            MainCanvas.closeStore(history);

            if (re != null) {
                re.destroy();
            }
        }

        return -1;
    }

    /**
     * Applies new service statuses to the first contact whose contactId is id. A -1 argument
     * leaves that status unchanged. The style is recomputed and the app is told the new presence.
     * The row is then either dropped or removed and reinserted, so its position follows the new
     * presence.
     */
    public final void updateStyles(int id, int mainStatus, int status1,
            int status2, int status3, int status4, int status5) {
        synchronized (messages) {
            for (int i = 0; i < messages.size(); ++i) {
                if (get(i).type != 1 || get(i).contactId != id) {
                    continue;
                }

                ContactEntry m = get(i);
                boolean active = false;

                if (mainStatus != -1) {
                    m.setField(58, String.valueOf(mainStatus));
                }

                if (status1 != -1) {
                    m.setField(60, String.valueOf(status1));
                }

                if (status2 != -1) {
                    m.setField(76, String.valueOf(status2));
                }

                if (status3 != -1) {
                    m.setField(78, String.valueOf(status3));
                }

                if (status4 != -1) {
                    m.setField(80, String.valueOf(status4));
                }

                if (status5 != -1) {
                    m.setField(82, String.valueOf(status5));
                }

                m = computeStyle(m);

                app.updatePresence(id, m.presence);

                // Whether the row was selected is kept, so the reinserted row can take the
                // selection back.
                if (i == selectedIndex) {
                    active = true;
                }

                if (m.altHandle == null && m.mainHandle == null && m.presence == 99
                        && (m.handle1 != null || m.handle2 != null || m.handle3 != null
                        || m.handle4 != null || m.handle5 != null)) {
                    removeMessage(get(i));
                } else {
                    if (m.groupId > 0) {
                        // The group header's collapsed flag decides whether the reinserted contact
                        // stays hidden.
                        int index = findSeparatorIndex(m.groupId);

                        m = markRead(m, get(index).collapsed);
                    } else {
                        m = markRead(m, false);
                    }

                    // insertMessage chooses the position from presence and name, so the old row
                    // has to go first.
                    removeMessage(get(i));
                    insertMessage(m, active, m.hidden == 1, false);
                }

                // Only the first matching contact is updated.
                break;
            }
        }
    }

    /**
     * Relays out with the selection measured as moving. It lays out forward from topIndex
     * normally, or backward from lastVisible when the selection is the bottom row, so that row
     * stays at the bottom.
     */
    public final void toggleView() {
        synchronized (messages) {
            if (selectedIndex != lastVisible) {
                layoutForward(true);
            } else {
                layoutFrom(true);
            }
        }
    }

    /**
     * Same choice as toggleView, except that the selected contact is measured at its active
     * height.
     */
    public final void refreshView() {
        synchronized (messages) {
            if (selectedIndex == lastVisible) {
                layoutFrom(false);
            } else {
                layoutForward(false);
            }
        }
    }

    /**
     * Sets the status text (field 2) and the avatar (field 91) on the first contact with this id,
     * skipping null arguments. Returns the entry, or null when none matches. Neither a relayout
     * nor a repaint is done here.
     */
    public final ContactEntry updateMessage(int id, String statusText, String avatarId) {
        synchronized (messages) {
            for (int i = 0; i < messages.size(); ++i) {
                if (get(i).type == 1 && get(i).contactId == id) {
                    ContactEntry m = get(i);

                    if (statusText != null) {
                        m.setField(2, statusText);

                        // Clearing cachedLine makes drawMessageRow rebuild the one-line name and
                        // status text on the next paint.
                        m.cachedLine = null;
                        m.splitIndex = -1;
                    }

                    if (avatarId != null) {
                        m.setField(91, avatarId);
                    }

                    return m;
                }
            }
        }

        return null;
    }

    /**
     * Reports whether any contact has name as its handle for the given kind. Kind 4 checks
     * handle1, 5 checks handle3, 6 checks handle2, 7 checks handle5, 8 checks handle4, and any
     * other kind checks mainHandle.
     */
    public final boolean containsTarget(int kind, String name) {
        synchronized (messages) {
            for (int i = 0; i < messages.size(); ++i) {
                if (get(i).type == 1) {
                    switch (kind) {
                        case 4:
                            if (get(i).handle1 != null && get(i).handle1.equals(name)) {
                                return true;
                            }
                            break;

                        case 5:
                            if (get(i).handle3 != null && get(i).handle3.equals(name)) {
                                return true;
                            }
                            break;

                        case 6:
                            if (get(i).handle2 != null && get(i).handle2.equals(name)) {
                                return true;
                            }
                            break;

                        case 7:
                            if (get(i).handle5 != null && get(i).handle5.equals(name)) {
                                return true;
                            }
                            break;

                        case 8:
                            if (get(i).handle4 != null && get(i).handle4.equals(name)) {
                                return true;
                            }
                            break;

                        default:
                            if (get(i).mainHandle != null && get(i).mainHandle.equals(name)) {
                                return true;
                            }
                            break;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Sets field 55 on the current group, then moves the group and its contacts as one block. The
     * header takes the sorted place insertMessage gives it and the contacts follow it. Finally the
     * group is selected and placed at the top of the view.
     */
    public final void applyText(String text) {
        synchronized (messages) {
            app.currentGroup.setField(55, text);

            int idx = indexOf(app.currentGroup);
            // Children are copied out in order before removal, because the indexes idx+1 to
            // idx+childCount are valid only while the block is intact.
            Vector children = new Vector();

            if (app.currentGroup.childCount > 0) {
                for (int i = idx + 1; i <= idx + app.currentGroup.childCount; ++i) {
                    children.addElement(get(i));
                }

                // Removed from the last child backwards, so each index still points at a child not
                // yet removed. Removing forwards would shift the remaining children down under the
                // loop.
                for (int i = idx + app.currentGroup.childCount; i > idx; --i) {
                    removeMessage(get(i));
                }
            }

            removeMessage(app.currentGroup);
            // The header goes back first so the children, reinserted with loading set, find it by
            // groupId.
            insertMessage(app.currentGroup, true, app.currentGroup.collapsed, false);

            for (int i = 0; i < children.size(); ++i) {
                insertMessage((ContactEntry) children.elementAt(i), true,
                        app.currentGroup.collapsed, true);
            }

            selectedIndex = findSeparatorIndex(app.currentGroup.groupId);
            topIndex = selectedIndex;
            scrollOffset = 0;

            layoutForward(false);
        }
    }

    /**
     * Changes showRead and reapplies markRead to every contact. It then returns to the top of the
     * list and saves the choice.
     */
    public final void setShowRead(boolean show) {
        synchronized (messages) {
            boolean collapsed = false;

            showRead = show;

            for (int i = 0; i < messages.size(); ++i) {
                ContactEntry m = get(i);

                // Each header's collapsed flag applies to the contacts after it until the next
                // header. Contacts before the first header get false.
                if (m.type == 0) {
                    collapsed = m.collapsed;
                } else if (m.type == 1) {
                    markRead(m, collapsed);
                }
            }

            topIndex = 0;
            selectedIndex = 0;
            scrollOffset = 0;
            layoutForward(false);

            MainCanvas.saveSetting(20, show ? 1 : 0);
        }
    }

    /**
     * Collects the handles of one service for contacts whose status there is not 99. kind 1 uses
     * mainHandle, and 4 to 8 map as in containsTarget. The user's own name is dropped. Index 0 is
     * skipped because it holds the fixed row from reset().
     */
    public final Vector collectTargets(int kind) {
        synchronized (messages) {
            Vector handles = new Vector();

            for (int i = 1; i < messages.size(); ++i) {
                if (get(i).type == 1) {
                    switch (kind) {
                        case 1:
                            if (get(i).mainHandle != null
                                    && get(i).mainStatus != 99) {
                                handles.addElement(get(i).mainHandle);
                            }
                            break;

                        case 4:
                            if (get(i).handle1 != null
                                    && get(i).status1 != 99) {
                                handles.addElement(get(i).handle1);
                            }
                            break;

                        case 5:
                            if (get(i).handle3 != null
                                    && get(i).status3 != 99) {
                                handles.addElement(get(i).handle3);
                            }
                            break;

                        case 6:
                            if (get(i).handle2 != null
                                    && get(i).status2 != 99) {
                                handles.addElement(get(i).handle2);
                            }
                            break;

                        case 7:
                            if (get(i).handle5 != null
                                    && get(i).status5 != 99) {
                                handles.addElement(get(i).handle5);
                            }
                            break;

                        case 8:
                            if (get(i).handle4 != null
                                    && get(i).status4 != 99) {
                                handles.addElement(get(i).handle4);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // removeElement drops only the first equal string, so one copy of the user's own name
            // is removed.
            if (handles.contains(MainCanvas.userProfile.getString((short) 1))) {
                handles.removeElement(MainCanvas.userProfile.getString((short) 1));
            }

            return handles;
        }
    }

    /**
     * Returns the group header rows in list order. The scan starts at 1 because row 0 is the type
     * 8 row reset adds.
     */
    public final Vector getGroups() {
        synchronized (messages) {
            Vector groups = new Vector();

            for (int i = 1; i < messages.size(); ++i) {
                if (get(i).type == 0) {
                    groups.addElement(get(i));
                }
            }

            return groups;
        }
    }

    /**
     * Takes one service offline: type 1 to 5 selects handle1 to handle5. Each contact with that
     * handle gets the service's status set to 99. It is then dropped if it has no other handle at
     * all, or reinserted with its presence and style recomputed. The view returns to the top
     * afterwards.
     */
    public final void collectByType(int type) {
        synchronized (messages) {
            Vector contacts = new Vector();
            int i = 0;

            // Matches are gathered first because the second loop removes and reinserts rows, which
            // would disturb an index walk over messages.
            for (i = 0; i < messages.size(); ++i) {
                if (get(i).type == 1) {
                    if (type == 1 && get(i).handle1 != null) {
                        contacts.addElement(get(i));
                    } else if (type == 2 && get(i).handle2 != null) {
                        contacts.addElement(get(i));
                    } else if (type == 3 && get(i).handle3 != null) {
                        contacts.addElement(get(i));
                    } else if (type == 4 && get(i).handle4 != null) {
                        contacts.addElement(get(i));
                    } else if (type == 5 && get(i).handle5 != null) {
                        contacts.addElement(get(i));
                    }
                }
            }

            for (i = 0; i < contacts.size(); ++i) {
                ContactEntry m = (ContactEntry) contacts.elementAt(i);
                int field = 0;
                boolean noOtherService = false;

                switch (type) {
                    case 1:
                        field = 60;

                        if (m.handle3 == null && m.handle2 == null && m.handle4 == null
                                && m.handle5 == null) {
                            noOtherService = true;
                        }
                        break;

                    case 2:
                        field = 76;

                        if (m.handle3 == null && m.handle1 == null
                                && m.handle4 == null && m.handle5 == null) {
                            noOtherService = true;
                        }
                        break;

                    case 3:
                        field = 78;

                        if (m.handle2 == null && m.handle1 == null
                                && m.handle4 == null && m.handle5 == null) {
                            noOtherService = true;
                        }
                        break;

                    case 4:
                        field = 80;

                        if (m.handle2 == null && m.handle1 == null
                                && m.handle3 == null && m.handle5 == null) {
                            noOtherService = true;
                        }
                        break;

                    case 5:
                        field = 82;

                        if (m.handle2 == null && m.handle1 == null
                                && m.handle3 == null && m.handle4 == null) {
                            noOtherService = true;
                        }
                        break;

                    default:
                        break;
                }

                // Example: type 2 writes "99" to field 76, the same field updateStyles fills from
                // status2.
                m.setField(field, "99");

                if (m.mainHandle == null && m.altHandle == null && noOtherService) {
                    removeMessage(m);
                } else {
                    removeMessage(m);

                    // Field 69 is rebuilt from scratch. It is reset to 99, then taken from
                    // mainStatus, then from each service in the order 1, 2, 4, 3, 5 while presence
                    // still reads 99. computeStyle then sets field 69 again from its own choice.
                    m.setField(69, "99");

                    if (m.mainHandle != null) {
                        m.setField(69, String.valueOf(m.mainStatus));
                    }

                    if (m.handle1 != null && m.presence == 99) {
                        m.setField(69, String.valueOf(m.status1));
                    }

                    if (m.handle2 != null && m.presence == 99) {
                        m.setField(69, String.valueOf(m.status2));
                    }

                    if (m.handle4 != null && m.presence == 99) {
                        m.setField(69, String.valueOf(m.status4));
                    }

                    if (m.handle3 != null && m.presence == 99) {
                        m.setField(69, String.valueOf(m.status3));
                    }

                    if (m.handle5 != null && m.presence == 99) {
                        m.setField(69, String.valueOf(m.status5));
                    }

                    m = computeStyle(m);
                    // As in refreshStyles: a contact left offline hides while showRead is off.
                    m = markRead(m, m.hidden == 1);

                    insertMessage(m, false, m.hidden == 1, false);
                }
            }

            selectedIndex = 0;
            topIndex = 0;
            scrollOffset = 0;

            layoutForward(false);
        }
    }

    /**
     * Takes every contact not at presence 99 offline. All status fields become 99, and score field
     * 92 becomes 11, the value computeStyle gives when the main handle is chosen at status 99.
     * Contacts without a main or alt handle are not reinserted, so they leave the list.
     */
    public final void refreshStyles() {
        synchronized (messages) {
            Vector contacts = new Vector();
            int i = 0;

            // Collected first, as in collectByType, because each contact is removed and reinserted
            // below.
            for (i = 0; i < messages.size(); ++i) {
                if (get(i).type == 1 && get(i).presence != 99) {
                    contacts.addElement(get(i));
                }
            }

            for (i = 0; i < contacts.size(); ++i) {
                ContactEntry m = (ContactEntry) contacts.elementAt(i);

                removeMessage(m);

                m.setField(69, "99");
                m.setField(58, "99");
                m.setField(60, "99");
                m.setField(76, "99");
                m.setField(78, "99");
                m.setField(80, "99");
                m.setField(82, "99");
                m.setField(92, "11");

                // A contact that was online is hidden only under a collapsed header, so its old
                // flag tells markRead that header's state. Example: an online Bob outside any
                // group becomes hidden while showRead is off.
                m = markRead(m, m.hidden == 1);

                if (m.mainHandle != null || m.altHandle != null) {
                    insertMessage(m, false, m.hidden == 1, false);
                }
            }
        }
    }

    /**
     * Manages the notice row (type 7). A non-null name updates the row indexOf finds, or otherwise
     * inserts a new one at index 2, after the two fixed rows. A null name removes it.
     */
    public final void addEntry(String name, String text) {
        synchronized (messages) {
            ContactEntry m = new ContactEntry();

            m.type = 7;

            if (name != null) {
                int idx = indexOf(m);

                if (idx != -1) {
                    get(idx).displayName = name;
                    get(idx).subtitle = text;
                } else {
                    m.displayName = name;
                    m.subtitle = text;

                    insertMessage(m, false, false, false);
                }
            } else {
                removeMessage(m);
            }
        }
    }

    /**
     * Removes the row indexOf finds for m, moves topIndex and selectedIndex back so they stay on
     * visible rows, and relays out. Nothing happens when m is not found.
     */
    public final void removeMessage(ContactEntry m) {
        synchronized (messages) {
            int idx = indexOf(m);

            if (idx != -1) {
                // A grouped contact leaving the list updates its header through adjustCount(1, 1).
                // insertMessage calls adjustCount(0, 1) on the header when it adds one.
                if (m.type == 1 && m.groupId > 0) {
                    int index = findSeparatorIndex(m.groupId);

                    get(index).adjustCount(1, 1);
                }

                messages.removeElementAt(idx);

                // Removing at or above the top row shifts the rows up, so topIndex steps back to a
                // visible row.
                if (idx <= topIndex) {
                    topIndex = previousIndex(topIndex);
                }

                // Keeps selectedIndex in range when the last row was selected. The step back
                // already follows that row, so previousIndex is not taken again. Example: with
                // Ann, Bob, Cy and Cy selected, removing Bob leaves Cy selected.
                if (selectedIndex > messages.size() - 1) {
                    selectedIndex--;
                } else if (idx <= selectedIndex) {
                    selectedIndex = previousIndex(selectedIndex);
                }

                layoutForward(false);
            }
        }
    }

    /**
     * Places m by its type and inserts it. Group headers go among the other headers in
     * case-insensitive name order, and the notice row goes to index 2. Ungrouped contacts go
     * before the first header, online ones ahead of those at presence 99, each part in
     * case-insensitive displayName order; grouped contacts are placed the same way inside their
     * group. With loading set, only the insertion is done, and the caller handles selection and
     * layout.
     */
    public final void insertMessage(ContactEntry m, boolean select, boolean hidden, boolean loading) {
        synchronized (messages) {
            int i = 0;

            if (m.type == 0) {
                // groups are kept sorted by name
                while (i < messages.size() && (get(i).type != 0
                        || get(i).groupName.toLowerCase().compareTo(m.groupName.toLowerCase()) < 0)) {
                    ++i;
                }
            } else if (m.type == 7) {
                // Index 2 is right after the two fixed rows reset adds.
                i = 2;
            } else if (m.type == 1) {
                if (m.groupId == -1) {
                    if (m.presence == 99) {
                        // offline contacts follow the online ones
                        while (i < messages.size() && get(i).type != 0
                                && (get(i).type != 1 || get(i).presence != 99)) {
                            ++i;
                        }

                        while (i < messages.size() && get(i).type != 0) {
                            if (get(i).type == 1
                                    && get(i).displayName.toLowerCase().compareTo(m.displayName.toLowerCase()) >= 0) {
                                // An existing row for the same contact at the stopping point is
                                // removed first, so reinserting a contact does not leave two rows
                                // for it.
                                if (get(i).contactId == m.contactId) {
                                    messages.removeElementAt(i);
                                }

                                break;
                            }

                            ++i;
                        }
                    } else {
                        // Example: with online Ann and Cy ungrouped, inserting online Bob passes
                        // Ann, stops at Cy because "cy" sorts at or after "bob", and Bob goes
                        // between them.
                        for (; i < messages.size(); ++i) {
                            if (get(i).type == 1
                                    && get(i).displayName.toLowerCase().compareTo(m.displayName.toLowerCase()) >= 0) {
                                if (get(i).contactId == m.contactId) {
                                    messages.removeElementAt(i);
                                }

                                break;
                            }

                            // The online part ends at the first header or offline row. When no
                            // online name sorts after the new one, the new row goes at that point.
                            if (get(i).type == 0 || get(i).presence == 99) {
                                break;
                            }
                        }
                    }
                } else {
                    // Finds the contact's header. When there is none, i ends at the list size and
                    // the contact is appended with no group bookkeeping.
                    int group = 0;

                    while (group < messages.size()
                            && (get(group).type != 0 || get(group).groupId != m.groupId)) {
                        ++group;
                    }

                    i = group;

                    if (group < messages.size()) {
                        // A visible insertion while showRead is on expands the group and reapplies
                        // its children's hidden flags.
                        if (!hidden && showRead) {
                            get(group).collapsed = false;
                            setGroupHidden(group);
                        }

                        get(group).adjustCount(0, 1);

                        i = group + 1;

                        // childCount is read after adjustCount, so a value of 1 skips the search
                        // and puts the contact right after the header.
                        if (get(group).childCount != 1) {
                            if (m.presence == 99) {
                                // An offline contact first skips past the online children, then
                                // searches by name among the remaining contact rows.
                                while (i <= messages.size() - 1 && get(i).type == 1
                                        && get(i).presence != 99) {
                                    ++i;
                                }

                                while (i <= messages.size() - 1 && get(i).type == 1) {
                                    if (get(i).displayName.toLowerCase().compareTo(m.displayName.toLowerCase()) < 0) {
                                        ++i;
                                        continue;
                                    }

                                    // Dropping the old row also calls adjustCount(1, 1), as
                                    // removeMessage does for a grouped contact.
                                    if (get(i).contactId == m.contactId) {
                                        messages.removeElementAt(i);
                                        get(group).adjustCount(1, 1);
                                    }

                                    break;
                                }
                            } else {
                                while (i <= messages.size() - 1 && get(i).type == 1
                                        && get(i).presence != 99) {
                                    if (get(i).displayName.toLowerCase().compareTo(m.displayName.toLowerCase()) < 0) {
                                        ++i;
                                        continue;
                                    }

                                    if (get(i).contactId == m.contactId) {
                                        messages.removeElementAt(i);
                                        get(group).adjustCount(1, 1);
                                    }

                                    break;
                                }
                            }
                        }
                    }
                }
            }

            messages.insertElementAt(m, i);

            // Outside loading, topIndex and selectedIndex are kept on the rows they pointed at,
            // because an insertion at or above them pushes those rows down one place.
            if (!loading) {
                // A selected, visible insertion becomes both the top row and the selected row.
                if (select && m.hidden != 1) {
                    topIndex = i;
                    selectedIndex = i;

                    layoutForward(false);
                } else {
                    if (i <= topIndex) {
                        topIndex = nextIndex(topIndex);

                        // If the step lands on a hidden contact, step back to a visible row.
                        if (get(topIndex).hidden == 1) {
                            topIndex = previousIndex(topIndex);
                        }
                    }

                    if (i <= selectedIndex) {
                        selectedIndex = nextIndex(selectedIndex);

                        if (get(selectedIndex).hidden == 1) {
                            selectedIndex = previousIndex(selectedIndex);
                        }

                        // When the moved selection would fall below the view, the layout is
                        // anchored at the selection instead.
                        if (!fitsOnScreen()) {
                            lastVisible = selectedIndex;

                            layoutFrom(false);
                        }
                    }

                    layoutForward(false);
                }
            }
        }
    }

    /**
     * Finds m's row. A grouped m is looked for inside its group: a header matches by groupId, and
     * a contact matches by contactId among the contact rows after its header. An ungrouped m is
     * searched for only above the first header, where type 7 matches any notice row and a contact
     * matches by contactId. Returns -1 otherwise.
     */
    private int indexOf(ContactEntry m) {
        synchronized (messages) {
            int i;

            if (m.groupId != -1) {
                for (i = 0; i < messages.size(); ++i) {
                    if (get(i).type == 0) {
                        if (m.type != 1) {
                            if (m.type == 0 && get(i).groupId == m.groupId) {
                                return i;
                            }
                        } else if (get(i).groupId == m.groupId) {
                            for (++i; i < messages.size() && get(i).type == 1; ++i) {
                                if (get(i).contactId == m.contactId) {
                                    return i;
                                }
                            }
                        }
                    }
                }
            } else {
                for (i = 0; i < messages.size(); ++i) {
                    if (m.type == 7 && get(i).type == 7) {
                        return i;
                    }

                    if (get(i).type == 1 && get(i).contactId == m.contactId) {
                        return i;
                    }

                    if (get(i).type == 0) {
                        return -1;
                    }
                }
            }

            return -1;
        }
    }

    /**
     * Searches the whole list, grouped or not, for the first contact with this id. Returns -1 when
     * there is none.
     */
    public final int findActiveIndex(int contactId) {
        synchronized (messages) {
            for (int i = 0; i < messages.size(); ++i) {
                if (get(i).type == 1 && get(i).contactId == contactId) {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * Index of the header for groupId, or -1 when no header has this id.
     */
    public final int findSeparatorIndex(int groupId) {
        synchronized (messages) {
            for (int i = 0; i < messages.size(); ++i) {
                if (get(i).type == 0 && get(i).groupId == groupId) {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * Sets m.hidden. A grouped contact under a collapsed header (collapsed true) is hidden.
     * Otherwise a contact at presence 99 is hidden only while showRead is off, and any other
     * contact is shown. The same entry is returned.
     */
    public final ContactEntry markRead(ContactEntry m, boolean collapsed) {
        boolean done = false;

        if (m.groupId > 0 && collapsed) {
            m.hidden = 1;
            done = true;
        }

        if (!done) {
            if (m.presence == 99) {
                if (!showRead) {
                    m.hidden = 1;
                } else {
                    m.hidden = 0;
                }
            } else {
                m.hidden = 0;
            }
        }

        return m;
    }

    /**
     * Reapplies markRead, with the header's collapsed flag, to the childCount rows right after the
     * header at index. This depends on those rows being that group's contacts, the order
     * insertMessage keeps.
     */
    private void setGroupHidden(int index) {
        synchronized (messages) {
            int count = get(index).childCount;
            boolean collapsed = get(index).collapsed;
            int child = index + 1;

            while (count > 0) {
                markRead(get(child), collapsed);
                count--;
                ++child;
            }
        }
    }

    /**
     * Stores collapsed on the selected row. Then, unless index is the last row or beyond, it
     * reapplies the hidden flags of the group at index and relays out. Returns false when there is
     * no row after index; the selected row's flag has already been changed in that case.
     */
    public final boolean setHighlight(boolean collapsed, int index) {
        synchronized (messages) {
            get(selectedIndex).collapsed = collapsed;

            if (messages.size() <= index + 1) {
                return false;
            }

            setGroupHidden(index);
            layoutForward(false);
        }

        return true;
    }

    /**
     * paint subtracts labelWidth from the width of the profile status text and draws the number
     * labelWidth pixels from the right edge.
     */
    public final void measureLabel() {
        labelWidth = MainCanvas.listFont
                .stringWidth(String.valueOf(MainCanvas.userProfile.getNumber((short) 11))) + 2;
    }

    /**
     * Each gradient holds one colour per pixel line, so they are sized from headerHeight and
     * rowHeight. paint reads them by line index, so they must be rebuilt if those heights change.
     */
    public final void initColors() {
        headerGradient = Theme.gradient(Theme.getInt(72), Theme.getInt(73),
                headerHeight);
        selectedGroupGradient = Theme.gradient(Theme.getInt(94), Theme.getInt(95),
                rowHeight);
        groupGradient = Theme.gradient(Theme.getInt(97), Theme.getInt(98),
                rowHeight);
    }

    /**
     * Moves the selection to the next visible row. At the end of the list it wraps to the first
     * row, unless hold is set, in which case nothing changes. The view scrolls forward while the
     * new selection fits and otherwise anchors at it. The status scroller is then restarted, and
     * the list is repainted outside the lock.
     */
    public final void moveSelection(boolean hold) {
        synchronized (messages) {
            int idx = nextIndex(selectedIndex);

            if (idx == selectedIndex) {
                if (!hold) {
                    selectFirst();
                }

                return;
            }

            selectedIndex = idx;

            if (fitsOnScreen()) {
                layoutForward(true);
            } else {
                lastVisible = selectedIndex;

                layoutFrom(true);
            }

            wakeScroller();
        }

        app.requestRepaint(MainCanvas.LIST);
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final int size() {
        return messages.size();
    }

    public final ContactEntry get(int index) {
        return (ContactEntry) messages.elementAt(index);
    }

    /**
     * Loop of the status scroller thread. It blocks in wait until wakeScroller calls notify; a
     * notify sent while the thread is not waiting is lost.
     */
    public final void run() {
        for (;;) {
            // Exceptions from any step, such as an interrupted sleep, are swallowed so the thread
            // returns to waiting.
            try {
                synchronized (this) {
                    this.wait();
                }

                int checkIndex = selectedIndex;

                stopScroll();

                // wait until the selection has settled
                for (;;) {
                    // Example: three quick presses down change selectedIndex during the sleeps.
                    // Each change restarts the wait, so the scroll starts only after a full 500 ms
                    // sleep ends with no change.
                    Thread.sleep(500);

                    if (selectedIndex != checkIndex) {
                        checkIndex = selectedIndex;
                        continue;
                    }

                    break;
                }

                if (get(selectedIndex).statusText != null) {
                    if (MainCanvas.listFont.stringWidth(get(selectedIndex).statusText) > maxTextWidth) {
                        startScroll(true);
                    } else {
                        startScroll(false);
                    }
                } else {
                    startScroll(false);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Empties the list and adds the fixed rows: type 8 at index 0 and type 6 at index 1. Other
     * code depends on these indexes, such as paint highlighting the type 6 row when selectedIndex
     * is 1, and collectTargets and getGroups starting at 1. A notice from MainCanvas.notice is
     * then added at index 2.
     */
    public final void reset() {
        synchronized (messages) {
            messages.removeAllElements();

            ContactEntry profileRow = new ContactEntry();
            profileRow.type = 8;
            messages.addElement(profileRow);

            ContactEntry contactsRow = new ContactEntry();
            contactsRow.type = 6;
            messages.addElement(contactsRow);

            topIndex = 0;
            selectedIndex = 0;
            lastVisible = 1;

            if (MainCanvas.notice != null) {
                addEntry(MainCanvas.notice.getString((short) 1), MainCanvas.notice.getString((short) 2));
            }
        }
    }

    /**
     * Holds this object's monitor, as notify requires. The thread is woken only when the selection
     * is a contact and canvasState is 10; otherwise the scroll just stays stopped.
     */
    private synchronized void wakeScroller() {
        stopScroll();

        if (get(selectedIndex).type == 1 && MainCanvas.canvasState == 10) {
            try {
                this.notify();
            } catch (Exception e) {
                // ignore exception
            }
        }
    }

    /**
     * Replaces any running scroll with a new Timer and a ScrollTask scheduled with no delay.
     * greedy is passed through unchanged.
     */
    private synchronized void startScroll(boolean greedy) {
        stopScroll();

        scrolling = true;
        timer = new Timer();
        scrollTask = new ScrollTask(this, app, greedy);

        timer.schedule(scrollTask, 0L);
    }

    /**
     * Cancels and drops both the Timer and the task, so a later startScroll begins at textScroll
     * 0. paint checks timer for null to decide whether to wake the scroller.
     */
    public final synchronized void stopScroll() {
        scrolling = false;

        textScroll = 0;
        overflow = false;

        if (timer != null && scrollTask != null) {
            timer.cancel();
            scrollTask.cancel();

            timer = null;
            scrollTask = null;
        }
    }

    public final int getType(int index) {
        return get(index).type;
    }

    /**
     * Pages down. When the selection is already the last visible row and more rows follow, that
     * row becomes the top, the page is laid out, and the new last visible row is selected and
     * anchored at the bottom. Otherwise the selection jumps to the last visible row.
     */
    public final void selectLatest() {
        synchronized (messages) {
            int next;

            if (selectedIndex == lastVisible) {
                next = nextIndex(lastVisible);

                if (next != lastVisible) {
                    topIndex = lastVisible;
                    selectedIndex = lastVisible;

                    layoutForward(false);
                }

                scrollOffset = 0;
                selectedIndex = lastVisible;

                layoutFrom(false);
            } else {
                selectedIndex = lastVisible;

                layoutFrom(false);
            }
        }

        app.requestRepaint(MainCanvas.LIST);
    }

    public final void selectFirst() {
        synchronized (messages) {
            topIndex = 0;
            selectedIndex = 0;

            layoutForward(false);

            scrollOffset = 0;
        }

        app.requestRepaint(MainCanvas.LIST);
    }

    /**
     * Selects the last visible row, using previousIndex to skip a hidden contact at the end. The
     * layout is anchored so that row is at the bottom.
     */
    public final void selectLast() {
        synchronized (messages) {
            int end = messages.size() - 1;

            if (get(end).type == 1 && get(end).hidden == 1) {
                end = previousIndex(end);
            }

            scrollOffset = 0;
            lastVisible = end;
            selectedIndex = end;

            layoutFrom(false);
        }

        app.requestRepaint(MainCanvas.LIST);
    }

    /**
     * Returns the next row the user can land on, or index itself when there is none. Example: a
     * collapsed header at 3 with childCount 2 returns 6 in an 8 row list, and 3 in a 6 row list,
     * where 3 + 2 is the last index.
     */
    private int nextIndex(int index) {
        if (index == messages.size() - 1) {
            return index;
        }

        switch (get(index).type) {
            case 0:
                if (!get(index).collapsed) {
                    int parent = index;
                    int child;

                    // If the first child is hidden, all childCount children are skipped, not just
                    // the hidden ones.
                    if (get(parent).childCount > 0) {
                        child = parent + 1;

                        if (get(child).hidden == 0) {
                            return child;
                        }

                        parent += get(parent).childCount;
                    }

                    ++parent;

                    if (parent < messages.size()) {
                        return parent;
                    }

                    return index;
                }

                if (index + get(index).childCount != messages.size() - 1) {
                    return index + get(index).childCount + 1;
                }
                return index;

            case 6:
            case 7:
            case 1:
                int next = index;

                // Contacts with hidden 1 are passed over, and any other row type counts as
                // visible. Reaching the end this way returns index unchanged.
                do {
                    if (get(next + 1).type != 1
                            || get(next + 1).hidden != 1) {
                        return next + 1;
                    }

                    ++next;
                } while (next + 1 != messages.size());

                return index;

            // Type 8, and any type not listed, just steps to the next row.
            default:
                return index + 1;
        }
    }

    /**
     * Returns the previous visible row, skipping a run of hidden contacts, or 0 when already at 0.
     * Example: with a header at 2 and hidden contacts at 3 and 4, previousIndex(5) returns 2. The
     * walk needs row 0 not to be a hidden contact, and reset's type 8 row keeps it that way.
     */
    private int previousIndex(int index) {
        if (index != 0) {
            if (get(index - 1).type == 1) {
                while (get(index - 1).type == 1
                        && get(index - 1).hidden == 1) {
                    --index;
                }
            }

            return index - 1;
        }

        return index;
    }

    /**
     * Anchors the layout at the bottom. It walks back from lastVisible adding heights until the
     * total passes viewHeight, leaving topIndex at that row and scrollOffset at the excess.
     * Example: with viewHeight 100, rowHeight 19 and a selected, non-moving contact at
     * lastVisible, the totals are 37, 56, 75, 94 and 113, so topIndex is four rows above
     * lastVisible and scrollOffset is 13. If the rows run out first, topIndex ends at the earliest
     * row and scrollOffset is left as it was.
     */
    private void layoutFrom(boolean moving) {
        int end = lastVisible;
        int offset = 0;
        int previous;

        while (end >= 0 && offset <= viewHeight) {
            switch (get(end).type) {
                case 1:
                    if (get(end).hidden == 0) {
                        if (end != selectedIndex || moving) {
                            offset += rowHeight;
                        } else {
                            offset += activeHeight;
                        }
                    }
                    break;

                case 0:
                    offset += rowHeight;
                    break;

                case 7:
                    offset += noticeHeight;
                    break;

                case 6:
                    offset += contactsHeight;
                    break;

                case 8:
                    offset += profileHeight;
                    break;

                default:
                    break;
            }

            topIndex = end;

            if (offset > viewHeight) {
                scrollOffset = offset - viewHeight;
                break;
            }

            previous = previousIndex(end);

            if (end == previous) {
                break;
            }

            end = previous;
        }
    }

    /**
     * Walks forward from topIndex with nextIndex, summing row heights, and reports whether the
     * selected row's bottom, less scrollOffset, is within viewHeight. When the end of the list
     * comes first, the whole list is measured instead.
     */
    private boolean fitsOnScreen() {
        int offset = 0;
        int i = topIndex;
        int next;

        while (i < messages.size()) {
            switch (get(i).type) {
                case 1:
                    if (get(i).hidden == 0) {
                        if (i != selectedIndex) {
                            offset += rowHeight;
                        } else {
                            offset += activeHeight;
                        }
                    }
                    break;

                case 0:
                    offset += rowHeight;
                    break;

                case 7:
                    offset += noticeHeight;
                    break;

                case 6:
                    offset += contactsHeight;
                    break;

                case 8:
                    offset += profileHeight;
                    break;

                default:
                    break;
            }

            if (selectedIndex == i) {
                if (offset - scrollOffset > viewHeight) {
                    return false;
                }

                return true;
            }

            next = nextIndex(i);

            if (i == next) {
                if (offset - scrollOffset > viewHeight) {
                    return false;
                }

                return true;
            }

            i = next;
        }

        return false;
    }

    /**
     * Moves the selection to the previous visible row and pulls topIndex up with it when it goes
     * above the top. From row 0 it wraps to the last row.
     */
    public final void moveUp() {
        synchronized (messages) {
            if (selectedIndex != 0) {
                int idx = previousIndex(selectedIndex);

                if (idx == selectedIndex) {
                    return;
                }

                selectedIndex = idx;

                if (selectedIndex <= topIndex) {
                    topIndex = selectedIndex;
                    scrollOffset = 0;
                }

                layoutForward(true);
                wakeScroller();
            } else {
                selectLast();
            }
        }
    }

    /**
     * Pages up. When the selection is already the top row, the old top is laid out as the bottom
     * row with layoutFrom, which gives a topIndex one screen higher, and that row is selected.
     * Otherwise the selection moves to the current top row.
     */
    public final void selectPrevious() {
        synchronized (messages) {
            if (topIndex != 0) {
                if (selectedIndex == topIndex) {
                    lastVisible = topIndex;

                    layoutFrom(false);

                    scrollOffset = 0;
                    selectedIndex = topIndex;

                    layoutForward(false);
                } else {
                    scrollOffset = 0;
                    selectedIndex = topIndex;

                    layoutForward(false);
                }
            } else {
                if (selectedIndex == 0) {
                    return;
                }

                selectedIndex = topIndex;
                layoutForward(false);
            }
        }

        app.requestRepaint(MainCanvas.LIST);
    }

    /**
     * Walks down from topIndex, adding row heights until the next row would start below the view,
     * and leaves the last row reached in lastVisible. With moving set, the selected contact counts
     * as rowHeight instead of activeHeight. Only types 0, 1, 6, 7 and 8 may be in the list: a row
     * of any other type leaves i unchanged and the loop does not advance.
     */
    private void layoutForward(boolean moving) {
        int offset = 0;
        int i = topIndex;

        while (i < messages.size() && offset - scrollOffset <= viewHeight) {
            switch (get(i).type) {
                case 0:
                    offset += rowHeight;

                    // An expanded group adds its children until the first hidden one, then jumps
                    // past all childCount children. Example: a header at 4 with childCount 3,
                    // children 5 and 6 visible and 7 hidden: rows 4, 5 and 6 are measured,
                    // lastVisible is 6, and the walk resumes at 8.
                    if (!get(i).collapsed) {
                        int last = i;
                        int count = get(i).childCount;

                        lastVisible = last;

                        for (int j = 1; j <= count; ++j) {
                            if (get(i + j).hidden != 0) {
                                last = i + count;
                                break;
                            }

                            if (i + j == selectedIndex && !moving) {
                                offset += activeHeight;
                            } else {
                                offset += rowHeight;
                            }

                            last = i + j;
                            lastVisible = last;

                            // Stops inside a group once the page is full, leaving lastVisible on
                            // the child that overflowed.
                            if (offset - scrollOffset > viewHeight) {
                                return;
                            }
                        }

                        ++last;

                        if (last < messages.size()) {
                            i = last;
                        } else {
                            return;
                        }
                    } else {
                        // A collapsed header whose children end the list is the last visible row.
                        // Otherwise the walk jumps past its children and sets lastVisible to the
                        // next row before measuring it.
                        if (i + get(i).childCount == messages.size() - 1) {
                            lastVisible = i;

                            return;
                        }

                        i = i + get(i).childCount
                                + 1;

                        lastVisible = i;
                    }
                    break;

                case 1:
                    if (get(i).hidden == 0) {
                        if (i == selectedIndex && !moving) {
                            offset += activeHeight;
                        } else {
                            offset += rowHeight;
                        }

                        lastVisible = i;
                    }

                    ++i;
                    break;

                case 6:
                    offset += contactsHeight;
                    lastVisible = i;
                    ++i;
                    break;

                case 7:
                    offset += noticeHeight;
                    lastVisible = i;
                    ++i;
                    break;

                case 8:
                    offset += profileHeight;
                    lastVisible = i;
                    i++;
                    break;
            }
        }

        // With the selection at the top there is nothing above it to hide, so any partial offset
        // is dropped.
        if (selectedIndex == topIndex) {
            scrollOffset = 0;
        }
    }

    /**
     * Draws an avatar centred in an avatarSize square. own selects the user's own avatar, which
     * is cached in MainCanvas.ownAvatar after the first load. An empty key draws theme image 132.
     * A key that fails to load is requested when Platform.canDownload is set.
     */
    private void drawAvatar(Graphics g, String key, int x, int y, boolean own) {
        Image image = null;

        if (key != null && key.length() > 0) {
            if (own && MainCanvas.ownAvatar != null) {
                image = MainCanvas.ownAvatar;
            } else if (MainCanvas.userProfile.getString((short) 9) != null) {
                image = MainCanvas.loadImage(MainCanvas.avatarPath(key), true);

                if (own) {
                    MainCanvas.ownAvatar = image;
                }
            }

            if (image != null) {
                g.drawImage(image, x + MainCanvas.avatarSize / 2 - image.getWidth() / 2, y
                        + MainCanvas.avatarSize / 2 - image.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            } else if (Platform.canDownload) {
                app.requestImage(key, null);
            }
        } else {
            image = Theme.getImage(132);

            g.drawImage(image, x + MainCanvas.avatarSize / 2 - image.getWidth() / 2, y + MainCanvas.avatarSize / 2 - image.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * With lineOnly false, paints the whole list and returns MainCanvas.listBottom. With lineOnly
     * true, only repaints the scrolling second line of the selected contact. It returns 0 when the
     * selection is not a contact, and otherwise the y offset reached. It holds the same monitor as
     * wakeScroller.
     */
    public final int paint(Graphics g, boolean lineOnly) {
        synchronized (this) {
            if (!lineOnly) {
                // A full paint with no scroll running wakes the scroller thread, which starts the
                // status scroll once the selection settles.
                if (!scrolling && timer == null) {
                    wakeScroller();
                }
            } else if (get(selectedIndex).type != 1) {
                return 0;
            }

            int i = topIndex;
            int offset = 0;

            // drawY starts scrollOffset above the list top, so the clip cuts off the part of the
            // top row pushed above the view.
            leftX = 2;
            drawY = MainCanvas.listTop + 2 - scrollOffset;

            if (!lineOnly) {
                Theme.drawPanel(g, 0, MainCanvas.listTop, 2,
                        MainCanvas.screenWidth, MainCanvas.listBottom - MainCanvas.listTop,
                        false, false);

                // Rows 0 and 1 share one background gradient that is headerHeight lines tall. With
                // row 0 on top all lines are drawn. With row 1 on top, the first profileHeight
                // lines belong to row 0, which is off screen, and are skipped.
                if (i < 2) {
                    g.setClip(2, MainCanvas.listTop + 2,
                            MainCanvas.screenWidth - 4, headerHeight + scrollOffset);

                    if (headerGradient != null) {
                        switch (i) {
                            case 0:
                                int j = 0;

                                while (j < headerHeight) {
                                    g.setColor(headerGradient[j]);
                                    g.drawLine(leftX, drawY,
                                            MainCanvas.screenWidth - 4 + 1, drawY);

                                    ++j;
                                    ++drawY;
                                }
                                break;

                            case 1:
                                for (j = profileHeight; j < headerHeight; j++) {
                                    g.setColor(headerGradient[j]);
                                    g.drawLine(leftX, drawY,
                                            MainCanvas.screenWidth - 4 + 1, drawY);

                                    ++drawY;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    int gap = 0;
                    Image headerImage = Theme.getImage(74);

                    if (headerImage != null) {
                        switch (i) {
                            case 0:
                                gap = headerHeight;
                                break;

                            case 1:
                                gap = headerHeight - profileHeight;
                                break;

                            default:
                                break;
                        }

                        // The theme value is used as a Graphics anchor.
                        // gap moves the image's y so that the anchor edge matches.
                        switch (Theme.getInt(75)) {
                            case Graphics.TOP | Graphics.LEFT:
                                switch (i) {
                                    case 0:
                                        gap = 0;
                                        break;

                                    case 1:
                                        gap = profileHeight;
                                        break;

                                    default:
                                        break;
                                }

                                g.drawImage(headerImage, 2,
                                        MainCanvas.listTop + 2 - scrollOffset + gap,
                                        Theme.getInt(75));
                                break;

                            case Graphics.TOP | Graphics.RIGHT:
                                switch (i) {
                                    case 0:
                                        gap = 0;
                                        break;

                                    case 1:
                                        gap = profileHeight;
                                        break;

                                    default:
                                        break;
                                }

                                g.drawImage(headerImage, MainCanvas.screenWidth - 2,
                                        MainCanvas.listTop + 2 - scrollOffset + gap,
                                        Theme.getInt(75));
                                break;

                            case Graphics.HCENTER | Graphics.VCENTER:
                                switch (i) {
                                    case 0:
                                        gap = headerHeight / 2;
                                        break;

                                    case 1:
                                        gap = (headerHeight - profileHeight) / 2;
                                        break;

                                    default:
                                        break;
                                }

                                g.drawImage(headerImage, MainCanvas.screenWidth / 2 + 2,
                                        MainCanvas.listTop + 2 - scrollOffset + gap,
                                        Theme.getInt(75));
                                break;

                            case Graphics.BOTTOM | Graphics.LEFT:
                                switch (i) {
                                    case 0:
                                        gap = headerHeight;
                                        break;

                                    case 1:
                                        gap = headerHeight - profileHeight;
                                        break;

                                    default:
                                        break;
                                }

                                g.drawImage(headerImage, 2,
                                        MainCanvas.listTop + 2 - scrollOffset + gap,
                                        Theme.getInt(75));
                                break;

                            case Graphics.BOTTOM | Graphics.RIGHT:
                                switch (i) {
                                    case 0:
                                        gap = headerHeight;
                                        break;

                                    case 1:
                                        gap = headerHeight - profileHeight;
                                        break;

                                    default:
                                        break;
                                }

                                g.drawImage(headerImage, MainCanvas.screenWidth - 2,
                                        MainCanvas.listTop + 2 - scrollOffset + gap,
                                        Theme.getInt(75));
                                break;

                            default:
                                break;
                        }
                    }
                }

                // Restores the list-wide clip after the header-area clip. drawY is set back
                // because the gradient loops advanced it.
                clipContent(g);

                drawY = MainCanvas.listTop + 2 - scrollOffset;
            }

            // Only rows up to lastVisible are drawn, so a layout method must have run since the
            // last list change.
            while (i <= lastVisible) {
                if (get(i).type == 0) {
                    if (!lineOnly) {
                        int startX = leftX;
                        int startY = drawY + offset;
                        boolean drawRowActive = false;

                        if (i == selectedIndex) {
                            drawRowActive = true;
                        }

                        String line = get(i).groupName;
                        boolean collapsed = get(i).collapsed;
                        int members = get(i).childCount;
                        int groupId = get(i).groupId;
                        int online = 0;

                        // count the online members that directly follow the group
                        synchronized (messages) {
                            // The count stops at the first member at presence 99. It covers all
                            // online members only because insertMessage keeps them ahead of the
                            // offline ones.
                            if (get(i).childCount != 0) {
                                int child = i + 1;

                                while (child < messages.size() && get(child).type == 1) {
                                    ContactEntry member = get(child);

                                    if (groupId != member.groupId || member.presence == 99) {
                                        break;
                                    }

                                    ++child;
                                    ++online;
                                }

                            }
                        }

                        if (drawRowActive) {
                            int ry = startY;

                            for (int rowH = 0; rowH < rowHeight; ++rowH) {
                                g.setColor(selectedGroupGradient[rowH]);
                                g.drawLine(leftX, ry, MainCanvas.screenWidth - 4 + 1, ry);

                                ++ry;
                            }

                            g.setColor(Theme.getInt(96));
                            g.drawLine(startX, startY, MainCanvas.screenWidth - 4 + 1, startY);
                            g.drawLine(startX, startY + rowHeight - 1,
                                    MainCanvas.screenWidth - 4 + 1, startY
                                    + rowHeight - 1);
                        } else {
                            int ry = startY;

                            for (int rowH = 0; rowH < rowHeight; ++rowH) {
                                g.setColor(groupGradient[rowH]);
                                g.drawLine(leftX, ry, MainCanvas.screenWidth - 4 + 1, ry);

                                ++ry;
                            }

                            g.setColor(Theme.getInt(99));
                            g.drawLine(startX, startY,
                                    MainCanvas.screenWidth - 4 + 1, startY);
                            g.drawLine(startX, startY + rowHeight - 1,
                                    MainCanvas.screenWidth - 4 + 1, startY
                                    + rowHeight - 1);
                        }

                        int icon = 4;

                        if (collapsed) {
                            icon = 5;
                        }

                        Theme.drawIcon(g, icon, startX + 4, startY + rowHeight / 2 - 6, Graphics.TOP | Graphics.LEFT);

                        int style = Font.STYLE_PLAIN;

                        if (drawRowActive) {
                            style = Font.STYLE_BOLD;
                        }
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL));

                        // The name is truncated to leave room for the icon column (8 + 12) and the
                        // count label. Example: 2 of 5 members online gives the label " (2/5)".
                        String fit = Theme.truncate(line, viewWidth
                                - 8 - 12 - g.getFont().stringWidth((new StringBuffer()).append(" (").append(online).append("/").append(members).append(")").toString()), g);

                        if (drawRowActive) {
                            g.setColor(Theme.getInt(92));
                        } else {
                            g.setColor(Theme.getInt(93));
                        }

                        g.drawString(fit, startX + 8 + 12, startY + rowHeight / 2 - MainCanvas.textHeight(g) / 2 - 1, Graphics.TOP | Graphics.LEFT);
                        g.drawString((new StringBuffer()).append(" (").append(online).append("/").append(members).append(")").toString(), startX + 8 + 12 + g.getFont().stringWidth(fit), startY + rowHeight / 2 - MainCanvas.textHeight(g) / 2
                                - 1, Graphics.TOP | Graphics.LEFT);
                    }

                    // Moves i to the last child of a collapsed group, so the ++i below lands after
                    // the group.
                    if (get(i).childCount > 0 && get(i).collapsed) {
                        i = i + get(i).childCount;
                    }

                    offset += rowHeight;
                    ++i;
                } else if (get(i).type == 1) {
                    if (get(i).hidden == 1) {
                        ++i;
                        continue;
                    }

                    // The selected contact takes activeHeight only while scrolling, to match the
                    // two-line form drawMessageRow draws then.
                    if (i == selectedIndex) {
                        boolean done = drawMessageRow(leftX, drawY + offset, true, get(i), get(i).displayName, get(i).statusText, g, get(i).iconId, get(i).avatarId, lineOnly);

                        if (!scrolling) {
                            offset += rowHeight;
                        } else {
                            offset += activeHeight;
                        }

                        // Only true when lineOnly paints the scroll line alone, and nothing after
                        // the selected row is drawn.
                        if (done) {
                            return offset;
                        }

                        ++i;
                    } else {
                        if (!lineOnly) {
                            drawMessageRow(leftX, drawY + offset, false, get(i), get(i).displayName, get(i).statusText, g, get(i).iconId, get(i).avatarId, false);

                            g.setColor(Theme.getInt(125));
                            g.setStrokeStyle(Graphics.DOTTED);
                            g.drawLine(leftX, drawY + offset + rowHeight, MainCanvas.screenWidth - 4, drawY + offset + rowHeight);
                            g.setStrokeStyle(Graphics.SOLID);
                        }

                        offset += rowHeight;
                        ++i;
                    }
                } else if (get(i).type == 8) {
                    if (!lineOnly) {
                        String status;
                        int serviceIcon;
                        int logoOffset = 0;
                        int x = leftX;
                        int y = drawY + 4 + offset;
                        boolean active = false;

                        // The profile row is highlighted when selectedIndex is 0, the index reset
                        // gives it.
                        if (selectedIndex == 0) {
                            active = true;
                        }

                        if (active) {
                            g.setColor(Theme.getInt(76));
                            g.fillRect(x, y - 1 - 4, MainCanvas.screenWidth - 4, profileHeight + 1);
                        }

                        if (!app.hideAvatars) {
                            drawAvatar(g, MainCanvas.userProfile.getString((short) 3), x + 4, y, true);
                            logoOffset = 8 + MainCanvas.avatarSize;
                        }

                        // Own presence 1, 3, 4 and 99 pick icons 8, 10, 9 and 11; any other value
                        // keeps icon 8.
                        int icon = 8;

                        switch (app.ownPresence) {
                            case 1:
                                icon = 8;
                                break;

                            case 3:
                                icon = 10;
                                break;

                            case 4:
                                icon = 9;
                                break;

                            case 99:
                                icon = 11;
                                break;

                            default:
                                break;
                        }

                        int count = 0;

                        Theme.drawIcon(g, icon, x + logoOffset, y, Graphics.TOP | Graphics.LEFT);

                        if (MainCanvas.hasService1) {
                            ++count;
                        }

                        if (MainCanvas.hasService2) {
                            ++count;
                        }

                        if (MainCanvas.hasService3) {
                            ++count;
                        }

                        if (MainCanvas.hasService4) {
                            ++count;
                        }

                        if (MainCanvas.hasService5) {
                            ++count;
                        }

                        if (count > 0) {
                            int width;
                            // The fit test measures the first five characters of the user's name
                            // plus "...". It compares that with the width left after the avatar,
                            // 12 pixels, and count icons of 12 pixels each with 4 pixel gaps
                            // (count << 2 is count * 4). Example: screenWidth 176, no avatar and
                            // count 2 give a limit of 176 - 8 - 12 - 24 - 8 = 124.
                            int len = MainCanvas.userProfile.getString((short) 1).length();

                            if (len > 5) {
                                width = g.getFont().stringWidth((new StringBuffer()).append(MainCanvas.userProfile.getString((short) 1).substring(0, 5)).append("...").toString());
                            } else {
                                width = g.getFont().stringWidth((new StringBuffer()).append(MainCanvas.userProfile.getString((short) 1)).append("...").toString());
                            }

                            // service icons are only drawn when the name still fits
                            if (width <= MainCanvas.screenWidth - 8 - logoOffset - 12 - count
                                    * 12 - (count << 2)) {
                                // Icons are placed right to left: the first at screenWidth - 18,
                                // and each later one 16 pixels further left. Service 4 has a
                                // single icon with no online variant.
                                int placed = 0;

                                if (MainCanvas.hasService1) {
                                    serviceIcon = 15;

                                    if (MainCanvas.service1Online) {
                                        serviceIcon = 12;
                                    }

                                    ++placed;

                                    Theme.drawIcon(g, serviceIcon, MainCanvas.screenWidth - 2 - 4 - 12, y, Graphics.TOP | Graphics.LEFT);
                                }

                                if (MainCanvas.hasService2) {
                                    serviceIcon = 23;

                                    if (MainCanvas.service2Online) {
                                        serviceIcon = 20;
                                    }

                                    Theme.drawIcon(g, serviceIcon, MainCanvas.screenWidth - 2 - 4 - 12 - placed * 12 - placed * 4, y, Graphics.TOP | Graphics.LEFT);

                                    ++placed;
                                }

                                if (MainCanvas.hasService3) {
                                    serviceIcon = 19;

                                    if (MainCanvas.service3Online) {
                                        serviceIcon = 16;
                                    }

                                    Theme.drawIcon(g, serviceIcon, MainCanvas.screenWidth - 2 - 4 - 12 - placed * 12 - placed * 4, y, Graphics.TOP | Graphics.LEFT);

                                    ++placed;
                                }

                                if (MainCanvas.hasService4) {
                                    Theme.drawIcon(g, 27, MainCanvas.screenWidth - 2 - 4 - 12 - placed * 12 - placed * 4, y, Graphics.TOP | Graphics.LEFT);

                                    ++placed;
                                }

                                if (MainCanvas.hasService5) {
                                    serviceIcon = 79;

                                    if (MainCanvas.service5Online) {
                                        serviceIcon = 76;
                                    }

                                    Theme.drawIcon(g, serviceIcon, MainCanvas.screenWidth - 2 - 4 - 12 - placed * 12 - placed * 4, y, Graphics.TOP | Graphics.LEFT);

                                    ++placed;
                                }
                            } else {
                                // With the icons dropped, count 0 gives the name the full width
                                // below.
                                count = 0;
                            }
                        }

                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

                        if (active) {
                            g.setColor(Theme.getInt(77));
                        } else {
                            g.setColor(Theme.getInt(78));
                        }

                        g.drawString(Theme.truncate(MainCanvas.userProfile.getString((short) 1), MainCanvas.screenWidth - 12 - logoOffset - 12 - count * 12 - (count << 2), g), x + logoOffset + 4 + 12, y, Graphics.TOP | Graphics.LEFT);

                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                        if (active) {
                            g.setColor(Theme.getInt(77));
                        } else if (!Theme.isEmpty(MainCanvas.userProfile.getString((short) 4))) {
                            g.setColor(Theme.getInt(79));
                        } else {
                            g.setColor(Theme.getInt(80));
                        }

                        // An empty own status shows theme text 215 instead, in colour 80.
                        if (!Theme.isEmpty(MainCanvas.userProfile.getString((short) 4))) {
                            status = MainCanvas.userProfile.getString((short) 4);
                        } else {
                            status = Theme.getText(215);
                        }

                        g.drawString(
                                Theme.truncate(status, MainCanvas.screenWidth - 4 - 12 - logoOffset - 12 - labelWidth, g), x
                                + logoOffset, y + rowHeight - 1, Graphics.TOP | Graphics.LEFT);

                        // The badge is loaded once into MainCanvas.badgeImage and reused. When it
                        // is missing and downloads are allowed, it is requested by key. The number
                        // from profile field 11 is drawn labelWidth pixels from the right edge.
                        if (!app.hideAvatars && !MainCanvas.userProfile.getString((short) 10).equals("")) {
                            String badgeKey = MainCanvas.userProfile.getString((short) 10);
                            int px = MainCanvas.screenWidth - 2 - 4 - 12 - labelWidth;
                            int py = y + rowHeight - 1;
                            Image badge = null;

                            if (MainCanvas.badgeImage == null) {
                                if (MainCanvas.userProfile.getString((short) 9) != null) {
                                    badge = MainCanvas.loadImage(badgeKey, false);
                                    MainCanvas.badgeImage = badge;
                                }
                            } else {
                                badge = MainCanvas.badgeImage;
                            }

                            if (badge == null) {
                                if (Platform.canDownload) {
                                    app.requestImage(null, badgeKey);
                                }
                            } else {
                                g.drawImage(badge, px, py, Graphics.TOP | Graphics.LEFT);
                            }

                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            g.drawString(String.valueOf(MainCanvas.userProfile.getNumber((short) 11)), MainCanvas.screenWidth - 2 - 4 - labelWidth, y + rowHeight - 1, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    offset += profileHeight;
                    ++i;
                } else if (get(i).type == 7) {
                    if (!lineOnly) {
                        String label = get(i).displayName;
                        int startX = leftX;
                        int startY = drawY + offset;
                        boolean drawRowActive = false;

                        if (i == selectedIndex) {
                            drawRowActive = true;
                        }

                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                        if (drawRowActive) {
                            g.setColor(Theme.getInt(76));
                            g.fillRect(startX, startY, MainCanvas.screenWidth - 4, noticeHeight + 1);
                        } else {
                            g.setColor(Theme.getInt(100));
                            g.fillRect(startX, startY, MainCanvas.screenWidth - 4, noticeHeight + 1);
                        }

                        Theme.drawIcon(g, 39, startX + 4, startY + iconOffset, Graphics.TOP | Graphics.LEFT);

                        if (drawRowActive) {
                            g.setColor(Theme.getInt(77));
                        } else {
                            g.setColor(Theme.getInt(101));
                        }

                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        g.drawString(Theme.truncate(label, viewWidth - 12 - 12, g), startX + 8 + 12, startY + noticeHeight / 2 - MainCanvas.textHeight(g) / 2 - 1, Graphics.TOP | Graphics.LEFT);

                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                        // A theme value 135 below 2 is used as the stroke style itself
                        // (Graphics.SOLID is 0 and DOTTED is 1). Otherwise a dotted line in colour
                        // 125 is drawn.
                        if (Theme.getInt(135) < 2) {
                            g.setColor(Theme.getInt(27));
                            g.setStrokeStyle(Theme.getInt(135));
                        } else {
                            g.setColor(Theme.getInt(125));
                            g.setStrokeStyle(Graphics.DOTTED);
                        }

                        g.drawLine(leftX, drawY + offset, MainCanvas.screenWidth - 4, drawY + offset);
                        g.drawLine(leftX, drawY + offset + noticeHeight, MainCanvas.screenWidth - 4, drawY + offset + noticeHeight);
                        g.setStrokeStyle(Graphics.SOLID);
                    }

                    offset += noticeHeight;
                    ++i;
                } else {
                    // Any row not handled above is drawn as the contacts summary row. Its
                    // highlight tests selectedIndex 1, the index reset gives the type 6 row.
                    if (!lineOnly) {
                        int startX = leftX;
                        int startY = drawY + offset;

                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                        if (selectedIndex == 1) {
                            g.setColor(Theme.getInt(76));
                            g.fillRect(startX, startY, MainCanvas.screenWidth - 4, contactsHeight + 1);
                        }

                        Theme.drawIcon(g, 38, startX + 4, startY + iconOffset, Graphics.TOP | Graphics.LEFT);

                        if (selectedIndex == 1) {
                            g.setColor(Theme.getInt(77));
                        } else {
                            g.setColor(Theme.getInt(81));
                        }

                        g.drawString(Theme.format(Theme.getText(111), String.valueOf(MainCanvas.contactCount)), startX + 8 + 12, startY + contactsHeight / 2 - MainCanvas.textHeight(g) / 2
                                - 1, Graphics.TOP | Graphics.LEFT);

                        g.setColor(Theme.getInt(125));
                        g.setStrokeStyle(Graphics.DOTTED);
                        g.drawLine(leftX, drawY + offset, MainCanvas.screenWidth - 4, drawY + offset);
                        g.setStrokeStyle(Graphics.SOLID);
                        g.drawLine(leftX, drawY + offset + contactsHeight, MainCanvas.screenWidth - 4, drawY + offset + contactsHeight);
                    }

                    offset += contactsHeight;
                    ++i;
                }
            }

            if (!lineOnly) {
                // The down arrow shows when rows follow lastVisible, or when the list ends but its
                // last row is cut off with scrollOffset 0. The up arrow shows when the top row is
                // not row 0, or when row 0 is scrolled up.
                int next = nextIndex(lastVisible);

                if (next != lastVisible || (next == lastVisible && scrollOffset == 0 && offset - scrollOffset > viewHeight)) {
                    Theme.drawDownArrow(g, MainCanvas.screenWidth - 2 - 12, MainCanvas.listBottom - 2 - 12);
                }

                if (topIndex != 0 || (topIndex == 0 && scrollOffset != 0)) {
                    Theme.drawUpArrow(g, MainCanvas.screenWidth - 2 - 12, MainCanvas.listTop + 2);
                }

                Theme.drawBorder(g, 0, MainCanvas.listTop, 2,
                        MainCanvas.screenWidth, MainCanvas.listBottom - MainCanvas.listTop);
            }

            if (lineOnly) {
                return offset;
            } else {
                return MainCanvas.listBottom;
            }
        }
    }

    private static void clipContent(Graphics g) {
        g.setClip(2, MainCanvas.listTop + 2, MainCanvas.screenWidth - 4, MainCanvas.listBottom
                - MainCanvas.listTop - 4);
    }

    /**
     * name is the row's displayName and line its statusText. When active and
     * scrolling, lineOnly redraws only the second line, shifted left by textScroll. Otherwise
     * the row is drawn as one line, or as two when it is active during a scroll.
     */
    private boolean drawMessageRow(int x, int y, boolean active, ContactEntry m, String name, String line,
            Graphics g, int iconCode, String avatar, boolean lineOnly) {
        if (active && scrolling) {
            int maxWidth;
            int clipWidth;

            // Without an avatar, the name and status may use the full width less the icon area.
            // With one, the status clip is maxTextWidth so the text stops before the avatar.
            if (avatar == null || app.hideAvatars) {
                maxWidth = viewWidth - 12 - 8;
                clipWidth = viewWidth - 8;
            } else {
                maxWidth = viewWidth - 12 - 12 - MainCanvas.avatarSize;
                clipWidth = maxTextWidth;
            }

            // Clears the second line, redraws the status shifted left by textScroll, then advances
            // 3 pixels. Example: a 200 pixel line in a 120 pixel clip advances until textScroll
            // reaches 78, which passes 200 - 120 - 3 = 77, and then sets overflow. Returns true so
            // paint stops after this row.
            if (lineOnly) {
                g.setClip(x + 4, y + rowHeight, clipWidth, rowHeight - 1);
                g.setColor(Theme.getInt(87));
                g.fillRect(x + 4, y + rowHeight, clipWidth, rowHeight);

                if (line != null) {
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                    g.setColor(Theme.getInt(85));
                    g.drawString(line, x + 4 - textScroll, y + rowHeight, Graphics.TOP | Graphics.LEFT);

                    if (textScroll > g.getFont().stringWidth(line) - clipWidth - 3) {
                        overflow = true;

                        return true;
                    }

                    textScroll += 3;
                }

                return true;
            } else {
                g.setColor(Theme.getInt(87));
                g.fillRect(x, y, viewWidth, activeHeight);

                g.setColor(Theme.getInt(88));
                g.drawLine(x, y, x + viewWidth, y);
                g.drawLine(x, y + activeHeight, x + viewWidth, y + activeHeight);

                Theme.drawIcon(g, iconCode, x + 4, y + rowHeight / 2 - 6, Graphics.TOP | Graphics.LEFT);

                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(Theme.getInt(83));
                g.drawString(Theme.truncate(name, maxWidth, g), x + 8 + 12, y + rowHeight / 2 - MainCanvas.textHeight(g) / 2 - 1, Graphics.TOP | Graphics.LEFT);

                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(Theme.getInt(85));

                if (line != null) {
                    g.setClip(x + 4, y + rowHeight, clipWidth, rowHeight);

                    g.drawString(line, x + 4 - textScroll, y + rowHeight, Graphics.TOP | Graphics.LEFT);

                    clipContent(g);
                }

                if (avatar != null && !app.hideAvatars) {
                    drawAvatar(g, avatar, MainCanvas.screenWidth - 2 - 4 - MainCanvas.avatarSize, y + 1, false);
                }
            }
        } else {
            if (active) {
                g.setColor(Theme.getInt(87));
                g.fillRect(x, y, viewWidth, rowHeight);

                g.setColor(Theme.getInt(88));
                g.drawLine(x, y, x + viewWidth, y);
                g.drawLine(x, y + rowHeight, x + viewWidth, y + rowHeight);
            }

            Theme.drawIcon(g, iconCode, x + 4, y + rowHeight / 2 - 6, Graphics.TOP | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            // The one-line form "name - status" is built once per status change and cached in
            // m.cachedLine, with splitIndex covering the name plus one space. updateMessage clears
            // the cache when the status changes, while a row without a status is rebuilt on every
            // paint.
            if (line != null) {
                if (m.cachedLine == null) {
                    m.splitIndex = name.length() + 1;
                    m.cachedLine = Theme.truncate(
                            (new StringBuffer()).append(name).append(" - ").append(line).toString(), viewWidth - 12 - 12, g);
                }
            } else {
                m.splitIndex = -1;
                m.cachedLine = Theme.truncate(name, viewWidth - 12 - 12, g);
            }

            if (!active) {
                g.setColor(Theme.getInt(84));
            } else {
                g.setColor(Theme.getInt(83));
            }

            // Example: name "Ann" and status "away" give "Ann - away" with splitIndex 4, so "Ann "
            // is drawn in the name colour and "- away" after it in the status colour. When
            // truncation cut into the name, splitIndex is not below the length and the whole line
            // is drawn in the name colour.
            if (m.splitIndex != -1 && m.splitIndex < m.cachedLine.length()) {
                g.drawString(m.splitIndex != -1 ? m.cachedLine.substring(0, m.splitIndex) : m.cachedLine, x + 8 + 12, y + rowHeight / 2 - MainCanvas.textHeight(g) / 2 - 1, Graphics.TOP | Graphics.LEFT);

                int nameWidth = g.getFont().stringWidth(m.cachedLine.substring(0, m.splitIndex));

                if (!active) {
                    g.setColor(Theme.getInt(86));
                } else {
                    g.setColor(Theme.getInt(85));
                }

                g.drawString(m.cachedLine.substring(m.splitIndex, m.cachedLine.length()), x + 8 + 12 + nameWidth, y + rowHeight / 2 - MainCanvas.textHeight(g) / 2 - 1, Graphics.TOP | Graphics.LEFT);

                return false;
            }

            g.drawString(m.cachedLine, x + 8 + 12, y + rowHeight / 2 - MainCanvas.textHeight(g) / 2 - 1, Graphics.TOP | Graphics.LEFT);
        }

        return false;
    }

    /**
     * Row heights follow the font. Example: fontHeight 13 gives rowHeight 19, activeHeight 37,
     * profileHeight 41 and headerHeight 60.
     */
    public MessageQueue(MainCanvas app) {
        this.app = app;

        viewHeight = MainCanvas.listHeight;
        viewWidth = MainCanvas.listWidth;
        // Room left for status text beside an avatar and the 12 pixel icon column.
        maxTextWidth = viewWidth - MainCanvas.avatarSize - 12;
        // The list starts empty; reset adds the fixed rows.
        messages = new Vector();
        selectedIndex = 0;

        rowHeight = MainCanvas.fontHeight + 6;

        // Example: fontHeight 5 gives 11, which is raised to 13.
        if (rowHeight < 13) {
            rowHeight = 13;
        }

        profileHeight = (rowHeight * 2 - 1) + 4;
        contactsHeight = rowHeight;
        noticeHeight = rowHeight;
        activeHeight = rowHeight * 2 - 1;
        headerHeight = contactsHeight + profileHeight;
        iconOffset = (rowHeight - 12) / 2;

        // Must come after the heights, because the gradient lengths depend on headerHeight and
        // rowHeight.
        measureLabel();
        initColors();
    }

    /**
     * Reads back a group record written by serialize: groupId, then groupName. Returns null when
     * the bytes are too short or malformed.
     */
    public static final ContactEntry deserialize(byte[] bytes) throws IOException {
        ByteArrayInputStream inStream = null;
        DataInputStream in = null;

        try {
            inStream = new ByteArrayInputStream(bytes);
            in = new DataInputStream(inStream);

            int id = in.readInt();
            String name = in.readUTF();

            return new ContactEntry(name, id, false, 0);
        } catch (Exception e) {
        } finally {
            if (inStream != null) {
                inStream.close();
            }

            if (in != null) {
                in.close();
            }
        }

        return null;
    }

    /**
     * Picks the status to show. First choice is the first handle, in the order main, 1, 2, 4, 3,
     * 5, whose status is not 99. Otherwise it takes the first handle that exists in the same
     * order. The base score comes from that handle (8, 12, 20, 16, 24 or 76), plus 1 for status 4,
     * 2 for status 3 and 3 for status 99. Example: handle2 with status 3 gives 20 + 2 = 22. With
     * no handles at all, status stays 99 and the score is 8 + 3 = 11.
     */
    private static ContactEntry computeStyle(ContactEntry m) {
        byte status = 99;

        int score = 8;

        if (m.mainHandle != null && m.mainStatus != 99) {
            status = m.mainStatus;
            score = 8;
        } else if (m.handle1 != null && m.status1 != 99) {
            status = m.status1;
            score = 12;
        } else if (m.handle2 != null && m.status2 != 99) {
            score = 20;
            status = m.status2;
        } else if (m.handle4 != null && m.status4 != 99) {
            score = 16;
            status = m.status4;
        } else if (m.handle3 != null && m.status3 != 99) {
            status = m.status3;
            score = 24;
        } else if (m.handle5 != null && m.status5 != 99) {
            status = m.status5;
            score = 76;
        } else if (m.mainHandle != null) {
            score = 8;
            status = m.mainStatus;
        } else if (m.handle1 != null) {
            status = m.status1;
            score = 12;
        } else if (m.handle2 != null) {
            status = m.status2;
            score = 20;
        } else if (m.handle4 != null) {
            score = 16;
            status = m.status4;
        } else if (m.handle3 != null) {
            status = m.status3;
            score = 24;
        } else if (m.handle5 != null) {
            status = m.status5;
            score = 76;
        }

        switch (status) {
            case 4:
                ++score;
                break;

            case 3:
                score += 2;
                break;

            case 99:
                score += 3;
                break;

            default:
                break;
        }

        m.setField(92, String.valueOf(score));
        m.setField(69, String.valueOf(status));

        return m;
    }

    /**
     * Drops MainCanvas's cached record data and deletes stores 32, 30 and 31. Each deletion has
     * its own try, so a store that is missing or still open does not stop the others.
     */
    public static final void clearStores() {
        MainCanvas.cachedRecords = null;
        MainCanvas.cachedIds = null;

        try {
            RecordStore.deleteRecordStore("32");
        } catch (Exception e) {
        }

        try {
            RecordStore.deleteRecordStore("30");
        } catch (Exception e) {
        }

        try {
            RecordStore.deleteRecordStore("31");
        } catch (Exception e) {
        }
    }
}
