/*
 * Shows assignment status as swipeable tabs for the homework id passed in the intent, with an
 * optional "tab" extra choosing the starting page. The tab strip is bound to the pager so tabs and
 * pages stay in step.
 */
package com.brirotro.edu.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.brirotro.edu.R;
import com.brirotro.edu.adapter.AssignmentStatusPagerAdapter;

public class AssignmentStatusViewActivity extends BaseAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_view);
        setupToolbar();
        loadAd(findViewById(R.id.adView), 19);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new AssignmentStatusPagerAdapter(getSupportFragmentManager(), getIntent().getStringExtra("homework_id")));
        viewPager.setOffscreenPageLimit(1);
        // Without a "tab" extra the pager stays on its first page; the index is passed to the
        // pager as given.
        if(getIntent().hasExtra("tab"))
            viewPager.setCurrentItem(getIntent().getIntExtra("tab", 0));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupToolbar() {
        setToolbarTitle(getString(R.string.assignment_status_view_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The visible title comes from setToolbarTitle, so the action bar's built-in title is
        // hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
}
