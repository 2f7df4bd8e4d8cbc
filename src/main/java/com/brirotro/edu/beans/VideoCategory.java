/*
 * Holds a video category's id, name and image name, plus a YouTube id.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class VideoCategory {

    @SerializedName("cat_id")
    public String categoryId;

    @SerializedName("cat_name")
    public String categoryName;

    @SerializedName("image_name")
    public String imageName;

    @SerializedName("youtube_id")
    public String youtubeId;

    /**
     * The constructor sets only the id, name and image, so youtubeId stays null until Gson or a
     * caller assigns it.
     */
    public VideoCategory(String categoryId, String categoryName, String imageName) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.imageName = imageName;
    }
}
