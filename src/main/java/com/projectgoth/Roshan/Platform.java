package com.projectgoth.Roshan;

/**
 * What the phone and the session allow.
 */
public final class Platform {
    /**
     * True when missing avatars and badges may be downloaded from the image server. The start
     * sets it when the profile names that server (field 9).
     */
    public static boolean canDownload;
}
