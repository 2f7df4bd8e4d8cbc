/*
 * Lists homework entries in a RecyclerView; onCreateViewHolder and onBindViewHolder hand off to
 * createHolder and bindHolder. The constructor derives display rules from the UserAccount role: a
 * student account hides the faculty name, and parent or staff accounts hide the parent and student
 * seen counts. Binding fills each row from a Homework item, hides sections with no content, and
 * adds one button per attachment; tapping a button downloads the file with the account token. Row
 * taps, long presses and taps on either seen counter go to an optional AssignmentListener with the
 * item and its position.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.Homework;
import com.brirotro.edu.beans.UserAccount;
import com.brirotro.edu.utils.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Adapter used for Assignment listing
 */

public class AssignmentAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Homework> assignments;
    private AssignmentListener listener;
    /**
     * An empty token turns off attachment downloads; see attachmentClickListener.
     */
    private String token = "";

    String homeworkLabelPrefix = "";

    boolean hideFacultyName = false;
    /**
     * The constructor always overwrites both flags, so these starting values never reach a row.
     */
    boolean hideStatus = true;

    private SimpleDateFormat displayDateFormat;
    /**
     * Both formats are fetched from AppUtils once per adapter; bindHolder parses each due date
     * with the API format and prints it with the display format.
     */
    private SimpleDateFormat parseDateFormat;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((AssignmentViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    public AssignmentAdapter(Context context, UserAccount userAccount, List<Homework> assignments, AssignmentListener listener) {
        this.assignments = assignments;
        this.listener = listener;

        // A student account hides the faculty container. A parent or staff account hides the
        // status layout and makes its counters ignore taps.
        hideFacultyName = userAccount.isStudent();
        hideStatus = userAccount.isParent() || userAccount.isStaff();

        this.context = context;
        this.token = userAccount.token;
        // The label comes from the "homework" entry of the "LoginPref" preferences, defaulting to
        // "Homework", so the default prefix is "Homework : ".
        homeworkLabelPrefix = this.context.getSharedPreferences("LoginPref", Context.MODE_PRIVATE).getString("homework","Homework") +" : ";

        // This inflater is used only for attachment buttons; row layouts are inflated from the
        // parent's context in createHolder.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        displayDateFormat = AppUtils.getDisplayDateFormat();
        parseDateFormat = AppUtils.getApiDateFormat();
    }

    /**
     * Holder for one homework row; it looks up its views once and wires all click handling at
     * construction, so binding only sets content and visibility.
     */
    public class AssignmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView homeworkLabel;
        private TextView periodId;
        private TextView startTime;
        private TextView endTime;
        private TextView subject;
        private TextView classworkDetails;
        private TextView dueDate;
        private TextView homeworkDetails;
        private TextView parentStatus;
        private TextView studentStatus;
        private TextView className;

        private LinearLayout classworkLayout;
        private LinearLayout homeworkLayout;
        private LinearLayout periodTimeLayout;
        private LinearLayout attachmentParentLayout;
        private LinearLayout attachmentInnerLayout;


        View facultyContainer;
        TextView facultyName;
        TextView createdDate;
        View statusLayout;

        private AssignmentListener listener;

        public AssignmentViewHolder(View itemView, AssignmentListener listener) {
            super(itemView);
            this.homeworkLabel = (TextView) itemView.findViewById(R.id.homework_label);
            this.periodId = (TextView) itemView.findViewById(R.id.period_id);
            this.startTime = (TextView) itemView.findViewById(R.id.period_starttime);
            this.endTime = (TextView) itemView.findViewById(R.id.period_endtime);
            this.subject = (TextView) itemView.findViewById(R.id.period_subject);
            this.classworkDetails = (TextView) itemView.findViewById(R.id.period_classwork_details);
            this.dueDate = (TextView) itemView.findViewById(R.id.period_homework_due_date);
            this.homeworkDetails = (TextView) itemView.findViewById(R.id.period_homework_details);
            this.parentStatus = (TextView) itemView.findViewById(R.id.parent_view_status);
            this.studentStatus = (TextView) itemView.findViewById(R.id.student_view_status);
            this.className = (TextView) itemView.findViewById(R.id.tvClass);

            this.classworkLayout = (LinearLayout) itemView.findViewById(R.id.classwork_layout);
            this.homeworkLayout = (LinearLayout) itemView.findViewById(R.id.homework_layout);
            this.periodTimeLayout = (LinearLayout) itemView.findViewById(R.id.period_time_layout);
            this.attachmentParentLayout = (LinearLayout) itemView.findViewById(R.id.attachment_layout_parent);
            this.attachmentInnerLayout = (LinearLayout) itemView.findViewById(R.id.attachment_layout_inner);


            facultyContainer = itemView.findViewById(R.id.containerFacultyName);
            facultyName = (TextView) itemView.findViewById(R.id.tvFacultyName);
            createdDate = (TextView) itemView.findViewById(R.id.tvCreatedDate);
            statusLayout = itemView.findViewById(R.id.status_layout);

            this.listener = listener;

            // The seen counters report a tap for their audience only while status is shown, the
            // holder still has a position and a listener was given.
            parentStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(AssignmentAdapter.this.hideStatus)
                        return;

                    if (getAdapterPosition() == -1 || AssignmentViewHolder.this.listener == null)
                        return;

                    AssignmentViewHolder.this.listener.onParentStatusClick(assignments.get(getAdapterPosition()), getAdapterPosition());
                }
            });

            studentStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(AssignmentAdapter.this.hideStatus)
                        return;

                    if (getAdapterPosition() == -1 || AssignmentViewHolder.this.listener == null)
                        return;

                    AssignmentViewHolder.this.listener.onStudentStatusClick(assignments.get(getAdapterPosition()), getAdapterPosition());
                }
            });

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A null listener is allowed; taps are then ignored.
            if (getAdapterPosition() == -1 || listener == null)
                return;

            listener.onItemClick(assignments.get(getAdapterPosition()), getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // Always returns true, so a long press is consumed even when nothing is reported.
            if (getAdapterPosition() == -1 || listener == null)
                return true;

            listener.onItemLongClick(assignments.get(getAdapterPosition()), getAdapterPosition());

            return true;
        }
    }

    public AssignmentViewHolder createHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout; viewType is ignored.
        return new AssignmentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_assignment_list, parent, false), listener);
    }

    public void bindHolder(AssignmentViewHolder holder, int position) {
        Homework assignment = assignments.get(position);

        // An empty periodId marks an assignment not tied to a period; its subject shows the
        // general-assignment string and the time range is hidden.
        holder.periodId.setText(assignment.periodId);
        if (assignment.periodId.equalsIgnoreCase("")) {
            holder.subject.setText(R.string.general_assignment);
            holder.periodTimeLayout.setVisibility(View.GONE);
        } else {
            holder.periodTimeLayout.setVisibility(View.VISIBLE);
            holder.startTime.setText(assignment.startTime);
            holder.endTime.setText(assignment.endTime);
            holder.subject.setText(assignment.subjectName);
        }

        // Empty or null classwork hides its section.
        if (TextUtils.isEmpty(assignment.classwork))
            holder.classworkLayout.setVisibility(View.GONE);
        else {
            holder.classworkLayout.setVisibility(View.VISIBLE);
            holder.classworkDetails.setText(assignment.classwork);
        }

        // Without homework text the homework section and the due date are both hidden; otherwise
        // the label, the text and the formatted due date are shown.
        if (TextUtils.isEmpty(assignment.homeworkText)) {
            holder.homeworkDetails.setText(assignment.homeworkText);
            holder.homeworkLayout.setVisibility(View.GONE);
            holder.dueDate.setVisibility(View.GONE);
        } else {
            holder.homeworkDetails.setText(assignment.homeworkText);
            holder.homeworkLayout.setVisibility(View.VISIBLE);

            holder.homeworkLabel.setText(homeworkLabelPrefix);

            holder.dueDate.setVisibility(View.VISIBLE);

            try {
                // A due date that does not parse with the API format is blanked and hidden rather
                // than shown raw.
                holder.dueDate.setText(displayDateFormat.format(parseDateFormat.parse(assignment.dueDate)));
            } catch (ParseException e) {
                e.printStackTrace();
                holder.dueDate.setText("");
                holder.dueDate.setVisibility(View.GONE);
            }
        }

        // Each counter reads seen over total for its audience; for example, 3 parents seen out of
        // 10 gives "3/10".
        if(hideStatus)
            holder.statusLayout.setVisibility(View.GONE);
        else {
            holder.statusLayout.setVisibility(View.VISIBLE);
            holder.parentStatus.setText(assignment.seen.parent + "/" + assignment.total.parent);
            holder.studentStatus.setText(assignment.seen.student + "/" + assignment.total.student);
        }

        // attachments must not be null; an empty list hides the attachment area.
        if (assignment.attachments.size() == 0)
            holder.attachmentParentLayout.setVisibility(View.GONE);
        else {
            holder.attachmentParentLayout.setVisibility(View.VISIBLE);
            // Buttons from an earlier binding are cleared first; otherwise a recycled row would
            // pile up buttons from previous items.
            holder.attachmentInnerLayout.removeAllViews();

            for (Homework.HomeworkAttachment attachment : assignment.attachments) {
                AppCompatButton attachmentButton = (AppCompatButton) inflater.inflate(R.layout.layout_attachment_button, null);
                attachmentButton.setText(attachment.fileName);
                // The tag carries the attachment id and the button text the file name;
                // attachmentClickListener reads both back to start the download.
                attachmentButton.setTag(attachment.attachmentId);
                attachmentButton.setOnClickListener(attachmentClickListener);
                holder.attachmentInnerLayout.addView(attachmentButton);
            }
        }

        // Set on every bind from the role flag, so recycled rows all follow the same rule.
        holder.facultyContainer.setVisibility(hideFacultyName ?  View.GONE : View.VISIBLE);

        holder.facultyName.setText(assignment.staffName);

        // Shows standard and division in brackets; for example, standard 5 and division A give
        // "[5-A]".
        holder.className.setText("[" + assignment.standard + "-" + assignment.division + "]");

        holder.createdDate.setText(assignment.date);
    }

    @Override
    public int getItemCount() {
        return assignments.size();
    }

    public interface AssignmentListener {
        void onItemClick(Homework assignment, int index);

        void onItemLongClick(Homework assignment, int index);

        void onParentStatusClick(Homework assignment, int index);

        void onStudentStatusClick(Homework assignment, int index);
    }

    /**
     * Shared by every attachment button. A tap with no tag or an empty token does nothing;
     * otherwise AppUtils.downloadAttachment receives the id, the file name and the token.
     */
    View.OnClickListener attachmentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getTag() == null)
                return;

            if(token.equals(""))
                return;
            AppUtils.downloadAttachment(context, (String)view.getTag(), ((AppCompatButton)view).getText().toString(), token);
        }
    };
}
