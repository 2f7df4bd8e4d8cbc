package com.brirotro.edu.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The downloads that the app tracks, by DownloadManager id, with the category each belongs to.
 */
public class DownloadHelper {
    private static DownloadHelper instance;
    private final Map<Long, Integer> categoryIds = new HashMap<>();
    private final Map<Integer, String> categoryNames = new HashMap<>();

    public static synchronized DownloadHelper getInstance() {
        if (instance == null) {
            instance = new DownloadHelper();
        }
        return instance;
    }

    /**
     * Returns -1 for a download that is not tracked.
     */
    public synchronized int getCategoryId(long downloadId) {
        Integer id = categoryIds.get(downloadId);
        return id == null ? -1 : id;
    }

    public synchronized String getCategoryName(int categoryId) {
        return categoryNames.get(categoryId);
    }

    /**
     * Tracks a download as a category of its own, named after what is downloaded.
     */
    public synchronized void track(long downloadId, String name) {
        int categoryId = categoryNames.size() + 1;
        categoryNames.put(categoryId, name);
        categoryIds.put(downloadId, categoryId);
    }
}
