/*
 * Writes three solid-colour PNG files into target/images, starts the image server stub on them as
 * a child JVM on port 18089, and checks that MainCanvas fetches missing images, keeps them in its
 * cache and paints them. The server must be up before any test runs, because images are fetched
 * over HTTP while the list paints. selectedContact builds a list whose one contact is selected and
 * scrolling. count tells which image was drawn by tallying pixels of one exact colour. The tests
 * set and read static MainCanvas fields, so each starts from Phone.empty.
 */
package com.projectgoth.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.Socket;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ContactEntry;
import unnamed.MessageQueue;

/**
 * Avatars and the badge, from stubs/ImageServer.java on the port that test.jad names.
 */
public class ImageCacheTest {
    /**
     * The child JVM that serves the images, kept so stopImageServer can end it.
     */
    private static Process server;

    /**
     * The key may contain slashes and has no extension: "avatars/me" becomes
     * target/images/avatars/me, which is why the parent folders are created before writing.
     */
    private static void write(File folder, String key, int size, Color colour) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        File file = new File(folder, key);

        for (int x = 0; x < size; ++x) {
            for (int y = 0; y < size; ++y) {
                image.setRGB(x, y, colour.getRGB());
            }
        }

        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    @BeforeClass
    public static void startImageServer() throws Exception {
        File folder = new File("target/images");

        write(folder, "avatars/me", 20, Color.RED);
        write(folder, "avatars/ann", 60, Color.BLUE);
        write(folder, "gold", 10, Color.GREEN);
        // Runs the stub's source file with this JVM's own launcher; the port and folder go to
        // ImageServer as args[0] and args[1], and inheritIO puts its output in the test log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ImageServer.java", "18089", folder.getPath()).inheritIO().start();

        // Polls up to 100 times, 100 ms apart (about 10 s), until the port accepts a connection;
        // if it never does, setup still returns and the tests fail later when fetching.
        for (int i = 0; i < 100; ++i) {
            try {
                new Socket("localhost", 18089).close();
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopImageServer() {
        server.destroy();
    }

    /**
     * Only exact matches count, with alpha masked off, so scaled or blended edge pixels are not
     * counted; e.g. a 20x20 red image drawn at full size gives 400 for 0xFF0000.
     */
    private static int count(Image image, int colour) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        int n = 0;

        // Scan length equals the width, so the array holds the rows one after another.
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

        for (int i = 0; i < rgb.length; ++i) {
            if ((rgb[i] & 0xFFFFFF) == colour) {
                ++n;
            }
        }

        return n;
    }

    /**
     * Shows contact avatar on a list with the own row and a selected, scrolling contact.
     */
    private static MainCanvas selectedContact(String avatar) throws Exception {
        MainCanvas canvas = Phone.empty();
        MessageQueue q = canvas.contactList;
        // Ann is contact 7, ungrouped, at status 1; field 91 carries the avatar key that the first
        // test later looks up through avatarPath.
        ContactEntry ann = Phone.contact(7, "Ann", -1, 1);

        ann.setField(91, avatar);
        q.insertMessage(ann, false, false, false);
        // Selection starts on row 0 and the list has two fixed rows before the contacts, so two
        // DOWN presses land on Ann at row 2.
        Phone.press(canvas, Canvas.DOWN);
        Phone.press(canvas, Canvas.DOWN);

        // The list's thread sets scrolling some time after the selection changes, so this waits up
        // to 5 s for it.
        for (int i = 0; i < 50 && !q.scrolling; ++i) {
            Thread.sleep(100);
        }

        assertTrue(q.scrolling);

        return canvas;
    }

    @Test
    public void missingImagesAreFetchedKeptAndDrawn() throws Exception {
        MainCanvas canvas = selectedContact("ann");

        // Clearing both forces the next paint to find them missing and request them from the
        // server.
        MainCanvas.ownAvatar = null;
        MainCanvas.badgeImage = null;
        Phone.paint(canvas);

        // Waits up to 5 s for the badge, then 500 ms more so both avatar fetches can finish as
        // well.
        for (int i = 0; i < 50 && MainCanvas.loadImage("gold", false) == null; ++i) {
            Thread.sleep(100);
        }

        Thread.sleep(500);
        assertNotNull(MainCanvas.loadImage(MainCanvas.avatarPath("ann"), true));
        // Three cached ids: the own avatar, Ann's avatar and the badge.
        assertEquals(3, MainCanvas.cachedIds.size());

        Image screen = Phone.paint(canvas);

        // 400 red pixels show the 20x20 own avatar drawn at its own size, and 100 green ones show
        // the 10x10 badge.
        assertEquals(20 * 20, count(screen, 0xFF0000));
        // 60 pixels square, scaled down to the avatar's square
        assertEquals(MainCanvas.avatarSize * MainCanvas.avatarSize, count(screen, 0x0000FF));
        assertEquals(10 * 10, count(screen, 0x00FF00));

        // clearStores drops the stored images and the cache index together.
        MessageQueue.clearStores();
        assertNull(MainCanvas.loadImage(MainCanvas.avatarPath("ann"), true));
        assertNull(MainCanvas.cachedIds);
    }

    @Test
    public void emptyAvatarKeyDrawsDefaultImage() throws Exception {
        MainCanvas canvas = selectedContact("");

        // With an empty key no fetch is made, and a 24x24 block of 0xF0F0F0 is drawn in place of
        // an avatar.
        assertEquals(24 * 24, count(Phone.paint(canvas), 0xF0F0F0));
    }
}
