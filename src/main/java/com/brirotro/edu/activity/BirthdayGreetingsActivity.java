/*
 * Shows a full-screen birthday greeting with no title bar and the navigation bar hidden, filling
 * its text view with HTML markup passed in the launching intent.
 */
package com.brirotro.edu.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brirotro.edu.R;

public class BirthdayGreetingsActivity extends BaseAppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, otherwise Android throws an
        // AndroidRuntimeException, so the window setup comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_birthday_greetings);
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // The system clears this flag at the user's first touch, so the navigation bar comes
            // back after any interaction; it is only set on API 14 and above, where the flag
            // exists.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }

        // Only this school build separates student and faculty birthday layouts
        switch ("edulive")
        {
            case "exampleschool":
                // With no isStudentBirthday extra the default is true, so the student container is
                // shown and the faculty one hidden.
                if (getIntent().getBooleanExtra("isStudentBirthday", true)) {
                    findViewById(R.id.containerStudentBirthday).setVisibility(View.VISIBLE);
                    findViewById(R.id.containerFacultyBirthday).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.containerFacultyBirthday).setVisibility(View.VISIBLE);
                    findViewById(R.id.containerStudentBirthday).setVisibility(View.GONE);
                }
                break;

            default:
                break;
        }

        if (getIntent() != null && getIntent().hasExtra("birthdayString"))
        {
            TextView tvBirthdayText = (TextView) findViewById(R.id.tvBirthdayText);
            // A missing or empty birthdayString becomes "" rather than null before Html.fromHtml,
            // so tags in the text are rendered as formatting rather than shown literally.
            tvBirthdayText.setText(Html.fromHtml(TextUtils.isEmpty(getIntent().getStringExtra("birthdayString"))
                    ? "" : getIntent().getStringExtra("birthdayString")));
        }
    }
}
