/*
 * Stand-in for Play services' vision TextBlock (not served by any registry here): one block of
 * recognised text.
 */
package com.google.android.gms.vision.text;

public class TextBlock {
    private final String value;

    public TextBlock(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
