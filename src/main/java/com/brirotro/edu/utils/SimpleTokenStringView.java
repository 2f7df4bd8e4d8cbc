/*
 * A token entry field whose tokens are TokenItem objects holding an id and display text. Each
 * token is shown as an inflated announcement_token layout whose name TextView shows the token
 * text. Typed text is turned into a token through defaultObject, which calls createToken.
 */
package com.brirotro.edu.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.brirotro.edu.R;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.Serializable;

public class SimpleTokenStringView extends TokenCompleteTextView<SimpleTokenStringView.TokenItem> {

    public SimpleTokenStringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(TokenItem tokenItem) {
        return createTokenView(tokenItem);
    }

    @Override
    protected TokenItem defaultObject(String s) {
		return createToken(s);
    }

    protected View createTokenView(TokenItem tokenItem)
    {
        LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only so the layout gets matching layout params; false keeps the
        // view from being added to the parent.
        LinearLayout view = (LinearLayout)l.inflate(R.layout.announcement_token, (ViewGroup) getParent(), false);
        ((TextView)view.findViewById(R.id.name)).setText(tokenItem.tokenText);

        return view;
    }

	protected TokenItem createToken(String s)
	{
		return new TokenItem("", "");
	}


	/**
	 * Serializable, and with Gson the JSON keys "id" and "text" map to tokenId and tokenText.
	 */
	public static class TokenItem implements Serializable
	{
		@SerializedName("id")
		public String tokenId;

		@SerializedName("text")
		public String tokenText;

		public TokenItem(String id, String name){
			this.tokenId = id;
			this.tokenText = name;
		}
	}
}
