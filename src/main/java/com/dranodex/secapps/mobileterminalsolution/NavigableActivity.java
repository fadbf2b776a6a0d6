/*
 * Base screen for the app's activities: onCreate builds a full-screen root layout, an optional
 * faded logo background and an optional navigation bar with back, next and title views, then
 * registers the activity with SecurityGuard. Button presses and dialog answers go to one
 * ResultListener as (request, result, value) codes, so subclasses react without owning the views.
 * Two dialog slots are kept: currentDialog for progress, timed and coded alerts, and messageDialog
 * for alerts that finish or exit. The layout flags are read only inside onCreate, so their setters
 * must run before super.onCreate. With session management on, onPause refreshes the session and
 * onResume verifies it, closing screens on expiry or bad access.
 */
package com.dranodex.secapps.mobileterminalsolution;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.dranodex.secapps.mobileterminalsolution.dialog.AlertDialog2;
import com.dranodex.secapps.mobileterminalsolution.dialog.AlertDialog2.OnButtonClickListener;
import com.dranodex.secapps.mobileterminalsolution.dialog.BaseDialog;
import com.dranodex.secapps.mobileterminalsolution.dialog.ProgressDialog;
import com.dranodex.secapps.mobileterminalsolution.dialog.TimedMessageDialog;
import com.dranodex.secapps.mobileterminalsolution.preferences.SecurityGuard;
import com.dranodex.secapps.mobileterminalsolution.ui.MainMenu;
import com.dranodex.secapps.mobileterminalsolution.ui.Splash;
import com.dranodex.secapps.util.FontHelper;
import com.dranodex.secapps.util.Logger;

public class NavigableActivity extends ScaledActivity {
	
	/**
	 * Receives every event this class forwards: request 31001 with result 10001 for back or 31010
	 * for next (value 0), and request 31002 with result 10002 or 10003 for a dialog's positive or
	 * negative button, the value being that dialog's result code.
	 */
	public interface ResultListener {
		void onResult(int request, int result, int value);
	}
	
	/**
	 * Single receiver; while it is null, back presses under customBack and dialog answers are
	 * dropped.
	 */
	private ResultListener listener = null;
	
	protected RelativeLayout rootLayout = null;
	protected RelativeLayout backgroundLayout = null;
	protected LayoutParams rootParams = null;
	
	private TextView titleView = null;
	
	private RelativeLayout navBar = null;
	private LayoutParams navBarParams = null;
	
	/**
	 * Replaced by each show method that uses it; dismissCurrentDialog closes it and clears the
	 * field, so calling that twice is harmless.
	 */
	protected BaseDialog currentDialog = null;
	/**
	 * Kept apart from currentDialog so dismissCurrentDialog leaves it open; the methods that fill
	 * it dismiss the previous one themselves.
	 */
	protected BaseDialog messageDialog = null;
	
	/**
	 * When set, both the nav bar back button and the system back key report to the listener
	 * instead of finishing.
	 */
	private boolean customBack = false;
	private boolean hideBackground = false;
	private boolean showLogo = false;
	private boolean skipNavBar = false;
	/**
	 * True by default, so every subclass joins the SecurityGuard session unless it opts out before
	 * onCreate.
	 */
	private boolean sessionManaged = true;
	private boolean hideBackButton = false;
	private boolean showNextButton = false;
	
	private void openSplash() {
		startActivity(new Intent(this, Splash.class));
	}
	
