/*
 * Runs the introduction screen: a full-screen pager of intro fragments with a page indicator, a
 * cross-fading background and a sign-in button leading to the login screen. Scrolling the pager
 * sets the play time of a time animator, whose updates copy that time to three logo animators. As
 * a result the logo grows and fades in with the swipe rather than on a clock. A page transformer
 * adds parallax to each page's title, description and artwork as it moves.
 */
package com.brirotro.edu.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brirotro.edu.R;
import com.brirotro.edu.fragment.IntroductionFragment;

import me.relex.circleindicator.CircleIndicator;

public class WelcomeActivity extends AppCompatActivity {

	private ViewPager viewPager;
	IntroPagerAdapter pagerAdapter;
	ValueAnimator timeAnimator;
	ObjectAnimator scaleXAnimator;
	ObjectAnimator scaleYAnimator;
	ObjectAnimator alphaAnimator;
	ImageView logoView;
	View mainContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title removal and fullscreen flags are applied before setContentView, which window
		// features require.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_welcome);
		mainContainer = findViewById(R.id.exam_mainContainer);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		logoView = (ImageView) findViewById(R.id.ivLogo);
		pagerAdapter = new IntroPagerAdapter(this.getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setPageTransformer(true, new ParallaxPageTransformer());

		if ("campusapp".equals("ledgerbook")) {
			findViewById(R.id.btnRegister).setVisibility(View.VISIBLE);
			findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i2 = new Intent(getApplicationContext(), MunimjiRegistrationActivity.class);
					startActivity(i2);
				}
			});
		}

		CircleIndicator circleIndicator = (CircleIndicator) findViewById(R.id.indicator);
		circleIndicator.setViewPager(viewPager);

		timeAnimator = ValueAnimator.ofInt(0, 100);
		scaleXAnimator = ObjectAnimator.ofFloat(logoView, "scaleX", 1f, 1.5f);
		scaleYAnimator = ObjectAnimator.ofFloat(logoView, "scaleY", 1f, 1.5f);
		alphaAnimator = ObjectAnimator.ofFloat(logoView, "alpha", 0f, 1.0f);
		// The long duration only fixes the scale of play time; none of these animators is started
		// here, they are positioned by hand from the scroll offset.
		long duration = 1 * 10000000000L;
		timeAnimator.setDuration(duration);
		scaleXAnimator.setDuration(duration);
		scaleYAnimator.setDuration(duration);
		alphaAnimator.setDuration(duration);
		// The logo animators follow the play time of the animator driven by page scrolling
		timeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			// All three read the same play time, so scale and alpha stay in step.
			public void onAnimationUpdate(ValueAnimator animation) {
				scaleXAnimator.setCurrentPlayTime(animation.getCurrentPlayTime());
				scaleYAnimator.setCurrentPlayTime(animation.getCurrentPlayTime());
                alphaAnimator.setCurrentPlayTime(animation.getCurrentPlayTime());
			}

		});

		// The container background must be an AnimationDrawable or this cast throws; its frames
		// cross-fade with a 2 s enter and a 4 s exit fade.
		AnimationDrawable frameAnimation = (AnimationDrawable) mainContainer.getBackground();
		frameAnimation.setEnterFadeDuration(2000);
		frameAnimation.setExitFadeDuration(4000);
		frameAnimation.start();

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Maps scroll progress to play time at one full duration per page: halfway through
				// the first page, position 0 and offset 0.5, gives half the duration, putting the
				// logo at scale 1.25 and alpha 0.5.
				timeAnimator.setCurrentPlayTime((long) ((position + positionOffset) * 10000000000f));
			}

			@Override
			public void onPageSelected(int i) {

			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});

        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i2 = new Intent(WelcomeActivity.this, LoginActivity.class);
                startActivity(i2);
				// Finishing removes the welcome screen so that back from login does not return
				// here.
				finish();
            }
        });
	}


	/**
	 * Each page index i becomes IntroductionFragment.newInstance(i); the state adapter may destroy
	 * off-screen fragments and recreate them through getItem.
	 */
	private class IntroPagerAdapter extends FragmentStatePagerAdapter {

		IntroPagerAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment = null;
			switch (i) {
				default:
					fragment = IntroductionFragment.newInstance(i);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			if ("campusapp".equals("greenfield")) {
				return 3;
			} else {
				return 8+1;
			}
		}
	}


	/**
	 * Position is a page's offset from centre in page widths; only pages partly on screen,
	 * strictly between -1 and 1, are changed, so pages outside that range keep their last values.
	 */
	public class ParallaxPageTransformer implements ViewPager.PageTransformer {
		public void transformPage(View view, float position) {
			// Each page root must carry its index as an Integer tag; a missing tag fails when
			// unboxed.
			int pagePosition = (int) view.getTag();
			int pageWidth = view.getWidth();

			// E.g. a width of 1000 and position 0.5 give offsetX 500, so the title and description
			// shift by about -333 px and fade to alpha 0.5.
			float offsetX = pageWidth * position;

			float absOffset = Math.abs(position);
			if (position > -1.0f && position < 1.0f) {
				/*set title view position*/
				final View title = view.findViewById(R.id.title);
				title.setTranslationX(-offsetX / 1.5f);
				title.setAlpha(1.0f - absOffset);

				/*set description view position*/
				final View description = view.findViewById(R.id.description);
				description.setTranslationX(-offsetX / 1.5f);
				description.setAlpha(1.0f - absOffset);

				// The first page moves its background and logo by half and a third of the offset
				// for depth, e.g. -250 and about -167 px at offset 500.
				if (pagePosition == 0) {
					final View root = view.findViewById(R.id.firstPageContainer);
					final View bg = view.findViewById(R.id.ivFirstPageBackground);
					root.setAlpha(1.0f - absOffset);
					bg.setTranslationX(-offsetX / 2);

					final View img = view.findViewById(R.id.firstPageLogoContainer);
					img.setTranslationX(-offsetX / 3);

				} else {
					// Other pages move the computer view by the full negative offset, which
					// cancels the page's own movement, and scale it by 1 + position: 1.5 at 0.5
					// and 0.5 at -0.5.
					final View computer = view.findViewById(R.id.computer);
					computer.setTranslationX(-offsetX);
					computer.setScaleX(1f + position);
					computer.setScaleY(1f + position);
					computer.setAlpha(1.0f - absOffset);
				}
			}
		}
	}



}
