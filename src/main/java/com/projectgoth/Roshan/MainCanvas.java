/*
 * Runs the contact-list screen and the local storage behind it. The constructor fills the static
 * layout sizes and the user profile, then builds, starts and restores the MessageQueue that holds
 * and draws the rows; other classes read those statics. Keys and commands change the list and call
 * requestRepaint, whose flags paint uses to draw either everything or only the scroll line.
 * Settings go through saveSetting and readSetting. Images flow from requestImage to background run
 * threads, into saveImage, and back out through loadImage, and all of these share the static store
 * index.
 */
package com.projectgoth.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.ContactEntry;
import unnamed.ContactFilter;
import unnamed.MessageQueue;

/**
 * The main screen: the contact list. Creating it restores the list from the record stores and
 * starts the marquee thread. Avatars and badges are kept in store "32", one record a key: the
 * key as UTF, then the image file. Missing ones come from the image server (profile field 9),
 * one download thread at a time per request.
 */
public class MainCanvas extends Canvas implements CommandListener, Runnable {
    /**
     * Parts for requestRepaint: the whole list, or only the scrolling line of the selection.
     */
    public static final int LIST = 2;
    public static final int SCROLL_LINE = 3;

    /**
     * Fixed by the constructor from the canvas: listTop is always 0 and listBottom is the full
     * height, so the list covers the whole screen.
     */
    public static int screenWidth;
    public static int listTop;
    public static int listBottom;
    /**
     * The list area inside the 2-pixel border.
     */
    public static int listWidth;
    /**
     * The height inside the border, 4 less than listBottom - listTop. Example: a 320-pixel canvas
     * gives 316.
     */
    public static int listHeight;
    public static int avatarSize;
    public static int fontHeight;
    public static Font listFont;
    /**
     * 10 while the contact list is shown; the marquee only starts then.
     */
    public static int canvasState;
    /**
     * Number of contact rows (type 1), counted on each full paint; a paint of only the scroll line
     * leaves it unchanged.
     */
    public static int contactCount;
    public static boolean storeError;
    /**
     * Index of store "32": the record ids, and at the same positions the keys kept in them. null
     * until the first loadImage, and again after clearStores or a new image.
     */
    public static Vector cachedRecords;
    public static Vector cachedIds;
    public static Image ownAvatar;
    public static Image badgeImage;
    public static boolean hasService1;
    public static boolean hasService2;
    public static boolean hasService3;
    public static boolean hasService4;
    public static boolean hasService5;
    public static boolean service1Online;
    public static boolean service2Online;
    public static boolean service3Online;
    public static boolean service5Online;
    /**
     * The user's profile: 1 name, 3 avatar key, 4 status message, 9 image server address, 10
     * badge key, 11 the number beside the badge.
     */
    public static Packet userProfile;
    public static Packet notice;

    public boolean hideAvatars;
    /**
     * The group header whose name box is open; commandAction saves it with
     * MessageQueue.saveToCache after OK.
     */
    public ContactEntry currentGroup;
    public int ownPresence;
    public MessageQueue contactList;
    private MIDlet midlet;
    /**
     * Set by requestRepaint and cleared at the start of paint; lineWanted set on its own lets
     * paint draw only the scroll line.
     */
    private boolean listWanted;
    private boolean lineWanted;
    Command offlineCommand = new Command("Offline", "Show/hide offline",
            Command.SCREEN, 1);
    Command renameCommand = new Command("Rename", "Rename group", Command.SCREEN, 2);
    Command okCommand = new Command("OK", Command.OK, 1);
    Command backCommand = new Command("Back", Command.BACK, 2);
    /**
     * Created anew for each rename; OK reads its text.
     */
    TextBox nameBox;
    /**
     * Store keys waiting for download, and every key ever asked for, so each is fetched once.
     */
    private Vector downloads = new Vector();
    private Hashtable requested = new Hashtable();

