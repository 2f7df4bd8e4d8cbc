/*
 * Describes a user entry with an id, display name, icon resource id, school name and user id. The
 * JSON key for the user id is "userID".
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class UserInfo {
    @SerializedName("appSideStaticId")
    public int appSideStaticId;
    @SerializedName("displayName")
    public String displayName;
    @SerializedName("iconResId")
    public int iconResId;
    @SerializedName("schoolName")
    public String schoolName;
    @SerializedName("userID")
    public String userId;

    /**
     * Unannotated, so it is set only by a "flags" key or by other code; it starts at 0.
     */
    public int flags = 0;

    /**
     * The short form leaves schoolName and userId null.
     */
    public UserInfo(int appSideStaticId, String displayName, int iconResId) {
        this.appSideStaticId = appSideStaticId;
        this.displayName = displayName;
        this.iconResId = iconResId;
    }

    public UserInfo(int appSideStaticId, String displayName, int iconResId, String schoolName, String userId) {
        this.appSideStaticId = appSideStaticId;
        this.displayName = displayName;
        this.iconResId = iconResId;
        this.schoolName = schoolName;
        this.userId = userId;
    }
}
