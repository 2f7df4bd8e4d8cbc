/*
 * Binds diary notes (Remark objects) into rows whose labels and direction arrow depend on whether
 * the list was built as an outbox. The outbox flag is fixed at construction, so one adapter
 * instance serves one kind of mailbox view; each bind picks labels and arrow from isFromParent,
 * loads the author's avatar with Picasso, and shows a status label when the note has been closed.
 * Taps go to an optional OnNoteClickListener with the note, its position and the row view.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.brirotro.edu.R;
import com.brirotro.edu.beans.Remark;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.CircleTransform;

import java.util.List;

public class NoteListAdapter extends RecyclerView.Adapter<NoteListAdapter.NoteViewHolder>{

    private Context context;
    private List<Remark> notes;
    /**
     * Chooses which fields fill the from and type labels and reverses the meaning of isFromParent
     * for the arrow.
     */
    private boolean outbox;
    private OnNoteClickListener listener;

    public NoteListAdapter(Context context, List<Remark> notes, OnNoteClickListener listener, boolean outbox) {
        this.context = context;
        this.notes = notes;
        this.listener = listener;
        this.outbox = outbox;
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_digital_diary_note_list, parent, false);

        NoteViewHolder holder = new NoteViewHolder(view, listener);

        return holder;
    }

    @Override
    public void onBindViewHolder(NoteViewHolder holder, int position) {

        Remark current = notes.get(position);

        holder.date.setText(current.date);
        holder.description.setText(current.description);

        // The status label appears only when closedBy holds non-empty text; null and "" both hide
        // it.
        holder.status.setVisibility(TextUtils.isEmpty(current.closedBy) ? View.GONE : View.VISIBLE);

        // Outbox rows show the type text in the from label and hide the separate type label. A
        // note with isFromParent true gets the outgoing arrow here, while the inbox branch below
        // gives the same note the incoming arrow.
        if (outbox) {
            holder.from.setText(current.typeText);
            holder.type.setVisibility(View.GONE);

            if (current.isFromParent) {
                holder.directionIcon.setImageResource(R.drawable.ic_outgoing_arrow_24dp);
            } else {
                holder.directionIcon.setImageResource(R.drawable.ic_incoming_arrow_24dp);
            }
        } else {
            // Inbox rows name the student and show the type in its own label.
            holder.from.setText(current.studentName);
            holder.type.setText(current.typeText);

            if (current.isFromParent) {
                holder.directionIcon.setImageResource(R.drawable.ic_incoming_arrow_24dp);
            } else {
                holder.directionIcon.setImageResource(R.drawable.ic_outgoing_arrow_24dp);
            }
        }

        if (!TextUtils.isEmpty(current.addedByUsername)) {
            // The image URL is built from the username by AppUtils.getProfileImageUrl; the default
            // photo stands in while loading and on failure, and CircleTransform crops the result
            // to a circle.
            Picasso.with(context).load(AppUtils.getProfileImageUrl(current.addedByUsername))
                    .placeholder(R.drawable.ic_default_user_photo)
                    .error(R.drawable.ic_default_user_photo)
                    .transform(new CircleTransform())
                    .into(holder.icon);
        } else {
            // Cancelling stops an earlier Picasso load started for this recycled ImageView from
            // landing after the default photo is set.
            Picasso.with(context).cancelRequest(holder.icon);
            holder.icon.setImageResource(R.drawable.ic_default_user_photo);
        }

    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    public class NoteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView directionIcon, icon;
        TextView from, date, type, description, status;

        private OnNoteClickListener listener;

        public NoteViewHolder(View itemView, OnNoteClickListener listener) {
            super(itemView);

            directionIcon = (ImageView)itemView.findViewById(R.id.ivDirection);
            icon = (ImageView)itemView.findViewById(R.id.ivIcon);
            from = (TextView)itemView.findViewById(R.id.tvFrom);
            date = (TextView)itemView.findViewById(R.id.tvDate);
            type = (TextView)itemView.findViewById(R.id.tvType);
            description = (TextView)itemView.findViewById(R.id.tvDescription);
            status = (TextView)itemView.findViewById(R.id.tvStatus);

            this.listener = listener;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }

            // With no listener set, taps do nothing.
            if (listener != null) {
                listener.onNoteClick(notes.get(getAdapterPosition()), getAdapterPosition(), v);
            }
        }
    }

    public interface OnNoteClickListener {
        void onNoteClick(Remark note, int position, View view);
    }
}
