/*
 * Builds a full-window modal alert from fixed design coordinates multiplied by the host's scale: a
 * translucent black panel, an optional icon chosen by type, a centered title and message, and one
 * or two buttons. The constructor stores the texts and listener and maps the type to a drawable
 * before calling buildLayout, which reads those fields. A click on either button goes through one
 * shared click listener to onButtonClick. There, the view id (10 or 11) selects the positive or
 * negative callback, which receives the dialog's result code, and then the dialog is dismissed.
 * setTimeout can close the dialog without any callback.
 */
package com.dranodex.secapps.mobileterminalsolution.dialog;

import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.ScaledActivity;
import com.dranodex.secapps.util.FontHelper;
import com.dranodex.secapps.util.Logger;

public class AlertDialog2 extends BaseDialog
{
	/**
	 * Callbacks for the two buttons. Each receives getResultCode at click time, which is 0 unless
	 * setResultCode was called.
	 */
	public interface OnButtonClickListener
	{
		void onPositive(int resultCode);
		void onNegative(int resultCode);
	}
	
	private CharSequence title = null;
	private CharSequence message = null;
	private CharSequence positiveText = null;
	private CharSequence negativeText = null;
	/**
	 * Drawable resource for the icon. A value of 0 makes buildLayout add no icon view at all.
	 */
	private int iconRes = 0;
	private OnButtonClickListener listener = null;
	
	public AlertDialog2(ScaledActivity mainActivity, final int iconType, final CharSequence title, final CharSequence message, final CharSequence positiveText, final CharSequence negativeText, final OnButtonClickListener listener)
	{
		super(mainActivity, R.style.DranodexDisplayOnlyDialogAnimation);
		
		this.title = title;
		this.message = message;
		this.listener = listener;
		this.positiveText = positiveText;
		this.negativeText = negativeText;
		
		// Map the alert type to its icon drawable
		switch (iconType)
		{
		case 3:		iconRes = R.drawable.ic_infomation;		break;
		case 1:		iconRes = R.drawable.ic_warring;		break;
		case 2:		iconRes = R.drawable.ic_error;			break;
		case 4:		iconRes = R.drawable.ic_critical;		break;
		case 5:		iconRes = R.drawable.icon_pay_kakaopay;			break;
		case 6:		iconRes = R.drawable.icon_pay_appcard;			break;
		case 7:		iconRes = R.drawable.icon_pay_alipay;			break;
		case 8:		iconRes = R.drawable.icon_pay_wechatpay;		break;
		case 9:		iconRes = R.drawable.icon_pay_ssgpay;			break;
		case 10:	iconRes = R.drawable.icon_pay_lpay;				break;
		// Any type outside 1 to 10 leaves iconRes at 0, so the dialog shows no icon.
		default:	iconRes = 0;					break;
		}

		// Runs last because buildLayout reads every field assigned above.
		buildLayout();
	}

	public void buildLayout()
	{
		RelativeLayout layout = new RelativeLayout(getMainActivity());
		layout.setBackgroundColor(Color.BLACK);
		// setAlpha exists only from API 11, so older devices keep an opaque black panel.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) 
			layout.setAlpha(0.9f);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Positions are design pixels multiplied by getScale and truncated to int. With scale 0.5
		// the panel starts at x 5, y 176 and is 395 by 248 pixels, since 497 * 0.5 = 248.5
		// truncates to 248.
		params.leftMargin = (int)(10 * getScale()); params.topMargin = (int)(352 * getScale());
		params.width = (int)(790 * getScale()); params.height = (int)(497 * getScale());
		addToContent(layout, params);
		
		if (iconRes != 0)
		{
			TextView view = new TextView(getMainActivity());
			view.setBackgroundResource(iconRes);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The icon shares the title's top-left origin. The title is centered across 740 units,
			// so the icon sits at the left end of the title row.
			params.leftMargin = (int)(45 * getScale()); params.topMargin = (int)(392 * getScale());
			// Payment icons are wider than the plain alert icons
			if(iconRes == R.drawable.icon_pay_kakaopay || iconRes == R.drawable.icon_pay_lpay || iconRes == R.drawable.icon_pay_ssgpay
					|| iconRes == R.drawable.icon_pay_wechatpay || iconRes == R.drawable.icon_pay_appcard 
					|| iconRes == R.drawable.icon_pay_alipay) {
				params.width = (int)(150 * getScale()); params.height = (int)(90 * getScale());
			}
			else {
				params.width = (int)(76 * getScale()); params.height = (int)(76 * getScale());
			}
			addToContent(view, params);
		}

		TextView view = new TextView(getMainActivity());
		// COMPLEX_UNIT_PX ties the text size to the same scale as the layout rather than to the
		// device's text settings.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (50 * getScale()));
		view.setTextColor(Color.WHITE);
		view.setGravity(Gravity.CENTER);
		view.setText(title);

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int)(45 * getScale()); params.topMargin = (int)(392 * getScale());
		params.width = (int)(740 * getScale()); params.height = (int)(76 * getScale());
		addToContent(view, params);
		
