/*
 * Shows a non-cancelable, 90% opaque black banner with a message and closes it on its own after a
 * given number of milliseconds. buildLayout builds the views and starts a CountDownTimer whose
 * finish dismisses the dialog if it is showing. The dismiss override cancels that timer before
 * closing, so a manual dismiss also stops the countdown.
 */
package com.dranodex.secapps.mobileterminalsolution.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.ScaledActivity;
import com.dranodex.secapps.util.FontHelper;
import com.dranodex.secapps.util.Logger;

/**
 * 파일명 : TimedMessageDialog.java
 * 목적 : 기한 있는 메세지 관련 다이얼로그
 *
 */

public class TimedMessageDialog extends BaseDialog
{
    /** 시간 생성 **/
    public static long LONG_DURATION = 5 * 1000;
    /**
     * DEFAULT is 3000 ms and SHORT is 1500 ms. MAX is 1000 * 86399 = 86,399,000 ms, one second
     * short of 24 hours.
     */
    public static long DEFAULT_DURATION = 3 * 1000;
    public static long SHORT_DURATION = (long) (1.5 * 1000);
    public static long MAX_DURATION = (long) ( (1 * 1000) * (60 * 60 * 24 -1));

    private CharSequence message = null;
    /**
     * Both constructors overwrite this default with their duration argument.
     */
    private long duration = DEFAULT_DURATION;

    private CountDownTimer timer = null;

    /**
     * @brief 메소드 : TimedMessageDialog
     * @param mainActivity
     *          - 액티비티
     * @param message
     *          - 표시 메세지
     * @param duration
     *          - 시간
     * @param scale
     *          - 판때기 크기
     *
     */
    public TimedMessageDialog(Activity mainActivity, CharSequence message, long duration, float scale)
    {
        // This constructor takes a plain Activity and passes the caller's scale to the base class;
        // the constructor below takes a ScaledActivity and passes no scale.
        super(mainActivity, R.style.DranodexDisplayOnlyDialogAnimation, scale);

        this.message = message;
        this.duration = duration;
        this.setCancelable(false);

        // buildLayout starts the timer, so the countdown begins at construction rather than at
        // show(). If it runs out before show(), onFinish finds the dialog hidden and does nothing.
        buildLayout();
    }

    /**
     * @brief 메소드 : TimedMessageDialog
     * @param mainActivity
     *          - 액티비티
     * @param message
     *          - 표시 메세지
     * @param duration
     *          - 시간
     *
     */
    public TimedMessageDialog(ScaledActivity mainActivity, CharSequence message, long duration)
    {
        super(mainActivity, R.style.DranodexDisplayOnlyDialogAnimation);

        this.message = message;
        this.duration = duration;
        this.setCancelable(false);

        buildLayout();
    }

    /**
     * @brief 메소드 : buildLayout
     */
    public void buildLayout()
    {
        RelativeLayout layout = null;
        RelativeLayout.LayoutParams layoutParams = null;
        TextView textView = null;

        ScaledActivity activity = getMainActivity();
        layout = new RelativeLayout(activity);
        layout.setBackgroundColor(Color.BLACK);
        // View.setAlpha exists only from API level 11, hence the check against 10.
        if(Build.VERSION.SDK_INT > 10) layout.setAlpha(0.9f);
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) (10 * getScale());
        layoutParams.topMargin = (int) (475 * getScale());
        layoutParams.width = (int) (790 * getScale());
        layoutParams.height = (int) (250 * getScale());
        addToContent(layout, layoutParams);

        activity = getMainActivity();
        textView = new TextView(activity);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (40 * getScale()));
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setText(message);
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) (65 * getScale());
        layoutParams.topMargin = (int) (485 * getScale());
        layoutParams.width = (int) (695 * getScale());
        layoutParams.height = (int) (225 * getScale());
        addToContent(textView, layoutParams);

        FontHelper.applyDefaultFontToDialog(getMainActivity(), TimedMessageDialog.this);

        // 타이머 이벤트
        timer = new CountDownTimer(duration, duration)
        {
            // With the interval equal to duration, there is at most one tick before finish, so all
            // the work happens in onFinish.
            @Override
            public void onTick(long millisUntilFinished)
            {
            }

            @Override
            public void onFinish()
            {
                // The isShowing() check keeps a timer that fires after the dialog has already
                // closed from dismissing it again.
                if(true==isShowing()) dismiss();
            }
        };

        timer.start();
    }

    /**
     * @brief 메소드 : dismiss
     */
    @Override
    public void dismiss()
    {
        // The timer is always non-null here, because the constructor runs buildLayout before the
        // dialog can be dismissed.
        timer.cancel();
        try
        {
            // Exceptions from closing are logged rather than passed to the caller of dismiss().
            if(true==isShowing()) super.dismiss();
        }
        catch(Exception e)
        {
            Logger.logException(e);
        }
    }
}
