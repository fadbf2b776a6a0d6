/*
 * Shows the stored verification records as a scrolling, two-line-per-record table under a fixed
 * header. onCreate sets up the screen in a required order: openSplash adds a white content area to
 * rootLayout, buildNavBar fills it with the header and an empty ScrollView, loadRecords queries
 * RecordDb, and addRecordRow appends one row per record. contentLayout, listLayout and rowOffset
 * are the state passed between these steps. Every size and margin is a design unit multiplied by
 * getScale() and truncated to int.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dranodex.secapps.util.DateUtil;
import com.dranodex.secapps.util.FontHelper;
import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.applink.RecordDb;
import com.dranodex.secapps.mobileterminalsolution.applink.TranRecord;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;

import java.util.List;

public class VerifyResultList extends NavigableActivity {
    /**
     * Created in onCreate. It is closed right after the query in loadRecords, and again in onStop.
     */
    private RecordDb historyLoader = null;
    private RelativeLayout contentLayout = null;
    private RelativeLayout.LayoutParams contentParams = null;
    /**
     * Stays null when loadRecords returns early; onCreate checks for that before building rows.
     */
    List<TranRecord> records = null;
    private RelativeLayout listLayout = null;
    private ScrollView scrollView = null;
    /**
     * Top of the next row in the list, in unscaled design units. buildNavBar sets it to 1 and each
     * addRecordRow adds 100.
     */
    private int rowOffset = 0;

    /**
     * Builds one row from a record, with the date filling the full height on the left and the
     * right-aligned result at 600. At 300 it stacks the device name in the top half and the serial
     * number in the bottom half. It needs listLayout, so buildNavBar must have run first.
     */
    private void addRecordRow(TranRecord r)
    {
        RelativeLayout row = new RelativeLayout(this);
        row.setBackgroundResource(R.drawable.selector_btn_cell);
        row.setTag(r);

        TextView txtDate = new TextView(this);
        String formattedDate = DateUtil.formatDisplay(r.date);
        // COMPLEX_UNIT_PX makes the size raw pixels, so only getScale() changes it: a scale of 2
        // gives 70 px.
        txtDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35.0f * getScale());
        txtDate.setTypeface(FontHelper.loadNanumGothicCodingBold(getActivity()));
        txtDate.setTextColor(Color.BLACK);
        txtDate.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        txtDate.setText(formattedDate);
        txtDate.setTag("ignoreFontApply");

        RelativeLayout.LayoutParams rootParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootParams1.leftMargin    = (int) (30  * getScale());
        rootParams1.width        = (int) (250  * getScale());
        rootParams1.height       = (int) (100 * getScale());
        row.addView(txtDate, rootParams1);

        TextView txtDevice = new TextView(this);
        txtDevice.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35.0f * getScale());
        txtDevice.setTypeface(FontHelper.loadNanumGothicCodingBold(getActivity()));
        txtDevice.setTextColor(Color.BLACK);
        txtDevice.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        txtDevice.setText(r.deviceName);
        txtDevice.setTag("ignoreFontApply");

        RelativeLayout.LayoutParams rootParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootParams2.leftMargin    = (int) (300  * getScale());
        rootParams2.width        = (int) (250  * getScale());
        // Height 50 of a 100-tall row keeps the device name in the top half, leaving the bottom
        // half for the serial number.
        rootParams2.height       = (int) (50 * getScale());
        row.addView(txtDevice, rootParams2);

        // "Y" marks a successful verification
        String resultText = (r.result.equals("Y") == true) ? "성공" : "실패";
        TextView txtResult = new TextView(this);
        txtResult.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35.0f * getScale());
        txtResult.setTypeface(FontHelper.loadNanumGothicCodingBold(getActivity()));
        txtResult.setTextColor(Color.BLACK);
        txtResult.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        txtResult.setText(resultText);
        txtResult.setTag("ignoreFontApply");

        RelativeLayout.LayoutParams rootParams3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootParams3.leftMargin    = (int) (600  * getScale());
        rootParams3.width        = (int) (100  * getScale());
        rootParams3.height       = (int) (100 * getScale());
        row.addView(txtResult, rootParams3);

        TextView txtApprovalNum = new TextView(this);
        txtApprovalNum.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35.0f * getScale());
        txtApprovalNum.setTypeface(FontHelper.loadNanumGothicCodingBold(getActivity()));
        txtApprovalNum.setTextColor(Color.RED);
        txtApprovalNum.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        txtApprovalNum.setText(r.serialNumber);
        txtApprovalNum.setTag("ignoreFontApply");

        RelativeLayout.LayoutParams rootParams4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin of 50 puts the serial number directly under the device name, matching the
        // header's layout.
        rootParams4.topMargin    = (int) (50  * getScale());
        rootParams4.leftMargin    = (int) (300  * getScale());
        rootParams4.width        = (int) (250  * getScale());
        rootParams4.height       = (int) (50 * getScale());
        row.addView(txtApprovalNum, rootParams4);

        // Rows are stacked 100 units apart inside the scrolling list
        RelativeLayout.LayoutParams listRowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Because rowOffset starts at 1, the third record gets 201 units; at scale 1.5 that is
        // (int) 301.5 = 301 px.
        listRowParams.topMargin    = (int) (rowOffset  * getScale());
        listRowParams.width        = (int) (800  * getScale());
        listRowParams.height       = (int) (100 * getScale());
        // Advanced only after the margin is read, so each row uses the offset left by the row
        // before it.
        rowOffset += 100;

        listLayout.addView(row, listRowParams);

        // Runs after every row, not once after the loop in onCreate.
        FontHelper.applyDefaultFont(this);
    }

    /**
     * Builds the header and the empty scrolling list inside contentLayout, so openSplash must run
     * first. The header columns use the same margins as the row columns so they line up.
     */
    private void buildNavBar()
    {
        RelativeLayout navBarLayout = new RelativeLayout(this);
        navBarLayout.setBackgroundResource(R.drawable.bg_inq_tran_type_cell);

        RelativeLayout.LayoutParams rootParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootParams1.topMargin    = (int) (0 * getScale());
        rootParams1.width        = (int) (800 * getScale());
        rootParams1.height       = (int) (100 * getScale());
        // The header occupies the top 100 units of contentLayout, at the same 800 width as the
        // list and its rows.
        contentLayout.addView(navBarLayout, rootParams1);

        // The header is 100 tall, so the list starts 7 units below it. 107 + 940 = 1047, which
        // fits inside the 1100-tall contentLayout.
        int listTopMargin = 106 + 1;
        TextView txtDate = new TextView(this);
        txtDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35.0f * getScale());
        txtDate.setTextColor(Color.WHITE);
        txtDate.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        txtDate.setText("일자");

        RelativeLayout.LayoutParams rootParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootParams2.leftMargin    = (int) (30  * getScale());
        rootParams2.width        = (int) (250  * getScale());
        rootParams2.height       = (int) (100 * getScale());
        navBarLayout.addView(txtDate, rootParams2);

        TextView txtDevice = new TextView(this);
        txtDevice.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35.0f * getScale());
        txtDevice.setTextColor(Color.WHITE);
        txtDevice.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        txtDevice.setText("장비명");

        RelativeLayout.LayoutParams rootParams3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootParams3.leftMargin    = (int) (300  * getScale());
        rootParams3.width        = (int) (250  * getScale());
        rootParams3.height       = (int) (50 * getScale());
        navBarLayout.addView(txtDevice, rootParams3);

        TextView txtResult = new TextView(this);
        txtResult.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35.0f * getScale());
        txtResult.setTextColor(Color.WHITE);
        txtResult.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        txtResult.setText("결과");

        RelativeLayout.LayoutParams rootParams4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootParams4.leftMargin    = (int) (600  * getScale());
        rootParams4.width        = (int) (100  * getScale());
        rootParams4.height       = (int) (100 * getScale());
        // Unlike the right-aligned result in each row, the header label is left-aligned.
        navBarLayout.addView(txtResult, rootParams4);

        listLayout = new RelativeLayout(this);
        scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.LTGRAY);
        // The ScrollView gets the single listLayout child, and all rows go into listLayout. With
        // 100-unit rows and a 940-unit viewport, scrolling starts at the tenth row, whose bottom
        // is at 1001.
        scrollView.addView(listLayout);

        TextView txtApprovalNum = new TextView(this);
        txtApprovalNum.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35.0f * getScale());
        // The same column sits in red in the rows and in light red in the header.
        txtApprovalNum.setTextColor(Color.rgb(255, 128, 128));
        txtApprovalNum.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        txtApprovalNum.setText("일련번호");

        RelativeLayout.LayoutParams rootParams5 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootParams5.topMargin    = (int) (50  * getScale());
        rootParams5.leftMargin    = (int) (300  * getScale());
        rootParams5.width        = (int) (250  * getScale());
        rootParams5.height       = (int) (50 * getScale());
        navBarLayout.addView(txtApprovalNum, rootParams5);

        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listParams.topMargin    = (int) (listTopMargin * getScale());
        listParams.width        = (int) (800 * getScale());
        listParams.height       = (int) (940 * getScale());
        // Resets the row position so the first record starts 1 unit below the top of the list.
        rowOffset = 1;

        contentLayout.addView(scrollView, listParams);

        FontHelper.applyDefaultFont(this);
    }

    /**
     * If no store was created, it returns with records still null. Otherwise it takes the list
     * from findVerifies and closes the store, so it runs once per screen.
     */
    private void loadRecords() {
        if(historyLoader == null)
        {
            return;
        }

        records = historyLoader.findVerifies();
        historyLoader.close();
    }

    /**
     * Adds a full-width white area 106 units below the top of rootLayout and 1100 units tall.
     * contentLayout is the parent that buildNavBar adds to.
     */
    protected void openSplash() {
        contentLayout = new RelativeLayout(this);
        contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if(contentParams != null)
        {
            contentParams.topMargin    = (int) (106 * getScale());
            contentParams.height       = (int) (1100 * getScale());
        }
        rootLayout.addView(contentLayout, contentParams);
        contentLayout.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already in place while the base class's
        // onCreate runs.
        super.setHideBackground(true);
        super.onCreate(savedInstanceState);
        setTitle("무결성 내역");

        // The store must exist before loadRecords, which otherwise leaves records null.
        historyLoader = new RecordDb(this);

        // openSplash must come before buildNavBar, which adds into contentLayout.
        openSplash();
        buildNavBar();

        if(historyLoader != null)
        {
            loadRecords();
        }

        // A null or empty result leaves only the header above the empty grey scroll area.
        if(records != null && records.size() != 0)
        {
            for(TranRecord r : records)
            {
                addRecordRow(r);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Only delegates to the base class; no resources are released here.
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // The store is closed here whenever it was created, whether or not loadRecords already
        // closed it.
        if(historyLoader != null)
        {
            historyLoader.close();
        }
        super.onStop();
    }
}
