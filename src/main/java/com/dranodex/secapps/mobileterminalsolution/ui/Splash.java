/*
 * Shows a full-screen logo for 1.5 seconds, then initializes logging and replaces itself with
 * MainMenu.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.RelativeLayout;

import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.util.Logger;

public class Splash extends NavigableActivity {
	private final long splashDelayMs = 1500L; // splash screen will be shown at
												// least 1.5 seconds
	private CountDownTimer splashTimer = new CountDownTimer(splashDelayMs,
			splashDelayMs) {
		@Override
		public void onTick(long millisUntilFinished) {
		}

		// Runs once after the delay: logging is initialized, then buildNavBar opens MainMenu.
		@Override
		public void onFinish() {
			Logger.initialize(getActivity());

			buildNavBar();
		}
	};
	private RelativeLayout logoLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate runs, so the flag is in place while the base class sets up the
		// screen.
		setSkipNavBar(true);

		super.onCreate(savedInstanceState);

		logoLayout = new RelativeLayout(this);
		logoLayout.setBackgroundResource(R.drawable.bg_splash_secure_logo);
		this.setContentView(logoLayout, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		openSplash();
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops onFinish from opening MainMenu after the splash is destroyed.
		splashTimer.cancel();
		super.onDestroy();
	}

	private void openSplash() {
		splashTimer.start();
	}

	private void buildNavBar() {
		startActivity( new Intent( getActivity(), MainMenu.class ));

		// Finishing removes the splash, so Back from MainMenu does not return to it.
		this.finish();
	}
}
