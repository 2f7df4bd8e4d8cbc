/*
 * Binds a list of picked attachments to grid cells, choosing each cell's thumbnail from whether it
 * is a voice note and from its extension, and flagging failed uploads. Binding changes the list's
 * own items (a null extension becomes empty), and each holder's cancel button removes entries from
 * that same list, deleting the backing file first for voice notes, then notifies the adapter so
 * positions stay in step. Tapping a voice-note cell opens a VoiceRecorderDialog on its path and
 * name; tapping any other cell does nothing. Office, PDF and text extensions get fixed icons,
 * while video-like and all other extensions go through Glide thumbnails loaded from the local
 * path.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brirotro.edu.R;
import com.brirotro.edu.beans.PickedAttachment;
import com.brirotro.edu.utils.VoiceRecorderDialog;

import java.io.File;
import java.util.List;

/**
 * The adapter class for showing the attachments.
 */
public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder>{

	/**
	 * Held by reference, since the constructor only assigns it, so removals made by the cancel
	 * button also change the caller's list.
	 */
	private List<PickedAttachment> items;
	/**
	 * Used for every Glide request and for building the voice note dialog on tap.
	 */
	private Context context;

	//constructor with the context and data list
    public AttachmentAdapter(Context context, List<PickedAttachment> items) {

        this.items = items;
		this.context = context;

    }

	@Override
	public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// Inflated with attachToRoot false because RecyclerView attaches the row itself.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_attachment, parent, false);
        return new AttachmentViewHolder(view);
	}

	@Override
	public void onBindViewHolder(AttachmentViewHolder holder, int position) {
		
        PickedAttachment attachment = items.get(position);

        // The null extension is replaced in the bean itself, so the toLowerCase call below cannot
        // throw, and the empty value stays in the list for later binds.
        if (attachment.extension==null)
        {
            attachment.extension= "";
        }

		holder.attachmentText.setText(attachment.name);
        // The video overlay is hidden on every bind and only the video case turns it back on, so a
        // recycled holder never keeps the overlay from an earlier video item.
        holder.videoContainer.setVisibility(View.GONE);

        // Recordings show only the record icon and skip the extension switch, so any pending
        // load is cancelled and the thumbnail the recycled holder last showed is cleared.
        if(attachment.isVoiceNote)
        {
            Glide.clear(holder.attachmentImage);
            holder.attachmentImage.setImageDrawable(null);
            holder.recordIcon.setVisibility(View.VISIBLE);
        }
        else
            {
                // The record icon must be hidden here because a recycled holder may last have
                // shown a voice note.
                holder.recordIcon.setVisibility(View.GONE);

                //storing the extension to lowercase before using in switch case
                String fileExtension=attachment.extension.toLowerCase();

                // Example trace: extension "XLSX" becomes "xlsx" and shows ic_excel; extension
                // "mov" loads a thumbnail and shows the video overlay; extension "png" goes to
                // default.
                switch (fileExtension) {

                    case "doc":
                    case "dot":
                    case "docx":
                    case "dotx":
                    case "docm":
                    case "dotm": {

                        holder.attachmentImage.setImageResource(R.drawable.ic_word);
                        break;
                    }

                    case "xls":
                    case "xlt":
                    case "xla":
                    case "xlsx":
                    case "xltx":
                    case "xlsm":
                    case "xltm":
                    case "xlam":
                    case "xlsb": {

                        holder.attachmentImage.setImageResource(R.drawable.ic_excel);
                        break;
                    }

                    case "ppt":
                    case "pot":
                    case "pps":
                    case "ppa":
                    case "pptx":
                    case "potx":
                    case "ppsx":
                    case "ppam":
                    case "pptm":
                    case "potm":
                    case "ppsm": {

                        holder.attachmentImage.setImageResource(R.drawable.ic_ppt);
                        break;
                    }

                    case "pdf": {

                        holder.attachmentImage.setImageResource(R.drawable.ic_pdf);
                        break;
                    }

                    case "txt": {

                        holder.attachmentImage.setImageResource(R.drawable.ic_text);
                        break;
                    }
                    case "mp4":
                    case "3gp":
                    case "mkv":
                    case "webm":
                    case "flv":
                    case "vob":
                    case "gif":
                    case "gifv":
                    case "mng":
                    case "avi":
                    case "mov":
                    case "qt":
                    case "wmv":
                    case "amv":
                    // This label has no surrounding spaces, so a plain "m4p" extension matches it.
                    case "m4p":
                    case "m4v":
                    case "mpg":
                    case "mpeg":
                    case "m2v": {

                        // path must be non-null, because new File(null) throws a
                        // NullPointerException.
                        File file = new File(attachment.path);
                        if (file.exists()) {

                            // Glide decodes the file as a bitmap scaled to 400 by 400 and
                            // center-cropped, showing the unknown icon while loading and on
                            // failure, then fades the result in.
                            Glide
                                    .with(context)
                                    .load(file)
                                    .asBitmap()
                                    .override(400, 400)
                                    .centerCrop()
                                    .placeholder(R.drawable.ic_unkown)
                                    .error(R.drawable.ic_unkown)
                                    .animate(R.anim.fade_in)
                                    .into(holder.attachmentImage);
                        } else {

                            // With no local file, an empty or "FAIL" id (upload status) still attempts
                            // the load, which ends on the error icon; any other status shows the
                            // unknown icon directly.
                            if (attachment.id.length() == 0 || attachment.id.equals("FAIL")) {

                                Glide
                                        .with(context)
                                        .load(file)
                                        .asBitmap()
                                        .override(400, 400)
                                        .centerCrop()
                                        .placeholder(R.drawable.ic_unkown)
                                        .error(R.drawable.ic_unkown)
                                        .animate(R.anim.fade_in)
                                        .into(holder.attachmentImage);
                            } else {
                                holder.attachmentImage.setImageResource(R.drawable.ic_unkown);
                            }
                        }

                        // Set after both branches, so the overlay shows even when only the unknown
                        // icon is displayed.
                        holder.videoContainer.setVisibility(View.VISIBLE);
                        break;
                    }
                    default: {

                        // Every extension not listed above comes here, with the same loading rules
                        // as the video case except that a missing file with any other id falls
                        // back to the image icon and the overlay stays hidden.
                        File  file = new File(attachment.path);
                        if (file.exists()) {

                            Glide
                                    .with(context)
                                    .load(file)
                                    .asBitmap()
                                    .override(400, 400)
                                    .centerCrop()
                                    .placeholder(R.drawable.ic_unkown)
                                    .error(R.drawable.ic_unkown)
                                    .animate(R.anim.fade_in)
                                    .into(holder.attachmentImage);
                        } else {

                            // As in the video case, an empty or "FAIL" id still starts a load of
                            // the missing file, which ends on the error icon.
                            if (attachment.id.length() == 0 || attachment.id.equals("FAIL")) {

                                Glide
                                        .with(context)
                                        .load(file)
                                        .asBitmap()
                                        .override(400, 400)
                                        .centerCrop()
                                        .placeholder(R.drawable.ic_unkown)
                                        .error(R.drawable.ic_unkown)
                                        .animate(R.anim.fade_in)
                                        .into(holder.attachmentImage);
                            } else {
                                holder.attachmentImage.setImageResource(R.drawable.ic_image);
                            }
                        }
                        break;

                }
            }
            }

        // id (the upload status) is read without a null check in both branches above and here, so it must
        // never be null.
        if(attachment.id.equals("FAIL"))
        {
        	// The failed-upload icon is set on every bind, visible or gone, so recycled holders
        	// never keep a stale state.
        	holder.uploadFailedIcon.setVisibility(View.VISIBLE);
        }
        else {
        	holder.uploadFailedIcon.setVisibility(View.GONE); 
        }
	}

	@Override
	public int getItemCount() {
		
		// The count always reflects the live list, which the cancel button shrinks.
		return items.size();
	}


	/**
	 * A non-static inner class, so its listeners can reach the adapter's items, context and notify
	 * methods.
	 */
	public class AttachmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		TextView attachmentText;
		ImageView attachmentImage;
		View videoContainer;
		ImageView uploadFailedIcon, recordIcon;
		ImageView cancelButton;

		public AttachmentViewHolder(View view) {

			super(view);

			attachmentText = (TextView) view.findViewById(R.id.tv_attachment);
			attachmentImage = (ImageView) view.findViewById(R.id.iv_attachment);
			videoContainer = view.findViewById(R.id.containerIsVideo);
			uploadFailedIcon = (ImageView) view.findViewById(R.id.iv_attachment_upload_failed);
            recordIcon = (ImageView) view.findViewById(R.id.ivRecord);
            cancelButton = (ImageView) view.findViewById(R.id.iv_cancel);

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// -1 (RecyclerView.NO_POSITION) is returned while the item is being removed or
					// its data is pending a layout, so the click is ignored instead of indexing
					// the list with it.
					if(getAdapterPosition()==-1)
					{
						return;
					}

                    // Only voice notes have their file deleted; other attachments just leave the
                    // list and their files are untouched.
                    if(items.get(getAdapterPosition()).isVoiceNote)
                    {
                        File file=new File(items.get(getAdapterPosition()).path);
                        file.delete();
                    }

					// The entry is removed before notifyItemRemoved; the position read again for
					// the notify still equals the removed index, because the adapter learns of the
					// change only through that call.
					items.remove(getAdapterPosition());
					notifyItemRemoved(getAdapterPosition());
				}
			});

			// Whole-cell taps go to onClick below; the cancel button has its own listener, so taps
			// on it are handled there instead.
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {

			if(getAdapterPosition()==-1)
			{
				return;
			}

            // Only voice notes have a tap action; any other attachment returns here.
            if(!items.get(getAdapterPosition()).isVoiceNote)
            {
                return;
            }

            VoiceRecorderDialog voiceRecorderDialog=new VoiceRecorderDialog(context, items.get(getAdapterPosition()).path, items.get(getAdapterPosition()).name);
            voiceRecorderDialog.show();

		}

	}
}
