/*
 * Shows a titled, scrollable list with one button per string and reports the tapped index. It can
 * be hosted by a ScaledActivity, whose scale is used, or by a plain Activity with an explicit
 * scale. buildLayout chooses the context and scale by checking getMainActivity for null. The panel
 * grows with the item count by up to two extra rows and moves up by half the growth to stay
 * centered, and rows that don't fit scroll. A tap goes through one shared listener to onItemClick,
 * which passes the result code and index to the listener and then dismisses.
 */
package com.dranodex.secapps.mobileterminalsolution.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.ScaledActivity;
import com.dranodex.secapps.util.FontHelper;

import java.util.ArrayList;

public class ListDialog extends BaseDialog
{
	public interface ItemSelectedListener
	{
		/**
		 * itemIdx is the zero-based position of the tapped string in the items list.
		 */
		void onItemSelected(int resultCode, int itemIdx);
	}

	private TextView titleView = null;
	private ScrollView scrollView = null;
	private RelativeLayout listLayout = null;
	private ArrayList<String> items = null;
	private ItemSelectedListener listener = null;
	/**
	 * Row height in design units, used for the button height, the row offset and the panel's
	 * growth.
	 */
	private int itemHeight = 118;
	private Activity activity = null;
	private float scale = 0.0f;

	public ListDialog(Activity activity, ArrayList<String> items, ItemSelectedListener listener, float scale)
	{
		super(activity, R.style.DranodexDisplayOnlyDialogAnimation, scale);
		this.items = items;
		this.listener = listener;

		// Assigned before buildLayout because, on this path, buildLayout takes its context and
		// scale from these fields.
		this.activity = activity;
		this.scale = scale;

		buildLayout();
	}

	public ListDialog(ScaledActivity mainActivity, ArrayList<String> items, ItemSelectedListener listener)
	{
		super(mainActivity, R.style.DranodexDisplayOnlyDialogAnimation);
		
		this.items = items;
		this.listener = listener;
		
		buildLayout();
	}
	
	private void buildLayout()
	{
		int listHeight = 0;
		int startY = 352;
		// items must be non-null. An empty list gives a panel with a title and no buttons.
		int count = items.size();
		float scale = 0.0f;

		if (getMainActivity() != null)
			scale = getScale();
		else
			scale = this.scale;
		
		// Grow the dialog for up to two extra rows and shift it up to stay centered
		if (count < 4)
		{
			listHeight = 0;
		}
		else if (count < 6)
		{
			// With 4 items, listHeight is 118 and startY is 352 - 59 = 293. With 5 items,
			// listHeight is 236 and startY is 234.
			listHeight = itemHeight * (count - 3);
			startY -= (listHeight / 2); 
		}
		else
		{
			// Six or more items cap the growth at 236 units, so the scroll area is 605 units high
			// and rows past about the fifth must be scrolled to.
			listHeight = itemHeight * 2;
			startY = startY - (listHeight / 2); 
		}
		
		RelativeLayout layout;
		RelativeLayout.LayoutParams params;

		if (getMainActivity() != null)
			layout = new RelativeLayout(getMainActivity());
		else
			layout = new RelativeLayout(activity);

		layout.setBackgroundColor(Color.BLACK);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			layout.setAlpha(0.9f);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int)(10 * scale); params.topMargin = (int)(startY * scale);
		params.width = (int)(790 * scale); params.height = (int)((497 + listHeight) * scale);
		addToContent(layout, params);
		
		if (getMainActivity() != null) {
			titleView = new TextView(getMainActivity());
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (50 * scale));
		}
		else{
			titleView = new TextView(this.activity);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (50 * this.scale));
		}
		titleView.setTextColor(Color.WHITE);
		titleView.setGravity(Gravity.CENTER);
		titleView.setText("선택해 주세요.");

		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int)(40 * scale); params.topMargin = (int)((startY + 30) * scale);
		params.width = (int)(740 * scale); params.height = (int)(76 * scale);
		addToContent(titleView, params);
		
		if (getMainActivity() !=null) {
			listLayout = new RelativeLayout(getMainActivity());
			scrollView = new ScrollView(getMainActivity());
		}
		else{
			listLayout = new RelativeLayout(activity);
			scrollView = new ScrollView(activity);
		}
		// A transparent scroll area lets the black panel show behind the rows.
		scrollView.setBackgroundColor(0);
		scrollView.addView(listLayout);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The list starts 110 units below the panel top, under the 76-unit title that sits 30
		// units down.
		params.topMargin = (int)((startY + 30 + 80) * scale); params.leftMargin = (int)(44 * scale);
		params.width = (int)(736 * scale); params.height = (int)((369 + listHeight) * scale);
		addToContent(scrollView, params);
		
		Button button;
		
		for (int i = 0; i < items.size(); i++)
		{
			if (getMainActivity() != null)
				button = new Button(getMainActivity());
			else
				button = new Button(this.activity);
			if (i == 0)
				button.setBackgroundResource(R.drawable.selector_btn_alert_long_default);
			else
				button.setBackgroundResource(R.drawable.selector_btn_alert_long_item);
			button.setText(items.get(i));
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (40 * scale));
			button.setTextColor(Color.WHITE);
			button.setGravity(Gravity.CENTER);
			button.setOnClickListener(itemClickListener);
			// The id is the item index, which onItemClick reports as itemIdx. Ids start at 0.
			button.setId(i);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Rows are stacked inside listLayout at multiples of itemHeight, so its content height
			// grows with the item count and the ScrollView scrolls it.
			params.topMargin = (int)(i * itemHeight * scale);
			params.width = (int)(712 * scale); params.height = (int)(itemHeight * scale);
			listLayout.addView(button, params);
		}

		if (getMainActivity() != null)
			FontHelper.applyDefaultFontToDialog(getMainActivity(), this);
		else
			FontHelper.applyDefaultFontToDialog(this.activity, this);
	}
	
	/**
	 * Replaces the default prompt. titleView is always set, because both constructors run
	 * buildLayout.
	 */
	public void setTitleText(String title)
	{
		titleView.setText(title);
	}
	
	private View.OnClickListener itemClickListener = new View.OnClickListener()
	{
		@Override public void onClick(View v)
		{
			onItemClick(v.getId());
		}
	};
	
	public void onItemClick(int which)
	{
		// With no listener, a tap neither reports nor dismisses, so the dialog stays open.
		if (listener != null)
		{
			listener.onItemSelected(super.getResultCode(), which);
			dismiss();
		}
	}
}
