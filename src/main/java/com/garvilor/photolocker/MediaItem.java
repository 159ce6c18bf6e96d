/*
 * Holds one media file path and its grid selection flag.
 */
package com.garvilor.photolocker;

public class MediaItem {
    public String path;
    public boolean selected = false;
}
