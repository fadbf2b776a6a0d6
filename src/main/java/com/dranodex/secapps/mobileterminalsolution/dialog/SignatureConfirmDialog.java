/*
 * Shows a non-cancelable dialog that puts the customer's signature image beside a card signature
 * image and lets the operator cancel or approve the transaction. Both images are read from the
 * app's cache directory, and each is added only if its file exists. The constructor stores the
 * listener and then builds every view at an absolute position scaled by getScale(). Both buttons
 * share one click handler, which hands the view id to onButtonClicked. That method maps the id to
 * onCancel or onApprove, passes getResultCode(), and then dismisses the dialog.
 */
package com.dranodex.secapps.mobileterminalsolution.dialog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.ScaledActivity;
import com.dranodex.secapps.util.FontHelper;

import java.io.File;

/**
 * 파일명 : SignatureConfirmDialog.java
 * 목적 : 동의형서명 확인 다이얼로그
 *
 */

public class SignatureConfirmDialog extends BaseDialog
{
    /** 객체 생성 **/
    private ConfirmListener confirmListener = null;

    /**
     * One listener object serves both buttons and forwards only the clicked view's id, so the ids
     * set in buildLayout (300 and 301) must match the cases in onButtonClicked; changing one means
     * changing the other.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onButtonClicked(v.getId());
        }
    };

    /**
     * @brief 메소드 : SignatureConfirmDialog
     * @param mainActivity
     *          - 액티비티
     * @param confirmListener
     *          - 확인 객체
     *
     */
    public SignatureConfirmDialog(ScaledActivity mainActivity, ConfirmListener confirmListener)
    {
        // The style resource goes to the base dialog, which also supplies getMainActivity() and
        // getScale() used throughout buildLayout.
        super(mainActivity, R.style.DranodexDisplayOnlyDialogAnimation);

        //인터페이스하고 레이아웃 생성
        this.confirmListener = confirmListener;
        // buildLayout only wires the shared click handler, and that handler reads confirmListener
        // when a button is clicked, not when the views are built.
        buildLayout();
        // With cancel disabled, the back key and touches outside the window do not close the
        // dialog, so the two buttons are the user's only way out.
        this.setCancelable(false);
    }

    /**
     * @brief 메소드 : buildLayout
     */
    public void buildLayout()
    {
        //활성화 되어있는 액티비티 정보 얻어오기
        ScaledActivity activity = getMainActivity();

        // These locals are reused for every view, but each block creates a new view and a new
        // LayoutParams, so no params object is shared between two views.
        RelativeLayout layout = null;
        RelativeLayout.LayoutParams layoutParams = null;
        Button button = null;
        TextView textView = null;
        ImageView imageView = null;

        layout = new RelativeLayout(getMainActivity());
        layout.setBackgroundResource(R.drawable.bg_sign_comp);
        // The FILL_PARENT/WRAP_CONTENT sizes are overwritten by the explicit width and height
        // below. Every value is a design-unit number times getScale(); at scale 1.5 this panel
        // gets top margin 261 px and a size of 1185 by 1275 px.
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) (10 * getScale());
        layoutParams.topMargin = (int) (174 * getScale());
        layoutParams.width = (int) (790 * getScale());
        layoutParams.height = (int) (850 * getScale());
        addToContent(layout, layoutParams);

