/*
 * Builds a scrollable menu screen from rows added at runtime: alert rows with an optional icon and
 * a message, and numbered button rows. onCreate puts a ScrollView holding contentLayout into the
 * inherited rootLayout and creates the rows and handlers lists, so addAlert and addButton work
 * only after onCreate. Each row is placed at nextTop times getScale(), and nextTop then grows, so
 * rows stack in the order they are added. A button press reports its entry id through
 * getListener().
 */
package com.dranodex.secapps.mobileterminalsolution;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dranodex.secapps.util.FontHelper;
import com.dranodex.secapps.util.Logger;

import java.util.ArrayList;

public class MenuActivity extends NavigableActivity  {

	private RelativeLayout contentLayout = null;
	private LayoutParams scrollLayoutParams = null;
	private ScrollView scrollView = null;

	// unscaled top offset of the next row
	private int nextTop = 0;

	/**
	 * One listener per button, kept for the life of the activity; each listener registers itself
	 * on its button.
	 */
	private ArrayList<ItemClickListener> handlers = null;

	/**
	 * Alerts and buttons share this list for the duplicate check, so an alert with value 3 also
	 * blocks a button with id 3.
	 */
	private ArrayList<RowItem> rows = null;

	protected void addAlert(AlertItem item) {
		addAlert(item, false);
	}


	/**
	 * Skips a null item and any value that already has a row. An invisible row still takes its
	 * place and advances nextTop, so the rows below it sit where they would if it were shown.
	 */
	protected void addAlert(AlertItem item, boolean invisible) {
		if (item == null) return;

		RelativeLayout il = new RelativeLayout(this);

		boolean existed = false;
		for (RowItem ri : rows) {
			if (ri.getValue() == item.getValue()) {
				existed = true;
				break;
			}
		}

		if (existed) return;

		TextView icon = new TextView(this);
		if (item.getIcon() != 0) {
			icon.setBackgroundResource(item.getIcon());
		}
		android.widget.RelativeLayout.LayoutParams ilp =
				new android.widget.RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// The icon box is always 40 by 40 units; an icon of 0 leaves it with no background, but it
		// still takes up the space.
		ilp.width = (int)(40.0f * getScale());
		ilp.height = (int)(40.0f * getScale());

		il.addView(icon, ilp);

		TextView message = new TextView(this);

		message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * 32.0f);
		message.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		message.setText(item.getText());
		message.setTextColor(Color.rgb(0, 0, 0));
		ilp = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		ilp.leftMargin = (int)(50.0f * getScale());
		ilp.width = (int)(750.0f * getScale());

		il.addView(message, ilp);

		ilp = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ilp.leftMargin = (int)(35.0f * getScale());
		// A 45-unit row plus a 20-unit gap gives the step of 65; at scale 1.5 the third alert
		// starts at 130 * 1.5 = 195 px.
		ilp.topMargin = (int)((float)nextTop * getScale());
		ilp.width = (int)(750.0f * getScale());
		ilp.height = (int)(45.0f * getScale());

		nextTop += 65;

		if (invisible) {
			il.setVisibility(View.INVISIBLE);
		}

		contentLayout.addView(il, ilp);

		rows.add(new RowItem(il, item.getValue()));

