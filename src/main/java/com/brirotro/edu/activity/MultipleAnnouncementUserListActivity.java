/*
 * Shows the users already chosen for an announcement and lets them be adjusted before the choice
 * is handed back. The caller passes a JSON list of StudentInfo under "selected_list". onCreate
 * parses it into selectedUsers and builds allUsers from the same objects, so the rows and the
 * selection share StudentInfo instances. Tapping a row's student, parent or faculty icon changes
 * that object's selected state. updateSelection then adds, moves or drops the matching
 * selectedUsers entry, adjusts selectedCount and refreshes the toolbar counter. The Done action
 * serializes selectedUsers back under the same key with RESULT_OK, while leaving after any tap
 * asks for confirmation first.
 */
package com.brirotro.edu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.R;
import com.brirotro.edu.beans.StudentInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MultipleAnnouncementUserListActivity extends BaseAppCompatActivity {

    private Context context;
    private Toolbar toolbar;
    private ActionBar actionBar;
    private TextView noRecordTextView;
    private ProgressBar loadingBar;
    private View filterView;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private UserAdapter adapter;

    /**
     * Selection states stored in StudentInfo.selected: 1 to 3 apply to a student row, where 3
     * means both the student and the parent, and 4 applies to a faculty row. Being final fields
     * set to constants, they can serve as switch labels below.
     */
    public final int stateNone =0;
    public final int stateStudent=1;
    public final int stateParent =2;
    public final int stateStudentAndParent =3;
    public final int stateTeacher =4;

    /**
     * Rows shown by the adapter. The list is filled once in onCreate and nothing removes from it,
     * so a deselected user stays listed and can be picked again.
     */
    private ArrayList<StudentInfo> allUsers = new ArrayList<>();
    /**
     * Current selection that Done returns. updateSelection never adds an id that is already
     * present without first removing the old entry.
     */
    private ArrayList<StudentInfo> selectedUsers = new ArrayList<>();
    /**
     * Number of recipients shown in the toolbar counter: one per chosen student, parent or
     * faculty, so a student chosen together with the parent contributes two.
     */
    private int selectedCount =0;
    /**
     * Set by any icon tap, even one later undone; it makes Back and the home arrow ask for
     * confirmation.
     */
    private boolean hasChanges =false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_parent_faculty_multiple_selection);
        context= this;
        loadAd(findViewById(R.id.adView),14);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        filterView = findViewById(R.id.filter_list);
        // The layout's filter bar is hidden; this screen lists only the passed-in selection.
        filterView.setVisibility(View.GONE);
        noRecordTextView = (TextView) findViewById(R.id.noRecordTextView);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        recyclerView = (RecyclerView) findViewById(R.id.rv_multiple_list);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            setToolbarTitle("Selected Users");
        }


        Bundle extras = getIntent().getExtras();
        Type type = new TypeToken<List<StudentInfo>>() {
        }.getType();
        // The TypeToken carries the generic element type that a plain Class object cannot, so Gson
        // builds StudentInfo elements.
        selectedUsers = new Gson().fromJson(extras.getString("selected_list"), type);
        // allUsers receives the same StudentInfo objects that selectedUsers holds, so a state
        // change made through a row is also seen in the selection list.
        allUsers.addAll(buildDisplayList());

        // When nothing was passed in, no adapter is attached and only the empty message shows.
        if (allUsers.size() > 0) {
            adapter = new UserAdapter(allUsers);
            recyclerView.setAdapter(adapter);
        } else {
            noRecordTextView.setText("No Users Selected!");
            noRecordTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_multiple_announcement_selection, menu);
        // The counter item gets its custom action view here; onPrepareOptionsMenu depends on this
        // to find tv_counter.
        MenuItemCompat.setActionView(menu.findItem(R.id.counter), R.layout.multiple_user_selection_menu_counter_layout);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs again after each invalidateOptionsMenu call from updateSelection and writes the
        // latest selectedCount. The empty-string concatenation turns the int into text, since
        // setText(int) would treat it as a resource id.
        TextView countView = (TextView) menu.findItem(R.id.counter).getActionView().findViewById(R.id.tv_counter);
        countView.setText("" + selectedCount);
        return super.onPrepareOptionsMenu(menu);
    }




    // Students and parents first, faculty last; a student selected together with the parent counts twice
    private List<StudentInfo> buildDisplayList()
    {
        // Resets the count before recounting. For example, entries A (stateStudent), B
        // (stateStudentAndParent) and T (stateTeacher) give 1 + 2 + 1 = 4, in the order A, B, T.
        selectedCount =0;
        List<StudentInfo> studentParents = new ArrayList<>();
        List<StudentInfo> faculties = new ArrayList<>();
        for (StudentInfo studentInfo : selectedUsers)
        {
            selectedCount++;
            // Only the stored state decides the group here; every non-teacher state goes with the
            // students.
            if(studentInfo.selected ==stateTeacher)
            {
                faculties.add(studentInfo);
            }
            else
            {
                studentParents.add(studentInfo);
                if(studentInfo.selected ==stateStudentAndParent)
                {
                    selectedCount++;
                }
            }
        }
        // Appending the faculty list after the loop keeps each group in its input order.
        studentParents.addAll(faculties);
        return studentParents;
    }





    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Goes through onBackPressed so the home arrow gets the same unsaved-changes
                // check.
                onBackPressed();
                return true;
            case R.id.done:
                Intent intent = new Intent();
                // Returns the edited selection in the same JSON form it arrived in. Entries
                // changed by a tap sit at the end, because updateSelection removes and re-adds
                // them.
                intent.putExtra("selected_list", new Gson().toJson(selectedUsers));
                setResult(Activity.RESULT_OK, intent);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Linear search by id that returns -1 when the id is absent. updateSelection uses it to locate
     * the previous entry, and onBindViewHolder uses it to refresh a row's state.
     */
    private int findSelectedIndex(String id)
    {
        for(int i=0;i<selectedUsers.size();i++)
        {
            if(selectedUsers.get(i).id.equals(id))
                return i;
        }
        return -1;
    }



    /**
     * Called after a click handler has already written the new state into studentInfo, so the
     * switch sees the state being entered, not the one being left. The count change follows from
     * the transitions each toggle allows. For example, stateParent to stateStudentAndParent adds
     * one, and stateStudentAndParent to stateStudent removes one.
     */
    private void updateSelection(StudentInfo studentInfo)
    {
        hasChanges =true;
        // An entry is found whenever the user was in the selection before this tap.
        int selectedIndex = findSelectedIndex(studentInfo.id);
        switch (studentInfo.selected)
        {
            // Reached from stateStudent, stateParent or stateTeacher, each worth one recipient, so
            // one is subtracted.
            case stateNone:
            {
                if(selectedIndex!=-1)
                {
                    selectedUsers.remove(selectedIndex);
                    selectedCount--;
                }
                break;
            }
            // Reached either from stateNone, where the entry is absent and one recipient is added,
            // or from stateStudentAndParent, where the entry is present and two recipients drop to
            // one.
            case stateParent:
            {
                if(selectedIndex!=-1)
                {
                    selectedUsers.remove(selectedIndex);
                    // The old entry is replaced by studentInfo, which moves to the end of the
                    // list.
                    selectedUsers.add(studentInfo);
                    selectedCount--;
                }
                else
                {
                    selectedUsers.add(studentInfo);
                    selectedCount++;
                }
                break;
            }
            // Same two routes as stateParent: from stateNone it adds one recipient, and from
            // stateStudentAndParent it drops from two to one.
            case stateStudent:
            {
                if(selectedIndex!=-1)
                {
                    selectedUsers.remove(selectedIndex);
                    selectedUsers.add(studentInfo);
                    selectedCount--;
                }
                else
                {
                    selectedUsers.add(studentInfo);
                    selectedCount++;
                }
                break;
            }
            // Only reachable from stateStudent or stateParent, both of which leave an entry in the
            // selection. The present case therefore just adds the second recipient.
            case stateStudentAndParent:
            {
                if(selectedIndex!=-1)
                {
                    selectedUsers.remove(selectedIndex);
                    selectedUsers.add(studentInfo);
                    selectedCount++;
                }
                break;
            }
            // A faculty row toggles only between stateNone and stateTeacher, so an absent entry
            // means the row was just chosen.
            case stateTeacher:
            {
                if(selectedIndex==-1)
                {
                    selectedUsers.add(studentInfo);
                    selectedCount++;
                }
                break;
            }
        }
        // Triggers onPrepareOptionsMenu so the toolbar counter shows the new total.
        invalidateOptionsMenu();
    }


    @Override
    public void onBackPressed() {

        // Without any tap, the activity closes directly without calling setResult.
        if(hasChanges)
            showExitConfirmationDialog();
        else
            super.onBackPressed();
    }

    private void showExitConfirmationDialog()
    {
        // Cancel only dismisses the dialog. Yes closes the activity without setResult, so the
        // caller does not receive the edited list.
        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(getString(R.string.dialog_title_exit_confirmation))
                .setMessage(getString(R.string.dialog_message_selected_users_lost))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                }).create();
        alert.show();
    }

    /**
     * Binds the allUsers rows. A row shows either faculty details with one faculty toggle, or
     * student details with separate student and parent toggles.
     */
    private class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> {

        private List<StudentInfo> users;

        public UserAdapter(List<StudentInfo> contacts) {
            this.users = contacts;
        }

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row_multiple_announcement, parent, false);
            return new UserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(UserViewHolder holder, int position) {
            StudentInfo studentInfo = users.get(position);
            holder.nameView.setText(studentInfo.name);

            // Rows are recycled, so the state is re-read from selectedUsers on every bind. A user
            // no longer in the selection is shown as stateNone.
            int selectedIndex = findSelectedIndex(studentInfo.id);
            if(selectedIndex!=-1)
            {
                studentInfo.selected = selectedUsers.get(selectedIndex).selected;
            }
            else
                studentInfo.selected = stateNone;

            // The visibility calls in both branches matter because a recycled view may last have
            // shown the other kind of row.
            if(studentInfo.parentId.length() ==0)//faculty
            {
                holder.userIcon.setImageResource(R.drawable.ic_teacher_announcement);
                holder.contactView.setVisibility(View.VISIBLE);
                holder.facultyIcon.setVisibility(View.VISIBLE);
                holder.classView.setVisibility(View.GONE);
                holder.rollNoView.setVisibility(View.GONE);
                holder.studentIcon.setVisibility(View.GONE);
                holder.parentIcon.setVisibility(View.GONE);
                holder.contactView.setText(studentInfo.contactNo);

                // A faculty row takes only stateTeacher or stateNone through its toggle, and each
                // gets its own colour filter.
                switch (studentInfo.selected)
                {
                    case stateTeacher:
                    {
                        holder.facultyIcon.setImageResource(R.drawable.ic_teacher_announcement);
                        holder.facultyIcon.setColorFilter(ContextCompat.getColor(holder.facultyIcon.getContext(), R.color.multiple_announcement_user_selected));
                        break;
                    }
                    case stateNone:
                    {
                        holder.facultyIcon.setImageResource(R.drawable.ic_teacher_announcement);
                        holder.facultyIcon.setColorFilter(ContextCompat.getColor(holder.facultyIcon.getContext(), R.color.multiple_announcement_user_deselected));
                        break;
                    }
                }
            }
            else//student
            {
                holder.userIcon.setImageResource(R.drawable.ic_student);
                holder.classView.setVisibility(View.VISIBLE);
                holder.rollNoView.setVisibility(View.VISIBLE);
                holder.studentIcon.setVisibility(View.VISIBLE);
                holder.parentIcon.setVisibility(View.VISIBLE);
                holder.contactView.setVisibility(View.GONE);
                holder.facultyIcon.setVisibility(View.GONE);

                holder.classView.setText(studentInfo.standardDivision);
                holder.rollNoView.setText(studentInfo.rollNo);

                // Each of the four student states colours the student and parent icons separately,
                // using the selected colour for each part that is included.
                switch (studentInfo.selected)
                {
                    case stateNone:
                    {
                        holder.studentIcon.setImageResource(R.drawable.ic_student);
                        holder.studentIcon.setColorFilter(ContextCompat.getColor(holder.studentIcon.getContext(), R.color.multiple_announcement_user_deselected));
                        holder.parentIcon.setImageResource(R.drawable.ic_parent);
                        holder.parentIcon.setColorFilter(ContextCompat.getColor(holder.parentIcon.getContext(), R.color.multiple_announcement_user_deselected));
                        break;
                    }
                    case stateStudent:
                    {
                        holder.studentIcon.setImageResource(R.drawable.ic_student);
                        holder.studentIcon.setColorFilter(ContextCompat.getColor(holder.studentIcon.getContext(), R.color.multiple_announcement_user_selected));
                        holder.parentIcon.setImageResource(R.drawable.ic_parent);
                        holder.parentIcon.setColorFilter(ContextCompat.getColor(holder.parentIcon.getContext(), R.color.multiple_announcement_user_deselected));
                        break;
                    }
                    case stateParent:
                    {
                        holder.studentIcon.setImageResource(R.drawable.ic_student);
                        holder.studentIcon.setColorFilter(ContextCompat.getColor(holder.studentIcon.getContext(), R.color.multiple_announcement_user_deselected));
                        holder.parentIcon.setImageResource(R.drawable.ic_parent);
                        holder.parentIcon.setColorFilter(ContextCompat.getColor(holder.parentIcon.getContext(), R.color.multiple_announcement_user_selected));
                        break;
                    }
                    case stateStudentAndParent:
                    {
                        holder.studentIcon.setImageResource(R.drawable.ic_student);
                        holder.studentIcon.setColorFilter(ContextCompat.getColor(holder.studentIcon.getContext(), R.color.multiple_announcement_user_selected));
                        holder.parentIcon.setImageResource(R.drawable.ic_parent);
                        holder.parentIcon.setColorFilter(ContextCompat.getColor(holder.parentIcon.getContext(), R.color.multiple_announcement_user_selected));
                        break;
                    }
                }
            }



        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        /**
         * Caches the row's views and attaches the click toggles once per holder. The handlers look
         * up the current item with getAdapterPosition at click time, so they follow the holder as
         * it is rebound to other users.
         */
        public class UserViewHolder extends RecyclerView.ViewHolder
        {
            public ImageView userIcon, studentIcon, parentIcon, facultyIcon;
            public TextView nameView, classView, rollNoView, contactView;

            public UserViewHolder(View view) {
                super(view);
                userIcon = (ImageView) view.findViewById(R.id.iv_user);
                studentIcon = (ImageView) view.findViewById(R.id.iv_student);
                parentIcon = (ImageView) view.findViewById(R.id.iv_parent);
                facultyIcon = (ImageView) view.findViewById(R.id.iv_faculty);
                nameView = (TextView) view.findViewById(R.id.user_name);
                classView = (TextView) view.findViewById(R.id.std_div);
                rollNoView = (TextView) view.findViewById(R.id.roll_no);
                contactView = (TextView) view.findViewById(R.id.contact_no);

                studentIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // Flips only the student part: stateNone and stateStudent swap, as do
                        // stateParent and stateStudentAndParent. Only this icon is recoloured,
                        // because the parent part is unchanged.
                        switch (users.get(getAdapterPosition()).selected)
                        {
                            case stateNone:
                            {
                                users.get(getAdapterPosition()).selected = stateStudent;
                                ((ImageView) view).setImageResource(R.drawable.ic_student);
                                ((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.multiple_announcement_user_selected));
                                break;
                            }
                            case stateStudent:
                            {
                                users.get(getAdapterPosition()).selected = stateNone;
                                ((ImageView) view).setImageResource(R.drawable.ic_student);
                                ((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.multiple_announcement_user_deselected));
                                break;
                            }
                            case stateParent:
                            {
                                users.get(getAdapterPosition()).selected = stateStudentAndParent;
                                ((ImageView) view).setImageResource(R.drawable.ic_student);
                                ((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.multiple_announcement_user_selected));
                                break;
                            }
                            case stateStudentAndParent:
                            {
                                users.get(getAdapterPosition()).selected = stateParent;
                                ((ImageView) view).setImageResource(R.drawable.ic_student);
                                ((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.multiple_announcement_user_deselected));
                                break;
                            }
                        }
                        // The state is already updated at this point, which updateSelection relies
                        // on to adjust the selection and the count.
                        updateSelection(users.get(getAdapterPosition()));
                    }
                });

                // Mirrors the student toggle for the parent part: stateNone goes to stateParent,
                // stateStudent goes to stateStudentAndParent, and each goes back the other way.
                parentIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        switch (users.get(getAdapterPosition()).selected)
                        {
                            case stateNone:
                            {
                                // Looks for a selected entry with the same parentId whose parent
                                // part is included, meaning the same parent was already chosen
                                // through another student.
                                for(int i=0;i<selectedUsers.size();i++)
                                {
                                    if(selectedUsers.get(i).parentId.equals(users.get(getAdapterPosition()).parentId) && (selectedUsers.get(i).selected ==stateParent || selectedUsers.get(i).selected==stateStudentAndParent))
                                    {
                                        Toast.makeText(context,"This parent is already selected with another children",Toast.LENGTH_LONG).show();
                                        // The break ends only this search, so the toast appears
                                        // once and the code after the loop still marks the parent
                                        // as selected.
                                        break;
                                    }
                                }
                                users.get(getAdapterPosition()).selected = stateParent;
                                ((ImageView) view).setImageResource(R.drawable.ic_parent);
                                ((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.multiple_announcement_user_selected));
                                break;
                            }
                            case stateStudent:
                            {
                                for(int i=0;i<selectedUsers.size();i++)
                                {
                                    if(selectedUsers.get(i).parentId.equals(users.get(getAdapterPosition()).parentId) && (selectedUsers.get(i).selected ==stateParent || selectedUsers.get(i).selected==stateStudentAndParent))
                                    {
                                        Toast.makeText(context,"This parent is already selected with another children",Toast.LENGTH_LONG).show();
                                        break;
                                    }
                                }
                                users.get(getAdapterPosition()).selected = stateStudentAndParent;
                                ((ImageView) view).setImageResource(R.drawable.ic_parent);
                                ((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.multiple_announcement_user_selected));
                                break;
                            }
                            case stateParent:
                            {
                                users.get(getAdapterPosition()).selected = stateNone;
                                ((ImageView) view).setImageResource(R.drawable.ic_parent);
                                ((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.multiple_announcement_user_deselected));
                                break;
                            }
                            case stateStudentAndParent:
                            {
                                users.get(getAdapterPosition()).selected = stateStudent;
                                ((ImageView) view).setImageResource(R.drawable.ic_parent);
                                ((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.multiple_announcement_user_deselected));
                                break;
                            }
                        }
                        updateSelection(users.get(getAdapterPosition()));
                    }
                });

                // Faculty rows toggle between stateNone and stateTeacher.
                facultyIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        switch (users.get(getAdapterPosition()).selected)
                        {
                            case stateNone:
                            {
                                users.get(getAdapterPosition()).selected = stateTeacher;
                                ((ImageView) view).setImageResource(R.drawable.ic_teacher_announcement);
                                ((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.multiple_announcement_user_selected));
                                break;
                            }
                            case stateTeacher:
                            {
                                users.get(getAdapterPosition()).selected = stateNone;
                                ((ImageView) view).setImageResource(R.drawable.ic_teacher_announcement);
                                ((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.multiple_announcement_user_deselected));
                                break;
                            }
                        }
                        // Same hand-off as the other toggles: the state is set first, then the
                        // selection and the counter are updated.
                        updateSelection(users.get(getAdapterPosition()));
                    }
                });


            }
        }

    }


}
