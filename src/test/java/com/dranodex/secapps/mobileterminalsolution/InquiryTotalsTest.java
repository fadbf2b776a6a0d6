package com.dranodex.secapps.mobileterminalsolution;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import com.dranodex.secapps.mobileterminalsolution.applink.RecordDb;
import com.dranodex.secapps.mobileterminalsolution.ui.InquiryTranList;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The approved, cancelled and net totals of the inquiry screen, by day, by month and over a period. */
@RunWith(RobolectricTestRunner.class)
public class InquiryTotalsTest {

    private final SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
    private String today, sameMonth, lastYear;

    private void sign(String type, String money, String date, int remove) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("money", money);
        values.put("approvalDate", date);
        values.put("remove", remove);
        RecordDb db = new RecordDb(RuntimeEnvironment.getApplication());
        db.insertRecord("Sign", values);
        db.close();
    }

    @Before
    public void signs() {
        Calendar now = Calendar.getInstance();
        today = stamp.format(now.getTime());
        now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        sameMonth = stamp.format(now.getTime());
        now.add(Calendar.YEAR, -1);
        lastYear = stamp.format(now.getTime());
        sign("1", "50000", today, 0);
        sign("1", "10000", today, 1);
        sign("2", "15000", today, 0);
        sign("1", "7000", sameMonth, 0);
        sign("2", "3000", lastYear, 1);
    }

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
        assertEquals("0건|15,000원|55,000원", String.join("|", totals(search(1))));
    }

    @Test
    public void monthCountsTheWholeMonth() throws Exception {
        assertEquals("1건|15,000원|62,000원", String.join("|", totals(search(2))));
    }

    @Test
    public void periodCountsBetweenBothBounds() throws Exception {
        Intent intent = search(3).putExtra("StartDay", lastYear).putExtra("SndDay", lastYear);
        assertEquals("0건|-3,000원|-3,000원", String.join("|", totals(intent)));
    }
}
