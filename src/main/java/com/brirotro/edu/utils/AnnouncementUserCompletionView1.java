/*
 * A token-entry text view whose tokens are ClassSection objects. Each token is drawn by inflating the
 * announcement_token layout and putting the value from the object's getDisplayName() into its name TextView.
 */
package com.brirotro.edu.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.tokenautocomplete.TokenCompleteTextView;
import com.brirotro.edu.beans.ClassSection;

public class AnnouncementUserCompletionView1 extends TokenCompleteTextView<ClassSection> {
    public AnnouncementUserCompletionView1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(ClassSection person) {

        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only to get layout params. attachToRoot is false, so the view is
        // not added to that parent here.
        LinearLayout view = (LinearLayout) l.inflate(R.layout.announcement_token, (ViewGroup) getParent(), false);
        ((TextView) view.findViewById(R.id.name)).setText(person.getDisplayName());

        return view;
    }

    @Override
    protected ClassSection defaultObject(String completionText) {
        // Text that matches no suggestion becomes a ClassSection built from two empty strings, so the
        // typed text is not kept.
        return new ClassSection("", "");
    }
}
