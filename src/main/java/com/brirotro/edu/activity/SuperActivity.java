package com.brirotro.edu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.UserInfo;
import com.brirotro.edu.fragment.AddDailyTypeAttendanceFragment;
import com.brirotro.edu.fragment.AdminScheduleListFragment;
import com.brirotro.edu.fragment.FacultyScheduleFragment;
import com.brirotro.edu.fragment.DigitalDiaryNoteListingFragment;
import com.brirotro.edu.fragment.SyllabusPlannerSubjectListListFragment;
import com.brirotro.edu.fragment.ExamListFragment;
import com.brirotro.edu.fragment.FeesAdminFragment;
import com.brirotro.edu.fragment.QuizCategoryListFragment;
import com.brirotro.edu.fragment.QuizModuleFragment;
import com.brirotro.edu.fragment.GalleryFragment;
import com.brirotro.edu.fragment.HolidayFragment;
import com.brirotro.edu.fragment.TodoFragment;
import com.brirotro.edu.fragment.StaffResultStudentListFragment;
import com.brirotro.edu.fragment.AnnouncementListFragment;
import com.brirotro.edu.fragment.AssignmentListFragment;
import com.brirotro.edu.fragment.ChildListFragment;
import com.brirotro.edu.fragment.LeaveAdminFacultyFragment;
import com.brirotro.edu.fragment.LeaveStudentParentFragment;
import com.brirotro.edu.fragment.NotificationListFragment;
import com.brirotro.edu.fragment.StaffLeaveFragment;
import com.brirotro.edu.fragment.PickupPointListFragment;
import com.brirotro.edu.fragment.RouteChoiceSelectionFragment;
import com.brirotro.edu.fragment.RouteListFragment;
import com.brirotro.edu.fragment.CompanyListFragment;
import com.brirotro.edu.fragment.FeedbackFormListFragment;
import com.brirotro.edu.fragment.FeedbackFragment;
import com.brirotro.edu.fragment.SuggestionFragment;
import com.brirotro.edu.fragment.AboutFragment;
import com.brirotro.edu.fragment.ProfileFragment;
import com.brirotro.edu.fragment.RemoveAdsFragment;
import com.brirotro.edu.fragment.StaffListFragment;
import com.brirotro.edu.fragment.StaffStudentSearchFragment;
import com.brirotro.edu.utils.AppUtils;

import java.util.List;

/**
 * Hosts the app's modules: the int extra "menu_name" picks the module whose screen is shown in
 * R.id.fragment_container, under the toolbar and beside the drawer, which the toolbar's menu button
 * opens and whose items open the modules that have no dashboard tile.
 */