		FontHelper.applyDefaultFont(this);
	}


	/**
	 * Skips a null item and any id that already has a row; the id is drawn in a bold label over
	 * the left part of the button.
	 */
	protected void addButton(MenuEntry item) {
		RelativeLayout il = new RelativeLayout(this);

		if (item == null) return;

		for (RowItem ri : rows) {
			if (ri.getValue() == item.getId()) {
				return;
			}
		}

		Button button = new Button(this);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * 60.0f);
		button.setTextColor(Color.rgb(255, 255, 255));
		button.setText(item.getText());
		// MenuEntry always sets type 1, which is Gravity.CENTER_HORIZONTAL, so the text is centred
		// with no padding; any other type gets a 155-unit left indent that clears the 72-unit
		// number label at 30.
		if (item.getType() != 1) {
			button.setPadding((int) (getScale() * 155.0f), 0, 0, 0);
		}
		button.setGravity(Gravity.CENTER_VERTICAL | item.getType());
		button.setBackgroundResource(R.drawable.selector_btn_menu_item);
		android.widget.RelativeLayout.LayoutParams ilp =
				new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		ilp.width  = (int) (getScale() * 750.0f);
		ilp.height = (int) (getScale() * 131.0f);

		il.addView(button, ilp);

		TextView number = new TextView(this);
		number.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * 45.0f);
		number.setTextColor(Color.rgb(50, 50, 50));
		number.setGravity(Gravity.CENTER);
		number.setTypeface(FontHelper.loadNanumGothicCodingBold(getActivity()));

		number.setTag("ignoreFontApply");
		number.setText(String.valueOf(item.getId()));
		ilp = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		ilp.topMargin   = (int) (getScale() * 28.0f);
		ilp.leftMargin  = (int) (getScale() * 30.0f);
		ilp.width       = (int) (getScale() * 72.0f);
		ilp.height      = (int) (getScale() * 70.0f);
		il.addView(number, ilp);

		ilp = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ilp.leftMargin = (int)(20.0f * getScale());
		ilp.topMargin = (int)((float)nextTop * getScale());
		ilp.width = (int)(750.0f * getScale());
		ilp.height = (int)(131.0f * getScale());

		// A 131-unit button plus a 15-unit gap; after one alert, two buttons start at 65 and 211
		// units.
		nextTop += 146;

		contentLayout.addView(il, ilp);

		rows.add(new RowItem(il, item.getId()));

		handlers.add(new ItemClickListener(item, number, button));

		FontHelper.applyDefaultFont(this);
	}

	/**
	 * The scroll area starts 116 units below the top of rootLayout and is 1180 units tall;
	 * contentLayout grows with its rows, so rows beyond that height scroll.
	 */
	protected void openSplash() {
		contentLayout = new RelativeLayout(this);

		scrollView = new ScrollView(this);
		scrollView.setBackgroundColor(Color.TRANSPARENT);

		scrollView.addView(contentLayout);

		scrollLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		if (scrollLayoutParams != null) {
			scrollLayoutParams.topMargin = (int) (116.0f * getScale());
			scrollLayoutParams.height = (int) (1180.0f * getScale());
		}

		rootLayout.addView(scrollView, scrollLayoutParams);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset so the first row sits at the top of the content.
		nextTop = 0;
		openSplash();

		rows = new ArrayList<RowItem>();

		handlers = new ArrayList<ItemClickListener>();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (handlers != null) {
			handlers.clear();
		}

		if (rows != null) {
			rows.clear();
		}
	}

	/**
	 * On a click, sends result code 31006 with the entry id and 0 to the activity's listener;
	 * nothing is sent while getListener() returns null.
	 */
	protected class ItemClickListener implements OnClickListener {

		MenuEntry item = null;
		View label = null;
		View button = null;

		public ItemClickListener(MenuEntry item, View label, View button) {
			super();

			this.item = item;
			this.label = label;
			this.button = button;

			if (this.button != null) {
				this.button.setOnClickListener(this);
			}
		}

		@Override
		public void onClick(View v) {
			if (getListener() != null) {
				Logger.logActivity(getActivity());
				getListener().onResult(31006, item.getId(), 0);
			}
		}

	}

	/**
	 * Links a row's layout to the int value that addAlert and addButton compare.
	 */
	protected class RowItem extends IntHolder {

		private RelativeLayout layout = null;

		public RowItem(RelativeLayout layout, int value) {
			super();

			this.layout = layout;
			super.setValue(value);
		}

		@Override
		public int getValue() {
			return super.getValue();
		}
	}

	public class MenuEntry {
		private int id;
		private String text;
		private int type;

		public MenuEntry(int id, String text) {
			this.id = 0;
			this.type = 1;
			this.text = null;

			this.id = id;
			this.text = text;
		}

		public int getId() {
			return id;
		}

		public int getType() {
			return type;
		}

		public String getText() {
			return text;
		}

	}

	/**
	 * The value drives the duplicate check, and the icon code given is stored as a drawable
	 * resource id.
	 */
	public class AlertItem extends IntHolder {

		private int iconRes = 0;
		private String text = null;

		public AlertItem(int value, int icon, String text) {
			super();
			super.setValue(value);

			setIcon(icon);
			setText(text);
		}

		public void setText(String text) {
			this.text = text;
		}

		public int getIcon() {
			return iconRes;
		}

		/**
		 * Codes 1 to 4 each map to one drawable, and any other code stores 0. The parameter is
		 * overwritten, so getIcon returns the resource id, not the code.
		 */
		public void setIcon(int iconRes) {

			switch (iconRes) {
				case 3:
					iconRes = R.drawable.ic_infomation_black;
					break;
				case 1:
					iconRes = R.drawable.ic_warring_black;
					break;
				case 2:
					iconRes = R.drawable.ic_error_black;
					break;
				case 4:
					iconRes = R.drawable.ic_critical_black;
					break;
				default:
					iconRes = 0;
					break;
			}

			this.iconRes = iconRes;
		}

		public String getText() {
			return text;
		}

	}

}