	/**
	 * Sizes are in 800-wide design units multiplied by getScale(); at scale 0.7875 the bar is
	 * (int)(106*0.7875)=83 px high and the back button 117 by 70 px. It needs rootLayout, so it
	 * runs only from onCreate after setContentView.
	 */
	private void buildNavBar() {
		navBarParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		navBar = new RelativeLayout(this);
		navBar.setBackgroundResource(R.drawable.bg_navi);
		
		navBarParams.height = (int) (106 * getScale());
		
		if ( !hideBackButton ) {
			Button btnNaviLeft = new Button(this);
			
			btnNaviLeft.setBackgroundResource(R.drawable.selector_btn_navi_previous);
			btnNaviLeft.setId(31001);
			
			btnNaviLeft.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Logged before the branch so a back press is recorded whichever way it is
					// handled.
					Logger.logActivity(getActivity());
					if ( customBack ) {
						if ( listener != null ) {
							listener.onResult(31001, 10001, 0);
						}
					}
					else {
						finish();
					}
				}
			});
			
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = (int)(10 * getScale());
			params.topMargin = (int)(10 * getScale());
			params.bottomMargin = (int)(12 * getScale());
			params.width = (int)(149 * getScale());
			params.height = (int)(90 * getScale());
			
			navBar.addView(btnNaviLeft, params);
		}
		
		// Aligned to the parent's right edge, opposite the back button; it only reports to the
		// listener and never finishes.
		if (true == showNextButton) {
			Button btnArrowNext = new Button(this);
			
			btnArrowNext.setBackgroundResource(R.drawable.btn_arrow_next);
			btnArrowNext.setId(31001);
			
			btnArrowNext.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if ( listener != null ) {
						listener.onResult(31001, 31010, 0);
					}
				}
			});
			
			LayoutParams nextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			nextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);		
			nextParams.rightMargin = (int)(10 * getScale());
			nextParams.topMargin = (int)(10 * getScale());
			nextParams.bottomMargin = (int)(12 * getScale());
			nextParams.width = (int)(64 * getScale());
			nextParams.height = (int)(64 * getScale());		
			navBar.addView(btnArrowNext, nextParams);
		}
		
		// Spans the bar with centered text, so the title stays centered whichever buttons were
		// added.
		titleView = new TextView(this);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50 * getScale());
		titleView.setTextColor(Color.WHITE);
		titleView.setGravity(Gravity.CENTER);
		titleView.setTypeface(null, Typeface.BOLD);
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int)(10 * getScale());
		params.topMargin = (int)(10 * getScale());
		params.bottomMargin = (int)(12 * getScale());
		params.height = (int)(90 * getScale());
		
		navBar.addView(titleView, params);
		
		rootLayout.addView(navBar, navBarParams);
	}
	
	protected ResultListener getListener() {
		return listener;
	}
	
	/**
	 * Returns true only when the screen may go on. On a rooted device outside TEST mode an alert
	 * finishes the activity; in TEST mode the first call stores the handler and shows a warning
	 * whose either button posts message 0 to it, so the caller resumes from that message, while
	 * later calls fall through. The tamper check reads the separate OPERATION string.
	 */
	protected boolean checkSecurity(final Handler handler) {
		String mode = getString(R.string.MODE);
		
		if ( SecurityGuard.isRooted() ) {
			if ( !mode.equals("TEST") ) {
				showDialogThenFinish(2, "사용 불가!",
						"루팅이 감지되었습니다. 본 어플은 루팅된 단말기는 사용이 불가능합니다.");
				
				return false;
			}
			else {
				// debugWarned is static, so the warning appears once per process across all
				// activities.
				if ( !debugWarned ) {
					// Kept in a field because the dialog's listener reads it later, after this
					// method has returned false.
					this.handler = handler;
					
					debugWarned = true;
					
					showDialog(2, "사용 불가!",
							"루팅이 감지되었습니다. 디버그 모드이므로 계속 진행 됩니다.",
							new OnButtonClickListener() {
						@Override
						public void onPositive(int which) {
							dismissCurrentDialog();
							NavigableActivity.this.handler.sendEmptyMessage(0);
						}
						@Override
						public void onNegative(int which) {
							dismissCurrentDialog();
							NavigableActivity.this.handler.sendEmptyMessage(0);
						}
					});
					
					return false;
				}
			}
		}
		
		boolean isTampered = SecurityGuard.isTampered((Context) getActivity());
		String operation = getString(R.string.OPERATION);
		
		if ( isTampered ) {
			if ( !operation.equals("TEST") ) {
				showDialogThenFinish(2, "사용 불가!",
						"인위적인 APP 변경이 감지되었습니다. 정상 사용을 위해 마켓을 통해 APP을 재 설치해 주세요.");
				
				return false;
			}
		}
		
		return true;
	}
	
	static boolean debugWarned = false;

	/**
	 * Handler given to the warning that checkSecurity showed.
	 */
	Handler handler = null;
	
	/**
	 * Interval equals total, so only onFinish acts: 3.5 s after onResume starts it, the splash
	 * screen opens.
	 */
	private CountDownTimer splashTimer = new CountDownTimer(3500, 3500) {
		@Override
		public void onTick(long millisUntilFinished) {
			
		}
		
		@Override
		public void onFinish() {
			openSplash();
		}
	};
	
	protected void setListener(ResultListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Does nothing when the nav bar was skipped or onCreate has not run, since titleView is null
	 * then.
	 */
	protected void setTitle(String title) {
		if ( titleView != null ) {
			titleView.setText(title);
			titleView.requestLayout();
			
			// FONT
			FontHelper.applyFontToTextView(getActivity(), titleView);
		}
	}
	
	/**
	 * Shared by the coded alert dialogs; exceptions thrown by the listener are logged rather than
	 * passed back to the dialog.
	 */
	private OnButtonClickListener dialogCallback = new OnButtonClickListener() {
		@Override
		public void onPositive(int resultCode) {
			try {
				if ( listener != null ) {
					listener.onResult(31002, 10002, resultCode);
				}
			}
			catch ( Exception e ) {
				Logger.logException(e);
			}
		}
		
		@Override
		public void onNegative(int resultCode) {
			try {
				if ( listener != null ) {
					listener.onResult(31002, 10003, resultCode);
				}
			}
			catch ( Exception e ) {
				Logger.logException(e);
			}
		}
	};
	
	public void dismissCurrentDialog() {
		if ( currentDialog != null ) {
			currentDialog.dismiss();
			currentDialog = null;
		}
	}
	
	/**
	 * Progress with result code 0 that is not made non-cancelable.
	 */
	public void showLoading(String message) {
		showProgress(0, message, false);
	}
	
	/**
	 * An open ProgressDialog is reused: only its message changes, and resultCode and immune are
	 * ignored. Otherwise the current dialog is closed and, unless the activity is stopped or
	 * finishing, a new one is shown; immune makes it non-cancelable.
	 */
	public void showProgress(int resultCode, String message, boolean immune) {
		if ( currentDialog != null ) {
			if ( currentDialog instanceof ProgressDialog ) {
				((ProgressDialog) currentDialog).setMessage(message);
				
				return;
			}
			else {
				if ( immune ) {
					currentDialog.setCancelable(false);
				}
			}
		}
		
		dismissCurrentDialog();
		
		// Checked after dismissing, so a stopped activity is left with no dialog rather than the
		// old one.
		if ( isStopped() || isFinishing() ) return;
		
		currentDialog = new ProgressDialog(this, message);
		currentDialog.setResultCode(resultCode);
		if ( immune ) {
			currentDialog.setCancelable(false);
		}
		currentDialog.show();
	}
	
	public void showProgressDefault(String message, boolean immune) {
		showProgress(0, message, immune);
	}
	
	public void showTimerDialog(String message, long duration) {
		dismissCurrentDialog();
		
		if ( isStopped() || isFinishing() ) return;
		
		currentDialog = new TimedMessageDialog(this, message, duration);
		currentDialog.show();
	}
	
	/**
	 * showTimerDialog dismisses and checks again, and also skips when the activity is stopped.
	 */
	public void showTimedMessage(String message) {
		dismissCurrentDialog();
		
		if ( isFinishing() ) return;
			
		showTimerDialog(message, TimedMessageDialog.DEFAULT_DURATION);
	}
	
	/**
	 * The finish timer is not tied to the dialog: the activity finishes after duration even if the
	 * dialog was closed earlier.
	 */
	public void showTimedMessageAndFinish(String message, long duration) {
		dismissCurrentDialog();
		
		if ( isFinishing() ) return;
			
		currentDialog = new TimedMessageDialog(this, message, duration);
		currentDialog.show();
		
		new CountDownTimer(duration, duration) {
			@Override
			public void onFinish() {
				finish();
			}
			
			@Override
			public void onTick(long millisUntilFinished) {
				
			}
		}.start();
	}
	
	public void showTimedDialogAndExit(String message) {
		dismissCurrentDialog();
		
		if ( isFinishing() ) return;
			
		currentDialog = new TimedMessageDialog(this, message, TimedMessageDialog.DEFAULT_DURATION);
		currentDialog.show();
		
		new CountDownTimer(TimedMessageDialog.DEFAULT_DURATION, TimedMessageDialog.DEFAULT_DURATION) {
			@Override
			public void onFinish() {
				// Skips a second finish when onResume already finished this activity while
				// handling a bad-access session.
				if ( isFinishing() ) return;
				finish();
			}
			
			@Override
			public void onTick(long millisUntilFinished) {
				
			}
		}.start();
	}
	
	/**
	 * Single OK button; its press reaches the listener as request 31002, result 10002, value
	 * resultCode.
	 */
	public void showDialogWithCode(int level, int resultCode, String title, String message) {
		dismissCurrentDialog();
		
		if ( isFinishing() ) return;
		
		currentDialog = new AlertDialog2(this, level, title, message, "확인", null, dialogCallback);
		currentDialog.setResultCode(resultCode);
		
		currentDialog.show();
	}
	
	public void showErrorDialog(int level, String title, String message) {
		showDialogWithCode(level, 0, title, message);
	}
	/**
	 * Both button labels come from the caller; a negative press arrives as result 10003.
	 */
	public void showDialogWithButtonCode(int level, int resultCode, String title, String message, String positive, String negative) {
		dismissCurrentDialog();
		
		if ( isFinishing() ) return;
		
		currentDialog = new AlertDialog2(this, level, title, message, positive, negative, dialogCallback);
		currentDialog.setResultCode(resultCode);
		
		currentDialog.show();
	}
	
	/**
	 * The OK press finishes the activity; the negative press does nothing.
	 */
	public void showDialogAndFinish(int level, String title, String message) {
		dismissCurrentDialog();
		if ( messageDialog != null ) messageDialog.dismiss();
		
		if ( isFinishing() ) return;
		
		messageDialog = new AlertDialog2(this, level, title, message, "확인", null, new OnButtonClickListener() {
			@Override
			public void onPositive(int resultCode) {
				finish();
			}
			@Override
			public void onNegative(int resultCode) {
				// NONE
			}
		});
		messageDialog.show();
	}
	
	/**
	 * On OK, sets RESULT_OK with an intent holding value under the key tag, then finishes.
	 */
	public void showDialogAndReturn(int level, final String tag, final int value, String title, String message) {
		dismissCurrentDialog();
		if ( messageDialog != null ) messageDialog.dismiss();
		
		if ( isFinishing() ) return;
		
		messageDialog = new AlertDialog2(this, level, title, message, "확인", null, new OnButtonClickListener() {
			@Override
			public void onPositive(int resultCode) {
				messageDialog.dismiss();
				
				Intent intent = new Intent();
				intent.putExtra(tag, value);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			
			@Override
			public void onNegative(int resultCode) {
				// NONE
			}
		});
		
		messageDialog.show();
	}
	
	public void showDialogThenFinish(int level, String title, String message) {
		dismissCurrentDialog();
		if ( messageDialog != null ) messageDialog.dismiss();
		
		if ( isFinishing() ) return;
		
		messageDialog = new AlertDialog2(this, level, title, message, "확인", null, new OnButtonClickListener() {
			@Override
			public void onPositive(int resultCode) {
				messageDialog.dismiss();
				finish();
			}
			@Override
			public void onNegative(int resultCode) {
				// NONE
			}
		});
		
		messageDialog.show();
	}
	
	/**
	 * On OK, closes every screen: all activities SecurityGuard registered when sessions are
	 * managed, then the MainMenu instance if alive, then this one; the isFinishing checks avoid
	 * finishing any of them twice.
	 */
	public void showDialogThenExit(int level, String title, String message) {
		dismissCurrentDialog();
		if ( messageDialog != null ) messageDialog.dismiss();
		
		if ( isFinishing() ) return;
		
		messageDialog = new AlertDialog2(this, level, title, message, "확인", null, new OnButtonClickListener() {
			@Override
			public void onPositive(int resultCode) {
				if ( sessionManaged ) {
					for ( Activity activity : SecurityGuard.getActivities() ) {
						if ( !activity.isFinishing() ) {
							activity.finish();
						}
					}
				}
				
				if (MainMenu.getInstance() != null && !MainMenu.getInstance().isFinishing()) {
					MainMenu.getInstance().finish();
				}
				
				finish();
			}
			
			@Override
			public void onNegative(int resultCode) {
				// NONE
			}
		});
		messageDialog.show();
	}
	
	/**
	 * Shows one OK button with the caller's callback, in the messageDialog slot, so progress
	 * dialogs shown later do not close it.
	 */
	public void showDialog(int level, String title, String message, OnButtonClickListener callback) {
		dismissCurrentDialog();
		if ( messageDialog != null ) messageDialog.dismiss();
		
		if ( isFinishing() ) return;
		
		messageDialog = new AlertDialog2(this, level, title, message, "확인", null, callback);
		messageDialog.show();
	}
	
	protected void setCustomBack(boolean customBack) {
		this.customBack = customBack;
	}
	
	protected void setHideBackground(boolean hideBackground) {
		this.hideBackground = hideBackground;
	}
	
	protected void setShowLogo(boolean showLogo) {
		this.showLogo = showLogo;
	}
	
	protected void setSkipNavBar(boolean skipNavBar) {
		this.skipNavBar = skipNavBar;
	}
	
	protected void setSessionManaged(boolean sessionManaged) {
		this.sessionManaged = sessionManaged;
	}
	
	protected void setHideBackButton(boolean hideBackButton) {
		this.hideBackButton = hideBackButton;
	}
	
	protected void setShowNextButton(boolean showNextButton) {
		this.showNextButton = showNextButton;
	}
	
	/**
	 * Same routing as the nav bar back button, so both behave alike.
	 */
	public void onBackPressed() {
		Logger.logActivity(getActivity());
		if ( customBack ) {
			if ( listener != null ) {
				listener.onResult(31001, 10001, 0);
			}
		}
		else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Order matters: the logo layout is added first so later views, the nav bar included, lie
	 * above it, and buildNavBar needs rootLayout to exist.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		rootLayout = new RelativeLayout(this);
		rootParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		if ( !hideBackground ) {
			rootLayout.setBackgroundColor(Color.WHITE);
			
			if ( showLogo ) {
				backgroundLayout = new RelativeLayout(this);
				backgroundLayout.setBackgroundResource(R.drawable.bg_smartroqr);
				backgroundLayout.setAlpha(0.2f);
				
				rootLayout.addView(backgroundLayout);
			}
		}
		
		setContentView(rootLayout, rootParams);
		
		if ( !skipNavBar ) buildNavBar();
		
		// Calls resetSession, then adds this activity to the list that onResume and
		// showDialogThenExit walk to finish screens.
		if ( sessionManaged ) {
			SecurityGuard.resetSession();
			SecurityGuard.registerActivity(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Removes this activity from that list once it is destroyed.
		if ( sessionManaged ) {
			SecurityGuard.unregisterActivity(this);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Pairs with the verifySession call in onResume.
		if ( sessionManaged ) {
			SecurityGuard.refreshSession();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if ( sessionManaged ) {
			// Other results leave the screen running.
			int session = SecurityGuard.verifySession((Context) getActivity());
			
			// 2: 세션 만료, 3: 잘못된 접근
			if ( session == 2 ) {			
				showTimedMessageAndFinish("세션 유효 시간이 지났습니다. 프로그램을 다시 호출해 주세요.", 3500);
				
				// This activity is left to the timed message's own finish; only the others close
				// at once.
				for ( Activity activity : SecurityGuard.getActivities() ) {
					if ( activity != this && !activity.isFinishing() ) {
						activity.finish();
					}
				}
				
				// cancel before start restarts the countdown if it is already running, so the
				// splash opens 3.5 s after the latest expiry.
				if ( splashTimer != null ) {
					splashTimer.cancel();
					splashTimer.start();
				}
			}
			else if ( session == 3 ) {
				showTimedDialogAndExit("잘못된 접근 입니다! APP을 다시 켜 주세요.");
				
				// The loop includes this activity, which finishes at once; the timed dialog's
				// later finish then returns early.
				for ( Activity activity : SecurityGuard.getActivities() ) {
					if ( !activity.isFinishing() ) {
						activity.finish();
					}
				}
			}
		}
	}
}
