/*
 * Fits every activity into a fixed 1:1.5 frame and exposes a scale factor against the 800 by 1200
 * design size, computed once per process in onCreate into static fields and read by subclasses
 * through getScale(). It also tracks paused and stopped state from the lifecycle callbacks, loads
 * slide animations for showing and hiding views, and keeps the screen on. The slide-in methods
 * reuse animations loaded in onCreate, so they must not run before it.
 */
package com.dranodex.secapps.mobileterminalsolution;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dranodex.secapps.util.Logger;

/*	
 * 단말의 해상도에 따른 이미지를 보여주기위한 Scaling 작업을 해줌
 */
public class ScaledActivity extends Activity {
	
	/**
	 * Static and 0 until the first onCreate; every later activity reuses the same values.
	 */
	private static float scale = 0;
	private static float screenWidth = 0;
	private static float screenHeight = 0;
	
	// 이미지 Assets 기준 사이즈
	private final float designWidth = 800;
	private final float designHeight = 1200;
	
	private Animation slideInLeft = null;
	private Animation slideOutLeft = null;
	private Animation slideInRight = null;
	private Animation slideOutRight = null;
	
	private View hideTarget = null;
	private long animationDuration = 0;
	
	public class IntHolder {
		private int value = 0;
		
		public int getValue() {
			return value;
		}
		
		public void setValue(int value) {
			this.value = value;
		}
	}
	
	/**
	 * paused clears on onStart and onResume, stopped only on onResume, so between onStart and
	 * onResume isStopped still returns true.
	 */
	private boolean paused = false;
	private boolean stopped = false;
	
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		stopped = true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Shown again: an exchange that onActivityResult starts, before onResume, is not taken for a leave.
		paused = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		stopped = false;
	}
	
	/**
	 * Returns Logger.emptyString() when the launching intent has no string extra under this
	 * name.
	 */
	public String getExtraString(String name) {
		String value = getIntent().getStringExtra(name);
		if (value != null) return value;
		return Logger.emptyString();
	}
	
	/**
	 * Uses one shared animation object, so the duration set here applies to every later slide-in
	 * from the right.
	 */
	protected void showViewFromRight(View v, long duration) {
		slideInRight.setDuration(duration);
		v.setVisibility(View.VISIBLE);
		v.startAnimation(slideInRight);
	}

	protected void hideViewToLeft(View v, long duration) {
		// One field serves both hide methods. Each hide loads its own animation, and its end
		// callback acts on the view that hide was given.
		hideTarget = v;
		final View target = v;
		slideOutLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
		slideOutLeft.setDuration(duration);
		slideOutLeft.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				if (target != null) target.setVisibility(View.INVISIBLE);
			}
		});
		hideTarget.startAnimation(slideOutLeft);
	}
	
	/**
	 * Loads a fresh animation on each call, so an earlier hide that is still running keeps its own
	 * end callback.
	 */
	protected void hideViewToRight(View v, long duration) {
		hideTarget = v;
		final View target = v;
		slideOutRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
		slideOutRight.setDuration(duration);
		slideOutRight.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				if (target != null) target.setVisibility(View.INVISIBLE);
			}
		});
		hideTarget.startAnimation(slideOutRight);
	}
	
	protected void showViewFromLeft(View v, long duration) {
		slideInLeft.setDuration(duration);
			v.setVisibility(View.VISIBLE);
		v.startAnimation(slideInLeft);
	}
	
	/**
	 * Window errors are logged, not thrown.
	 */
	protected void setKeepScreenOn(boolean isOn) {
		try {
			if ( isOn ) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		catch ( Exception e ) {
			Logger.logException(e);
		}
	}
	
	/**
	 * Example: a 720 by 1280 display steps by 90; 630 passes (630 < 720, 945 < 1280) but 720 is
	 * not below 720, so the frame is 630 by 945 and the scale is 0.7875. Above 800 by 1200 the
	 * step is 30, giving a closer fit.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (scale == 0) {
			float width = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
			float height = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
			
			float last = 0;
			int increments = 90;
			
			if ( width > 800 && height > 1200 ) {
				increments = 30;
			}
			
			// 1:1.5 비율을 유지하며 화면 안에 들어가는 최대 크기를 구함
			while ( (last + increments) < width ) {
				if ( ((last + increments) * 1.5f) < height ) {
					last += increments;
				}
				else {
					break;
				}
			}
			
			screenWidth = last;
			screenHeight = screenWidth * 1.5f;
			scale = screenWidth / designWidth;
		}
		
		// Applied on every creation, even when the scale was already cached.
		getWindow().getAttributes().width = (int) screenWidth;
		getWindow().getAttributes().height = (int) screenHeight;
		
		slideInLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
		slideOutLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
		
		slideInRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
		slideOutRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
		
		animationDuration = getResources().getInteger(android.R.integer.config_longAnimTime);
		
		setKeepScreenOn(true);
	}
	
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}
	
	/**
	 * Returns 0 before any ScaledActivity has run onCreate, which would make every scaled size 0.
	 */
	public float getScale() {
		return scale;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public boolean isStopped() {
		return stopped;
	}
	
	public Activity getActivity() {
		return this;
	}
}
