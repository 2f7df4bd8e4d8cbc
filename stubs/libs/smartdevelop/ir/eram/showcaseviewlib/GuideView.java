/*
 * Stand-in for the showcase library's GuideView (smartdevelop.ir.eram.showcaseviewlib, not served
 * by any registry here): show() lays a dimmed overlay over the activity with a box holding the
 * title and the text, below the target view (above it when the target is in the lower half, or in
 * the middle for Gravity.center). A tap on the overlay dismisses it and hands the target view to
 * the GuideListener. Only what the app calls is here.
 */
package smartdevelop.ir.eram.showcaseviewlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GuideView extends FrameLayout {

    public enum Gravity { auto, center }

    public enum DismissType { outside }

    public interface GuideListener {
        void onDismiss(View view);
    }

    private final View target;
    private final GuideListener listener;

    private GuideView(Context context, View target, String title, CharSequence content, Gravity gravity,
                      GuideListener listener) {
        super(context);
        this.target = target;
        this.listener = listener;
        setBackgroundColor(0xB3000000);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(Color.BLACK);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            box.addView(titleView);
        }
        TextView contentView = new TextView(context);
        contentView.setText(content);
        contentView.setTextColor(Color.DKGRAY);
        box.addView(contentView);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(pad, pad, pad, pad);
        int[] at = new int[2];
        target.getLocationInWindow(at);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        if (gravity == Gravity.center) {
            params.gravity = android.view.Gravity.CENTER;
        } else if (at[1] + target.getHeight() / 2 > screenHeight / 2) {
            params.gravity = android.view.Gravity.BOTTOM;
            params.bottomMargin = screenHeight - at[1];
        } else {
            params.topMargin = at[1] + target.getHeight();
        }
        addView(box, params);
    }

    public void show() {
        ((ViewGroup) ((Activity) getContext()).getWindow().getDecorView())
                .addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void dismiss() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (listener != null) {
            listener.onDismiss(target);
        }
    }

    public static class Builder {
        private final Context context;
        private View target;
        private String title;
        private CharSequence content;
        private Gravity gravity;
        private GuideListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String text) {
            this.content = text;
            return this;
        }

        public Builder setContentSpan(Spannable span) {
            this.content = span;
            return this;
        }

        public Builder setTargetView(View view) {
            this.target = view;
            return this;
        }

        public Builder setGravity(Gravity gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * The dismiss type is dropped in this stub, unlike the library's GuideView, where outside
         * dismisses only on a tap outside the message box; here a tap anywhere on the overlay, the
         * box included, dismisses it.
         */
        public Builder setDismissType(DismissType dismissType) {
            return this;
        }

        public Builder setGuideListener(GuideListener listener) {
            this.listener = listener;
            return this;
        }

        public GuideView build() {
            return new GuideView(context, target, title, content, gravity, listener);
        }
    }
}
