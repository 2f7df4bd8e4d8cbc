package com.brirotro.edu.beans;

/**
 * An attachment picked on a compose screen (gallery, file, camera or voice note) before and after
 * its upload. id is empty until the upload succeeds, then holds the server's attachment id, or
 * "FAIL" when the upload failed. An attachment that already exists on the server has its id and
 * an empty path.
 */
public class PickedAttachment {
    public String id;
    public String path;
    public String extension;
    public String name;
    /**
     * The file is shrunk with ImageUtils.resizeImage before it is uploaded (images only).
     */
    public boolean needsCompression;
    public boolean isVoiceNote;

    public PickedAttachment(String id, String path, String extension, String name, boolean needsCompression) {
        this.id = id;
        this.path = path;
        this.extension = extension;
        this.name = name;
        this.needsCompression = needsCompression;
        this.isVoiceNote = false;
    }
}
