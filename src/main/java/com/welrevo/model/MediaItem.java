package com.welrevo.model;

/**
 * One image or video from MediaStore as the gallery picker lists it; selected is the picker's
 * selection flag.
 */
public class MediaItem {
    public String path;
    public String displayName;
    public long dateTaken;
    public String mimeType;
    /**
     * Size in bytes.
     */
    public long size;
    public int orientation;
    public boolean selected;

    public MediaItem(String path, String displayName, long dateTaken, String mimeType, long size, int orientation) {
        this.path = path;
        this.displayName = displayName;
        this.dateTaken = dateTaken;
        this.mimeType = mimeType;
        this.size = size;
        this.orientation = orientation;
        this.selected = false;
    }
}
