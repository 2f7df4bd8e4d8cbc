/*
 * Shows a help overlay that highlights a screen region given in the launching intent and, for one
 * screen value, reveals an extra help panel.
 */
package com.brirotro.edu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ViewFlipper;

import com.brirotro.edu.R;
import com.brirotro.edu.utils.MyHighlighterImageView;

public class MyHelpActivity extends AppCompatActivity {

    private ViewFlipper viewFlipper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_help);

        MyHighlighterImageView highlighterImageView = (MyHighlighterImageView) findViewById(R.id.ivHighlighter);
        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);

        Intent intent = getIntent();

        // Pad the highlighted area around the target view, unless no value was passed
        highlighterImageView.setTransparentContainerLocation(
                (intent.getIntExtra("x", 0) == 0) ? 0 : intent.getIntExtra("x", 0) - 10,
                (intent.getIntExtra("y", 0) == 0) ? 0 : intent.getIntExtra("y", 0) - 10,
                (intent.getIntExtra("width", 0) == 0) ? 0 : intent.getIntExtra("width", 0) + 20,
                (intent.getIntExtra("height", 0) == 0) ? 0: intent.getIntExtra("height", 0) + 20
        );

        // A screen extra of 1 reveals the staff leave-dates help, and any other value or none
        // keeps the layout's default.
        if (intent.getIntExtra("screen", 0) == 1) {
            findViewById(R.id.containerStaffIndividualLeaveDates).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Closing behaves exactly like pressing back.
     */
    public void onClickClose(View view) {
        onBackPressed();
    }
}
