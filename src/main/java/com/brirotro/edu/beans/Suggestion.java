/*
 * Holds a suggestion's subject and id, plus a client-side selected flag that has no serialized
 * name.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class Suggestion {
    @SerializedName("subject")
    public String subject;

    @SerializedName("suggestion_id")
    public String suggestionId;

    public boolean selected = false;
}