    public MainCanvas(MIDlet midlet) {
        this.midlet = midlet;

        // The layout statics come first, from the font and from the size the canvas reports at
        // this point.
        listFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = listFont.getHeight();
        screenWidth = getWidth();
        listTop = 0;
        listBottom = getHeight();
        listWidth = screenWidth - 4;
        listHeight = listBottom - listTop - 4;
        // A selected contact is two rows of fontHeight + 6 (at least 13) less one pixel, and the
        // avatar sits 1 pixel inside it. Example: fontHeight 13 gives 35.
        avatarSize = 2 * Math.max(fontHeight + 6, 13) - 3;

        // The sign-in is not rebuilt: its profile comes from the application properties
        // Profile-1 to Profile-11. A field that is not set is "", but for 9: without an image
        // server no image is loaded.
        short[] ids = { 1, 3, 4, 9, 10, 11 };

        userProfile = new Packet();

        for (int i = 0; i < ids.length; ++i) {
            String value = midlet.getAppProperty((new StringBuffer()).append("Profile-")
                    .append(ids[i]).toString());

            if (value != null || ids[i] != 9) {
                userProfile.put(ids[i], value == null ? "" : value);
            }
        }

        // Only whether field 9 exists counts here, not what it holds.
        Platform.canDownload = userProfile.getString((short) 9) != null;

        contactList = new MessageQueue(this);
        contactList.start();
        // Setting 20 is read before the list is reset; when it was never saved, the default 1
        // makes showRead true.
        contactList.showRead = readSetting(20, 1) == 1;
        contactList.reset();
        contactList.saveToStore();
        contactList.loadFromStore();
        // Set only after the rows have been restored from the stores.
        canvasState = 10;

        addCommand(offlineCommand);
        addCommand(renameCommand);
        setCommandListener(this);
    }

    protected void paint(Graphics g) {
        // Both flags are cleared before drawing, so a request that arrives during the paint sets
        // them again and causes one more paint. A full-list request wins over a line request made
        // in the same round.
        boolean lineOnly = lineWanted && !listWanted;

        listWanted = false;
        lineWanted = false;

        if (lineOnly) {
            contactList.paint(g, true);

            return;
        }

        int count = 0;

        // Counts the rows whose type is 1 over the whole list.
        for (int i = 0; i < contactList.size(); ++i) {
            if (contactList.getType(i) == 1) {
                ++count;
            }
        }

        contactCount = count;

        // The clip is widened to the whole canvas so the full list is drawn, whatever area the
        // repaint came with.
        g.setClip(0, 0, getWidth(), getHeight());
        contactList.paint(g, false);
    }

    protected void keyPressed(int keyCode) {
        // Taken before any move; only FIRE uses it.
        int index = contactList.getSelectedIndex();

        switch (getGameAction(keyCode)) {
            case UP:
                contactList.moveUp();
                break;

            case DOWN:
                contactList.moveSelection(false);
                break;

            case LEFT:
                contactList.selectPrevious();
                break;

            case RIGHT:
                contactList.selectLatest();
                break;

            case FIRE:
                // FIRE acts only on a group header, passing the opposite of its collapsed state
                // together with its index; on other rows it does nothing.
                if (contactList.getType(index) == 0) {
                    contactList.setHighlight(!contactList.get(index).collapsed, index);
                }
                break;

            default:
                break;
        }

        // Every key, handled or not, repaints the whole list.
        requestRepaint(LIST);
    }

    public void commandAction(Command c, Displayable d) {
        Display display = Display.getDisplay(midlet);

        if (c == offlineCommand) {
            contactList.setShowRead(!contactList.showRead);
            requestRepaint(LIST);
        } else if (c == renameCommand) {
            int index = contactList.getSelectedIndex();

            // Rename opens the box only on a group header; on any other row the command does
            // nothing.
            if (contactList.getType(index) == 0) {
                currentGroup = contactList.get(index);
                // The box starts with the current name and takes at most 64 characters of any
                // kind.
                nameBox = new TextBox("Group name", currentGroup.groupName, 64, TextField.ANY);
                nameBox.addCommand(okCommand);
                nameBox.addCommand(backCommand);
                nameBox.setCommandListener(this);
                display.setCurrent(nameBox);
            }
        } else {
            // Any other command comes from the name box, OK or Back; both return to the list, and
            // only OK applies and saves the text.
            if (c == okCommand) {
                contactList.applyText(nameBox.getString());
                MessageQueue.saveToCache(currentGroup);
            }

            display.setCurrent(this);
        }
    }

