/*
 * Provides a two-tab pager for one homework item's view status, creating the parent fragment at
 * position 0 and the student fragment at position 1, with titles from a matching array. Both
 * fragments get the same bundle, which holds the homework id under "homework_id".
 */
package com.brirotro.edu.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brirotro.edu.fragment.ViewAssignmentStatusParentFragment;
import com.brirotro.edu.fragment.ViewAssignmentStatusStudentFragment;

public class AssignmentStatusPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Indexed by page position, so its order must match getItem and its length the count of 2.
     */
    private String[] titles = { "PARENT", "STUDENT" };

    /**
     * One Bundle shared by both fragments, filled once in the constructor.
     */
    Bundle arguments = new Bundle();

    public AssignmentStatusPagerAdapter(FragmentManager fm, String id) {
        super(fm);
        arguments.putString("homework_id", id);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                Fragment parentFragment = new ViewAssignmentStatusParentFragment();
                parentFragment.setArguments(arguments);
                return parentFragment;
            case 1:
                Fragment studentFragment = new ViewAssignmentStatusStudentFragment();
                studentFragment.setArguments(arguments);
                return studentFragment;
        }

        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getCount() {
        return 2;
    }
}