		view = new TextView(getMainActivity());
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (40 * getScale()));
		view.setTextColor(Color.WHITE);
		view.setGravity(Gravity.CENTER);
		view.setText(message);

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int)(55 * getScale()); params.topMargin = (int)(438 * getScale());
		params.width = (int)(715 * getScale()); params.height = (int)(275 * getScale());
		addToContent(view, params);

		Button button = new Button(getMainActivity());
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (40 * getScale()));
		button.setTextColor(Color.WHITE);
		button.setGravity(Gravity.CENTER);
		button.setText(positiveText);
		// Ids 10 and 11 are how onButtonClick tells the two buttons apart, so changing them here
		// means changing the checks there.
		button.setId(10);
		button.setOnClickListener(buttonClickListener);
		// A null negativeText puts the dialog in single-button mode, which uses the OK background
		// and a full-width button.
		if (negativeText == null)
			button.setBackgroundResource(R.drawable.selector_btn_alert_ok);
		else
			button.setBackgroundResource(R.drawable.selector_btn_alert_yes);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int)(35 * getScale()); params.topMargin = (int)(693 * getScale());
		params.height = (int)(119 * getScale());
		// Alone, the button spans 715 units. With two buttons each is 354 wide, at x 35 and x 399,
		// which leaves a 10-unit gap (35 + 354 = 389).
		if (negativeText == null)
			params.width = (int)(715 * getScale());
		else
			params.width = (int)(354 * getScale());
		addToContent(button, params);
		
		if (negativeText != null)
		{
			button = new Button(getMainActivity());
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (40 * getScale()));
			button.setTextColor(Color.WHITE);
			button.setGravity(Gravity.CENTER);
			button.setText(negativeText);
			button.setBackgroundResource(R.drawable.selector_btn_alert_no);
			button.setId(11);
			button.setOnClickListener(buttonClickListener);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = (int)(399 * getScale()); params.topMargin = (int)(693 * getScale());
			params.height = (int)(119 * getScale());
			params.width = (int)(354 * getScale());
			addToContent(button, params);
		}
		
		// Called after every view has been added, so all of them exist when the font helper runs.
		FontHelper.applyDefaultFontToDialog(getMainActivity(), this);
	}

	/**
	 * Closes the dialog by itself once timeout milliseconds have passed, without calling the
	 * listener. A dialog already closed by then stays closed.
	 */
	public void setTimeout(int timeout)
	{
		// The timer object is not stored, so a started timeout cannot be cancelled from this
		// class.
		new CountDownTimer(timeout, timeout)
		{
			@Override public void onTick(long millisUntilFinished) {}
			@Override public void onFinish() { if (isShowing()) dismiss(); }
		}.start();
	}

	private View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		@Override public void onClick(View v)
		{
			onButtonClick(v.getId());
		}
	};
	
	/**
	 * Any id other than 10 or 11 calls no callback but still dismisses. An exception thrown by the
	 * listener is logged and swallowed, so dismiss runs after every click.
	 */
	public void onButtonClick(int which)
	{
		try
		{
			if (which == 11)
			{
				if (listener != null)
					listener.onNegative(super.getResultCode());
			}
			else if (which == 10)
			{
				if (listener != null)
					listener.onPositive(super.getResultCode());
			}
		}
		catch (Exception e)
    	{
    		Logger.logException(e);
    	}
		
		dismiss();
	}
}
