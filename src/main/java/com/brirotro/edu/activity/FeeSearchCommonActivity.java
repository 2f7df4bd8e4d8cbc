package com.brirotro.edu.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.brirotro.edu.R;
import com.brirotro.edu.fragment.StudentSearchByNameFragment;

/**
 * The fees search by student: hosts StudentSearchByNameFragment, which finds a student by
 * standard, division and name; a row opens that student's FeesDetailActivity.
 */
public class FeeSearchCommonActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_search_common);
        setToolbarTitle(getString(R.string.activity_title_fees_search_by_name));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new StudentSearchByNameFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
