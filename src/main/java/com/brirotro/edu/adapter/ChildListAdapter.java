package com.brirotro.edu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.Child;

import java.util.ArrayList;

/**
 * A parent's children, one row each: the child's name, with the child's user id in a hidden view
 * of the row, where ChildListFragment reads both back when a row is tapped.
 */
public class ChildListAdapter extends BaseAdapter {

    private final ArrayList<Child> children;
    private final LayoutInflater inflater;

    public ChildListAdapter(Context context, ArrayList<Child> children) {
        this.children = children;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return children.size();
    }

    @Override
    public Object getItem(int position) {
        return children.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.list_row_child, parent, false);
        }
        ((TextView) view.findViewById(R.id.student_id)).setText(children.get(position).id);
        ((TextView) view.findViewById(R.id.student_name)).setText(children.get(position).name);
        return view;
    }
}