    /**
     * Repaints the list, or with SCROLL_LINE only the scrolling line, unless the list is also
     * waiting to be painted.
     */
    public void requestRepaint(int part) {
        // Each call only sets a flag and asks for a paint, so several calls before the paint merge
        // into one.
        if (part == SCROLL_LINE) {
            lineWanted = true;
        } else {
            listWanted = true;
        }

        repaint();
    }

    /**
     * The id and presence are not read: any change redraws the whole list.
     */
    public void updatePresence(int id, int presence) {
        requestRepaint(LIST);
    }

    /**
     * Accepts null and swallows close errors, so a finally block can call it whether or not the
     * open succeeded.
     */
    public static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static int textHeight(Graphics g) {
        return g.getFont().getHeight();
    }

    /**
     * Settings are kept in store "settings", one record each: the int id, then the int value.
     * Example: showing offline contacts is setting 20 with value 1.
     */
    public static void saveSetting(int id, int value) {
        RecordStore store = null;
        RecordEnumeration re = null;

        // Any store or stream error is ignored: the setting is then not saved and the caller is
        // not told.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            out.writeInt(id);
            out.writeInt(value);

            byte[] b = bytes.toByteArray();

            store = RecordStore.openRecordStore("settings", true);
            // Finds the record whose first int is id; an existing one is overwritten in place, so
            // each setting keeps a single record.
            re = store.enumerateRecords(new ContactFilter(2, id, false), null, false);

            if (re.hasNextElement()) {
                store.setRecord(re.nextRecordId(), b, 0, b.length);
            } else {
                store.addRecord(b, 0, b.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);

            if (re != null) {
                re.destroy();
            }
        }
    }

    /**
     * Returns setting id, or otherwise when it was never saved.
     */
    private static int readSetting(int id, int otherwise) {
        RecordStore store = null;
        RecordEnumeration re = null;

        try {
            // Opened without create: when no setting was ever saved the store does not exist, the
            // open throws, and otherwise is returned.
            store = RecordStore.openRecordStore("settings", false);
            re = store.enumerateRecords(new ContactFilter(2, id, false), null, false);

            if (re.hasNextElement()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                        store.getRecord(re.nextRecordId())));

                // Skips the id to reach the value.
                in.readInt();

                return in.readInt();
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);

