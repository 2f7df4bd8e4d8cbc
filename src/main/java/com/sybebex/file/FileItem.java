package com.sybebex.file;

public class FileItem {

    public String name;
    public String extension;
    public Long size;
    public String path;
    public boolean selected;

    public FileItem(String name, Long size, String path){
        this.name = name;

        // Extension is taken from the path, not the name: text after the last dot of the final
        // segment, lower-cased without the dot, so "/a/B.PDF" gives "pdf" and a final segment
        // with no dot gives "".
        this.extension = path.lastIndexOf(".") <= path.lastIndexOf("/")? "" :path.substring(path.lastIndexOf("."));
        this.extension = this.extension.replace(".","");
        this.extension = extension.toLowerCase();
        this.size = size;
        this.path =path;
        this.selected =false;

    }
}
