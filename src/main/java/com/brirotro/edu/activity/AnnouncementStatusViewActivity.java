/*
 * Shows the status pages for one announcement as swipeable tabs, backed by
 * AnnouncementStatusPagerAdapter and keyed by the "announcement_id" extra. The optional "tab"
 * extra picks the starting page, and AnnouncementDetailActivity sets it to 0, 1 or 2. The up arrow
 * finishes the screen.
 */
package com.brirotro.edu.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.brirotro.edu.R;
import com.brirotro.edu.adapter.AnnouncementStatusPagerAdapter;

public class AnnouncementStatusViewActivity extends BaseAppCompatActivity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_view);
		fetchPopupAd();
		loadAd(findViewById(R.id.adView), 11);

		// Fragment
		ViewPager viewPager= (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new AnnouncementStatusPagerAdapter(getSupportFragmentManager(),
				getIntent().getStringExtra("announcement_id")));
		// With a limit of 2, up to two pages on each side of the current one stay alive instead of
		// being rebuilt on swipe.
		viewPager.setOffscreenPageLimit(2);

		if(getIntent().hasExtra("tab"))
			viewPager.setCurrentItem(getIntent().getIntExtra("tab",0));

		TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		tabLayout.setupWithViewPager(viewPager);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Only sets the toolbar title and up arrow; it loads nothing.
	 */
	private void fetchPopupAd() {
		setToolbarTitle(getString(R.string.announcement_status_view_title));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}
}