        textView = new TextView(getMainActivity());
        // COMPLEX_UNIT_PX treats the size as raw pixels, so text size follows getScale() alone and
        // ignores the system font-size setting; 50 units at scale 1.5 gives 75 px.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (50 * getScale()));
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setText("고객 서명을 비교해 주세요.");
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) (40 * getScale());
        layoutParams.topMargin = (int) (204 * getScale());
        layoutParams.width = (int) (740 * getScale());
        layoutParams.height = (int) (76 * getScale());
        addToContent(textView, layoutParams);

        textView = new TextView(getMainActivity());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (30 * getScale()));
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setText("이 카드 거래는 고객 서명 확인이 필요합니다. ");
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) (30 * getScale());
        layoutParams.topMargin = (int) (304 * getScale());
        layoutParams.width = (int) (740 * getScale());
        layoutParams.height = (int) (60 * getScale());
        addToContent(textView, layoutParams);

        textView = new TextView(getMainActivity());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (30 * getScale()));
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setText("만약, 서명이 다르다면 거래를 취소하세요.");
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) (30 * getScale());
        layoutParams.topMargin = (int) (344 * getScale());
        layoutParams.width = (int) (740 * getScale());
        layoutParams.height = (int) (60 * getScale());
        addToContent(textView, layoutParams);

        //서명 뒤에 배경
        textView = new TextView(getMainActivity());
        // This view has no text and only draws a background, framing the band from 424 to 840
        // design units (424 + 416) where both signature images are placed.
        textView.setBackgroundResource(R.drawable.bg_signcom_signbg);
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) (40 * getScale());
        layoutParams.topMargin = (int) (424 * getScale());
        layoutParams.width = (int) (740 * getScale());
        layoutParams.height = (int) (416 * getScale());
        addToContent(textView, layoutParams);

        //고객 서명
        textView = new TextView(getMainActivity());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (30 * getScale()));
        // The customer label's color sets it apart from the grey card label, matching the two
        // images it points to.
        textView.setTextColor(Color.rgb(244,171,131));
        textView.setGravity(Gravity.CENTER);
        textView.setText("고객 서명(위)");
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) (40 * getScale());
        layoutParams.topMargin = (int) (454 * getScale());
        layoutParams.width = (int) (200 * getScale());
        layoutParams.height = (int)(416 * getScale());
        addToContent(textView, layoutParams);

        //카드 서명
        textView = new TextView(getMainActivity());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (30 * getScale()));
        textView.setTextColor(Color.rgb(217,217,217));
        textView.setGravity(Gravity.CENTER);
        textView.setText("카드 서명(아래)");
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // The card label sits to the right of the frame at left 520 and top 384, while the
        // customer label starts at top 454 on the left.
        layoutParams.leftMargin = (int) (520 * getScale());
        layoutParams.topMargin = (int) (384 * getScale());
        layoutParams.width = (int) (250 * getScale());
        layoutParams.height = (int) (416 * getScale());
        addToContent(textView, layoutParams);

        //서명
        String imagePath = activity.getCacheDir().getAbsolutePath().toString()+ "/UserSign.png";
        // The path is built by plain concatenation onto the cache directory. Only the file's
        // existence is checked before decoding.
        File signFile = new File(imagePath);
        // If the file is absent, no image view is added, and the dialog still shows its labels and
        // buttons.
        if(signFile.exists())
        {
            // decodeFile reads the image at its stored size, and the ImageView is then fitted into
            // 300 by 150 design units.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            imageView = new ImageView(getMainActivity());
            imageView.setImageBitmap(bitmap);

            layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            // The customer image spans top 454 to 604 (454 + 150). The card image starts at 644,
            // so the two never overlap vertically.
            layoutParams.leftMargin = (int) (100 * getScale());
            layoutParams.topMargin = (int) (454 * getScale());
            layoutParams.width = (int) (300 * getScale());
            layoutParams.height = (int) (150 * getScale());
            addToContent(imageView, layoutParams);
        }

        //카드 사인...
        String cardImagePath = activity.getCacheDir().getAbsolutePath().toString() + "/CardSign.png";
        File cardSignFile = new File(cardImagePath);
        // Same rule as the customer image: a missing card image file means no view is added for
        // it.
        if(cardSignFile.exists())
        {
            Bitmap bitmap = BitmapFactory.decodeFile(cardImagePath);
            imageView = new ImageView(getMainActivity());
            imageView.setImageBitmap(bitmap);

            layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = (int) (390 * getScale());
            layoutParams.topMargin = (int) (644 * getScale());
            layoutParams.width = (int) (300 * getScale());
            layoutParams.height = (int) (150 * getScale());
            addToContent(imageView, layoutParams);
        }


        //바 적용위한 TextView
        textView = new TextView(getMainActivity());
        // This view draws only the bar background, as a 20-unit strip at top 840, right at the
        // lower edge of the signature frame.
        textView.setBackgroundResource(R.drawable.ic_signcom_bar);
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) (50 * getScale());
        layoutParams.topMargin = (int) (840 * getScale());
        layoutParams.width = (int) (698 * getScale());
        layoutParams.height = (int) (20 * getScale());
        addToContent(textView, layoutParams);


        button = new Button(getMainActivity());
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (40 * getScale()));
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setText("거래 취소");
        // Id 300 routes this button to the onCancel branch of onButtonClicked.
        button.setId(300);
        button.setOnClickListener(buttonClickListener);
        button.setBackgroundResource(R.drawable.selector_btn_alert_yes);
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // The buttons start at left 35 and 399 and are each 354 wide, leaving a 10-unit gap
        // between them (35 + 354 = 389, then 399 - 389 = 10).
        layoutParams.leftMargin = (int) (35 * getScale());
        layoutParams.topMargin = (int) (860 * getScale());
        layoutParams.height = (int) (119 * getScale());
        layoutParams.width = (int) (354 * getScale());
        addToContent(button, layoutParams);

        button = new Button(getMainActivity());
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (40 * getScale()));
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setText("거래 승인");
        button.setBackgroundResource(R.drawable.selector_btn_alert_no);
        // Id 301 routes this button to the onApprove branch of onButtonClicked.
        button.setId(301);
        button.setOnClickListener(buttonClickListener);
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) (399 * getScale());
        layoutParams.topMargin = (int) (860 * getScale());
        layoutParams.height = (int) (119 * getScale());
        layoutParams.width = (int) (354 * getScale());
        addToContent(button, layoutParams);

        // Called once every view has been added, so the font reaches all of the views built above.
        FontHelper.applyDefaultFontToDialog(getMainActivity(), SignatureConfirmDialog.this);
    }

    /**
     * @brief 메소드 : onButtonClicked
     * @param id
     *          - 버튼 ID
     */
    public void onButtonClicked(int id)
    {
        switch(id)
        {
            case 300:
            {
                // With no listener, this returns before dismiss(), so the dialog stays on screen
                // and this button does nothing.
                if(null == confirmListener) return;
                // The base dialog's getResultCode() is passed on unchanged, and the callback runs
                // while the dialog is still showing.
                confirmListener.onCancel(this.getResultCode());
                break;
            }
            case 301:
            {
                if(null == confirmListener) return;
                confirmListener.onApprove(this.getResultCode());
                break;
            }
            default:
                // Ids other than 300 and 301 return without dismissing.
                return;
        }

        // Reached only after a listener callback has returned.
        dismiss();
    }

    /**
     * @interface : ConfirmListener
     *          - 카드 서명확인 여부
     */
    public interface ConfirmListener
    {
        /**
         * Receives the result code when the approve button (id 301) is pressed, just before the
         * dialog dismisses itself.
         */
        public abstract void onApprove(int resultCode);
        /**
         * Receives the result code when the cancel button (id 300) is pressed, just before the
         * dialog dismisses itself.
         */
        public abstract void onCancel(int resultCode);
    }
}
