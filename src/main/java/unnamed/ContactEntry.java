/*
 * Holds one row of the contact list in public fields. They are filled either by the two
 * constructors, one for a contact and one for a group header, or field by field from server text
 * through setField. Group headers keep the count of their rows with adjustCount, and serialize
 * turns a contact into the record kept in store "31". Only the names, handles, avatar, status text
 * and the two ids go into that record; statuses, presence, icon and group name do not.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One row of the contact list. type 0 is a group header, 1 a contact, 6 the "contacts" row, 7
 * the notice row and 8 the own-profile row. Server fields arrive as strings through setField.
 */
public final class ContactEntry {
    public int type;
    /**
     * Starts at -1, the value an ungrouped contact has, until a constructor or field 54 sets it.
     */
    public int groupId = -1;
    public String groupName;
    public int contactId;
    public String displayName;
    public String altHandle;
    public String mainHandle;
    public byte mainStatus;
    public String handle1;
    public String handle2;
    public String handle3;
    public String handle4;
    public String handle5;
    public byte status1;
    public byte status2;
    public byte status3;
    public byte status4;
    public byte status5;
    /**
     * Status shown for a contact, 99 when offline. Rows not at 99 are sorted first; the fixed
     * rows keep 0, so that online contacts are placed after them.
     */
    public int presence;
    /**
     * Code of the 12-pixel icon drawn before the name, the score from computeStyle.
     */
    public int iconId;
    public String avatarId;
    public String statusText;
    public String subtitle;
    /**
     * 1 when the row is not drawn: under a collapsed group, or offline while offline contacts
     * are hidden.
     */
    public int hidden;
    public boolean collapsed;
    /**
     * Number of contacts that directly follow a group header.
     */
    public int childCount;
    public String cachedLine;
    public int splitIndex = -1;

    /**
     * Leaves type at 0, so the entry counts as a group header until type is set.
     */
    public ContactEntry() {
    }

    /**
     * A contact. Example: new ContactEntry("Ann", 99, -1, 7) is an offline, ungrouped contact 7.
     */
    public ContactEntry(String displayName, int presence, int groupId, int contactId) {
        this.type = 1;
        this.displayName = displayName;
        this.presence = presence;
        this.groupId = groupId;
        this.contactId = contactId;
    }

    /**
     * A group header. Example: new ContactEntry("Work", 3, false, 0) is an expanded, empty group 3.
     */
    public ContactEntry(String groupName, int groupId, boolean collapsed, int childCount) {
        this.type = 0;
        this.groupName = groupName;
        this.groupId = groupId;
        this.collapsed = collapsed;
        this.childCount = childCount;
    }

    /**
     * Sets the field with this id from its text. Example: setField(58, "3") sets mainStatus to 3.
     * Unknown ids are ignored.
     */
    public void setField(int id, String value) {
        switch (id) {
            case 53:
                // Number fields use parseInt or parseByte, which throw on bad text; the exception
                // reaches the caller, and fields set by earlier calls stay.
                contactId = Integer.parseInt(value);
                break;
            case 54:
                groupId = Integer.parseInt(value);
                break;
            case 55:
                groupName = value;
                break;
            case 4:
                displayName = value;
                break;
            case 1:
                altHandle = value;
                break;
            case 2:
                statusText = value;
                break;
            case 91:
                avatarId = value;
                break;
            case 69:
                presence = Integer.parseInt(value);
                break;
            case 92:
                iconId = Integer.parseInt(value);
                break;
            case 57:
                mainHandle = value;
                break;
            case 58:
                // Byte fields accept only -128 to 127. Example: "300" throws
                // NumberFormatException.
                mainStatus = Byte.parseByte(value);
                break;
            case 59:
                handle1 = value;
                break;
            case 60:
                status1 = Byte.parseByte(value);
                break;
            case 75:
                handle2 = value;
                break;
            case 76:
                status2 = Byte.parseByte(value);
                break;
            case 77:
                handle3 = value;
                break;
            case 78:
                status3 = Byte.parseByte(value);
                break;
            case 79:
                handle4 = value;
                break;
            case 80:
                status4 = Byte.parseByte(value);
                break;
            case 81:
                handle5 = value;
                break;
            case 82:
                status5 = Byte.parseByte(value);
                break;
            default:
                break;
        }
    }

    /**
     * Operation 0 raises childCount by n and operation 1 lowers it.
     */
    public void adjustCount(int operation, int n) {
        // Any other operation leaves childCount as it is, and nothing keeps it from going below 0.
        if (operation == 0) {
            childCount += n;
        } else if (operation == 1) {
            childCount -= n;
        }
    }

    /**
     * Writes a record of store "31" in the order MessageQueue.parseMessage reads it: contactId,
     * groupId, then displayName, altHandle, mainHandle, handle1, handle2, handle3, handle4,
     * avatarId, statusText and handle5 as UTF strings, "¤" standing for null.
     */
    public static byte[] serialize(ContactEntry m) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(outStream);
        // The order of this array is the record layout; handle5 comes last, after statusText.
        String[] texts = { m.displayName, m.altHandle, m.mainHandle, m.handle1, m.handle2,
                m.handle3, m.handle4, m.avatarId, m.statusText, m.handle5 };

        out.writeInt(m.contactId);
        out.writeInt(m.groupId);

        for (int i = 0; i < texts.length; ++i) {
            // writeUTF throws UTFDataFormatException, an IOException, when a text encodes to more
            // than 65535 bytes.
            out.writeUTF(texts[i] == null ? "¤" : texts[i]);
        }

        // Closing flushes the data stream before its bytes are taken.
        out.close();

        return outStream.toByteArray();
    }
}
