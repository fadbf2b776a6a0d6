/*
 * Base for the full-window dialogs in this package. Each constructor applies a translucent
 * no-title theme and copies the animation style and the host window's width and height into its
 * own window. It then installs an empty full-size RelativeLayout that subclasses fill through
 * addToContent. The class also holds the integer result code passed to subclass callbacks and the
 * scale used to size children.
 */
package com.dranodex.secapps.mobileterminalsolution.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dranodex.secapps.mobileterminalsolution.ScaledActivity;

public class BaseDialog extends Dialog
{
	protected RelativeLayout contentLayout = null;
	protected RelativeLayout.LayoutParams contentParams = null;
	
	/**
	 * Set only by the ScaledActivity constructor. After the Activity constructor it is null, so
	 * getMainActivity returns null and callers must check.
	 */
	private ScaledActivity mainActivity = null;
	private Activity activity = null;
	/**
	 * Defaults to 0, and subclasses pass it unchanged to their listeners.
	 */
	private int resultCode = 0;
	private float scale = 0.0f;

	/**
	 * For hosts that are not a ScaledActivity; the caller supplies the scale that getScale will
	 * return.
	 */
	protected BaseDialog(Activity activity, int windowAnimations, float scale)
	{
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);
		
		mainActivity = null;
		this.activity = activity;
		this.scale = scale;

		getWindow().getAttributes().windowAnimations = windowAnimations;
		// Makes the dialog window match the host window's size, so children positioned in design
		// units line up with the host layout.
		getWindow().getAttributes().width = this.activity.getWindow().getAttributes().width;
		getWindow().getAttributes().height = this.activity.getWindow().getAttributes().height;
		
		contentLayout = new RelativeLayout(this.activity);
		contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		setContentView(contentLayout, contentParams);
	}

	protected BaseDialog(ScaledActivity mainActivity, int windowAnimations)
	{
		super(mainActivity, android.R.style.Theme_Translucent_NoTitleBar);
		
		this.mainActivity = mainActivity;

		getWindow().getAttributes().windowAnimations = windowAnimations;
		getWindow().getAttributes().width = this.mainActivity.getWindow().getAttributes().width;
		getWindow().getAttributes().height = this.mainActivity.getWindow().getAttributes().height;
		
		contentLayout = new RelativeLayout(this.mainActivity);
		contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		setContentView(contentLayout, contentParams);
	}

	protected void addToContent(View view, ViewGroup.LayoutParams params)
	{
		contentLayout.addView(view, params);
	}

	public int getResultCode()
	{
		return resultCode;
	}

	public void setResultCode(int resultCode)
	{
		this.resultCode = resultCode;
	}
	
	/**
	 * Prefers the live scale of a ScaledActivity host and falls back to the value given to the
	 * Activity constructor.
	 */
	protected float getScale()
	{
		if (mainActivity != null)
			return mainActivity.getScale();
		
		return scale;
	}
	
	protected ScaledActivity getMainActivity()
	{
		return mainActivity;
	}
}
