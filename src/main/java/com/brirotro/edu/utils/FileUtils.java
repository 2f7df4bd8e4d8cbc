package com.brirotro.edu.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the attachment screens: temporary directories, and copying shared or picked
 * content into a local file that can be uploaded.
 */
public class FileUtils {

    /**
     * Deletes a file, or a directory with everything in it. A null or missing file is ignored.
     */
    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }

    /**
     * Makes sure the directory at path exists, creating it and its parents when missing. Returns
     * false when it does not exist as a directory afterwards.
     */
    public static boolean ensureDirectory(Context context, String path) {
        File directory = new File(path);
        if (directory.isDirectory()) {
            return true;
        }
        return directory.mkdirs() || directory.isDirectory();
    }

    /**
     * The name a content provider gives for the Uri (OpenableColumns.DISPLAY_NAME), or the last
     * path segment when the provider has none. Null when neither is known.
     */
    public static String getDisplayName(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String name = null;
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (column != -1) {
                        name = cursor.getString(column);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        return name;
    }

    /**
     * Copies the content behind uri into directoryPath/fileName, creating the directory when
     * needed and replacing a file of that name. Returns the new file, or null when the copy failed.
     */
    public static File copyUriToFile(Context context, Uri uri, String directoryPath, String fileName) {
        if (uri == null || fileName == null || !ensureDirectory(context, directoryPath)) {
            return null;
        }
        File target = new File(directoryPath, fileName);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return target;
        } catch (Exception e) {
            e.printStackTrace();
            target.delete();
            return null;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
