/*
 * Supplies a three-tab pager for one announcement's delivery status, creating the parent, student
 * or staff fragment for positions 0, 1 and 2, with titles taken from a matching array. Each
 * fragment receives the same argument bundle, which holds the announcement id under
 * "announcement_id". FragmentStatePagerAdapter calls getItem again to recreate a fragment when its
 * page comes back into range.
 */
package com.brirotro.edu.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brirotro.edu.fragment.ViewAnnouncementStatusParentFragment;
import com.brirotro.edu.fragment.ViewAnnouncementStatusStaffFragment;
import com.brirotro.edu.fragment.ViewAnnouncementStatusStudentFragment;

public class AnnouncementStatusPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Indexed by page position, so its order must match the cases in getItem and its length the
     * count of 3.
     */
    private String[] titles = {"PARENT", "STUDENT", "STAFF"};

    /**
     * One Bundle shared by all three fragments, filled once in the constructor.
     */
    private Bundle arguments = new Bundle();


    public AnnouncementStatusPagerAdapter(FragmentManager fm, String id) {
        super(fm);
        arguments.putString("announcement_id", id);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {

            case 0:
                Fragment parentFragment = new ViewAnnouncementStatusParentFragment();
                parentFragment.setArguments(arguments);
                return parentFragment;
            case 1:
                Fragment studentFragment = new ViewAnnouncementStatusStudentFragment();
                studentFragment.setArguments(arguments);
                return studentFragment;
            case 2:
                Fragment staffFragment = new ViewAnnouncementStatusStaffFragment();
                staffFragment.setArguments(arguments);
                return staffFragment;
        }

        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getCount() {
        return 3;
    }
}
