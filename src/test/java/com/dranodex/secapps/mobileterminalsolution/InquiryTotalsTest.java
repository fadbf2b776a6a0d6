/*
 * Checks the inquiry screens' totals against a fixed set of Sign rows written straight into the
 * record database before each test. Each screen is started by Robolectric with a search type in
 * its intent, and its private total views are then read by reflection. The last test drives the
 * running app through AppRun commands and reads the texts of the screen dumps it returns. The day,
 * month and period cases all rest on the same five rows from signs(), which the two detail tests
 * extend with a row of their own.
 */
package com.dranodex.secapps.mobileterminalsolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import com.dranodex.secapps.mobileterminalsolution.applink.RecordDb;
import com.dranodex.secapps.mobileterminalsolution.ui.InquiryDetail;
import com.dranodex.secapps.mobileterminalsolution.ui.InquiryTranList;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import com.dranodex.secapps.start.AppRun;

/** The approved, cancelled and net totals of the inquiry screen, by day, by month and over a period. */
@RunWith(RobolectricTestRunner.class)
public class InquiryTotalsTest {

    /**
     * Fourteen digits, year through second, the same shape as the approvalDate strings that the
     * searches compare.
     */
    private final SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
    private String today, sameMonth, lastYear;

    private void sign(String type, String money, String date, int remove) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("money", money);
        values.put("approvalDate", date);
        values.put("remove", remove);
        values.put("buyCompanyName", "KB");
        values.put("receiptTitle", "소득공제");
        values.put("indexNum", "0001");
        // Each row opens and closes its own RecordDb, so no connection stays open when the screen
        // under test queries the table.
        RecordDb db = new RecordDb(RuntimeEnvironment.getApplication());
        db.insertRecord("Sign", values);
        db.close();
    }

    @Before
    public void signs() {
        Calendar now = Calendar.getInstance();
        today = stamp.format(now.getTime());
        // Moves to the 1st, or to the 2nd when today is the 1st, so sameMonth is always in this
        // month but never on today's date.
        now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        sameMonth = stamp.format(now.getTime());
        // A year before sameMonth, so this row falls outside both the day search and the month
        // search.
        now.add(Calendar.YEAR, -1);
        lastYear = stamp.format(now.getTime());
        // Today, net 55,000: 50,000 approved plus 15,000 of type 2, less the 10,000 marked
        // removed.
        sign("1", "50000", today, 0);
        sign("1", "10000", today, 1);
        sign("2", "15000", today, 0);
        sign("1", "7000", sameMonth, 0);
        sign("2", "3000", lastYear, 1);
    }

    /**
     * Starts the list screen with the given intent and returns the texts of three private
     * TextViews, in the order count, cash amount, grand total.
     */
    private String[] totals(Intent intent) throws Exception {
        InquiryTranList screen = Robolectric.buildActivity(InquiryTranList.class, intent).setup().get();
        String[] texts = new String[3];
        String[] fields = {"creditTotalCount", "cashTotalAmount", "grandTotalText"};
        for (int i = 0; i < 3; i++) {
            java.lang.reflect.Field field = InquiryTranList.class.getDeclaredField(fields[i]);
            field.setAccessible(true);
            texts[i] = ((TextView) field.get(screen)).getText().toString();
        }
        return texts;
    }

    private Intent search(int type) {
        return new Intent(RuntimeEnvironment.getApplication(), InquiryTranList.class).putExtra("SearchType", type);
    }

    @Test
    public void dayCountsOnlyTodaysSigns() throws Exception {
        // Day search: the 7,000 and the last-year rows are left out, so the grand total is 50,000
        // + 15,000 − 10,000.
        assertEquals("0건|15,000원|55,000원", String.join("|", totals(search(1))));
    }

    @Test
    public void monthCountsTheWholeMonth() throws Exception {
        // Month search adds the 7,000 row from sameMonth: 55,000 + 7,000 = 62,000.
        assertEquals("1건|15,000원|62,000원", String.join("|", totals(search(2))));
    }

    @Test
    public void periodCountsBetweenBothBounds() throws Exception {
        // Both bounds are lastYear, so only the removed 3,000 type 2 row is found, and it counts
        // as a negative amount.
        Intent intent = search(3).putExtra("StartDay", lastYear).putExtra("SndDay", lastYear);
        assertEquals("0건|-3,000원|-3,000원", String.join("|", totals(intent)));
    }

    /** A cash sign without a receipt title does not hide the titled groups of the cash detail. */
    @Test
    public void cashDetailSkipsAnUntitledGroup() throws Exception {
        // No receiptTitle and no buyCompanyName, unlike the rows written by sign().
        ContentValues untitled = new ContentValues();
        untitled.put("type", "2");
        untitled.put("money", "4000");
        untitled.put("approvalDate", today);
        untitled.put("remove", 0);
        untitled.put("indexNum", "0003");
        RecordDb db = new RecordDb(RuntimeEnvironment.getApplication());
        db.insertRecord("Sign", untitled);
        db.close();
        // SelectDay takes only yyyyMMdd from the 14-digit stamp; the expected 15,000 is the titled
        // row alone, without this row's 4,000.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InquiryDetail.class)
                .putExtra("SearchType", 1).putExtra("tranType", 101).putExtra("SelectDay", today.substring(0, 8));
        InquiryDetail screen = Robolectric.buildActivity(InquiryDetail.class, intent).setup().get();
        java.lang.reflect.Field field = InquiryDetail.class.getDeclaredField("grandTotalText");
        field.setAccessible(true);
        assertEquals("15,000원", ((TextView) field.get(screen)).getText().toString());
    }

    /** Next month from the 31st of January shows February. */
    @Test
    public void nextMonthFromTheLastDayOfJanuaryIsFebruary() throws Exception {
        InquiryTranList screen = Robolectric.buildActivity(InquiryTranList.class, search(2)).setup().get();
        java.lang.reflect.Field field = InquiryTranList.class.getDeclaredField("selectedDate");
        field.setAccessible(true);
        // The old Date constructor counts years from 1900 and months from 0, so this is 31 January
        // 2026.
        field.set(screen, new java.util.Date(126, 0, 31));
        // A plain one-month step from the 31st would run past February's last day into March; the
        // view must still show 2026/02.
        screen.findViewById(1001).performClick();
        field = InquiryTranList.class.getDeclaredField("dateText");
        field.setAccessible(true);
        assertEquals("2026/02", ((TextView) field.get(screen)).getText().toString());
    }

    /**
     * Keeps only the lines of the form text "…" and turns each into its text followed by '|', so
     * two lines text "BC" and text "1" become BC|1|.
     */
    private static String texts(String screen) {
        return screen.replaceAll("(?m)^(?!\\s*text \").*\n?", "").replaceAll("\\s*text \"([^\"]*)\"\n?", "$1|");
    }

    @Test
    public void detailByAcquirerThenItsRecords() throws Exception {
        // The run is closed in the finally block, so a failed assertion does not leave it open.
        AppRun run = AppRun.boot();
        try {
            ContentValues bc = new ContentValues();
            for (String[] kv : new String[][] {{"type", "1"}, {"money", "7000"}, {"approvalDate", today}, {"remove", "0"}, {"buyCompanyName", "BC"},
                    {"indexNum", "0002"}, {"orgAmount", "7000"}, {"catid", "1000000001"}, {"cardNum", "9410-12**-****-9012"}}) {
                bc.put(kv[0], kv[1]);
            }
            RecordDb db = new RecordDb(RuntimeEnvironment.getApplication());
            db.insertRecord("Sign", bc);
            db.close();
            run.exec("tap 1005");
            run.exec("tap 일별 내역 조회");
            // By acquirer for today: BC 1 approval of 7,000; KB 1 approval of 50,000 and 1 cancel
            // of 10,000; subtotal 57,000 approved and 10,000 cancelled, total 57,000 − 10,000 =
            // 47,000.
            assertTrue(texts(run.exec("tap 1100")).contains("BC|1|7,000원|0|0원|KB|1|50,000원|1|10,000원|소계|2|57,000원|1|10,000원|총계|47,000원|"));
            run.exec("back");
            // The cash detail holds only the receipt-titled 15,000 row of today.
            assertTrue(texts(run.exec("tap 1101")).contains("소득공제|1|15,000|0|0|소계|1|15,000원|0|0원|총계|15,000원|"));
            run.exec("back");
            run.exec("tap 1100");
            String list = run.exec("tap BC");
            // The BC list has one approved row and no cancelled one, and its totals match the BC
            // line of the acquirer view.
            assertTrue(list, list.contains("| 승인 |") && !list.contains("| 취소 |") && texts(list).contains("소계|1|7,000원|0|0원|총계|7,000원|"));
        } finally {
            run.close();
        }
    }
}
