/*
 * Collects six text fields and returns them to the caller as one fixed-width string in the
 * "filler" extra. Each value is padded with spaces to its own maximum length, so the whole string
 * is always 210 characters. The storeInfo and index extras that were passed in are sent back
 * unchanged, with -1 for a missing index. The back arrow returns RESULT_CANCELED with no data.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.applink.StoreInfo;
import com.dranodex.secapps.util.Logger;

import java.util.Arrays;

public class PGFillerActivity extends AppCompatActivity implements View.OnClickListener {
    static final String TAG = PGFillerActivity.class.getSimpleName();

    StoreInfo storeInfo;
    int itemIndex;

    public PGFillerActivity() {
        super();
        storeInfo = null;
        itemIndex = -1;
    }

    /**
     * A parallel array to maxLengths: entry k of one belongs to entry k of the other.
     */
    static final int fieldIds[] =
            {
                    R.id.edtItem, R.id.edtName, R.id.edtTel, R.id.edtMobile, R.id.edtEmail, R.id.edtEtc,
            };

    /**
     * These lengths sum to 210, the fixed length of the returned filler string.
     */
    static final int maxLengths[] = {
            50, 30, 20, 20, 40, 50
    };

    @Override
    public void onClick( View view )
    {
        StringBuffer filler = new StringBuffer();
        int k;
        int len;
        // A pool of spaces used only for padding. No single pad needs more than 50 of them.
        char space[] = new char[1024];
        Arrays.fill(space,' ');
        for (k = 0; k < fieldIds.length; k++) {
            String pgData = null;
            EditText v = (EditText) findViewById(fieldIds[k]);
            pgData =  v.getText().toString();
            if (pgData != null) {
                Logger.log(TAG, k + " : [" + pgData + "]");
                filler.append(pgData);
            } else {
                Logger.log(TAG, k + " : NULL");
                pgData = "";
            }
            // For example, a name of "Kim" in a 30-wide field gets 27 spaces. The length filter
            // set in onCreate keeps len from going negative.
            len = maxLengths[k] - pgData.length();
            if (len > 0) filler.append(space, 0, len);
        }

        Intent result = new Intent();

        result.putExtra("filler",filler.toString());
        // storeInfo is sent back only when the caller supplied one.
        if( storeInfo != null ) result.putExtra("storeInfo",storeInfo);
        result.putExtra("index",itemIndex);
        setResult( RESULT_OK, result );
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pgfiller);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("PG 부가정보 입력");
        int k;
        for (k = 0; k < fieldIds.length; k++) {
            EditText v = (EditText) findViewById(fieldIds[k]);
            // Caps input at the same width used for padding, so every field fills exactly its
            // slot.
            v.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengths[k])});
        }
        Button button = (Button) findViewById(R.id.buttonComplate);
        button.setOnClickListener(this);
        Intent intent = getIntent();
        storeInfo = intent.getParcelableExtra("storeInfo");
        itemIndex = intent.getIntExtra("index",-1);
    }

    // 액션바의 백버튼 처리
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Cancelling returns no data, so the caller receives no filler, storeInfo or
                // index.
                setResult(RESULT_CANCELED,null);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
