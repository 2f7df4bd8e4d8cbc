package com.brirotro.edu.adapter;

import android.content.Context;

import android.widget.ArrayAdapter;

import com.brirotro.edu.R;

import java.util.List;

/**
 * Spinner adapter over a list of texts (user kinds, standards, divisions). It shows the caller's
 * list itself, so items the caller adds to or clears from that list appear once the spinner is
 * given the adapter again.
 */
public class SpinnerListAdapter extends ArrayAdapter<String> {

    public SpinnerListAdapter(Context context, List<String> items) {
        super(context, R.layout.row_spinner_list_item, items);
        setDropDownViewResource(R.layout.row_spinner_list_dropdown_item);
    }
}
