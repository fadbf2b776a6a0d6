/*
 * Shows a sales summary screen that counts and sums credit and cash records from RecordDb. The
 * records are split into approvals, cancels and net totals, with a grand total at the bottom. The
 * SearchType extra picks the period: 1 is one day and 2 is one month, both steppable with the
 * arrow buttons, while 3 is a fixed range read from the StartDay and SndDay extras. onCreate
 * builds every view in code, onStart opens the database and runs refreshAll, and onStop closes it
 * again. refreshAll runs the query methods, which fill shared count and sum fields, before the
 * total methods read those fields. The detail buttons open InquiryDetail for the same period.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.applink.RecordDb;
import com.dranodex.secapps.util.DateUtil;
import com.dranodex.secapps.util.FontHelper;
import com.dranodex.secapps.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InquiryTranList extends NavigableActivity {

    /**
     * Holds every cell of the summary; it is created in openSplash and filled by buildViews, so
     * openSplash must run first.
     */
    private RelativeLayout layoutContainer = null;
    private RelativeLayout.LayoutParams containerParams = null;

    /**
     * Shows the selected day or month, or for SearchType 3 the fixed range text that buildViews
     * sets once.
     */
    private TextView dateText = null;

    /**
     * Count and amount labels for the approval, cancel and total rows of each type; buildViews
     * assigns them and every refresh rewrites them.
     */
    private TextView creditApprovalCount = null;
    private TextView creditApprovalAmount = null;
    private TextView creditCancelCount = null;
    private TextView creditCancelAmount = null;
    private TextView creditTotalCount = null;
    private TextView creditTotalAmount = null;
    private TextView cashApprovalCount = null;
    private TextView cashApprovalAmount = null;
    private TextView cashCancelCount = null;
    private TextView cashCancelAmount = null;
    private TextView cashTotalCount = null;
    private TextView cashTotalAmount = null;
    private TextView grandTotalText = null;

    /**
     * Kept so that range mode can hide the arrows, since a fixed range cannot be stepped.
     */
    private Button prevButton = null;
    private Button nextButton = null;
    /**
     * Shown only when its type has at least one approval or cancel; updateCreditTotals and
     * updateCashTotals toggle them.
     */
    private Button creditDetailButton = null;
    private Button cashDetailButton = null;

    /**
     * Opened in onStart and closed in onStop; the four sum methods do nothing while it is null.
     */
    private RecordDb tranDb = null;

    /**
     * Formats dates for the approvalDate filter as yyyyMMdd, yyyyMM or yyyyMMddHHmmss, depending
     * on searchType.
     */
    private SimpleDateFormat queryDateFormat = null;

    /**
     * selectedDate is the stepped day or month for types 1 and 2; startDate and endDate bound the
     * range for type 3.
     */
    private Date selectedDate = null;
    private Date startDate = null;
    private Date endDate = null;

    /**
     * Positive sums and counts from the last refresh. The query methods write them and the total
     * methods read them; cancel sums stay positive and are subtracted later.
     */
    private int creditApprovalSum = 0;
    private int creditApprovalTotalCount = 0;
    private int creditCancelSum = 0;
    private int creditCancelTotalCount = 0;
    private int cashApprovalSum = 0;
    private int cashApprovalTotalCount = 0;
    private int cashCancelSum = 0;
    private int cashCancelTotalCount = 0;

    /**
     * Display pattern for dateText: yyyy/MM in month mode, yyyy/MM/dd otherwise.
     */
    private String datePattern = null;
    /**
     * 1 selects a day, 2 a month and 3 a fixed range; buildNavBar reads it from the intent.
     */
    private int searchType = 1;

    private void buildNavBar() {
        // A missing SearchType extra falls back to 1, the daily view.
        searchType = getIntent().getIntExtra("SearchType", 1);
    }

    /**
     * Lays out the screen from top to bottom in design units multiplied by getScale(), then picks
     * the date formats for searchType. The date bar takes 106 units and each type title advances
     * 101. Each of a type's three rows advances 91. So the credit title sits at 106 with rows at
     * 207, 298 and 389, the cash title at 480 with rows at 581, 672 and 763, and the grand total
     * cell at 854.
     */
    private void buildViews() {

        // Parallel arrays: index 0 builds the credit block and index 1 the cash block. The detail
        // button ids 1100 and 1101 are the ones onClick switches on.
        final int[] arrayTypeIds = {R.drawable.ic_title_credit, R.drawable.ic_title_cash};
        final int[] arrayDeteilId = {1100, 1101};
        // Row labels and backgrounds for approval, cancel and total, in the same order as the
        // count and amount arrays are indexed.
        final String[] arrStrTitle = {"승인", "취소", "합계"};
        final int[] arrayBgId = {R.drawable.bg_inq_app_cell, R.drawable.bg_inq_can_cell, R.drawable.bg_inq_sum_cell};

        TextView[] arrayCountText = new TextView[arrayBgId.length];
        TextView[] arrayAmountText = new TextView[arrayBgId.length];

        int iRelativeTop = 0;

        //일자 이동
        RelativeLayout layoutDate = new RelativeLayout(this);
        layoutDate.setBackgroundResource(R.drawable.bg_inq_date_cell);

        RelativeLayout.LayoutParams paramsDate = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsDate.width = (int) (800 * getScale());
        paramsDate.height = (int) (106 * getScale());

        layoutContainer.addView(layoutDate, paramsDate);


        //prev
        Button btnPrebio = new Button(this);
        btnPrebio.setBackgroundResource(R.drawable.selector_btn_arrow_pre);
        // Ids 1000 and 1001 are the ones onClick treats as previous and next.
        btnPrebio.setId(1000);
        btnPrebio.setOnClickListener(clickListener);

        RelativeLayout.LayoutParams paramsPrev = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        paramsPrev.topMargin = (int) (25 * getScale());
        paramsPrev.leftMargin = (int) (42 * getScale());
        paramsPrev.width = (int) (62 * getScale());
        paramsPrev.height = (int) (62 * getScale());

        layoutDate.addView(btnPrebio, paramsPrev);
        prevButton = btnPrebio;


        //next
        Button btnNext = new Button(this);
        btnNext.setBackgroundResource(R.drawable.selector_btn_arrow_next);
        btnNext.setId(1001);
        btnNext.setOnClickListener(clickListener);

        RelativeLayout.LayoutParams paramsNext = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        paramsNext.topMargin = (int) (25 * getScale());
        paramsNext.leftMargin = (int) (685 * getScale());
        paramsNext.width = (int) (62 * getScale());
        paramsNext.height = (int) (62 * getScale());
        layoutDate.addView(btnNext, paramsNext);

        nextButton = btnNext;

        // date
        TextView textShowDate = new TextView(this);
        textShowDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, (45 * getScale()));
        textShowDate.setGravity(Gravity.CENTER);
        textShowDate.setTextColor(Color.WHITE);

        RelativeLayout.LayoutParams paramsTextDate = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        paramsTextDate.topMargin = (int) (25 * getScale());
        // The text spans the full 800-unit width with centered gravity, so the date sits between
        // the two arrows.
        paramsTextDate.width = (int) (800 * getScale());
        paramsTextDate.height = (int) (62 * getScale());

        layoutDate.addView(textShowDate, paramsTextDate);

        dateText = textShowDate;

        // Everything below starts after the 106-unit date bar.
        iRelativeTop += (106);
        for (int j = 0; j < arrayTypeIds.length; j++) {

            RelativeLayout layoutTitl = new RelativeLayout(this);
            layoutTitl.setBackgroundResource(R.drawable.bg_inq_tran_type_cell);
            // 신용, 현금 타이틀
            RelativeLayout.LayoutParams paramsTitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            paramsTitle.topMargin = (int) (iRelativeTop * getScale());
            paramsTitle.width = (int) (800 * getScale());
            paramsTitle.height = (int) (100 * getScale());

            // Advances past the 100-unit title plus a 1-unit gap before the rows are placed.
            iRelativeTop += (1 + 100);
            layoutContainer.addView(layoutTitl, paramsTitle);

            TextView textTitl = new TextView(this);
            textTitl.setBackgroundResource(arrayTypeIds[j]);

            RelativeLayout.LayoutParams paramsImg = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            paramsImg.topMargin = (int) (10 * getScale());
            paramsImg.leftMargin = (int) (32 * getScale());
            paramsImg.width = (int) (421 * getScale());
            paramsImg.height = (int) (85 * getScale());

            layoutTitl.addView(textTitl, paramsImg);

            // detail 버튼
            Button btnDetail = new Button(this);
            btnDetail.setBackgroundResource(R.drawable.selector_btn_detail);
            btnDetail.setId(arrayDeteilId[j]);
            btnDetail.setOnClickListener(clickListener);

            RelativeLayout.LayoutParams paramsDetail = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            paramsDetail.topMargin = (int) (14 * getScale());
            paramsDetail.leftMargin = (int) (575 * getScale());
            paramsDetail.width = (int) (201 * getScale());
            paramsDetail.height = (int) (79 * getScale());

            layoutTitl.addView(btnDetail, paramsDetail);
            if (arrayDeteilId[j] == 1100) {
                creditDetailButton = btnDetail;
            } else if (arrayDeteilId[j] == 1101) {
                cashDetailButton = btnDetail;
            }

            for (int k = 0; k < arrayBgId.length; k++) {
                // 승인, 취소, 합계 행
                RelativeLayout layoutContent = new RelativeLayout(this);
                layoutContent.setBackgroundResource(arrayBgId[k]);

                RelativeLayout.LayoutParams paramsContent = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                paramsContent.topMargin = (int) (iRelativeTop * getScale());
                paramsContent.width = (int) (800 * getScale());
                paramsContent.height = (int) (100 * getScale());

                // The next row begins 91 units lower even though this row is laid out 100 units
                // tall.
                iRelativeTop += (1 + 90);
                layoutContainer.addView(layoutContent, paramsContent);

                // Approval and cancel rows use gray text; the total row, index 2, uses black.
                int iColorTemp = Color.GRAY;
                if (k == 2)
                    iColorTemp = Color.BLACK;
                Logger.log("iColorTemp = " + iColorTemp);

                // 승인, 취소, 합계
                TextView textTitleTemp = new TextView(this);
                textTitleTemp.setTextSize(TypedValue.COMPLEX_UNIT_PX, (45 * getScale()));
                textTitleTemp.setTextColor(iColorTemp);
                textTitleTemp.setGravity(Gravity.CENTER);
                textTitleTemp.setText(arrStrTitle[k]);

                RelativeLayout.LayoutParams paramsTitle2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                paramsTitle2.topMargin = (int) (20 * getScale());
                paramsTitle2.leftMargin = (int) (30 * getScale());
                paramsTitle2.width = (int) (100 * getScale());
                paramsTitle2.height = (int) (50 * getScale());

                layoutContent.addView(textTitleTemp, paramsTitle2);

                // 승인, 취소, 합계_건수
                arrayCountText[k] = new TextView(this);
                arrayCountText[k].setTextSize(TypedValue.COMPLEX_UNIT_PX, (45 * getScale()));
                arrayCountText[k].setTextColor(iColorTemp);
                arrayCountText[k].setGravity(Gravity.CENTER);
                // Placeholder text until refreshAll writes real counts and amounts.
                arrayCountText[k].setText("0건");

                RelativeLayout.LayoutParams paramsTxCount = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                paramsTxCount.topMargin = (int) (20 * getScale());
                paramsTxCount.leftMargin = (int) (250 * getScale());
                paramsTxCount.width = (int) (150 * getScale());
                paramsTxCount.height = (int) (50 * getScale());
                layoutContent.addView(arrayCountText[k], paramsTxCount);

                // 승인, 취소, 합계_금액
                arrayAmountText[k] = new TextView(this);
                arrayAmountText[k].setTextSize(TypedValue.COMPLEX_UNIT_PX, (45 * getScale()));
                arrayAmountText[k].setTextColor(iColorTemp);
                arrayAmountText[k].setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                arrayAmountText[k].setText("0원");

                RelativeLayout.LayoutParams paramsTxAmount = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                paramsTxAmount.topMargin = (int) (20 * getScale());
                paramsTxAmount.leftMargin = (int) (500 * getScale());
                paramsTxAmount.width = (int) (270 * getScale());
                paramsTxAmount.height = (int) (50 * getScale());

                layoutContent.addView(arrayAmountText[k], paramsTxAmount);
            }

            // Both passes reuse the count and amount arrays. The labels must be copied to the
            // fields here, before the cash pass overwrites the array slots.
            if (j == 0) {
                creditApprovalCount = arrayCountText[0];
                creditCancelCount = arrayCountText[1];
                creditTotalCount = arrayCountText[2];
                creditApprovalAmount = arrayAmountText[0];
                creditCancelAmount = arrayAmountText[1];
                creditTotalAmount = arrayAmountText[2];
            } else {
                cashApprovalCount = arrayCountText[0];
                cashCancelCount = arrayCountText[1];
                cashTotalCount = arrayCountText[2];
                cashApprovalAmount = arrayAmountText[0];
                cashCancelAmount = arrayAmountText[1];
                cashTotalAmount = arrayAmountText[2];
            }

        }

        //총계
        RelativeLayout layoutTotal = new RelativeLayout(this);
        layoutTotal.setBackgroundResource(R.drawable.bg_inq_total_cell);

        RelativeLayout.LayoutParams paramsTotal = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        paramsTotal.topMargin = (int) (iRelativeTop * getScale());
        paramsTotal.width = (int) (800 * getScale());
        paramsTotal.height = (int) (250 * getScale());

        layoutContainer.addView(layoutTotal, paramsTotal);

        TextView txTotal = new TextView(this);
        txTotal.setTextSize(TypedValue.COMPLEX_UNIT_PX, (45 * getScale()));
        txTotal.setTextColor(Color.WHITE);
        txTotal.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        txTotal.setText("매출 총계");

        RelativeLayout.LayoutParams paramsTotalTitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        paramsTotalTitle.leftMargin = (int) (15 * getScale());
        paramsTotalTitle.width = (int) (400 * getScale());
        paramsTotalTitle.height = (int) (100 * getScale());

        layoutTotal.addView(txTotal, paramsTotalTitle);

        grandTotalText = new TextView(this);
        grandTotalText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (45 * getScale()));
        grandTotalText.setTextColor(Color.WHITE);
        grandTotalText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        grandTotalText.setText("0원");

        RelativeLayout.LayoutParams paramsTotalAmount = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        paramsTotalAmount.topMargin = (int) (140 * getScale());
        paramsTotalAmount.leftMargin = (int) (10 * getScale());
        paramsTotalAmount.width = (int) (780 * getScale());
        paramsTotalAmount.height = (int) (100 * getScale());

        layoutTotal.addView(grandTotalText, paramsTotalAmount);

        // Both range ends default to now; only SearchType 3 replaces them.
        startDate = new Date();
        endDate = new Date();
        // SearchType 1 formats the day as eight digits, so a LIKE on that prefix plus % matches
        // every approvalDate of that day. SearchType 2 uses six digits to match the whole month.
        // Any other value leaves both formats null.
        switch (searchType) {
            case (1): {
                datePattern = "yyyy/MM/dd";
                queryDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
            }
            break;
            case (2): {
                datePattern = "yyyy/MM";
                queryDateFormat = new SimpleDateFormat("yyyyMM", Locale.KOREA);
            }
            break;
            // In range mode the arrows are hidden and the extras are parsed as yyyyMMddHHmmss.
            // dateText then shows both ends in a smaller font. A parse failure is only logged,
            // which leaves any unparsed bound at now and dateText empty.
            case (3): {
                datePattern = "yyyy/MM/dd";
                queryDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
                prevButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                try {
                    startDate = queryDateFormat.parse(getExtraString("StartDay"));
                    endDate = queryDateFormat.parse(getExtraString("SndDay"));
                    dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (35 * getScale()));
                    dateText.setText(DateUtil.formatDisplayDate(getExtraString("StartDay")) + " ~ " + DateUtil.formatDisplayDate(getExtraString("SndDay")));
                } catch (ParseException e) {
                    Logger.logException(e);
                }
            }
        }

        // Called last, once every view of the screen has been added.
        FontHelper.applyFont(this, "fonts/Daum_SemiBold.ttf");
    }

    /**
     * Order matters here. Each sum method must fill its fields before the matching update method
     * reads them, and updateGrandTotal reads all four sums.
     */
    private void refreshAll() {

        Logger.log("****************************************");
        Logger.log("Inq date = " + DateUtil.format(datePattern));
        Logger.log("mSearchType = " + searchType);
        Logger.log("mDBTran = " + tranDb);

        sumCreditApproved();
        sumCreditCanceled();
        updateCreditTotals();

        sumCashApproved();
        sumCashCanceled();
        updateCashTotals();

        updateGrandTotal();
    }

    /**
     * Counts and sums credit approvals, which are records with type=1 and remove=0, then writes
     * the approval row. For SearchType 3 the filter is a BETWEEN over the formatted bounds;
     * otherwise it is a prefix LIKE on the formatted selectedDate. If querySign returns null, the
     * labels and fields keep their previous values.
     */
    private void sumCreditApproved() {

        if (tranDb == null)
            return;

        Cursor cursor = null;
        int iSum = 0;
        int iCount = 0;
        String strWhere = null;
        String strType = "";

        if (searchType == 3) {
            strWhere = "approvalDate BETWEEN '" + queryDateFormat.format(startDate) + "' AND '" + queryDateFormat.format(endDate) + "' AND type=1 AND remove=" + 0;
        } else {
            strWhere = "approvalDate like '" + queryDateFormat.format(selectedDate) + "%' and " + "type=1 AND remove=" + 0;
        }
        Logger.log("strWhere = " + strWhere);

        cursor = tranDb.querySign("Sign", strWhere);

        if (cursor != null) {
            try {
                iCount = cursor.getCount();
                creditApprovalCount.setText(iCount + "건");
                creditApprovalTotalCount = iCount;

                // The do-while reads the current row before moving, so it relies on querySign
                // returning the cursor already on its first row. The count check keeps an empty
                // cursor from being read.
                if (iCount > 0) {
                    do {
                        // Column 6 holds the amount and goes through Logger.toNumeric before
                        // parsing. A value that Integer.parseInt rejects throws out of the method,
                        // and the finally still closes the cursor.
                        String tmpStr = Logger.toNumeric(cursor.getString(6));
                        strType = cursor.getString(29);

                        iSum += Integer.parseInt(tmpStr);
                    } while (cursor.moveToNext());
                }

                creditApprovalAmount.setText(Logger.formatAmount(iSum) + "원");
                creditApprovalSum = iSum;
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Same query as sumCreditApproved but with remove=1, which this screen counts as a cancel. The
     * sum stays positive in creditCancelSum, and only the label gets a minus sign. The sign
     * appears only when at least one record exists, so an empty result shows 0 without a sign.
     */
    private void sumCreditCanceled() {

        if (tranDb == null)
            return;

        Cursor cursor = null;
        int iSum = 0;
        int iCount = 0;
        String strWhere = null;
        String strType = "";

        if (searchType == 3) {
            strWhere = "approvalDate BETWEEN '" + queryDateFormat.format(startDate) + "' AND '"
                    + queryDateFormat.format(endDate) + "' AND " + "type=1 and remove=1";
        } else {
            strWhere = "approvalDate like '" + queryDateFormat.format(selectedDate) + "%' and " + "type=1 and remove=1";
        }
        cursor = tranDb.querySign("Sign", strWhere);

        if (cursor != null) {
            try {
                iCount = cursor.getCount();
                creditCancelCount.setText(iCount + "건");
                creditCancelTotalCount = iCount;

                if (iCount > 0) {
                    do {
                        String tmpStr = Logger.toNumeric(cursor.getString(6));
                        strType = cursor.getString(29);
                        iSum += Integer.parseInt(tmpStr);
                    } while (cursor.moveToNext());
                    creditCancelAmount.setText("-" + Logger.formatAmount(iSum) + "원");
                } else
                    creditCancelAmount.setText(Logger.formatAmount(0) + "원");

                creditCancelSum = iSum;
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Counts cash approvals: type=2 and remove=0. Unlike the credit methods, column 6 is parsed
     * directly without Logger.toNumeric, so any character Integer.parseInt rejects makes it throw.
     */
    private void sumCashApproved() {

        if (tranDb == null)
            return;

        Cursor cursor = null;
        int iSum = 0;
        int iCount = 0;
        String strWhere = null;

        if (searchType == 3) {
            strWhere = "approvalDate BETWEEN " + queryDateFormat.format(startDate) + " AND "
                    + queryDateFormat.format(endDate) + " AND type=2 AND remove=" + 0;
        } else {
            strWhere = "approvalDate like '" + queryDateFormat.format(selectedDate) + "%' and type=2 AND remove=" + 0;
        }
        cursor = tranDb.querySign("Sign", strWhere);

        if (cursor != null) {
            try {
                iCount = cursor.getCount();
                cashApprovalCount.setText(iCount + "건");
                cashApprovalTotalCount = iCount;

                if (iCount > 0) {
                    do {
                        iSum += Integer.parseInt(cursor.getString(6));
                    } while (cursor.moveToNext());
                }
                cashApprovalAmount.setText(Logger.formatAmount(iSum) + "원");
                cashApprovalSum = iSum;
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Counts cash cancels: type=2 and remove=1, with the same sign handling as sumCreditCanceled.
     */
    private void sumCashCanceled() {

        if (tranDb == null)
            return;

        Cursor cursor = null;
        String strWhere = null;
        int iSum = 0;
        int iCount = 0;

        if (searchType == 3) {
            strWhere = "approvalDate BETWEEN " + queryDateFormat.format(startDate) + " AND "
                    + queryDateFormat.format(endDate) + " AND type=2 and remove=1";
        } else {
            strWhere = "approvalDate like '" + queryDateFormat.format(selectedDate) + "%' and type=2 and remove=1";
        }
        cursor = tranDb.querySign("Sign", strWhere);

        if (cursor != null) {
            try {
                iCount = cursor.getCount();
                cashCancelCount.setText(iCount + "건");
                cashCancelTotalCount = iCount;
                if (iCount > 0) {
                    do {
                        iSum += Integer.parseInt(cursor.getString(6));
                    } while (cursor.moveToNext());
                    cashCancelAmount.setText("-" + Logger.formatAmount(iSum) + "원");

                } else
                    cashCancelAmount.setText(Logger.formatAmount(0) + "원");

                cashCancelSum = iSum;
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * The net row is approvals minus cancels. For example, 3 approvals totaling 30000 and 1 cancel
     * of 10000 give 2 and 20000.
     */
    private void updateCreditTotals() {

        int iCount = creditApprovalTotalCount - creditCancelTotalCount;
        long lAmount = creditApprovalSum - creditCancelSum;

        creditTotalCount.setText(String.valueOf(iCount) + "건");
        creditTotalAmount.setText(Logger.formatAmount(lAmount) + "원");

        // The detail button appears when either count is non-zero, even if the net count works out
        // to 0.
        if (creditApprovalTotalCount > 0 || creditCancelTotalCount > 0)
            creditDetailButton.setVisibility(View.VISIBLE);
        else
            creditDetailButton.setVisibility(View.GONE);
    }

    private void updateCashTotals() {

        int iCount = cashApprovalTotalCount - cashCancelTotalCount;
        int iAmount = cashApprovalSum - cashCancelSum;

        cashTotalCount.setText(String.valueOf(iCount) + "건");
        cashTotalAmount.setText(Logger.formatAmount(iAmount) + "원");

        // Same rule as the credit block: any cash approval or cancel shows the button.
        if (cashApprovalTotalCount > 0 || cashCancelTotalCount > 0)
            cashDetailButton.setVisibility(View.VISIBLE);
        else
            cashDetailButton.setVisibility(View.GONE);
    }

    /**
     * Adds both net amounts; for example, a credit net of 20000 and a cash net of 5000 show 25000.
     */
    private void updateGrandTotal() {

        long TotalSum = (creditApprovalSum - creditCancelSum) + (cashApprovalSum - cashCancelSum);
        grandTotalText.setText(Logger.formatAmount(TotalSum) + "원");
    }

    /**
     * Creates the container below a 106-unit top margin with a fixed 1100-unit height and adds it
     * to rootLayout from NavigableActivity. buildViews needs this container to exist.
     */
    protected void openSplash() {
        layoutContainer = new RelativeLayout(this);
        containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (containerParams != null) {
            containerParams.topMargin = (int) (106 * getScale());
            containerParams.height = (int) (1100 * getScale());
        }

        rootLayout.addView(layoutContainer, containerParams);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // buildNavBar must come first so that buildViews sees searchType, and openSplash must
        // precede buildViews. selectedDate is set only afterwards, when showDate writes the day or
        // month text.
        super.onCreate(savedInstanceState);
        setTitle("거래 내역 조회");

        buildNavBar();
        openSplash();
        buildViews();

        selectedDate = new Date();
        showDate(selectedDate);
    }

    @Override
    protected void onStart() {
        // A new RecordDb is opened on every start, so returning from InquiryDetail requeries and
        // refreshes all totals.
        tranDb = new RecordDb(this);
        refreshAll();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Closes the database opened in onStart, so the next start opens a fresh one.
        if (tranDb != null) {
            tranDb.close();
        }
        super.onStop();
    }

    @SuppressLint("SimpleDateFormat")
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @SuppressWarnings("deprecation")
        @SuppressLint("SimpleDateFormat")
        @Override
        public void onClick(View v) {
            Logger.logActivity(getActivity());

            switch (v.getId()) {
                case (1000): {

                    if (searchType == 1) {
                        // Date normalizes out-of-range values, so stepping back from day 1 lands
                        // on the last day of the previous month.
                        selectedDate.setDate(selectedDate.getDate() - 1);
                    } else if (searchType == 2) {
                        // Moving to day 1 first keeps the month step from overflowing. Without it,
                        // stepping from a 31st into a shorter month would roll into the month
                        // after.
                        selectedDate.setDate(1);
                        selectedDate.setMonth(selectedDate.getMonth() - 1);
                    }

                }
                break;
                case (1001): {
                    if (searchType == 1) {
                        selectedDate.setDate(selectedDate.getDate() + 1);
                    } else if (searchType == 2) {
                        selectedDate.setDate(1);
                        selectedDate.setMonth(selectedDate.getMonth() + 1);
                    }
                }
                break;
                case (1100): {

                    SimpleDateFormat simpleDateFomat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
                    Intent intent = new Intent(getActivity(), InquiryDetail.class);
                    intent.putExtra("SearchType", searchType);
                    intent.putExtra("tranType", 100);

                    // Day and month modes both pass selectedDate as a full yyyyMMdd day. Range
                    // mode passes both bounds formatted as yyMMddHHmmss.
                    if (searchType == 1 || searchType == 2) {
                        intent.putExtra("SelectDay", simpleDateFomat.format(selectedDate));
                        startActivity(intent);
                        return;
                    } else if (searchType == 3) {
                        intent.putExtra("StartDay", DateUtil.formatDate(startDate, "yyMMddHHmmss"));
                        intent.putExtra("SndDay", DateUtil.formatDate(endDate, "yyMMddHHmmss"));
                        startActivity(intent);
                        return;
                    }
                    // Reached only for a searchType other than 1, 2 or 3, which launches the
                    // detail screen with no date extras.
                    startActivity(intent);
                    return;
                }
                case (1101): {
                    SimpleDateFormat simpleDateFomat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
                    Intent intent = new Intent(getActivity(), InquiryDetail.class);
                    intent.putExtra("SearchType", searchType);
                    // Same launch as the credit button, but with tranType 101 instead of 100.
                    intent.putExtra("tranType", 101);

                    if (searchType == 1 || searchType == 2) {
                        intent.putExtra("SelectDay", simpleDateFomat.format(selectedDate));
                        startActivity(intent);
                        return;
                    } else if (searchType == 3) {
                        intent.putExtra("StartDay", DateUtil.formatDate(startDate, "yyMMddHHmmss"));
                        intent.putExtra("SndDay", DateUtil.formatDate(endDate, "yyMMddHHmmss"));

                        startActivity(intent);
                        return;
                    }
                    startActivity(intent);

                    return;
                }
                default:
                    return;
            }
            // Only the two arrow cases reach this point.
            showDate(selectedDate);
            refreshAll();
        }

    };

    /**
     * Callers pass selectedDate, which is what gets formatted with datePattern. In range mode the
     * range text set in buildViews is left untouched.
     */
    private void showDate(Date aDate) {

        if (aDate == null)
            return;

        if (searchType != 3) {
            dateText.setText(DateUtil.formatDate(selectedDate, datePattern));
        }
    }

}
