/*
 * Shows a non-cancelable guide with a device picture, blinking arrows and a message, advanced by
 * taps, and calls the finish listener at the end. initViews places every view at positions scaled
 * by getScale(), then shows the first screen. Each ACTION_UP touch calls advance(), and advancing
 * past the last step calls OnFinishListener.onFinish and dismisses. The arrows blink because the
 * fade-in and fade-out animations restart each other through their listeners until clearAnimation
 * stops them.
 */
package com.dranodex.secapps.mobileterminalsolution.dialog;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.ScaledActivity;
import com.dranodex.secapps.util.FontHelper;

public class SignGuideDialog extends BaseDialog {

    /**
     * Static, so constructing another dialog overwrites the type of any instance still showing.
     */
    private static int guideType;
    private OnFinishListener listener = null;
    /**
     * 0 or 1. Advancing while at 1 finishes the dialog.
     */
    private int step = 0;
    TextView[] arrows = null;
    TextView messageView = null;

    private Animation fadeInAnim = AnimationUtils.loadAnimation(getMainActivity(), R.anim.fade_in);
    private Animation fadeOutAnim = AnimationUtils.loadAnimation(getMainActivity(), R.anim.fade_out);

    private AnimationListener fadeInEndListener = new AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        // This listener is attached to fadeOutAnim, so the end of a fade-out starts a fade-in on
        // each visible arrow.
        @Override
        public void onAnimationEnd(Animation animation) {
            for (TextView view : arrows) {
                if (view != null && view.getVisibility() == View.VISIBLE)
                    view.startAnimation(fadeInAnim);
            }
        }
    };

    private AnimationListener fadeOutEndListener = new AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        // Attached to fadeInAnim, so the end of a fade-in starts a fade-out, which closes the
        // endless blink loop.
        @Override
        public void onAnimationEnd(Animation animation) {
            for (TextView view : arrows) {
                if (view != null && view.getVisibility() == View.VISIBLE)
                    view.startAnimation(fadeOutAnim);
            }
        }
    };

    public interface OnFinishListener {
        void onFinish();
    }


    public SignGuideDialog(ScaledActivity act, int model, OnFinishListener listener) {
        super(act, R.style.DranodexOperateDialogAnimation);
        super.setCancelable(false);
        guideType = model;
        this.listener = listener;
        initViews();
    }

    /**
     * Step 0 shows the first arrow with a message chosen by guideType. Step 1 shows the other two
     * arrows with a fixed message. The visible arrows then start the blink loop.
     */
    private void updateGuide() {
        if (step == 0) {
            arrows[0].setVisibility(View.VISIBLE);
            arrows[1].setVisibility(View.INVISIBLE);
            arrows[2].setVisibility(View.INVISIBLE);

            if (guideType == 16) { // SMT-M240
                messageView.setText("SMT-M240의 이어폰 잭을 휴대폰(또는 태블릿)의 이어폰 단자에 연결해 주세요.");
            } else if (guideType == 17) { // SMT-M241
                messageView.setText("SMT-M241의 전원 버튼을 눌러 기기의 전원을 켜 주세요.");
            } else {
                messageView.setText("SMT-M220의 이어폰 잭을 휴대폰(또는 태블릿)의 이어폰 단자에 연결해 주세요.");
            }
        } else if (step == 1) {
            arrows[0].setVisibility(View.INVISIBLE);
            arrows[1].setVisibility(View.VISIBLE);
            arrows[2].setVisibility(View.VISIBLE);
            messageView.setText("SMT-M220의 전원 버튼을 눌러 기기의 전원을 켜 주세요.");
        }
        // clearAnimation stops the loop from the previous screen before it restarts on the arrows
        // that are now visible.
        for (TextView view : arrows) {
            view.clearAnimation();
            if (view != null && view.getVisibility() == View.VISIBLE)
                view.startAnimation(fadeInAnim);
        }
    }

    private void initViews() {
        arrows = new TextView[3];

        RelativeLayout layout = new RelativeLayout(getMainActivity());
        layout.setBackgroundResource(R.drawable.bg_sign_comp);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Every size and margin is in design units multiplied by getScale(); for example, a scale
        // of 1.5 gives a left margin of 15 px and a width of 1185 px. The explicit width and
        // height replace MATCH_PARENT and WRAP_CONTENT.
        params.leftMargin = (int) (10 * getScale());
        params.topMargin = (int) (174 * getScale());
        params.width = (int) (790 * getScale());
        params.height = (int) (850 * getScale());
        addToContent(layout, params);

        TextView v = new TextView(getMainActivity());
        v.setBackgroundResource(R.drawable.img_m220);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) (254 * getScale());
        params.leftMargin = (int) (214 * getScale());
        params.width = (int) (372 * getScale());
        params.height = (int) (366 * getScale());
        addToContent(v, params);

        //명시된 화살표 순서대로 배치..
        arrows[0] = new TextView(getMainActivity());
        arrows[0].setBackgroundResource(R.drawable.ic_up_arrow);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) (385 * getScale());
        params.topMargin = (int) (635 * getScale());
        params.width = (int) (24 * getScale());
        params.height = (int) (56 * getScale());
        addToContent(arrows[0], params);

        arrows[1] = new TextView(getMainActivity());
        arrows[1].setBackgroundResource(R.drawable.ic_left_arrow);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) (596 * getScale());
        params.topMargin = (int) (420 * getScale());
        params.width = (int) (56 * getScale());
        params.height = (int) (24 * getScale());
        addToContent(arrows[1], params);

        arrows[2] = new TextView(getMainActivity());
        arrows[2].setBackgroundResource(R.drawable.ic_southwest_arrow);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) (264 * getScale());
        params.topMargin = (int) (450 * getScale());
        params.width = (int) (22 * getScale());
        params.height = (int) (20 * getScale());
        addToContent(arrows[2], params);

        // Both fades last 700 ms, so each arrow blinks with a 1.4-second period.
        fadeOutAnim.setDuration(700);
        fadeInAnim.setDuration(700);

        fadeOutAnim.setAnimationListener(fadeInEndListener);
        fadeInAnim.setAnimationListener(fadeOutEndListener);

        // The arrows stay hidden until updateGuide shows the ones needed for the current step.
        arrows[0].setVisibility(View.INVISIBLE);
        arrows[1].setVisibility(View.INVISIBLE);
        arrows[2].setVisibility(View.INVISIBLE);


        messageView = new TextView(getMainActivity());
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * getScale());
        messageView.setTextColor(Color.WHITE);

        messageView.setGravity(Gravity.CENTER);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) (100 * getScale());
        params.topMargin = (int) (700 * getScale());
        params.width = (int) (600 * getScale());
        params.height = (int) (350 * getScale());
        addToContent(messageView, params);

        step = 0;
        // Types 16 and 17 call advance(), which shows step 0 and sets step to 1, so their first
        // tap finishes the dialog. Other types show step 0 here, move to step 1 on the first tap
        // and finish on the second.
        if (guideType == 16 || guideType == 17) {
            advance();
        } else {
            updateGuide();
        }
        FontHelper.applyDefaultFontToDialog(getMainActivity(), this);
    }

    public void advance() {
        if (step == 0) {
            if (guideType == 16 || guideType == 17) {
                updateGuide();
                step += 1;
            } else {
                step += 1;
                updateGuide();
            }

        } else if (step == 1) {
            listener.onFinish();
            dismiss();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            advance();
        }
        return true;
    }
}
