/*
 * Shows a list of syllabus attachments as rows with a title, uploader, date and an icon picked
 * from the file name's extension. RecyclerView calls onCreateViewHolder to inflate each row and
 * onBindViewHolder, which forwards to bindRow, to fill it from the shared items list. bindRow maps
 * the extension to an int constant and then maps that constant to one of several icon groups, so a
 * new file type needs a case in both switches. A tap on a row is reported through
 * OnContentClickListener with the attachment at the row's current adapter position.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.Attachment;

import java.util.List;

public class SyllabusContentAdapter extends RecyclerView.Adapter<SyllabusContentAdapter.ContentViewHolder> {

    /**
     * This is the caller's list reference, not a copy. bindRow, getItemCount and the holders'
     * click handlers all index into it, so any change to it must be followed by the matching
     * notify call on the adapter.
     */
    List<Attachment> items;
    private OnContentClickListener listener;
    private boolean readOnly;

    public SyllabusContentAdapter(Context context, List<Attachment> items, OnContentClickListener listener, boolean readOnly) {
        this.items = items;
        this.listener = listener;
        this.readOnly = readOnly;
    }

    @Override
    public ContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the row's XML layout params apply while
        // leaving RecyclerView to add the view itself. The adapter's single listener is handed to
        // every holder.
        return new ContentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_syllabus_planner_content, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(ContentViewHolder holder, int position) {
        bindRow(holder, position);
    }

    /**
     * These values serve only as distinct labels shared by the two switches in bindRow. What
     * matters is that none of them equals another or the -1 sentinel.
     */
    private static final int PDF = 0;
    private static final int DOC = 1;
    private static final int DOCX = 3;
    private static final int DOCM = 5;
    private static final int DOT = 2;
    private static final int DOTM = 6;
    private static final int DOTX = 4;
    private static final int PPA = 19;
    private static final int PPAM = 23;
    private static final int PPS = 18;
    private static final int PPSM = 26;
    private static final int PPSX = 22;
    private static final int PPT = 16;
    private static final int PPTM = 24;
    private static final int PPTX = 20;
    private static final int POT = 17;
    private static final int POTM = 25;
    private static final int POTX = 21;
    private static final int XLS = 7;
    private static final int XLA = 9;
    private static final int XLAM = 14;
    private static final int XLSM = 12;
    private static final int XLSX = 10;
    private static final int XLSB = 15;
    private static final int XLT = 8;
    private static final int XLTM = 13;
    private static final int XLTX = 11;
    private static final int TXT = 32;
    private static final int PNG = 29;
    private static final int BMP = 30;
    private static final int JPG = 27;
    private static final int JPEG = 28;
    private static final int TIFF = 31;

    /**
     * Texts are set straight from the attachment, then the icon is chosen in two steps: extension
     * to type constant, then type constant to drawable. Every path sets the icon, so a recycled
     * holder never keeps the previous row's icon.
     */
    public void bindRow(ContentViewHolder holder, final int position) {
        Attachment topic = items.get(position);
        holder.nameText.setText(topic.title);
        holder.uploaderText.setText(topic.uploadedBy);
        holder.dateText.setText(topic.date);
        // -1 is the value for any unrecognised extension; it falls through to the default icon
        // branch.
        int fileType = -1;
        int dotPosition = topic.fileName.lastIndexOf(".");
        // A name with no dot at all gets the unknown icon directly and skips both switches.
        if (dotPosition == -1) {
            holder.fileIcon.setImageResource(R.drawable.ic_unkown);
        } else {
            // The text after the last dot is lowercased so that case does not matter, e.g.
            // "Notes.PDF" gives "pdf" and the PDF icon. "archive.tar.gz" gives "gz", which matches
            // no case. "notes." gives an empty string. In both of those cases fileType stays -1.
            String extension = topic.fileName.substring(topic.fileName.lastIndexOf(".") + 1).toLowerCase();
            switch (extension) {
                case "pdf":
                    fileType = PDF;
                    break;
                case "doc":
                    fileType = DOC;
                    break;
                case "docx":
                    fileType = DOCX;
                    break;
                case "docm":
                    fileType = DOCM;
                    break;
                case "dot":
                    fileType = DOT;
                    break;
                case "dotm":
                    fileType = DOTM;
                    break;
                case "dotx":
                    fileType = DOTX;
                    break;
                case "ppa":
                    fileType = PPA;
                    break;
                case "ppam":
                    fileType = PPAM;
                    break;
                case "pps":
                    fileType = PPS;
                    break;
                case "ppsm":
                    fileType = PPSM;
                    break;
                case "ppsx":
                    fileType = PPSX;
                    break;
                case "ppt":
                    fileType = PPT;
                    break;
                case "pptm":
                    fileType = PPTM;
                    break;
                case "pptx":
                    fileType = PPTX;
                    break;
                case "pot":
                    fileType = POT;
                    break;
                case "potm":
                    fileType = POTM;
                    break;
                case "potx":
                    fileType = POTX;
                    break;
                case "xls":
                    fileType = XLS;
                    break;
                case "xla":
                    fileType = XLA;
                    break;
                case "xlam":
                    fileType = XLAM;
                    break;
                case "xlsm":
                    fileType = XLSM;
                    break;
                case "xlsx":
                    fileType = XLSX;
                    break;
                case "xlsb":
                    fileType = XLSB;
                    break;
                case "xlt":
                    fileType = XLT;
                    break;
                case "xltm":
                    fileType = XLTM;
                    break;
                case "xltx":
                    fileType = XLTX;
                    break;
                case "jpg":
                    fileType = JPG;
                    break;
                case "jpeg":
                    fileType = JPEG;
                    break;
                case "png":
                    fileType = PNG;
                    break;
                case "bmp":
                    fileType = BMP;
                    break;
                case "tiff":
                    fileType = TIFF;
                    break;
                case "txt":
                    fileType = TXT;
                    break;
            }

            // Several extensions collapse into one icon group here: six word-processing, eleven
            // presentation, nine spreadsheet and five image extensions. pdf and txt each have
            // their own icon.
            switch (fileType) {
                case PDF:
                    holder.fileIcon.setImageResource(R.drawable.ic_pdf);
                    break;
                case DOC:
                case DOCX:
                case DOCM:
                case DOT:
                case DOTM:
                case DOTX:
                    holder.fileIcon.setImageResource(R.drawable.ic_word);
                    break;
                case PPA:
                case PPAM:
                case PPS:
                case PPSM:
                case PPSX:
                case PPT:
                case PPTM:
                case PPTX:
                case POT:
                case POTM:
                case POTX:
                    holder.fileIcon.setImageResource(R.drawable.ic_ppt);
                    break;
                case XLS:
                case XLA:
                case XLAM:
                case XLSM:
                case XLSX:
                case XLSB:
                case XLT:
                case XLTM:
                case XLTX:
                    holder.fileIcon.setImageResource(R.drawable.ic_excel);
                    break;
                case TXT:
                    holder.fileIcon.setImageResource(R.drawable.ic_text);
                    break;
                case PNG:
                case BMP:
                case JPG:
                case JPEG:
                case TIFF:
                    holder.fileIcon.setImageResource(R.drawable.ic_image);
                    break;
                // Reached for fileType -1, meaning an extension with no case in the first switch.
                default:
                    holder.fileIcon.setImageResource(R.drawable.ic_unkown);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so it stays in step with whatever the shared list holds.
        return items.size();
    }


    /**
     * The holder is an inner class so its click handler can read the adapter's items list at click
     * time rather than keep a copy of the bound attachment.
     */
    public class ContentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView dateText;
        TextView uploaderText;
        TextView nameText;
        ImageView fileIcon;
        OnContentClickListener listener;

        /**
         * The views are looked up once per holder and reused on every rebind.
         */
        public ContentViewHolder(View itemView, OnContentClickListener listener) {
            super(itemView);
            fileIcon = (ImageView) itemView.findViewById(R.id.ivContentFileType);
            nameText = (TextView) itemView.findViewById(R.id.tvContentName);
            uploaderText = (TextView) itemView.findViewById(R.id.tvUploadedBy);
            dateText = (TextView) itemView.findViewById(R.id.tvUploadedDate);

            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION is reported while the row is being removed or the adapter has pending
            // changes; indexing items with it would throw, so the tap is dropped.
            if(getAdapterPosition()==RecyclerView.NO_POSITION) return;
            // The attachment is read at the position current at click time, which may differ from
            // the position the row was bound at if items were inserted or removed since.
            listener.onItemClick(items.get(getAdapterPosition()),getAdapterPosition());
        }
    }

    public interface OnContentClickListener {
        void onItemClick(Attachment attachment,int position);
    }
}
