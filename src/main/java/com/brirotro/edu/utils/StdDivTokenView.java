/*
 * A token entry field whose tokens are plain strings. Typed text becomes the token through
 * toTokenString, which returns it unchanged. Each token is shown as an inflated std_div_token
 * layout whose name TextView shows the string.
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

public class StdDivTokenView extends TokenCompleteTextView<String> {

    public StdDivTokenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(String s) {
        return createTokenView(s);
    }

    @Override
    protected String defaultObject(String s) {
        return toTokenString(s);
    }

    protected View createTokenView(String name)
    {
        LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent supplies layout params only; the false flag leaves adding the view to the
        // token machinery.
        LinearLayout view = (LinearLayout)l.inflate(R.layout.std_div_token, (ViewGroup) getParent(), false);
        ((TextView)view.findViewById(R.id.name)).setText(name);

        return view;
    }

    /**
     * This is the single point where typed text is mapped to a token, so overriding it changes
     * every token created from typed text.
     */
    protected String toTokenString(String s){
        return s;
    }
}
