/*
 * Shows the stored card and cash transactions that match one type name and either a single day or
 * a date range, with a line per row and approval and cancel subtotals, and lets the user reopen a
 * receipt. onCreate reads the intent extras, opens the record database and builds the view tree in
 * scaled design units. It then loads the matching rows of the Sign table into ReceiptAdapter while
 * summing the totals. Tapping a row reloads that full row by its id into signRecord, then either
 * opens a saved receipt image or asks which copy to print and passes the record to ReceiptPrinter.
 * The windowFocused flag is cleared by a tap and restored by window focus changes, so further taps
 * are ignored until focus returns.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.applink.ReceiptPrinter;
import com.dranodex.secapps.mobileterminalsolution.applink.RecordDb;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfo;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfoDao;
import com.dranodex.secapps.mobileterminalsolution.dialog.AlertDialog2;
import com.dranodex.secapps.mobileterminalsolution.dialog.ReceiptDialog;
import com.dranodex.secapps.util.DateUtil;
import com.dranodex.secapps.util.FontHelper;
import com.dranodex.secapps.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class InquiryDetailList extends NavigableActivity {

    /**
     * Static reference to the live screen, set at the end of onCreate and cleared in onDestroy
     * only while it still points to this instance, so destroying an older instance does not clear
     * a newer one.
     */
    private static InquiryDetailList instance;

    private ListView listView;
    private ReceiptAdapter adapter;
    private Typeface typeface;

    /**
     * Summary views created in buildViews and filled at the end of loadList.
     */
    private TextView approvalCountView = null;
    private TextView approvalAmountView = null;
    private TextView cancelCountView = null;
    private TextView cancelAmountView = null;
    private TextView totalAmountView = null;
    private TextView periodView = null;

    /**
     * Tap guard for the list: itemClickListener clears it before opening a dialog, and
     * onWindowFocusChanged sets it from the window's focus state.
     */
    private boolean windowFocused = true;


    /**
     * Running sums over the rows of one loadList call. loadList writes them to the summary views
     * and then zeroes them, so a repeated load does not add onto old figures. Amounts are ints
     * parsed from the money column.
     */
    private int approvalCount = 0;
    private int approvalAmount = 0;
    private int cancelCount = 0;
    private int cancelAmount = 0;
    private int totalAmount = 0;


    /**
     * Opened in onCreate and closed in onStop; loadList does nothing while it is null.
     */
    private RecordDb signDb = null;

    /**
     * Search bounds. Both default to the current time and are replaced by parsed intent values
     * only for search type 3.
     */
    private Date startDate = null;
    private Date endDate = null;

    private RelativeLayout contentLayout = null;
    private RelativeLayout.LayoutParams contentParams = null;


    /**
     * Created only in buildNavBar for search type 3, which is also the only case in which loadList
     * formats dates with it.
     */
    private SimpleDateFormat dateFormat = null;


    private String tranTime = null;
    private String typeName = null;

    /**
     * Compared against "2" in loadList to choose which column typeName is matched against.
     */
    private String tranType = null;

    /**
     * 3 selects a date range from the StartDay and SndDay extras; any other value searches by a
     * tranTime prefix.
     */
    private int searchType = 0;

    private Cursor cursor = null;

    /**
     * Every column of the last tapped Sign row as a string, keyed by column name. It is filled by
     * showReceiptOptions and then read and extended by printReceipt.
     */
    private Map<String,String>signRecord = null;


    /**
     * Given to ReceiptDialog. onResult shows the image-not-found message for whatever result code
     * it receives, and onFinished does nothing.
     */
    private ReceiptDialog.ResultListener receiptImageListener = new ReceiptDialog.ResultListener(){

        @Override
        public void onResult(int resultCode) {
            showTimedMessage("해당 거래 저장 전표 이미지 파일을 찾을 수 없습니다.");
        }

        @Override
        public void onFinished() {

        }
    };


    /**
     * Display values for one list row. amount already carries the won suffix, and pgFiller is the
     * comma-joined text from formatFiller. detailMap keeps the whole source map so a tap can read
     * its ID, index, app_date and tran_type.
     */
    private class ReceiptInfo {
        String receiptNum = null;
        String cardNum = null;
        String resultText = null;
        String confirmNum = null;
        String amount = null;
        String appDate = null;
        String pgFiller = null;

        Map<String, String> detailMap = new HashMap<String, String>();

        @Override
        public String toString() {
            return "Inquiry List info " +
                    " receiptNum = " + receiptNum +
                    ", cardNum = " + cardNum +
                    ", isConfirm = " + resultText +
                    ", confirmNum = " + confirmNum +
                    ", amount = " + amount +
                    ", pgFiller = " + pgFiller;
        }
    }

    /**
     * Caches a row's six text views in the row view's tag, so recycled rows skip the findViewById
     * lookups.
     */
    private class ViewHolder {
        public TextView receiptNumView;
        public TextView cardNumView;
        public TextView confirmView;
        public TextView confirmNumView;
        public TextView amountView;
        public TextView addInfoView;
    }

    /**
     * Holds the rows in load order; a row's position also serves as its item id.
     */
    class ReceiptAdapter extends BaseAdapter {

        private ArrayList<ReceiptInfo> items = new ArrayList<InquiryDetailList.ReceiptInfo>();
        ViewHolder holder;

        /**
         * Returns the source map of the row at pos; an out-of-range pos throws from ArrayList.get.
         */
        public Map<String, String> getDetailMap(int pos) {
            return items.get(pos).detailMap;
        }

        /**
         * Copies the map's values into a new ReceiptInfo and keeps the map itself as detailMap.
         * The money value goes through Logger.formatAmount and gets "원" appended; a missing key
         * leaves the matching field null.
         */
        public void addItem(Map<String, String> item) {
            ReceiptInfo receiptInfo = new ReceiptInfo();
            receiptInfo.receiptNum = item.get("index");
            receiptInfo.cardNum = item.get("card_num");
            receiptInfo.resultText = item.get("result");
            receiptInfo.confirmNum = item.get("approval_num");
            receiptInfo.amount = Logger.formatAmount(item.get("money"))+"원";
            receiptInfo.appDate = item.get("app_date");
            receiptInfo.pgFiller = item.get("pgFiller");
            receiptInfo.detailMap = item;


            items.add(receiptInfo);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        /**
         * Inflates listitem_detail_inquiry only when no recycled view is passed in; otherwise it
         * reuses the holder from the tag. Text, typeface and a size of 30 scaled pixels are then
         * set on every field on each call. The holder field is shared by all calls and only refers
         * to the row currently being bound.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ReceiptInfo cInfo = items.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so the layout root's own layout parameters are not
                // applied by the list.
                convertView = li.inflate(R.layout.listitem_detail_inquiry, null);
                holder.receiptNumView = (TextView) convertView.findViewById(R.id.text_receipt_num);
                holder.cardNumView = (TextView) convertView.findViewById(R.id.text_card_num);
                holder.confirmView = (TextView) convertView.findViewById(R.id.text_confirm);
                holder.confirmNumView = (TextView) convertView.findViewById(R.id.text_confirm_num);
                holder.amountView = (TextView) convertView.findViewById(R.id.text_amount);
                holder.addInfoView = (TextView) convertView.findViewById(R.id.text_add_info);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Shows the receipt number followed by the display form of app_date in brackets, with
            // the first three characters of DateUtil's output dropped.
            holder.receiptNumView.setText(cInfo.receiptNum+"["+DateUtil.formatDisplayDate(cInfo.appDate).substring(3) +"]");
            holder.receiptNumView.setTypeface(typeface);
            holder.receiptNumView.setTextSize(TypedValue.COMPLEX_UNIT_PX,30*getScale());

            holder.cardNumView.setText(cInfo.cardNum);
            holder.cardNumView.setTypeface(typeface);
            holder.cardNumView.setTextSize(TypedValue.COMPLEX_UNIT_PX,30*getScale());

            holder.confirmView.setText(cInfo.resultText);
            holder.confirmView.setTypeface(typeface);
            holder.confirmView.setTextSize(TypedValue.COMPLEX_UNIT_PX,30*getScale());

            holder.confirmNumView.setText(cInfo.confirmNum);
            holder.confirmNumView.setTypeface(typeface);
            holder.confirmNumView.setTextSize(TypedValue.COMPLEX_UNIT_PX,30*getScale());

            holder.amountView.setText(cInfo.amount);
            holder.amountView.setTypeface(typeface);
            holder.amountView.setTextSize(TypedValue.COMPLEX_UNIT_PX,30*getScale());

            holder.addInfoView.setTypeface(typeface);
            holder.addInfoView.setTextSize(TypedValue.COMPLEX_UNIT_PX,30*getScale());
            holder.addInfoView.setText(cInfo.pgFiller);

            return convertView;
        }
    }


    /**
     * Stores the chosen copy as a binary string (1 becomes "1" and 2 becomes "10"), then looks up
     * the store by the record's catid. Nothing is printed when catid is null or empty. When no
     * stored entry matches, a StoreInfo is built from catid alone, typed PG if catid contains "m"
     * and VAN otherwise, with a fixed Korean note as its third value.
     */
    private void printReceipt(int selectedItem) {
        signRecord.put("UES_WANT_PRINT_MODE", Integer.toBinaryString(selectedItem));
        String pgInfo = signRecord.get("catid");
        if(pgInfo != null && pgInfo.length() >= 1) {
            StoreInfoDao storeInfoDao = new StoreInfoDao(getApplicationContext());
            StoreInfo storeInfo = storeInfoDao.findStoreInfo(null, pgInfo);
            // The DAO is closed right after the lookup; the StoreInfo it returned is used
            // afterwards.
            storeInfoDao.close();
            if(storeInfo == null) {
                storeInfo = new StoreInfo();
                storeInfo.setValues(pgInfo.contains("m")? "PG" : "VAN", pgInfo, "앱 내 가맹정보 삭제 됨");
            }

            // On completion the current dialog is dismissed. On error a message with the error
            // code asks the user to retry from the reprint menu.
            new ReceiptPrinter(InquiryDetailList.this,
                    new ReceiptPrinter.PrintCallback() {
                        @Override
                        public void onComplete() {
                            dismissCurrentDialog();
                        }

                        @Override
                        public void onError(int error) {
                            showTimedMessage("프린트 출력 도중 오류가 발생하였습니다. [전표 재인쇄] 메뉴를 통해 다시 시도해 주세요. (오류 코드:" + error + ")");
                        }
                    }, storeInfo).setData(signRecord);
        }
    }

    /**
     * Reloads the tapped row from the Sign table by its _id, so every column is available and not
     * only the list fields. A null orgAmount leads to the saved receipt image; otherwise the user
     * chooses the merchant or customer copy to print.
     */
    private void showReceiptOptions(Map<String, String> detailMap) {

        // ID is the row's _id, which loadList stored as a decimal string; parseInt throws on
        // anything else.
        int index = Integer.parseInt(detailMap.get("ID"));

        RecordDb receiptDb = new RecordDb(this);
        Cursor receiptCursor = receiptDb.querySign("Sign", "_id" + " = " + index);
        // signRecord is replaced only when a row is found; otherwise it keeps whatever the
        // previous tap loaded.
        if (receiptCursor != null && receiptCursor.getCount() != 0) {
            receiptCursor.moveToFirst();
            signRecord = new HashMap<>();
            String[] columns = receiptCursor.getColumnNames();
            // Each column is read with getString, so numeric columns arrive in their text form.
            for (int i = 0; i < columns.length; i++) {
                signRecord.put(columns[i], receiptCursor.getString(i));
            }
        }
        // Both the cursor and this second RecordDb are closed before any dialog is opened.
        if (receiptCursor != null) {
            receiptCursor.close();
        }
        receiptDb.close();
        String orgAmount = signRecord.get("orgAmount");
        // A null orgAmount, whether the value is null or the key is absent, rebuilds the receipt
        // image file name from the tapped row's own data.
        if(orgAmount == null) {
            String dNum = detailMap.get("index");
            // With an app_date laid out as yyyyMMddHHmmss, characters 2 to 7 are the yyMMdd part of
            // the file name.
            String date = detailMap.get("app_date").substring(2, 8);
            String tranType = detailMap.get("tran_type");
            // An empty receipt number is replaced by "XXXX" so the file name keeps that field.
            if (dNum.length() > 0) {
            } else {
                dNum = dNum + "XXXX";
            }
            String strPath;
            // tran_type "1" points at Receipt_Card_ files and any other value at Receipt_Cash_
            // files, both under the app's external Pictures directory.
            if (tranType.equals("1")) {
                strPath = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/"
                        + "Receipt" + "_" + "Card" + "_";
            } else {
                strPath = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/"
                        + "Receipt" + "_" + "Cash" + "_";
            }


            // The name is the prefix, then the yyMMdd part, then the receipt number, then the
            // fixed 5001_ field, each followed by an underscore, and finally .png. For receipt
            // 0012 the tail reads _0012_5001_.png.
            strPath = strPath + date + "_";
            strPath = strPath + dNum + "_";
            strPath = strPath + "5001_" + ".png";

            new ReceiptDialog(InquiryDetailList.this, strPath, receiptImageListener).show();
        } else {
            // The positive button prints the merchant copy with mode 1 and the negative button the
            // customer copy with mode 2.
            new AlertDialog2(InquiryDetailList.this, 3, "출력전표 선택",
                    "전표 타입을 선택해 주세요", "가맹점용", "고객용",
                    new AlertDialog2.OnButtonClickListener() {
                        @Override
                        public void onPositive(int which) {
                            printReceipt(1 );
                        }

                        @Override
                        public void onNegative(int which) {
                            printReceipt(2 );
                        }
                    }).show();
        }
    }

    /**
     * Lets a tap through only while windowFocused is true and clears the flag at once, so later
     * taps are dropped until the window reports focus again.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (windowFocused)
              {
                windowFocused = false;
              } else {
                return;
              }

            Map<String, String> detailMap = adapter.getDetailMap(position);
            showReceiptOptions(detailMap);
        }
    };

    // Splits the PG filler into fixed-width sections and joins the trimmed parts with commas
    private String formatFiller(String strFiller) {
        // Section widths in characters, 210 in all; text past 210 is never read. For an
        // 85-character filler, [0,50) and [50,80) are cut whole; the third section would end at
        // 100, so the tail from 80 is taken and the loop stops. If the length lands exactly on a
        // boundary, say 80, the next pass finds nothing past startIdx and stops without adding a
        // part. Sections that trim to empty add neither text nor a comma.
        int[] fillerSectionSizes = new int[] {50, 30, 20, 20, 40, 50};
        StringBuffer buffer = new StringBuffer();
        boolean endFilter = false;
        int startIdx = 0, endIdx = 0;

        for(int i=0; i < fillerSectionSizes.length; i++) {
            endIdx = startIdx + fillerSectionSizes[i];
            String s = null;
            if(endIdx > strFiller.length()){
                if(strFiller.length() > startIdx)
                    s = strFiller.substring(startIdx);
                endFilter = true;
            } else {
                s = strFiller.substring(startIdx, endIdx);
            }

            if(s != null) {
                s = s.trim();
                if(s.length() > 0) {
                    if(buffer.length() > 0) {
                        buffer.append(",");
                    }
                    buffer.append(s);
                }
            }

            if(endFilter)
                break;
            else
                startIdx += fillerSectionSizes[i];

        }

        return buffer.toString();
    }

    /**
     * Must run after periodView exists, which is why buildViews calls it last. For search type 3
     * it parses both bounds as yyyyMMddHHmmss. A parse failure is only printed and leaves that
     * bound at the current time, while the period text still shows the raw extras through
     * DateUtil. Other search types show tranTime.
     */
    private void buildNavBar() {
        startDate = new Date();
        endDate = new Date();
        if(searchType == 3) {
            dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
            String strStartDate = getIntent().getStringExtra("StartDay");
            String strEndDate = getIntent().getStringExtra("SndDay");

            try {
                startDate = dateFormat.parse(strStartDate);
                endDate = dateFormat.parse(strEndDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Lowers the text size from the 45 set in buildViews to 35 scaled pixels for the
            // two-date range.
            periodView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35*getScale());
            periodView.setText(DateUtil.formatDisplayDate(strStartDate) + " ~ " + DateUtil.formatDisplayDate(strEndDate));
        } else {
            periodView.setText(DateUtil.formatDisplay(tranTime));
        }
    }

    /**
     * Must run before buildViews and loadList, which read searchType, typeName, tranType and
     * tranTime. Missing string extras come back null and SearchType defaults to 0.
     */
    private void readIntentExtras() {
        searchType= getIntent().getIntExtra("SearchType", 0);
        typeName = getIntent().getStringExtra("TypeName");
        tranType = getIntent().getStringExtra("tranType");
        tranTime = getIntent().getStringExtra("tranTime");

        // This typeface is applied to each list row in getView.
        typeface = FontHelper.loadNanumGothicCoding((Context) getActivity());

    }

    /**
     * Lays everything out on an 800-unit-wide design grid, with each size multiplied by
     * getScale(). From the top there is a 106-high period header, a 100-high column title block at
     * 106, the 640-high list and a 250-high totals panel. All of it is added to contentLayout, so
     * openSplash must have run first.
     */
    private void buildViews() {
        int formYPt = 0;

        {
            RelativeLayout tranTypeLayout = new RelativeLayout(this);
            tranTypeLayout.setBackgroundResource(R.drawable.bg_inq_date_cell);
            RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Sizes here are design units; getScale() turns them into pixels, so at a scale of 1.5
            // the 800-unit width becomes 1200.
            infoParams.width = (int)(800*getScale());
            infoParams.height = (int)(106*getScale());
            contentLayout.addView(tranTypeLayout, infoParams);

            periodView = new TextView(this);
            periodView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45*getScale());
            periodView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            periodView.setTextColor(Color.WHITE);
            infoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            infoParams.topMargin = (int)(25*getScale());
            infoParams.width = (int)(800*getScale());
            infoParams.height = (int)(62*getScale());
            tranTypeLayout.addView(periodView, infoParams);
        }

        {
            RelativeLayout receiptTitleLayout = new RelativeLayout(this);
            receiptTitleLayout.setBackgroundResource(R.drawable.bg_inq_tran_type_cell);
            RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            infoParams.topMargin = (int)(106 * getScale());
            infoParams.width = (int)(800*getScale());
            infoParams.height = (int)(100*getScale());
            // 107 + 100 = 207 is the list's top offset, one unit below the title block's bottom
            // edge at 206.
            formYPt += 107 + 100;
            contentLayout.addView(receiptTitleLayout, infoParams);

            TextView receiptNumTitleView = new TextView(this);
            receiptNumTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35*getScale());
            receiptNumTitleView.setTextColor(Color.WHITE);
            receiptNumTitleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            receiptNumTitleView.setText("전표번호");
            infoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            infoParams.leftMargin = (int)(30 * getScale());
            infoParams.width = (int)(200*getScale());
            infoParams.height = (int)(50*getScale());
            receiptTitleLayout.addView(receiptNumTitleView, infoParams);

            TextView cardNumTitleView = new TextView(this);
            cardNumTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35*getScale());
            cardNumTitleView.setTextColor(Color.WHITE);
            cardNumTitleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            cardNumTitleView.setText("카드번호");
            infoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            infoParams.topMargin = (int)(50 * getScale());
            infoParams.leftMargin = (int)(30 * getScale());
            infoParams.width = (int)(200*getScale());
            infoParams.height = (int)(50*getScale());
            receiptTitleLayout.addView(cardNumTitleView, infoParams);

            TextView confirmTitleView = new TextView(this);
            confirmTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35*getScale());
            confirmTitleView.setTextColor(Color.WHITE);
            confirmTitleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            confirmTitleView.setText("승인여부");
            infoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            infoParams.leftMargin = (int)(400 * getScale());
            infoParams.width = (int)(200*getScale());
            infoParams.height = (int)(100*getScale());
            receiptTitleLayout.addView(confirmTitleView, infoParams);

            TextView confirmNumTitleView = new TextView(this);
            confirmNumTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35*getScale());
            confirmNumTitleView.setTextColor(Color.WHITE);
            confirmNumTitleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            confirmNumTitleView.setText("승인번호");
            infoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            infoParams.leftMargin = (int)(600 * getScale());
            infoParams.width = (int)(200*getScale());
            infoParams.height = (int)(50*getScale());
            receiptTitleLayout.addView(confirmNumTitleView, infoParams);

            TextView amountTitleView = new TextView(this);
            amountTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35*getScale());
            amountTitleView.setTextColor(Color.WHITE);
            amountTitleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            amountTitleView.setText("금액");
            infoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            infoParams.topMargin = (int)(50 * getScale());
            infoParams.leftMargin = (int)(600 * getScale());
            infoParams.width = (int)(200*getScale());
            infoParams.height = (int)(50*getScale());
            receiptTitleLayout.addView(amountTitleView, infoParams);

        }

        {
            listView = new ListView(this);
            adapter = new ReceiptAdapter();
            listView.setAdapter(adapter);
            listView.setCacheColorHint(0);
            listView.setOnItemClickListener(itemClickListener);
            listView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams listParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The list starts at 207 scaled units, so with a getScale() of 1 it spans 207 to 847.
            listParam.topMargin = (int)(formYPt * getScale());
            listParam.width = (int)(800*getScale());
            listParam.height = (int)(640*getScale());
            contentLayout.addView(listView, listParam);
        }

        {
            RelativeLayout countTitleLayout = new RelativeLayout(this);
            countTitleLayout.setBackgroundResource(R.drawable.bg_inq_total_cell_invert);
            RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // 207 + 1 + 640 = 848 places the totals panel one unit below the list's bottom edge.
            infoParams.topMargin = (int)((formYPt + 1 + 640) * getScale());
            infoParams.width = (int)(800*getScale());
            infoParams.height = (int)(250*getScale());
            contentLayout.addView(countTitleLayout, infoParams);

            TextView totalCountTitleView = new TextView(this);
            totalCountTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45*getScale());
            totalCountTitleView.setTextColor(Color.WHITE);
            totalCountTitleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            totalCountTitleView.setText("소계");
            infoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            infoParams.topMargin = (int)(20 * getScale());
            infoParams.leftMargin = (int)(30 * getScale());
            infoParams.width = (int)(100*getScale());
            infoParams.height = (int)(100*getScale());
            countTitleLayout.addView(totalCountTitleView, infoParams);

            // These zero texts are overwritten when loadList finishes.
            approvalCountView = new TextView(this);
            approvalCountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40*getScale());
            approvalCountView.setTextColor(Color.WHITE);
            approvalCountView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            approvalCountView.setText("0건");
            infoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            infoParams.topMargin = (int)(5 * getScale());
            infoParams.leftMargin = (int)(145 * getScale());
            infoParams.width = (int)(200*getScale());
            infoParams.height = (int)(70*getScale());
            countTitleLayout.addView(approvalCountView, infoParams);

            approvalAmountView = new TextView(this);
            approvalAmountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40*getScale());
            approvalAmountView.setTextColor(Color.WHITE);
            approvalAmountView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            approvalAmountView.setText("0원");
            infoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            infoParams.topMargin = (int)(5 * getScale());
            infoParams.leftMargin = (int)(475 * getScale());
            infoParams.width = (int)(295*getScale());
            infoParams.height = (int)(70*getScale());
            countTitleLayout.addView(approvalAmountView, infoParams);

            cancelCountView = new TextView(this);
            cancelCountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40*getScale());
            cancelCountView.setTextColor(Color.WHITE);
            cancelCountView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            cancelCountView.setText("0건");
            infoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            infoParams.topMargin = (int)(75 * getScale());
            infoParams.leftMargin = (int)(145 * getScale());
            infoParams.width = (int)(200*getScale());
            infoParams.height = (int)(50*getScale());
            countTitleLayout.addView(cancelCountView, infoParams);

            cancelAmountView = new TextView(this);
            cancelAmountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40*getScale());
            cancelAmountView.setTextColor(Color.WHITE);
            cancelAmountView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            cancelAmountView.setText("0원");
            infoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            infoParams.topMargin = (int)(75 * getScale());
            infoParams.leftMargin = (int)(475 * getScale());
            infoParams.width = (int)(295*getScale());
            infoParams.height = (int)(70*getScale());
            countTitleLayout.addView(cancelAmountView, infoParams);

            TextView grandTotalTitleView = new TextView(this);
            grandTotalTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45*getScale());
            grandTotalTitleView.setTextColor(Color.YELLOW);
            grandTotalTitleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            grandTotalTitleView.setText("총계");
            infoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            infoParams.topMargin = (int)(140 * getScale());
            infoParams.leftMargin = (int)(30 * getScale());
            infoParams.width = (int)(100*getScale());
            infoParams.height = (int)(100*getScale());
            countTitleLayout.addView(grandTotalTitleView, infoParams);

            totalAmountView = new TextView(this);
            totalAmountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40*getScale());
            totalAmountView.setTextColor(Color.YELLOW);
            totalAmountView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            totalAmountView.setText("0원");
            infoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            infoParams.topMargin = (int)(140 * getScale());
            infoParams.leftMargin = (int)(275 * getScale());
            infoParams.width = (int)(495*getScale());
            infoParams.height = (int)(100*getScale());
            countTitleLayout.addView(totalAmountView, infoParams);


        }

        // Called last because it writes into periodView, which is created at the top of this
        // method.
        buildNavBar();

        // Applied only after all views are in place.
        FontHelper.applyDefaultFont(this);
    }


    /**
     * Builds a WHERE clause for the Sign table, turns each matching row into a map for the
     * adapter, and sums approvals and cancellations by the flag in column 15. Columns are read by
     * fixed position: 0 id, 1 type, 2 receipt number, 3 card, 6 amount, 9 approval number, 10
     * approval date. Only pgFiller is looked up by name, so it may be absent.
     */
    private void loadList() {
        String strWhere = null;
        String sndDay = null;

        if (signDb == null) {
            return;
        }

        if(searchType == 3) {

                String strStartDate = dateFormat.format(startDate);
                // The upper bound is midnight at the start of the day after endDate, so the whole
                // end day falls inside BETWEEN and endDate's time of day is dropped. The Date
                // constructor rolls an overflowing day into the next month, so the 31st plus one
                // becomes the 1st of the following month.
                Date xdate = new Date(endDate.getYear(), endDate.getMonth(), endDate.getDate() + 1);
                sndDay = dateFormat.format(xdate);

                // Type "2" matches typeName against receiptTitle, and every other type matches it
                // against buyCompanyName, exactly as stored.
                if(tranType.equals("2")) {
                    // BETWEEN compares text here. It only orders correctly while approvalDate uses
                    // the same fixed-width yyyyMMddHHmmss digit layout. The two bounds come straight
                    // from dateFormat, so they hold only digits and are not escaped.
                    strWhere = "approvalDate" + " BETWEEN '"+strStartDate+"' AND '"+sndDay+"'" +
                            " AND " + "type" + "=" + DatabaseUtils.sqlEscapeString(tranType) +
                            " and " + "receiptTitle" + " = " + DatabaseUtils.sqlEscapeString(typeName);
                } else {
                    strWhere = "approvalDate" + " BETWEEN '"+strStartDate+"' AND '"+sndDay+"'" +
                            " AND " + "type" + "=" + DatabaseUtils.sqlEscapeString(tranType) +
                            " and " + "buyCompanyName" + " = " + DatabaseUtils.sqlEscapeString(typeName);

                }

        } else {
                // Outside range mode tranTime is used as a LIKE prefix, so it matches every
                // approvalDate that starts with it.
                String date = tranTime;
                if(tranType.equals("2")) {
                    strWhere = "approvalDate"+" like "+DatabaseUtils.sqlEscapeString(date+"%")+
                            " and " + "type" + "=" + DatabaseUtils.sqlEscapeString(tranType) +
                            " and " + "receiptTitle"+" = "+DatabaseUtils.sqlEscapeString(typeName);
                } else {
                    strWhere = "approvalDate" + " like " + DatabaseUtils.sqlEscapeString(date + "%") +
                            " and " + "type" +  "=" + DatabaseUtils.sqlEscapeString(tranType) +
                            " and " + "buyCompanyName" + " = " + DatabaseUtils.sqlEscapeString(typeName);
                }
        }

        Logger.log("strWhere = " + strWhere);
        if(strWhere != null) {
            // querySign receives the table name and the raw WHERE text.
            cursor = signDb.querySign("Sign", strWhere);
            Logger.log("cursor.getCount() = " + cursor.getCount());
            // After moveToFirst, the do/while visits each returned row exactly once.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    Map<String, String> item = new HashMap<String, String>();
                    int id = cursor.getInt(0);
                    String index = cursor.getString(2);
                    String cardNum = cursor.getString(3);
                    String approvalNum = cursor.getString(9);
                    String money = cursor.getString(6);
                    String appDate = cursor.getString(10);
                    String tranType = cursor.getString(1);
                    String pgFiller = null;
                    int colIdx = cursor.getColumnIndex("pgFiller");
                    if(colIdx != -1) {
                        pgFiller = cursor.getString(colIdx);
                    }

                    // A missing column or a null value gives empty extra-info text instead of
                    // running formatFiller on null.
                    if(pgFiller == null)
                        pgFiller = "";
                    else
                        pgFiller = formatFiller(pgFiller);

                    String result = "승인";
                    int nApprovalCancelCount = 0;
                    int nApprovalCancelAmount = 0;
                    int nApprovalConfirmCount = 0;
                    int nApprovalConfirmAmount = 0;
                    // A value of 0 in column 15 counts the row as an approval; any other value
                    // counts it as a cancellation and gives it the cancel label. Each row adds one
                    // count and its parsed amount to one side only, and a non-numeric amount
                    // throws NumberFormatException.
                    if(cursor.getInt(15) == 0) {
                        nApprovalConfirmAmount = Integer.parseInt(money);
                        nApprovalConfirmCount++;
                    } else {
                        nApprovalCancelAmount =  Integer.parseInt(money);
                        result = "취소";
                        nApprovalCancelCount++;
                    }
                    approvalCount += nApprovalConfirmCount;
                    approvalAmount += nApprovalConfirmAmount;
                    cancelCount += nApprovalCancelCount;
                    cancelAmount += nApprovalCancelAmount;

                    // ID keeps the _id from column 0 so showReceiptOptions can reload the full
                    // row.
                    item.put("ID", Integer.toString(id));
                    item.put("index", index);
                    item.put("card_num", cardNum);
                    item.put("result", result);
                    item.put("approval_num", approvalNum);
                    item.put("money", money);
                    item.put("app_date", appDate);
                    item.put("tran_type", tranType);
                    item.put("pgFiller", pgFiller);
                    adapter.addItem(item);
                    // Notifying inside the loop refreshes the list after each added row.
                    adapter.notifyDataSetChanged();

                } while (cursor.moveToNext());

                // The current dialog is dismissed only when at least one row came back.
                dismissCurrentDialog();
            }
            if (cursor != null)
                cursor.close();
        }

        // Example: approvals of 10000 and 5000 plus one cancel of 3000 show 2, 15000, 1 and 3000,
        // then a total of 12000, each formatted by Logger.formatAmount.
        approvalCountView.setText(Logger.formatAmount(approvalCount));
        approvalAmountView.setText(Logger.formatAmount(approvalAmount)+"원");

        cancelCountView.setText(Logger.formatAmount(cancelCount));
        cancelAmountView.setText(Logger.formatAmount(cancelAmount)+"원");

        // The total is net: approvals minus cancellations.
        totalAmount = approvalAmount - cancelAmount;
        totalAmountView.setText(Logger.formatAmount(totalAmount)+"원");

        // Zeroed so another load starts from nothing; totalAmount keeps its last value until it is
        // next computed.
        approvalCount = 0;
        approvalAmount = 0;
        cancelCount = 0;
        cancelAmount = 0;
    }

    /**
     * Walks the tree depth first, detaching background drawable callbacks and clearing ImageView
     * drawables so they stop referring to the views. Child views are removed from each group
     * except AdapterView subclasses such as the ListView, whose removeAllViews throws
     * UnsupportedOperationException.
     */
    public static void recursiveRecycle(View root) {
        if (root == null)
            return;
        if(root.getBackground() != null) {
            root.getBackground().setCallback(null);
        }

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)root;
            int count=group.getChildCount();
            for (int i=0;i<count; i++) {
                recursiveRecycle(group.getChildAt(i));
            }

            if (!(root instanceof AdapterView)) {
                group.removeAllViews();
            }
        }

        if (root instanceof ImageView) {
            ((ImageView)root).setImageDrawable(null);
        }
    }

    /**
     * Creates the white content area 106 scaled units below the top of the inherited rootLayout
     * and 1100 units high. buildViews adds everything to it, so this runs first.
     */
    protected void openSplash() {

        contentLayout = new RelativeLayout(this);
        contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if(contentParams != null)
        {
            contentParams.topMargin = (int) (106*getScale());
            contentParams.height = (int)(1100*getScale());
        }
        rootLayout.addView(contentLayout, contentParams);
        contentLayout.setBackgroundColor(Color.WHITE);
    }

    /**
     * The steps run in dependency order: extras first, then the database, the content area, the
     * views and finally the list load, each needing what the step before it set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.setHideBackground(true);
        super.onCreate(savedInstanceState);

        setTitle("상세 내역");

        readIntentExtras();

        signDb = new RecordDb(this);

        openSplash();

        buildViews();

        if (signDb != null) {
            loadList();
        }
        instance = this;


    }

    /**
     * Releases the list's view tree and drops the adapter; the static instance is cleared only if
     * it still refers to this screen.
     */
    @Override
    protected void onDestroy() {
        if (listView != null) {
            recursiveRecycle(listView);
            listView = null;
        }
        adapter = null;
        if (instance == this) {
            instance = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Closes the database that onCreate opened.
     */
    @Override
    protected void onStop() {

        if (signDb != null) {
            signDb.close();
        }

        super.onStop();
    }

    /**
     * Copies the window focus into windowFocused, which lets row taps through again once the
     * window regains focus, for example after a dialog closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        windowFocused = hasFocus;
    }
}
