/*
 * Shows one screen of grouped transaction totals for a single day, a month or a date range, read
 * from the local Sign table through RecordDb, and opens InquiryDetailList for the group tapped.
 * onCreate reads the intent extras tranType and SearchType, builds a fixed scaled layout and,
 * through initNavi, fixes the date fields and the SimpleDateFormat that later shape both the SQL
 * and the extras passed on. onStart opens the database and runs companyLoad, which groups type=1
 * records by buyCompanyName, when tranType is 100, and load, which groups type=2 records by
 * receiptTitle, otherwise. Both loaders add one row per group and fill the subtotal and
 * grand-total labels; onStop closes the database.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.applink.RecordDb;
import com.dranodex.secapps.util.DateUtil;
import com.dranodex.secapps.util.FontHelper;
import com.dranodex.secapps.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class InquiryDetail extends NavigableActivity {

	/**
	 * Subtotal and grand-total labels built by showSignMemInfo; they show the 0건 and 0원
	 * placeholders until load or companyLoad writes the summed values into them.
	 */
	private TextView totalCountText = null;
	private TextView totalAmountText = null;
	private TextView cancelCountText = null;
	private TextView cancelAmountText = null;
	private TextView grandTotalText = null;
	private TextView dateText = null;

	private RelativeLayout listLayout = null;
	private ScrollView scrollView = null;

	/**
	 * Running sums filled while a loader walks its groups. Each loader shows them and then sets
	 * them back to zero, so a later onStart counts from scratch and does not add onto the previous
	 * run.
	 */
	private int totalCount = 0;
	private int totalAmount = 0;
	private int cancelCount = 0;
	private int cancelAmount = 0;
	private int grandTotal = 0;
	/**
	 * Unscaled top offset for the next list row. It is reset to 1 before each load and raised by
	 * 100 per row, so rows sit at 1, 101, 201 and so on, each 100 units tall.
	 */
	private int hIndex = 0;
	/**
	 * Opened in onStart and closed in onStop. Both loaders return at once while it is null.
	 */
	private RecordDb signDb = null;

	/**
	 * date is the chosen day or month, or the moment initNavi ran for a range search; firDate and
	 * secDate are the range bounds and keep the time initNavi ran unless SearchType is 3 and they
	 * parse.
	 */
	private Date date = null;
	private Date firDate = null;
	private Date secDate = null;

	private RelativeLayout mainLayout = null;
	private LayoutParams mainLayoutParams = null;

	/**
	 * Chosen by SearchType in initNavi. Its pattern sets the strings the queries compare against
	 * approvalDate and the strings handed to the detail screen; dateFormat is only the pattern for
	 * the header label.
	 */
	private SimpleDateFormat sdf = null;
	private String dateFormat = null;

	/**
	 * SearchType 3 selects a range, 1 a single day and 2 a month. tranType falls back to 100 when
	 * the extra is absent, and 100 selects companyLoad.
	 */
	private int intSearchType = 0;
	private int tranType = 0;

	/**
	 * Writes date into the header label with the display pattern chosen in initNavi; a null date
	 * leaves the label as it is.
	 */
	private void showDate(Date date) {
		if (date == null) {
			return;
		}
		dateText.setText(DateUtil.formatDate(date, dateFormat));
	}

	// Doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String escapeQuote(String value) {
		if (value == null) {
			return null;
		}
		// For example A'B becomes A''B, so the whole value stays inside one quoted literal in the
		// WHERE clauses built by the loaders.
		return value.replace("'", "''");
	}

	/**
	 * Shared by every row built in addRow. The map stored as the row's tag supplies the group
	 * name, and the current sdf, date and range fields supply the period, so the detail screen
	 * queries the same window as this one.
	 */
	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v instanceof RelativeLayout) {

				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) v.getTag();

				Intent intent = new Intent(getActivity(),
						InquiryDetailList.class);

				intent.putExtra("TypeName", map.get("title"));
				// In range mode date holds the time initNavi ran, so this extra only carries a
				// meaningful period for day and month searches; StartDay and SndDay carry the
				// range.
				intent.putExtra("tranTime", sdf.format(date));
				intent.putExtra("SearchType", intSearchType);

				// Converts the display mode into the record type the detail list filters on: 100
				// is the companyLoad view over type=1 records, and any other value is the load
				// view over type=2.
				if (tranType == 100) {
					intent.putExtra("tranType", "1");
				} else {
					intent.putExtra("tranType", "2");
				}

				intent.putExtra("StartDay", sdf.format(firDate));
				intent.putExtra("SndDay", sdf.format(secDate));

				startActivity(intent);
			}
		}
	};

	/**
	 * Builds one clickable row from a map with the keys title, sCount, sMoney, cCount and cMoney.
	 * The title fills the left 370 units; approval count and amount sit on the top half in black,
	 * and cancel count and amount sit 45 units lower in red. All sizes are multiplied by
	 * getScale(), and the row is stacked under the previous one using hIndex.
	 */
	private void addRow(Map<String, String> map) {

		RelativeLayout itemLayout = null;

		itemLayout = new RelativeLayout(this);
		itemLayout.setBackgroundResource(R.drawable.selector_btn_cell);
		// The map is stored as the tag so the shared listener can read this row's title without a
		// separate lookup.
		itemLayout.setTag(map);
		itemLayout.setOnClickListener(listener);

		TextView title = new TextView(this);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * 35);
		title.setTypeface(FontHelper.loadNanumGothicCodingBold(getActivity()));
		title.setTextColor(Color.BLACK);

		title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		title.setText(map.get("title"));
		title.setTag("ignoreFontApply");

		LayoutParams lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lParams.leftMargin = (int) (getScale() *30);
		lParams.width = (int) (getScale() * 370);
		lParams.height = (int) (getScale() * 100);

		itemLayout.addView(title, lParams);

		TextView sTitle = new TextView(this);
		sTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * 35);
		sTitle.setTypeface(FontHelper.loadNanumGothicCodingBold(getActivity()));
		sTitle.setTextColor(Color.BLACK);

		sTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		sTitle.setText(map.get("sCount"));
		sTitle.setTag("ignoreFontApply");

		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lParams.leftMargin = (int) (getScale() * 370);
		lParams.width = (int) (getScale() * 100);
		lParams.height = (int) (getScale() * 50);

		itemLayout.addView(sTitle, lParams);

		sTitle = new TextView(this);
		sTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * 35);
		sTitle.setTypeface(FontHelper.loadNanumGothicCodingBold(getActivity()));
		sTitle.setTextColor(Color.BLACK);

		sTitle.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		sTitle.setText(map.get("sMoney"));
		sTitle.setTag("ignoreFontApply");

		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lParams.leftMargin = (int) (getScale() * 550);
		lParams.width = (int) (getScale() * 200);
		lParams.height = (int) (getScale() * 50);

		itemLayout.addView(sTitle, lParams);

		sTitle = new TextView(this);
		sTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * 35);
		sTitle.setTypeface(FontHelper.loadNanumGothicCodingBold(getActivity()));
		sTitle.setTextColor(Color.RED);

		sTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		sTitle.setText(map.get("cCount"));
		sTitle.setTag("ignoreFontApply");

		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lParams.topMargin = (int) (getScale() * 45);
		lParams.leftMargin = (int) (getScale() * 370);
		lParams.width = (int) (getScale() * 100);
		lParams.height = (int) (getScale() * 50);

		itemLayout.addView(sTitle, lParams);

		sTitle = new TextView(this);
		sTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * 35);
		sTitle.setTypeface(FontHelper.loadNanumGothicCodingBold(getActivity()));
		sTitle.setTextColor(Color.RED);

		sTitle.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		sTitle.setText(map.get("cMoney"));
		sTitle.setTag("ignoreFontApply");

		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lParams.topMargin = (int) (getScale() * 45);
		lParams.leftMargin = (int) (getScale() * 550);
		lParams.width = (int) (getScale() * 200);
		lParams.height = (int) (getScale() * 50);

		itemLayout.addView(sTitle, lParams);

		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// hIndex is read before it is raised, so the first row after a reset gets a top margin of
		// 1 × scale and the second 101 × scale.
		lParams.topMargin = (int) (getScale() * hIndex);
		lParams.width = (int) (getScale() * 800);
		lParams.height = (int) (getScale() * 100);

		hIndex += 100;
		listLayout.addView(itemLayout, lParams);

		// Runs after every row, so each newly added view gets the default font as well.
		FontHelper.applyDefaultFont(this);
	}

	/**
	 * Reads the search mode from the intent and sets sdf, dateFormat, date and, for ranges,
	 * firDate and secDate. It writes to dateText, so it must run after showSignMemInfo has created
	 * that label.
	 */
	private void initNavi() {

		// Fallback values, so the formatting in the listener and the loaders has non-null dates
		// even when the mode is not a range or parsing fails.
		firDate = new Date();
		secDate = new Date();

		intSearchType = getIntent().getIntExtra("SearchType", 0);

		if (intSearchType == 3) {

			dateFormat = "yyyy/MM/dd";

			sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);

			String firDay = null;
			String sndDay = null;

			firDay = getIntent().getStringExtra("StartDay");
			sndDay = getIntent().getStringExtra("SndDay");

			date = new Date();

			try {
				// The extras are expected as two-digit-year strings in yyMMddHHmmss form.
				// Prefixing "20" turns a value like yyMMddHHmmss into yyyyMMddHHmmss, which
				// matches the 14-character pattern.
				firDate = sdf.parse("20" + firDay);
				secDate = sdf.parse("20" + sndDay);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// The range label holds two dates, so it uses 35 units instead of the 45 set when the
			// label was created.
			dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * 35);
			dateText.setText(DateUtil.formatDisplayDate(firDay) + " ~ "
					+ DateUtil.formatDisplayDate(sndDay));
		} else if (intSearchType == 1) {

			dateFormat = "yyyy/MM/dd";

			sdf = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);

			String day = getIntent().getStringExtra("SelectDay");

			// The deprecated Date constructor counts years from 1900 and months from 0, so a year
			// Y and month M become Y − 1900 and M − 1.
			date = new Date(DateUtil.yearOf(day) - 1900,
					DateUtil.monthOf(day) - 1, DateUtil.dayOf(day));

			showDate(date);
		} else if (intSearchType == 2) {

			dateFormat = "yyyy/MM";

			// A six-character yyyyMM prefix makes the loaders' like clause match every
			// approvalDate in that month, while the yyyyMMdd pattern above matches a single day.
			sdf = new SimpleDateFormat("yyyyMM", Locale.KOREA);

			String day = getIntent().getStringExtra("SelectDay");

			date = new Date(DateUtil.yearOf(day) - 1900,
					DateUtil.monthOf(day) - 1, DateUtil.dayOf(day));

			showDate(date);
		}
	}

	private void setDisplayMode() {
		// Only reads the mode; onStart and the row listener are the code that act on it.
		tranType = getIntent().getIntExtra("tranType", 100);
	}

	/**
	 * Lays out the fixed parts of the screen inside mainLayout in scaled units: a date band from 0
	 * to 106, a column header from 106 to 206, the scrolling list from 207 to 847 and the totals
	 * block from 848 to 1098, which fits inside the 1100 units given to mainLayout.
	 */
	private void showSignMemInfo() {
		RelativeLayout topLayout = new RelativeLayout(this);
		topLayout.setBackgroundResource(R.drawable.bg_inq_date_cell);

		LayoutParams lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		lParams.width = (int) (getScale() * 800);
		lParams.height = (int) (getScale() * 106);

		mainLayout.addView(topLayout, lParams);

		dateText = new TextView(this);
		dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * 45);
		dateText.setGravity(Gravity.CENTER);
		dateText.setTextColor(Color.WHITE);

		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lParams.topMargin = (int) (getScale() * 25);
		lParams.width = (int) (getScale() * 800);
		lParams.height = (int) (getScale() * 62);

		topLayout.addView(dateText, lParams);

		RelativeLayout infoCellLayout = new RelativeLayout(this);
		infoCellLayout.setBackgroundResource(R.drawable.bg_inq_tran_type_cell);

		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lParams.topMargin = (int) (106 * getScale());
		lParams.width = (int) (getScale() * 800);
		lParams.height = (int) (getScale() * 100);

		mainLayout.addView(infoCellLayout, lParams);

		TextView varTitle = new TextView(this);
		varTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * 35);
		varTitle.setTextColor(Color.WHITE);
		varTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		varTitle.setText("구분");

		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lParams.leftMargin = (int) (getScale() * 30);
		lParams.width = (int) (getScale() * 100);
		lParams.height = (int) (getScale() * 100);

		infoCellLayout.addView(varTitle, lParams);

		varTitle = new TextView(this);
		varTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * 35);
		varTitle.setTextColor(Color.WHITE);
		varTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		varTitle.setText("승인");

		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lParams.leftMargin = (int) (getScale() * 370);
		lParams.width = (int) (getScale() * 100);
		lParams.height = (int) (getScale() * 50);

		infoCellLayout.addView(varTitle, lParams);

		varTitle = new TextView(this);
		varTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * 35);
		varTitle.setTextColor(Color.WHITE);
		varTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		varTitle.setText("승인 금액");

		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lParams.leftMargin = (int) (getScale() * 550);
		lParams.width = (int) (getScale() * 250);
		lParams.height = (int) (getScale() * 50);
		infoCellLayout.addView(varTitle, lParams);

		varTitle = new TextView(this);
		varTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * 35);
		varTitle.setTextColor(Color.rgb(255, 128, 128));
		varTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		varTitle.setText("취소");

		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lParams.topMargin = (int) (getScale() * 50);
		lParams.leftMargin = (int) (getScale() * 370);
		lParams.width = (int) (getScale() * 100);
		lParams.height = (int) (getScale() * 50);

		infoCellLayout.addView(varTitle, lParams);

		varTitle = new TextView(this);
		varTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * 35);
		varTitle.setTextColor(Color.rgb(255, 128, 128));
		varTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		varTitle.setText("취소 금액");

		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lParams.topMargin = (int) (getScale() * 50);
		lParams.leftMargin = (int) (getScale() * 550);
		lParams.width = (int) (getScale() * 250);
		lParams.height = (int) (getScale() * 50);

		infoCellLayout.addView(varTitle, lParams);

		// listLayout is the only child of the scroll view; the loaders clear it and refill it with
		// rows.
		listLayout = new RelativeLayout(this);
		scrollView = new ScrollView(this);

		scrollView.setBackgroundColor(Color.LTGRAY);

		scrollView.addView(listLayout);

		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lParams.topMargin = (int) ((107 + 100) * getScale());
		lParams.width = (int) (getScale() * 800);
		lParams.height = (int) (getScale() * 640);
		// Starts the rows at an offset of 1 rather than 0; load and companyLoad reset it to the
		// same value before adding rows.
		hIndex = 1;
		mainLayout.addView(scrollView, lParams);

		RelativeLayout cellLayout = new RelativeLayout(this);
		cellLayout.setBackgroundResource(R.drawable.bg_inq_total_cell_invert);

		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// 107 + 100 + 1 + 640 = 848 places the totals block just below the 640-tall list that
		// begins at 207.
		lParams.topMargin = (int) ((107 + 100 + 1 + 640) * getScale());
		lParams.width = (int) (getScale() * 800);
		lParams.height = (int) (getScale() * 250);

		mainLayout.addView(cellLayout, lParams);

		TextView txtTital = new TextView(this);
		txtTital.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * 45);
		txtTital.setTextColor(Color.WHITE);
		txtTital.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		txtTital.setText("소계");

		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lParams.topMargin = (int) (getScale() * 20);
		lParams.leftMargin = (int) (getScale() * 30);
		lParams.width = (int) (getScale() * 100);
		lParams.height = (int) (getScale() * 100);

		cellLayout.addView(txtTital, lParams);

		totalCountText = new TextView(this);
		totalCountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * 40);
		totalCountText.setTextColor(Color.WHITE);
		totalCountText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		totalCountText.setText("0건");

		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lParams.topMargin = (int) (getScale() * 5);
		lParams.leftMargin = (int) (getScale() * 145);
		lParams.width = (int) (getScale() * 200);
		lParams.height = (int) (getScale() * 70);

		cellLayout.addView(totalCountText, lParams);

		totalAmountText = new TextView(this);
		totalAmountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * 40);
		totalAmountText.setTextColor(Color.WHITE);
		totalAmountText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		totalAmountText.setText("0원");

		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lParams.topMargin = (int) (getScale() * 5);
		lParams.leftMargin = (int) (getScale() * 475);
		lParams.width = (int) (getScale() * 295);
		lParams.height = (int) (getScale() * 70);

		cellLayout.addView(totalAmountText, lParams);

		cancelCountText = new TextView(this);
		cancelCountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * 40);
		cancelCountText.setTextColor(Color.WHITE);
		cancelCountText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		cancelCountText.setText("0건");

		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lParams.topMargin = (int) (getScale() * 75);
		lParams.leftMargin = (int) (getScale() * 145);
		lParams.width = (int) (getScale() * 200);
		lParams.height = (int) (getScale() * 50);

		cellLayout.addView(cancelCountText, lParams);

		cancelAmountText = new TextView(this);
		cancelAmountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * 40);
		cancelAmountText.setTextColor(Color.WHITE);
		cancelAmountText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		cancelAmountText.setText("0원");

		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lParams.topMargin = (int) (getScale() * 75);
		lParams.leftMargin = (int) (getScale() * 475);
		lParams.width = (int) (getScale() * 295);
		lParams.height = (int) (getScale() * 70);

		cellLayout.addView(cancelAmountText, lParams);

		txtTital = new TextView(this);
		txtTital.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * 45);
		txtTital.setTextColor(Color.YELLOW);
		txtTital.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		txtTital.setText("총계");

		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lParams.topMargin = (int) (getScale() * 140);
		lParams.leftMargin = (int) (getScale() * 30);
		lParams.width = (int) (getScale() * 100);
		lParams.height = (int) (getScale() * 100);

		cellLayout.addView(txtTital, lParams);

		grandTotalText = new TextView(this);
		grandTotalText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScale() * 40);
		grandTotalText.setTextColor(Color.YELLOW);
		grandTotalText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		grandTotalText.setText("0원");

		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lParams.topMargin = (int) (getScale() * 140);
		lParams.leftMargin = (int) (getScale() * 275);
		lParams.width = (int) (getScale() * 495);
		lParams.height = (int) (getScale() * 100);
		cellLayout.addView(grandTotalText, lParams);

		// Called last because initNavi writes the date text into dateText, which is created
		// earlier in this method.
		initNavi();

		FontHelper.applyDefaultFont(this);
	}

	/**
	 * Groups type=2 records in the chosen period by receiptTitle, then runs one detail query per
	 * group to count and sum approvals and cancellations separately, adds a row for each group and
	 * finally writes and resets the running totals.
	 */
	private void load() {
		if (signDb == null) {
			return;
		}

		String sfir = sdf.format(firDate);
		String ssnd = sdf.format(secDate);
		String sday = sdf.format(date);

		// Clears rows from an earlier onStart so a reload does not stack new rows below the old
		// ones.
		listLayout.removeAllViews();
		hIndex = 1;

		String strWhere = "";
		// With 14-character strings, BETWEEN compares the bounds inclusively as text. The other
		// modes use a like prefix, with sday being the yyyyMMdd or yyyyMM string.
		if (intSearchType == 3) {
			strWhere = "approvalDate BETWEEN '" + sfir + "' AND '" + ssnd
					+ "' AND " + "type" + "=" + "2" +
					" GROUP BY " + "receiptTitle";
		} else {
			strWhere = "approvalDate like '" + sday + "%' and "
					+ "type" + "=" + "2" + " GROUP BY "
					+ "receiptTitle";
		}

		Logger.log("**FIRST - strWhere = " + strWhere);

		Cursor cur = signDb.querySign("Sign", strWhere);

		// A null or empty cursor skips the loop; the totals below still run and show zeros.
		if (cur != null && cur.getCount() > 0) {

			cur.moveToFirst();

			int approval;
			do {
				int approvalCount = 0;
				int approvalMoney = 0;
				int cancelCount = 0;
				int cancelMoney = 0;

				Map<String, String> dtiMap = new HashMap<String, String>();

				// The value in column 16 is used as the receiptTitle filter of the detail query,
				// so each pass of this loop covers exactly one group.
				String signTitle = cur.getString(16);

				int DetailSign = 0;
				int DetailCancel = 0;
				int DetailapprovalMoney = 0;
				int DetailcancelMoney = 0;

				if (intSearchType == 3) {
					strWhere = "approvalDate BETWEEN '" + sfir + "' AND '"
							+ ssnd + "' AND " + "type" + "="
							+ "2" + " and " + "receiptTitle" + " = '"
							+ escapeQuote(signTitle) + "'";
				} else {
					strWhere = "approvalDate like '" + sday + "%' and " + "type" + "="
							+ "2" + " and " + "receiptTitle" + " = '"
							+ escapeQuote(signTitle) + "'";
				}

				Logger.log("**DETAIL - strWhere = " + strWhere);

				Cursor curDetail = signDb.querySign("Sign",
						strWhere);

				int resultCount = 0;
				resultCount = curDetail.getCount();

				// An empty detail result skips this group and moves on to the next one.
				if (resultCount == 0) {
					curDetail.close();
					// Inside a do-while, continue jumps to the cur.moveToNext() test, so the outer
					// cursor still advances after an empty group.
					continue;
				}

				curDetail.moveToFirst();

				dtiMap.put("title", curDetail.getString(16));

				do {
					int iMoney = 0;

					// Column 6 holds amounts with thousands separators, so "12,500" becomes
					// "12500" and then the integer 12500.
					String signMoney = curDetail.getString(6).replace(",", "");
					iMoney = Integer.parseInt(signMoney);

					approval = curDetail.getInt(15);

					// Column 15 decides the bucket: 0 counts as an approval, 1 as a cancellation,
					// and any other value adds to neither count nor sum.
					switch (approval) {
					case 0:
						DetailSign++;
						DetailapprovalMoney += iMoney;
						break;
					case 1:
						DetailCancel++;
						DetailcancelMoney += iMoney;
						break;
					default:
						break;
					}
				} while (curDetail.moveToNext());
				curDetail.close();

				approvalCount += DetailSign;
				approvalMoney += DetailapprovalMoney;

				cancelCount += DetailCancel;
				cancelMoney += DetailcancelMoney;

				totalCount += approvalCount;
				totalAmount += approvalMoney;
				// The locals cancelCount and cancelMoney shadow the fields, so this.cancelCount is
				// needed to reach the running total. After the loop the name cancelCount refers to
				// the field again.
				this.cancelCount += cancelCount;
				this.cancelAmount += cancelMoney;

				String saCount = "";
				String saMoney = "";
				String saCancelCount = "";
				String saCancelMoney = "";

				saCount = String.valueOf(approvalCount);
				saMoney = Logger.formatAmount(String.valueOf(approvalMoney));
				saCancelCount = String.valueOf(cancelCount);
				saCancelMoney = Logger.formatAmount(String.valueOf(cancelMoney));

				dtiMap.put("sCount", saCount);
				dtiMap.put("sMoney", saMoney);

				dtiMap.put("cCount", saCancelCount);
				dtiMap.put("cMoney", saCancelMoney);
				addRow(dtiMap);
			} while (cur.moveToNext());
		}

		if (cur != null) {
			cur.close();
		}

		totalCountText.setText(Logger.formatAmount(totalCount));
		totalAmountText.setText(Logger.formatAmount(totalAmount) + "원");
		cancelCountText.setText(Logger.formatAmount(cancelCount));
		cancelAmountText.setText(Logger.formatAmount(cancelAmount) + "원");

		// Cancellations are subtracted from approvals: 50,000 approved and 10,000 cancelled shows
		// 40,000.
		grandTotal = totalAmount - cancelAmount;

		grandTotalText.setText(Logger.formatAmount(grandTotal) + "원");

		// Clears the accumulators so the next onStart does not add onto these figures.
		totalCount = 0;
		totalAmount = 0;
		cancelCount = 0;
		cancelAmount = 0;

	}

	/**
	 * Same two-stage grouping as load, but over type=1 records grouped by buyCompanyName. It reads
	 * amounts through Logger.toNumeric and appends 원 to each row's amounts.
	 */
	private void companyLoad() {
		if (signDb == null) {
			return;
		}

		// Removes the rows of any earlier run and starts the row offset again at 1.
		listLayout.removeAllViews();
		hIndex = 1;

		int approval;
		String strWhere = "";

		if (intSearchType == 3) {
			strWhere = "approvalDate BETWEEN '" + sdf.format(firDate) + "' AND '" + sdf.format(secDate)
					+ "' AND type=1"
					+ " GROUP BY buyCompanyName";

		} else {
			strWhere = "approvalDate like '" + sdf.format(date)
					+ "%" + "' and type=1"
					+ " GROUP BY buyCompanyName";
		}

		Cursor cur = signDb.querySign("Sign", strWhere);

		if (cur.getCount() > 0) {
			cur.moveToFirst();
			do {
				int approvalCount = 0;
				int approvalMoney = 0;
				int cancelCount = 0;
				int cancelMoney = 0;

				int iMoney = 0;

				Map<String, String> dtiMap = new HashMap<String, String>();

				// Column 13 supplies the buyCompanyName value that filters the detail query, so
				// this group's totals cover only records with that name.
				String signTitle = cur.getString(13);
				String telegramCode;

				int DetailSign = 0;
				int DetailCancel = 0;
				int DetailapprovalMoney = 0;
				int DetailcancelMoney = 0;
				if (intSearchType == 3) {
					strWhere = "approvalDate BETWEEN '" + sdf.format(firDate)
							+ "' AND '" + sdf.format(secDate) + "' AND type=1"
							+ " and buyCompanyName = '"
							+ escapeQuote(signTitle) + "'";
				} else {
					strWhere = "approvalDate like '"
							+ sdf.format(date) + "%" + "' and type=1"
							+ " and buyCompanyName = '"
							+ escapeQuote(signTitle) + "'";
				}

				Cursor curDetail = signDb.querySign("Sign",	strWhere);

				int resultCount = 0;
				resultCount = curDetail.getCount();

				if (resultCount == 0) {
					curDetail.close();
					// As in load, continue goes to the cur.moveToNext() test, so an empty group is
					// skipped and the next one is still read.
					continue;
				}

				curDetail.moveToFirst();

				dtiMap.put("title", curDetail.getString(13));

				do {
					// Logger.toNumeric cleans the raw column-6 string before Integer.parseInt,
					// which takes the place of the comma stripping used in load.
					String signMoney = Logger.toNumeric(curDetail.getString(6));
					String TAX = curDetail.getString(30);
					curDetail.getString(29);

					iMoney = Integer.parseInt(signMoney);

					if (TAX != null && TAX.length() > 0) {
						telegramCode = Logger.toNumeric(TAX);
						Integer.parseInt(telegramCode);
					}

					approval = curDetail.getInt(15);

					// Same rule as in load: 0 adds to the approvals, 1 adds to the cancellations,
					// and any other value is left out.
					switch (approval) {
					case 0:
						DetailSign++;
						DetailapprovalMoney += iMoney;
						break;
					case 1:
						DetailCancel++;
						DetailcancelMoney += iMoney;
						break;
					default:
						break;
					}
				} while (curDetail.moveToNext());
				if (curDetail != null) {
					curDetail.close();
				}

				approvalCount += DetailSign;
				approvalMoney += DetailapprovalMoney;

				cancelCount += DetailCancel;
				cancelMoney += DetailcancelMoney;

				totalCount += approvalCount;
				totalAmount += approvalMoney;
				this.cancelCount += cancelCount;
				this.cancelAmount += cancelMoney;

				String saCount = "";
				String saMoney = "";
				String saCancelCount = "";
				String saCancelMoney = "";

				saCount = String.valueOf(approvalCount);
				saMoney = Logger.formatAmount(String.valueOf(approvalMoney)) + "원";
				saCancelCount = String.valueOf(cancelCount);
				saCancelMoney = Logger.formatAmount(String.valueOf(cancelMoney)) + "원";

				dtiMap.put("sCount", saCount);
				dtiMap.put("sMoney", saMoney);

				dtiMap.put("cCount", saCancelCount);
				dtiMap.put("cMoney", saCancelMoney);
				addRow(dtiMap);
			} while (cur.moveToNext());
		}

		if (cur != null) {
			cur.close();
		}

		totalCountText.setText(Logger.formatAmount(totalCount));
		totalAmountText.setText(Logger.formatAmount(totalAmount) + "원");
		cancelCountText.setText(Logger.formatAmount(cancelCount));
		cancelAmountText.setText(Logger.formatAmount(cancelAmount) + "원");

		grandTotal = totalAmount - cancelAmount;

		grandTotalText.setText(Logger.formatAmount(grandTotal) + "원");

		totalCount = 0;
		totalAmount = 0;
		cancelCount = 0;
		cancelAmount = 0;

	}

	/**
	 * Adds the white container that every later view is placed in, 106 scaled units below the top
	 * of rootLayout and 1100 units tall. It must run before showSignMemInfo.
	 */
	protected void openSplash() {
		mainLayout = new RelativeLayout(this);
		mainLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		if (mainLayoutParams != null) {
			mainLayoutParams.topMargin = (int) (getScale() * 106);
			mainLayoutParams.height = (int) (getScale() * (1100));
		}
		rootLayout.addView(mainLayout, mainLayoutParams);
		mainLayout.setBackgroundColor(Color.WHITE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.setHideBackground(true);

		super.onCreate(savedInstanceState);

		setTitle("상세 내역");
		// Order matters: tranType is read first, then openSplash creates mainLayout, then
		// showSignMemInfo fills it and calls initNavi.
		setDisplayMode();
		openSplash();
		showSignMemInfo();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A new database handle on every start pairs with the close in onStop. The loaders run
		// here, so the list and totals are rebuilt each time the screen becomes visible.
		signDb = new RecordDb(this);

		if (tranType == 100) {
			companyLoad();
		} else {
			load();
		}

	}

	@Override
	protected void onStop() {
		// Closed before super.onStop. The handle is not set to null, but the next onStart replaces
		// it before any query runs.
		if (signDb != null) {
			signDb.close();
		}
		super.onStop();
	}
}
