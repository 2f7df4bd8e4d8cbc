/*
 * Shows placement entries as expandable cards. Each card has a title, a description clamped to two
 * lines, an HTML notes block, a bulleted process list and one button per attachment. Tapping a
 * card notifies the JdActionListener, flips the Placement's selected flag and rebinds that row, so
 * the expanded state lives in the data, not in the view. Attachment buttons are rebuilt on every
 * bind, and each carries the attachment id as its tag for onAttachmentClick. onCreateViewHolder
 * and onBindViewHolder forward to createJdViewHolder and bindJdStudent.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.Placement;
import com.brirotro.edu.beans.Placement.PlacementAttachment;

import java.util.List;

public class JdStudentAdapter extends RecyclerView.Adapter<JdStudentAdapter.JdStudentViewHolder> {

    private Context context;
    /**
     * Package-private so the holder can read it and toggle each Placement's selected field in
     * place.
     */
    List<Placement> jdStudents;
    private JdActionListener listener;

    public interface JdActionListener {
        public void onJdStudentClick(Placement jdStudent, int position);

        /**
         * Receives the button itself, so the handler can read the attachment id from its tag and
         * change the button.
         */
        public void onAttachmentClick(Placement jdStudent, AppCompatButton button);
    }

    public JdStudentAdapter(Context context, List<Placement> jdStudents, JdActionListener listener) {
        this.context = context;
        this.jdStudents = jdStudents;
        this.listener = listener;
    }

    public JdStudentViewHolder createJdViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_jd_student, parent, false);

        return new JdStudentViewHolder(itemView, listener);
    }

    /**
     * Applies the notes, expansion, process and attachment sections in turn. Each one sets
     * visibility on both branches, so recycled rows are fully reset.
     */
    public void bindJdStudent(JdStudentViewHolder holder, final int position) {
        final Placement placement = jdStudents.get(position);

        holder.specificationView.setText(placement.title);
        holder.specificationDetailsView.setText(placement.detail);

        // The notes block is hidden only when every detail is absent; opening uses -1 to mean no
        // value. The process list is not checked here, since it is shown separately.
        if (placement.location.isEmpty() && placement.opening == -1 && TextUtils.isEmpty(placement.packageName) &&
                placement.placementDate.isEmpty()) {
            holder.notesView.setVisibility(View.GONE);
        } else {
            holder.notesView.setVisibility(View.VISIBLE);
            holder.notesView.setText(Html.fromHtml(buildDetailsHtml(placement)));
        }

        // selected comes from the data. Expanded shows all description lines, shows the extra
        // container and turns the arrow 180 degrees. Collapsed clamps the description to 2 lines.
        if (placement.selected) {
            holder.specificationDetailsView.setMaxLines(Integer.MAX_VALUE);
            holder.expandContainer.setVisibility(View.VISIBLE);
            holder.dropDownIcon.setRotation(180.0F);
        } else {
            holder.specificationDetailsView.setMaxLines(2);
            holder.expandContainer.setVisibility(View.GONE);
            holder.dropDownIcon.setRotation(0.0F);
        }

        if (!placement.process.isEmpty()) {
            holder.processContainer.setVisibility(View.VISIBLE);
            // Example: process ["Test", "Interview"] becomes "• Test\n• Interview". The first
            // bullet is added by hand because join only inserts between items.
            holder.processView.setText("• " + TextUtils.join("\n• ", placement.process));
        } else {
            holder.processContainer.setVisibility(View.GONE);
        }

        if (placement.attachments == null || placement.attachments.isEmpty()) {
            holder.attachmentContainer.setVisibility(View.GONE);
        } else {
            holder.attachmentContainer.setVisibility(View.VISIBLE);
            // Cleared first because the holder may be recycled from a card that had other
            // attachments. Without this, the buttons would pile up across binds.
            holder.attachmentsLayout.removeAllViews();

            for (PlacementAttachment placementAttachment : placement.attachments) {
                // Inflated with a null parent, so the root layout attributes in the XML are not
                // applied. addView then gives the button the LinearLayout's default layout params.
                AppCompatButton button = (AppCompatButton) LayoutInflater.from(holder.attachmentsLayout.getContext())
                        .inflate(R.layout.layout_attachment_button, null);

                button.setText(placementAttachment.fileName);
                // The attachment id travels on the button's tag, since the callback gets the
                // placement and the button but not the attachment.
                button.setTag(placementAttachment.attachmentId);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the placement captured at bind time. This works because every bind
                        // rebuilds the buttons along with their listeners.
                        listener.onAttachmentClick(placement, (AppCompatButton) v);
                    }
                });

                holder.attachmentsLayout.addView(button);
            }
        }

    }

    /**
     * Joins the present fields, putting "<br/>" before a field only when some earlier field is
     * present. Example: location empty, opening 5, package "X" gives "<b>Opening:</b>
     * 5<br/><b>Package:</b> X" with no leading break.
     */
    private String buildDetailsHtml(Placement placement) {
        return ((TextUtils.isEmpty(placement.location))
                ? "" : "<b>Location:</b> " + placement.location) +

                ((placement.opening == -1) ?
                        "" : (TextUtils.isEmpty(placement.location) ? "" : "<br/>") + "<b>Opening:</b> " + placement
                        .opening) +

                ((TextUtils.isEmpty(placement.packageName)) ?
                        "" : (TextUtils.isEmpty(placement.location) &&
                        placement.opening == -1 ? "" : "<br/>") + "<b>Package:</b> " + placement.packageName) +

                ((TextUtils.isEmpty(placement.placementDate)) ?
                        "" : (TextUtils.isEmpty(placement.location) && placement.opening == -1 &&
                        TextUtils.isEmpty(placement.packageName) ? "" : "<br/>") + "<b>Placement Date:</b> " + placement
                        .placementDate);
    }

    @Override
    public int getItemCount() {
        return jdStudents.size();
    }

    class JdStudentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView dropDownIcon;
        TextView specificationView;
        TextView specificationDetailsView;
        TextView notesView;
        TextView processView;

        View expandContainer;
        View processContainer;

        View attachmentContainer;
        LinearLayout attachmentsLayout;

        JdActionListener listener;

        public JdStudentViewHolder(View itemView, JdActionListener listener) {
            super(itemView);

            dropDownIcon = (ImageView) itemView.findViewById(R.id.ivDropDown);

            specificationView = (TextView) itemView.findViewById(R.id.tvSpecification);
            specificationDetailsView = (TextView) itemView.findViewById(R.id.tvSpecificationDetails);
            notesView = (TextView) itemView.findViewById(R.id.tvNotes);
            processView = (TextView) itemView.findViewById(R.id.tvProcess);

            attachmentContainer = itemView.findViewById(R.id.attachmentContainer);
            processContainer = itemView.findViewById(R.id.containerProcess);

            attachmentsLayout = (LinearLayout) itemView.findViewById(R.id.llAttachments);
            expandContainer = itemView.findViewById(R.id.expandContainer);

            this.listener = listener;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener runs before the toggle, so it sees the selected value from before the
            // tap.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

            listener.onJdStudentClick(jdStudents.get(getAdapterPosition()), getAdapterPosition());

            jdStudents.get(getAdapterPosition()).selected = !jdStudents.get(getAdapterPosition()).selected;
            // Rebinds only this row so bindJdStudent applies the new expanded or collapsed state.
            JdStudentAdapter.this.notifyItemChanged(getAdapterPosition());
        }
    }

    @Override
    public JdStudentAdapter.JdStudentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createJdViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(JdStudentAdapter.JdStudentViewHolder holder, int position) {
        bindJdStudent(holder, position);
    }

}
