/*
 * A token-entry text view whose tokens are a_2 objects. Each token is drawn by inflating the
 * announcement_token layout and putting the value from the object's a() into its name TextView.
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
import com.tokenautocomplete.a_2;

public class AnnouncementUserCompletionView1 extends TokenCompleteTextView<a_2> {
    public AnnouncementUserCompletionView1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(a_2 person) {

        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only to get layout params. attachToRoot is false, so the view is
        // not added to that parent here.
        LinearLayout view = (LinearLayout) l.inflate(R.layout.announcement_token, (ViewGroup) getParent(), false);
        ((TextView) view.findViewById(R.id.name)).setText(person.a());

        return view;
    }

    @Override
    protected a_2 defaultObject(String completionText) {
        // Text that matches no suggestion becomes an a_2 built from two empty strings, so the
        // typed text is not kept.
        return new a_2("", "");
    }
}
