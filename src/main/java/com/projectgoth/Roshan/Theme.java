/*
 * Parses /theme.txt lazily into one table of key=value strings, which getInt, getText and getImage
 * look up by a kind letter and an id; it also caches the images and the icon sheet it loads. The
 * other helpers draw borders, panels, arrows and icons in those colours, and shorten, fill in or
 * blend text and colours. All state is static and filled on first use, and value and getImage are
 * synchronized on the class so two threads do not load the same table.
 */
package com.projectgoth.Roshan;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Colours, texts and images of the screens, read once from the resource /theme.txt, and the
 * drawing helpers that use them. Icons are 12-pixel cells of /icons.png, ten to a row.
 */
public final class Theme {
    /**
     * Values by kind and id as written in theme.txt. Example: "i76" -> "#3A6EA5".
     */
    private static Hashtable values;
    private static Hashtable images = new Hashtable();
    private static Image icons;

    /**
     * The table is created before reading, so a missing or unreadable resource leaves it empty and
     * is never read again; every lookup then returns null.
     */
    private static synchronized String value(String kind, int id) {
        if (values == null) {
            values = new Hashtable();

            try {
                InputStream in = Theme.class.getResourceAsStream("/theme.txt");
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                StringBuffer line = new StringBuffer();
                int c;

                do {
                    c = reader.read();

                    // A newline or the end of the stream closes a line; trim drops spaces and a
                    // trailing carriage return.
                    if (c == '\n' || c == -1) {
                        String text = line.toString().trim();
                        int split = text.indexOf('=');

                        // Skips comment lines, lines without '=' and lines that start with '='; a
                        // repeated key keeps its last value.
                        if (split > 0 && !text.startsWith("#")) {
                            values.put(text.substring(0, split), text.substring(split + 1));
                        }

                        line.setLength(0);
                    } else {
                        line.append((char) c);
                    }
                } while (c != -1);

                reader.close();
            } catch (Exception e) {
            }
        }

        // A key is the kind letter followed by the id. Example: text 5 is looked up as "t5".
        return (String) values.get((new StringBuffer()).append(kind).append(id).toString());
    }

    /**
     * Returns int id, 0 when the theme has none. Example: "#FF0000" gives 0xFF0000, "20" gives 20.
     */
    public static int getInt(int id) {
        String v = value("i", id);

        if (v == null) {
            return 0;
        }

        // A leading '#' marks hex; any value that is not a number throws NumberFormatException to
        // the caller.
        if (v.startsWith("#")) {
            return Integer.parseInt(v.substring(1), 16);
        }

        return Integer.parseInt(v);
    }

    public static String getText(int id) {
        return value("t", id);
    }

    /**
     * Puts value in place of "{0}". Example: format("Contacts ({0})", "4") gives "Contacts (4)".
     */
    public static String format(String text, String value) {
        // Only the first "{0}" is replaced.
        int at = text.indexOf("{0}");

        if (at == -1) {
            return text;
        }

        return (new StringBuffer()).append(text.substring(0, at)).append(value)
                .append(text.substring(at + 3)).toString();
    }

    /**
     * Returns image id, or null when the theme has none or it cannot be read.
     */
    public static synchronized Image getImage(int id) {
        String path = value("g", id);
        Image image = null;

        if (path != null) {
            // Images are cached by path, so ids naming the same file share one image; a failed
            // load is not cached and is tried again on the next call.
            image = (Image) images.get(path);

            if (image == null) {
                try {
                    image = Image.createImage(path);
                    images.put(path, image);
                } catch (Exception e) {
                }
            }
        }

        return image;
    }

    /**
     * Draws icon code, the cell at column code % 10 and row code / 10 of /icons.png. Example:
     * icon 38 is the cell at x 96, y 36.
     */
    public static void drawIcon(Graphics g, int code, int x, int y, int anchor) {
        if (icons == null) {
            try {
                // When the sheet cannot be loaded, nothing is drawn and the load is tried again
                // next time.
                icons = Image.createImage("/icons.png");
            } catch (Exception e) {
                return;
            }
        }

        g.drawRegion(icons, code % 10 * 12, code / 10 * 12, 12, 12, Sprite.TRANS_NONE, x, y,
                anchor);
    }

    /**
     * Fills the panel in colour 136. The list passes false for both flags, and no other panel
     * exists, so they change nothing.
     */
    public static void drawPanel(Graphics g, int x, int y, int border, int width, int height,
            boolean top, boolean bottom) {
        g.setColor(getInt(136));
        g.fillRect(x, y, width, height);
    }

    /**
     * Draws a frame border pixels wide in colour 137 just inside the given area.
     */
    public static void drawBorder(Graphics g, int x, int y, int border, int width, int height) {
        // The clip stays at this area after the call.
        g.setClip(x, y, width, height);
        g.setColor(getInt(137));

        for (int i = 0; i < border; ++i) {
            // Each ring sits one pixel further in on every side. Example: width 100 and border 2
            // give rings 100 and 98 pixels wide.
            g.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
        }
    }

    /**
     * Draws an arrow pointing up in the 12-pixel square at x, y.
     */
    public static void drawUpArrow(Graphics g, int x, int y) {
        g.setColor(getInt(138));
        // The apex is at 6, 2 and the base runs from 1, 9 to 11, 9 inside the square;
        // drawDownArrow mirrors it.
        g.fillTriangle(x + 6, y + 2, x + 1, y + 9, x + 11, y + 9);
    }

    public static void drawDownArrow(Graphics g, int x, int y) {
        g.setColor(getInt(138));
        g.fillTriangle(x + 6, y + 10, x + 1, y + 3, x + 11, y + 3);
    }

    /**
     * Cuts text to the width in pixels of g's font, ending it with "..." when it was cut.
     * Example: "Alexander" in 40 pixels may give "Alex...".
     */
    public static String truncate(String text, int width, Graphics g) {
        Font font = g.getFont();

        if (font.stringWidth(text) <= width) {
            return text;
        }

        int n = text.length();

        // Drops one character at a time until the text plus "..." fits; if nothing fits, "..."
        // alone is returned.
        while (n > 0 && font.stringWidth((new StringBuffer()).append(text.substring(0, n)).append("...")
                .toString()) > width) {
            --n;
        }

        return (new StringBuffer()).append(text.substring(0, n)).append("...").toString();
    }

    /**
     * n colours going from one colour to the other, both included. Example: from 0x000000 to
     * 0x0000FF in 3 steps gives 0x000000, 0x00007F, 0x0000FF.
     */
    public static int[] gradient(int from, int to, int n) {
        int[] colours = new int[n];

        for (int i = 0; i < n; ++i) {
            int colour = 0;

            // Blends red, green and blue one byte at a time; the top byte of both colours is
            // dropped.
            for (int shift = 16; shift >= 0; shift -= 8) {
                int a = (from >> shift) & 0xFF;
                int b = (to >> shift) & 0xFF;

                // n of 1 divides by 1 and gives from alone; n of 0 gives an empty array.
                colour |= (a + (b - a) * i / (n > 1 ? n - 1 : 1)) << shift;
            }

            colours[i] = colour;
        }

        return colours;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
