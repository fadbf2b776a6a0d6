/*
 * Shows a translucent, non-cancelable panel with an endlessly rotating spinner and a centred
 * message. The constructor creates messageView before calling buildLayout, because buildLayout
 * writes the first message through setMessage. Later setMessage calls replace the text and log it
 * the same way.
 */
package com.dranodex.secapps.mobileterminalsolution.dialog;

import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.ScaledActivity;
import com.dranodex.secapps.util.FontHelper;
import com.dranodex.secapps.util.Logger;

public class ProgressDialog extends BaseDialog {
	/**
	 * Milliseconds per full turn of the spinner.
	 */
	private final int 		animDuration = 750;
	private CharSequence 	message = null;
	private TextView		messageView = null;
			
	public ProgressDialog(ScaledActivity main, CharSequence messageContents) {
		super(main, R.style.DranodexDisplayOnlyDialogAnimation);
		
		// Must exist before buildLayout runs, since buildLayout calls setMessage, which writes to
		// this view.
		messageView = new TextView(getMainActivity());
		messageView.setTextSize(0, 35f * getScale());
		messageView.setTextColor(Color.WHITE);
		messageView.setGravity(Gravity.CENTER);
		this.message = messageContents;
		
		buildLayout();
		setCancelable(false);
	}
	public void buildLayout() {		
		RelativeLayout back = new RelativeLayout(getMainActivity());
		back.setBackgroundColor(Color.BLACK);
		// setAlpha is available from API level 11, so older versions show opaque black.
		if (Build.VERSION.SDK_INT > 10){
			back.setAlpha(0.9f);
		}
		
		RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		backParams.leftMargin 	= (int)(10f * getScale());
		backParams.topMargin	= (int)(410.5f * getScale());
		backParams.width 		= (int)(790f * getScale());
		backParams.height 		= (int)(379f * getScale());
		
		addToContent(back, backParams);
		
		//..// 프로그래스바 TextView
		TextView progressBar = new TextView(getMainActivity());
		progressBar.setBackgroundResource(R.drawable.ic_progress_circle);
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		// 346 + 110/2 = 401 places the spinner's centre near the middle of the 790-wide panel that
		// starts at 10.
		progressParams.leftMargin		= (int)(346f * getScale());
		progressParams.topMargin	= (int)(475.5f * getScale());
		progressParams.width 		= (int)(110f * getScale());
		progressParams.height 		= (int)(110f * getScale());
		
		addToContent(progressBar, progressParams);
		
		// Rotates linearly about the view's own centre (0.5, 0.5) without end, so the turning
		// speed stays even.
		RotateAnimation rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotate.setRepeatCount(RotateAnimation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());
		rotate.setDuration(animDuration); 
		progressBar.startAnimation(rotate);
		
		// Goes through setMessage so the first text is logged like later updates.
		setMessage(message);
		
		RelativeLayout.LayoutParams messageLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		messageLayout.leftMargin 	= (int)(45f * getScale());
		messageLayout.topMargin 	= (int)(556.5f * getScale());
		messageLayout.width 		= (int)(695f * getScale());
		messageLayout.height 		= (int)(225f * getScale());
		
		addToContent(messageView, messageLayout);
		
		FontHelper.applyDefaultFontToDialog(getMainActivity(), this);
	}
	
	/**
	 * contents must not be null, since it is logged through toString(). The lock serialises
	 * concurrent callers on this dialog.
	 */
	public void setMessage(CharSequence contents)
	{
		synchronized (this) 
		{
			messageView.setText(contents);
			messageView.invalidate();
			
			// Logs every message shown, with a fixed prefix.
			Logger.log("[NOVALINKPROGRESS MESSAGE] " + contents.toString());
		}
	}
}