            if (re != null) {
                re.destroy();
            }
        }

        return otherwise;
    }

    /**
     * The store key, and the image server path, of an avatar. Example: "ann7" gives
     * "avatars/ann7".
     */
    public static String avatarPath(String key) {
        return (new StringBuffer()).append("avatars/").append(key).toString();
    }

    /**
     * Reads the image kept under key in store "32", or returns null. An avatar (fit true) that is
     * larger than avatarSize is scaled down to fit it; a badge is returned as it is.
     */
    public static synchronized Image loadImage(String key, boolean fit) {
        // Shares the class lock with saveImage, so the index cannot be cleared while it is being
        // rebuilt or searched.
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("32", false);

            // The index is built once by reading the leading UTF key of every record; later calls
            // only search it until saveImage clears it.
            if (cachedIds == null || cachedRecords == null) {
                RecordEnumeration re = store.enumerateRecords(null, null, false);

                cachedIds = new Vector();
                cachedRecords = new Vector();

                while (re.hasNextElement()) {
                    int id = re.nextRecordId();

                    cachedIds.addElement(new DataInputStream(new ByteArrayInputStream(
                            store.getRecord(id))).readUTF());
                    cachedRecords.addElement(new Integer(id));
                }

                re.destroy();
            }

            // A key stored more than once is found at whichever record the index lists first.
            int i = cachedIds.indexOf(key);

            if (i != -1) {
                byte[] b = store.getRecord(((Integer) cachedRecords.elementAt(i)).intValue());
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));

                in.readUTF();

                // The image starts after the key, because readUTF consumed 2 length bytes plus the
                // key. Example: key "avatars/ann7" gives start 14.
                int start = b.length - in.available();
                Image image = Image.createImage(b, start, b.length - start);

                return fit ? fitAvatar(image) : image;
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }

        // A key that is not in the store, or a record that cannot be read or decoded, ends here
        // with null.
        return null;
    }

    /**
     * Scales image down, keeping its shape, so that its longer side is avatarSize. Example: 70 x
     * 35 with avatarSize 35 gives 35 x 17.
     */
    private static Image fitAvatar(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int side = Math.max(w, h);

        if (side <= avatarSize) {
            return image;
        }

        // Math.max keeps each side at least 1 pixel for very thin images.
        int fw = Math.max(1, w * avatarSize / side);
        int fh = Math.max(1, h * avatarSize / side);
        int[] from = new int[w * h];
        int[] to = new int[fw * fh];

        image.getRGB(from, 0, w, 0, 0, w, h);

        for (int y = 0; y < fh; ++y) {
            for (int x = 0; x < fw; ++x) {
                // Nearest-pixel sampling: target row y reads source row y * h / fh, and column x
                // reads x * w / fw. Example: scaling 70 x 35 to 35 x 17, target pixel 1, 1 reads
                // source column 2, row 2.
                to[y * fw + x] = from[y * h / fh * w + x * w / fw];
            }
        }

        // true keeps the alpha of each sampled pixel.
        return Image.createRGBImage(to, fw, fh, true);
    }

    /**
     * Adds an image to store "32" under key; the index is read again at the next loadImage.
     */
    private static synchronized void saveImage(String key, byte[] image) throws Exception {
        RecordStore store = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            // The key comes first, in the layout that loadImage reads back.
            out.writeUTF(key);
            out.write(image);

            byte[] b = bytes.toByteArray();

            store = RecordStore.openRecordStore("32", true);
            // Always adds a record and never replaces one, even for a key that is already stored.
            store.addRecord(b, 0, b.length);

            // Clearing the index makes the next loadImage read every key again, including the new
            // one.
            cachedIds = null;
            cachedRecords = null;
        } finally {
            closeStore(store);
        }
    }

    /**
     * Downloads a missing avatar or badge once, in the background. Paint asks again each time
     * it draws the row, so later asks for the same key are dropped.
     */
    public void requestImage(String avatar, String badge) {
        // An avatar wins over the badge; the badge key is used as it is.
        String key = avatar != null ? avatarPath(avatar) : badge;

        // The downloads lock guards both the queue and the requested table, so one key is queued
        // at most once.
        synchronized (downloads) {
            if (requested.containsKey(key)) {
                return;
            }

            requested.put(key, key);
            downloads.addElement(key);
        }

        // A thread starts for each new key, and every thread empties the shared queue, so one
        // thread may fetch keys queued for others while the rest end at once.
        new Thread(this).start();
    }

    /**
     * Fetches the waiting keys from the image server. Example: server "http://localhost:8089/"
     * and key "avatars/ann7" give "http://localhost:8089/avatars/ann7". A failed download is not
     * tried again.
     */
    public void run() {
        for (;;) {
            String key;

            synchronized (downloads) {
                if (downloads.isEmpty()) {
                    return;
                }

                // The oldest key is taken and removed under the lock, so no two threads fetch the
                // same key.
                key = (String) downloads.elementAt(0);
                downloads.removeElementAt(0);
            }

            HttpConnection c = null;
            InputStream in = null;

            try {
                // The address is profile field 9 followed by the key, with no separator added.
                c = (HttpConnection) Connector.open((new StringBuffer())
                        .append(userProfile.getString((short) 9)).append(key).toString());

                // Any answer but 200 saves nothing.
                if (c.getResponseCode() == HttpConnection.HTTP_OK) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int n;

                    in = c.openInputStream();

                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }

                    // The image is stored before the repaint, so the next paint can load it.
                    saveImage(key, bytes.toByteArray());
                    requestRepaint(LIST);
                }
            } catch (Exception e) {
            } finally {
                // Closing errors are ignored, and either way the loop goes on with the next key.
                try {
                    if (in != null) {
                        in.close();
                    }

                    if (c != null) {
                        c.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
