package com.welrevo.model;

import java.util.List;

/**
 * One MediaStore folder (bucket) shown as an album in the gallery picker, with its items newest
 * first.
 */
public class Album {
    public long id;
    public String name;
    public List<MediaItem> items;

    public Album(long id, String name, List<MediaItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }
}
