/*
 * Shows one card per student for taking attendance, colored as present or absent, and sends the
 * absent roll numbers to the server. A tap flips one student's status in the shared records list,
 * and toggleAll flips every student. validateAndSubmit checks the chosen standard and division,
 * then submitAttendance builds a JSON body from the list. The server reply leads to a toast, the
 * listener callback and, in period mode, closing the hosting activity. A long press opens a dialog
 * with the parent's number and buttons that pass it to the dialer or a messaging app.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotro.edu.R;
import com.brirotro.edu.activity.AddPeriodTypeAttendanceRollNumberListActivity;
import com.brirotro.edu.api.ApiCallback;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.beans.StudentSummary;
import com.brirotro.edu.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

public class AddAttendanceAdapter extends RecyclerView.Adapter<AddAttendanceAdapter.AttendanceViewHolder> {

    private Context context;
    private ArrayList<StudentSummary> records;
    /**
     * Both colors are resolved once in the constructor, so binding a row only chooses between two
     * ints.
     */
    private final int presentColor, absentColor;
    /**
     * Holds the most recent long-press dialog and its view for the whole adapter. The call and SMS
     * listeners in every holder dismiss whichever dialog is stored here.
     */
    private AlertDialog dialog;
    private View dialogView;
    /**
     * standard, division and attendanceDate go into the JSON body unchanged. endpoint is the path
     * given to postAttendanceDetails, and periodId is added only when isPeriodWise is true.
     */
    private String standard, division, attendanceDate, endpoint, periodId;
    private boolean isPeriodWise;
    /**
     * The progress indicator on this menu item is shown while a submit runs. It is hidden on any
     * response or on a failure that is not being retried.
     */
    private MenuItem menuItem;
    /**
     * When false, taps show a no-rights toast and change nothing; long presses still open the
     * contact dialog.
     */
    private boolean canEdit;
    private AttendanceSavedListener listener;
    private final LayoutInflater inflater;

    public AddAttendanceAdapter(Context context, ArrayList<StudentSummary> records, String standard,
                                String division, String attendanceDate, String endpoint,
                                String periodId, boolean isPeriodWise, MenuItem menuItem,
                                boolean canEdit, AttendanceSavedListener listener) {
        this.context = context;
        this.records = records;
        this.standard = standard;
        this.division = division;
        this.attendanceDate = attendanceDate;
        this.endpoint = endpoint;
        this.periodId = periodId;
        this.isPeriodWise = isPeriodWise;
        this.menuItem = menuItem;
        this.canEdit = canEdit;
        this.listener = listener;
        // Runs once per adapter, before any submit calls getApiService.
        ApiClient.getInstance().createServiceWithInterceptor();
        presentColor = context.getResources().getColor(R.color.attendance_present);
        absentColor = context.getResources().getColor(R.color.attendance_absent);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public AttendanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AttendanceViewHolder(LayoutInflater.
                from(parent.getContext()).inflate(R.layout.row_add_attendance, parent, false));
    }

    @Override
    public void onBindViewHolder(AttendanceViewHolder holder, int position) {
        StudentSummary student = records.get(position);

        holder.rollNumberView.setText(student.rollNumber);
        holder.nameView.setText(student.firstName + " " + student.lastName);
        // Only "p" in either case gets the present color; "A" and any other value are drawn as
        // absent. status must not be null here.
        holder.cardView.setCardBackgroundColor((student.status.equalsIgnoreCase("p")) ? presentColor : absentColor);
        // onLeave works as a flag: 0 hides the on-leave label and any other value shows it.
        holder.onLeaveView.setVisibility(student.onLeave == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Flips every student: "p" or "P" becomes "A", and anything else becomes "P". An empty list
     * returns without a refresh.
     */
    public void toggleAll() {
        if (records.size() == 0) return;
        for (StudentSummary student : records) {
            student.status = student.status.equalsIgnoreCase("p") ? "A" : "P";
        }

        // One range notification redraws every row instead of one call per student.
        notifyItemRangeChanged(0, records.size());
    }

    public void validateAndSubmit() {
        // The preference under "standard" holds the placeholder label, with "Standard" as its
        // default. If the selected standard still equals that label, nothing was chosen, so the
        // user is asked to pick one and nothing is sent.
        if (standard.equalsIgnoreCase(context.getSharedPreferences("LoginPref", 0).getString("standard", "Standard"))) {
            AppUtils.showToast(context, "Please Select " + context.getSharedPreferences("LoginPref", 0).getString("standard", "Standard"), Toast.LENGTH_LONG);
            return;
        }
        if (division.equalsIgnoreCase(context.getSharedPreferences("LoginPref", 0).getString("division", "Division"))) {
            AppUtils.showToast(context, "Please Select " + context.getSharedPreferences("LoginPref", 0).getString("division", "Division"), Toast.LENGTH_LONG);
            return;
        }

        // Reached only when both standard and division differ from their placeholder labels.
        submitAttendance();
    }

    private void submitAttendance() {
        ArrayList<String> absentees = new ArrayList<>();
        // The connectivity check comes before anything else. With no network, no progress is shown
        // and no request is made.
        if (!AppUtils.isNetworkAvailable(context)) {
            AppUtils.showNoInternetToast(context);
            return;
        }

        // Only students whose status is "A" in either case are listed. Students with any other
        // status are sent as present by being left out.
        for (StudentSummary student : records) {
            if (student.status.equalsIgnoreCase("A")) {
                absentees.add(student.rollNumber);
            }
        }
        try {
            AppUtils.showMenuProgress(menuItem);

            JSONObject jsonObject = new JSONObject();
            // Roll numbers are joined with commas, for example "3,7,12". The value is an empty
            // string when nobody is absent.
            jsonObject.put("rollno", (absentees.isEmpty() ? "" : TextUtils.join(",", absentees)));
            jsonObject.put("attendance", "A");
            jsonObject.put("mark_as", "absent");
            jsonObject.put("standard", standard);
            jsonObject.put("division", division);
            jsonObject.put("attendance_date", attendanceDate);

            if (isPeriodWise) {
                jsonObject.put("period_id", periodId);
            }

            // The JSON text is encoded as UTF-8 and sent with an application/json media type. An
            // exception from building the body or the call lands in the outer catch.
            RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                    jsonObject.toString().getBytes("UTF-8"));

            // The request runs asynchronously, so this method returns before the server replies.
            ApiClient.getInstance().getApiService().postAttendanceDetails(endpoint, body).enqueue(new ApiCallback<ResponseBody>(null) {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Progress is hidden first so it clears even when parsing the reply throws.
                    AppUtils.hideMenuProgress(menuItem);

                    try {
                        // Reads the whole body as text. A null body, non-JSON text or a missing
                        // "status" or "messages" key falls into the catch and shows the
                        // parsing-error toast.
                        JSONObject jsonObject = new JSONObject(response.body().string());

                        // "ok" in any case counts as success, and the listener is notified before
                        // any message is shown.
                        if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                            listener.onAttendanceSaved();

                            // constant comparison, always false
                            if ("flavourone".equals("flavourtwo")) {
                                new AlertDialog.Builder(context)
                                        .setTitle("Success")
                                        .setMessage(jsonObject.getString("messages"))
                                        .show();
                            } else {
                                Toast.makeText(context, jsonObject.getString("messages"), Toast.LENGTH_LONG).show();

                                // In period mode the context is cast to that activity and
                                // finished, which closes the screen after a successful save.
                                if (isPeriodWise) {
                                    ((AddPeriodTypeAttendanceRollNumberListActivity) context).finish();
                                }
                            }
                        } else {
                            Toast.makeText(context, jsonObject.getString("messages"), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    super.onFailure(call, t);
                    // When isRetrying() reports true, this returns early and leaves the progress
                    // indicator shown, with no error toast yet.
                    if (isRetrying()) return;

                    AppUtils.showToast(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                    AppUtils.hideMenuProgress(menuItem);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only after the server reply has status "ok".
     */
    public interface AttendanceSavedListener {
        void onAttendanceSaved();
    }

    /**
     * Holds the card and three text views of one row, and handles its tap and long press.
     */
    public class AttendanceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        CardView cardView;
        TextView rollNumberView, nameView, onLeaveView;

        public AttendanceViewHolder(View itemView) {
            super(itemView);

            cardView = (CardView) itemView.findViewById(R.id.container);
            rollNumberView = (TextView) itemView.findViewById(R.id.tvRollNumber);
            nameView = (TextView) itemView.findViewById(R.id.tvName);
            onLeaveView = (TextView) itemView.findViewById(R.id.tvOnLeave);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (!canEdit) {
                Toast.makeText(context, R.string.toast_no_rights_add_attendance, Toast.LENGTH_SHORT).show();
                return;
            }
            // The position is NO_POSITION while a row is being removed or is not yet laid out, so
            // the tap is ignored rather than indexing the list.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

            // Same flip rule as toggleAll, applied to one row; only that row is redrawn.
            records.get(getAdapterPosition()).status = records.get(getAdapterPosition()).status.equalsIgnoreCase("p") ? "A" : "P";

            notifyItemChanged(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns true even when ignored, so the long press is consumed either way.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return true;

            // A new dialog is inflated on every long press and stored in the adapter fields,
            // replacing the previous reference.
            dialogView = inflater.inflate(R.layout.custom_dialog_attendance_student_long_click, null);
            dialog = new AlertDialog.Builder(context)
                    .setView(dialogView)
                    .create();


            TextView tvDialogTitle = (TextView) dialogView.findViewById(R.id.tv_dialog_title);
            tvDialogTitle.setText(records.get(getAdapterPosition()).firstName + " " + records.get(getAdapterPosition()).lastName);
            try {
                TextView tvParentPhone = (TextView) dialogView.findViewById(R.id.tvParentPhone);
                // Strips every non-digit and parses the rest as a base-10 long, so "+91 98-76"
                // shows as 919876 and leading zeros are dropped. An empty record shows an empty
                // string.
                tvParentPhone.setText(
                        (TextUtils.isEmpty(records.get(getAdapterPosition()).parentPhoneNo) ? "" :
                                String.valueOf(Long.parseLong(records.get(getAdapterPosition()).parentPhoneNo.replaceAll("\\D+", ""), 10))));

            } catch (NumberFormatException e) {
                // Reached when the digits are empty or too long for a long. The dialog still
                // opens, with a blank number.
                Toast.makeText(context, "Invalid Contact Number!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                TextView tvParentPhone = (TextView) dialogView.findViewById(R.id.tvParentPhone);
                tvParentPhone.setText("");
            }
            dialogView.findViewById(R.id.fabCall).setOnClickListener(callClickListener);
            dialogView.findViewById(R.id.fabSms).setOnClickListener(smsClickListener);

            dialog.show();
            return true;
        }

        View.OnClickListener callClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is dismissed before leaving the app, so it is not still open on
                // return.
                if (dialog != null && dialog.isShowing()) { dialog.dismiss(); }
                String fullNumber;
                try {
                    // The number is computed again from the record instead of read from the
                    // dialog, keeping only digits and the plus sign.
                    fullNumber = records.get(getAdapterPosition()).parentPhoneNo.replaceAll("[^+\\d]", "");
                } catch (NumberFormatException e) {
                    // no usable digits in the stored number
                    fullNumber = "";
                }

                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                if (!fullNumber.equals("")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + fullNumber));
                        context.startActivity(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showToast(context, "Call not established", Toast.LENGTH_LONG);
                    }
                }
            }
        };

        View.OnClickListener smsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (dialog != null && dialog.isShowing()) { dialog.dismiss(); }

                Intent intent;

                // From API 19 the intent is aimed at the default SMS app when one is set.
                // Otherwise any app that handles SMSTO can receive it.
                if (Build.VERSION.SDK_INT >= 19) {
                    String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);

                    // As in the call path, only digits and the plus sign are kept.
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(AppUtils.SMSTO + Uri.encode(records.get(getAdapterPosition()).parentPhoneNo.replaceAll("[^+\\d]", ""))));


                    if (defaultSmsPackageName != null) {
                        intent.setPackage(defaultSmsPackageName);
                    }
                } else {
                    // Before API 19 there is no default-SMS lookup, so a view intent of type
                    // AppUtils.MMS_SMS carries the number in the "address" extra.
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setType(AppUtils.MMS_SMS);
                    // The address is put in as a string.
                    intent.putExtra("address", records.get(getAdapterPosition()).parentPhoneNo.replaceAll("[^+\\d]", ""));
                }

                // Checks that some app can handle the intent before starting it, so a device with
                // no messaging app gets a toast instead of an exception.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, "Oops! No Messaging app found on the Device!", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }
}