public class SuperActivity extends BaseAppCompatActivity {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_super);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        setToolbarTitle(getString(R.string.app_name));
        setUpDrawer();
        if (savedInstanceState == null) {
            openMenuItem(getIntent().getIntExtra("menu_name", 0));
        }
    }

    /**
     * Lists the user's drawer items (AppUtils.getDrawerItems); an item shows its module here, as
     * if this screen had been opened for it.
     */
    private void setUpDrawer() {
        final List<UserInfo> items = AppUtils.getDrawerItems(this, currentUser);
        ListView drawerList = findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<UserInfo>(this, R.layout.list_row_drawer_list, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.list_row_drawer_list, parent, false);
                ((ImageView) row.findViewById(R.id.ivItemIcon)).setImageResource(getItem(position).iconResId);
                ((TextView) row.findViewById(R.id.tvTitle)).setText(getItem(position).displayName);
                row.findViewById(R.id.ivMultipleUserIcon).setVisibility(View.GONE);
                row.findViewById(R.id.tvSubTitle).setVisibility(View.GONE);
                return row;
            }
        });
        drawerList.setOnItemClickListener((parent, view, position, id) -> {
            drawerLayout.closeDrawers();
            int menuId = items.get(position).appSideStaticId;
            setIntent(new Intent(this, SuperActivity.class).putExtra("menu_name", menuId));
            openMenuItem(menuId);
        });
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, (Toolbar) findViewById(R.id.toolbar),
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    /**
     * The toolbar's menu button comes here as the home item once a module has set the title (which
     * sets the toolbar up again).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void setToolbarTitle(String title) {
        super.setToolbarTitle(title);
    }

    public void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Closes the popup ad if it is showing, and keeps the drawer closed (a module does so when it
     * starts its own action mode, and unlocks the drawer when that ends).
     */
    public void dismissPopupAd() {
        if (popupAdDialog != null && popupAdDialog.isShowing()) {
            popupAdDialog.dismiss();
        }
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Fetches the popup ad again, once the idle time since the last one has passed (a module does
     * so when the person comes back to it, as after editing the profile).
     */
    public void fetchPopupAd() {
        maybeShowPopupAd();
    }

    /**
     * Shows the module with the given menu id, handing it this screen's extras as its arguments
     * (push routing puts the item to show there); an id whose screen is not in this build shows
     * nothing.
     */
    public void openMenuItem(int menuId) {
        Fragment fragment = null;
        boolean withExtras = true;
        switch (menuId) {
            case 1:
            case 2:
                fragment = new NotificationListFragment();
                break;
            case 3:
            case 4:
                fragment = new AnnouncementListFragment();
                break;
            case 5:
                // the staff's schedule: a faculty member's own periods, an admin's of a class
                if (currentUser.isAdmin()) {
                    fragment = new AdminScheduleListFragment();
                } else if (currentUser.isFaculty()) {
                    fragment = new FacultyScheduleFragment();
                }
                break;
            case 6:
                // a student's own timetable; a parent's children's come through the list of children
                if (currentUser.isStudent()) {
                    startActivity(new Intent(this, ScheduleDetailsActivity.class));
                    finish();
                } else if (currentUser.isParent()) {
                    fragment = childList("schedule");
                }
                break;
            case 8:
                // A student's own month, on the calendar of the school's attendance type; staff
                // and admins take the day's attendance.
                if (currentUser.isStudent()) {
                    startActivity(new Intent(this, "Daily".equalsIgnoreCase(currentUser.attendanceType)
                            ? ViewDailyAttendanceActivity.class : ViewPeriodAttendanceActivity.class));
                    finish();
                } else if (currentUser.isParent()) {
                    fragment = childList("attendance");
                } else {
                    fragment = new AddDailyTypeAttendanceFragment();
                }
                break;
            case 10:
                // a parent picks the child, unless a push names one
                fragment = currentUser.isParent() && !getIntent().hasExtra("assignmentChangeID")
                        ? childList("assignment") : new AssignmentListFragment();
                break;
            case 11:
                // Transport: a student's own route and stops, or the map of the trip that a push
                // names; admins and staff the routes
                if (currentUser.isStudent()) {
                    int isPickup = getIntent().getIntExtra("isPickup", -1);
                    getIntent().putExtra("userID", currentUser.masterUid).putExtra("isPickup", isPickup);
                    fragment = isPickup == -1 ? new PickupPointListFragment() : new RouteChoiceSelectionFragment();
                } else if (currentUser.isParent() && getIntent().hasExtra("studentID")) {
                    // a push names the child (and the bus's trip); else the parent picks the child
                    getIntent().putExtra("userID", getIntent().getStringExtra("studentID"));
                    fragment = new RouteChoiceSelectionFragment();
                } else if (currentUser.isParent()) {
                    fragment = childList("transportation");
                } else {
                    fragment = new RouteListFragment();
                }
                break;
            case 13:
                fragment = new ExamListFragment();
                break;
            case 14:
                // a student's own results; a parent's come through the list of children
                if (currentUser.isStudent()) {
                    startActivity(new Intent(this, ResultExamListActivity.class)
                            .putExtra("Student_id", currentUser.masterUid).putExtra("Student_name", currentUser.name));
                    finish();
                } else if (currentUser.isParent()) {
                    fragment = childList("result");
                } else {
                    fragment = new StaffResultStudentListFragment();
                }
                break;
            case 16:
                fragment = new TodoFragment();
                break;
            case 17:
                fragment = new SuggestionFragment();
                break;
            case 19:
                // Gallery; content shared into the app comes with the action and type that the
                // album list reads to pick an album for it
                getIntent().putExtra("intentAction", getIntent().getAction()).putExtra("intentType", getIntent().getType());
                fragment = new GalleryFragment();
                break;
            case 20:
                fragment = new HolidayFragment();
                break;
            case 21:
                // Fees: a student's own fee detail; admins and staff the fees overview
                if (currentUser.isStudent()) {
                    startActivity(new Intent(this, FeesDetailActivity.class).putExtra("Student_id", currentUser.masterUid));
                    finish();
                } else if (currentUser.isParent()) {
                    fragment = childList("fees");
                } else {
                    fragment = new FeesAdminFragment();
                }
                break;
            case 23:
                // the feedback that a push names opens over the list, which is given arguments
                // only then
                fragment = new FeedbackFragment();
                withExtras = getIntent().hasExtra("feedbackID");
                break;
            case 27:
                fragment = new LeaveAdminFacultyFragment();
                break;
            case 28:
                fragment = new LeaveStudentParentFragment();
                break;
            case 29:
                // Quiz: a student's quizzes and exams, as a teacher's; admins and staff the quiz
                // list (a parent's come through the list of children)
                if (currentUser.isStudent() || currentUser.isTeacher()) {
                    fragment = new QuizModuleFragment();
                    getIntent().putExtra("userID", currentUser.masterUid);
                } else if (currentUser.isParent() && getIntent().hasExtra("studentID")) {
                    // a push names the child
                    getIntent().putExtra("userID", getIntent().getStringExtra("studentID"));
                    fragment = new QuizModuleFragment();
                } else if (currentUser.isParent()) {
                    fragment = childList("quiz");
                } else {
                    fragment = new QuizCategoryListFragment();
                }
                break;
            case 30:
                fragment = new StaffLeaveFragment();
                break;
            case 32:
                if (!currentUser.isParent()) {
                    fragment = new CompanyListFragment();
                }
                break;
            case 33:
                // a student sees the own class's subjects; a parent picks the child, unless a
                // notification named it (setStudentId)
                if (currentUser.isStudent()) {
                    getIntent().putExtra("userID", currentUser.masterUid);
                }
                fragment = currentUser.isParent() && !getIntent().hasExtra("userID")
                        ? childList("syllabus_planner") : new SyllabusPlannerSubjectListListFragment();
                break;
            case 35:
                fragment = currentUser.isParent() ? childList("digital_diary") : new DigitalDiaryNoteListingFragment();
                break;
            case 36:
                fragment = new FeedbackFormListFragment();
                break;
            case 37:
                // the user's own profile; a parent's child's where the extras name one
                fragment = new ProfileFragment();
                withExtras = getIntent().hasExtra("Student_id");
                break;
            case 38:
                fragment = new StaffListFragment();
                break;
            case 39:
                fragment = new StaffStudentSearchFragment();
                break;
            case 40:
                fragment = new AboutFragment();
                break;
            case 41:
                fragment = new RemoveAdsFragment();
                break;
            default:
                break;
        }
        if (fragment != null) {
            fragment.setArguments(withExtras ? getIntent().getExtras() : null);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        }
    }

    /**
     * A parent reaches a per-child module through the list of children, which opens the module
     * of the given screen type for the child tapped.
     */
    private Fragment childList(String screenType) {
        getIntent().putExtra("childListScreenType", screenType);
        return new ChildListFragment();
    }

    /** The child that the module opened next is for (a parent's notification names it). */
    public void setStudentId(String studentId) {
        getIntent().putExtra("userID", studentId);
    }
}
